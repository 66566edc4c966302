/*
 * A Button that sets its typeface to the shared SoundManager.typeface in each of its three
 * constructors, but not when isInEditMode is true, as in layout previews.
 */
package com.valtalio.SmartDots.libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.valtalio.SmartDots.SoundManager;

public class MyButton extends Button
{
	public MyButton(Context context)
	{
		super(context);
		applyFont();
	}

	public MyButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyFont();
	}

	public MyButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyFont();
	}

	private void applyFont()
	{
		if (!isInEditMode())
		{
			// set custom font
			setTypeface(SoundManager.typeface);
		}
	}
}
