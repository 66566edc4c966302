/*
 * A TextView that uses the shared SoundManager.typeface, set by each constructor unless
 * isInEditMode shows the view is drawn in a layout preview.
 */
package com.valtalio.SmartDots.libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valtalio.SmartDots.SoundManager;

public class MyTextView extends TextView
{
	public MyTextView(Context context)
	{
		super(context);
		applyFont();
	}

	public MyTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyFont();
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle)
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
