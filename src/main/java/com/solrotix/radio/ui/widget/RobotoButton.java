package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in Roboto, with the same font_weight attribute as {@link RobotoTextView}.
 */
public class RobotoButton extends Button {
	
	public RobotoButton(Context context) {
		this(context, null);
	}
	
	public RobotoButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}
	
	public RobotoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		RobotoTextView.setRobotoTypeface(this, attrs, defStyle);
	}
}
