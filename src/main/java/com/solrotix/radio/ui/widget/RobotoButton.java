package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in Roboto, with the same font_weight attribute as {@link RobotoTextView}.
 */
public class RobotoButton extends Button {
	
	public RobotoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		RobotoTextView.setRobotoTypeface(this, attrs, android.R.attr.buttonStyle);
	}
}
