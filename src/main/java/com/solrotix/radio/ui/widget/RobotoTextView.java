package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solrotix.radio.EspnApplication;
import com.solrotix.radio.R;

/**
 * TextView in Roboto. The font_weight attribute picks the weight: 0 regular (the default), 1 bold.
 */
public class RobotoTextView extends TextView {
	
	public RobotoTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}
	
	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setRobotoTypeface(this, attrs, defStyle);
	}
	
	/**
	 * Sets the application's Roboto typeface of the weight that font_weight asks for, read from
	 * the attributes or the default style.
	 */
	static void setRobotoTypeface(TextView view, AttributeSet attrs, int defStyle) {
		TypedArray array = view.getContext().obtainStyledAttributes(attrs, R.styleable.RobotoTextView, defStyle, 0);
		EspnApplication app = (EspnApplication) view.getContext().getApplicationContext();
		view.setTypeface(array.getInt(R.styleable.RobotoTextView_font_weight, 0) == 1 ? app.getRobotoBoldFont() : app.getRobotoFont());
		array.recycle();
	}
}
