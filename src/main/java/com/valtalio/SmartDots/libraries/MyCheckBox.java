/*
 * A CheckBox that applies the shared SoundManager.typeface from every constructor, but leaves the
 * default font when isInEditMode reports a layout preview.
 */
package com.valtalio.SmartDots.libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.valtalio.SmartDots.SoundManager;

public class MyCheckBox extends CheckBox
{
	public MyCheckBox(Context context)
	{
		super(context);
		applyFont();
	}

	public MyCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyFont();
	}

	public MyCheckBox(Context context, AttributeSet attrs, int defStyle)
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
