package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.radio.EspnApplication;
import com.solrotix.radio.R;
import com.solrotix.radio.util.SimpleMenuItem;

/**
 * Horizontal header built from XML attributes: optional title, optional drop-down button with
 * popup menu, and optional icon pushed to the right end, with an underline drawn over the
 * children.
 */
public class HeaderLayout extends LinearLayout {
	private static final String TAG = "HeaderView";

	private TextView mHeaderText;

	//	go with a textbutton until further notice
	private Button mDropDownButton;
	private ImageButton mIconButton;
	
	private Context mContext;

	private Drawable mUnderlineDrawable;
	private Drawable mDropDownIndicator;

	private Rect mBounds;
	/**
	 * Static, so every constructor overwrites the value shared by all instances.
	 */
	private static Typeface mRobotoBold;
	
	private MenuPopupWindow mPopupWindow;

	public HeaderLayout(Context context){
		this(context, null);
	}
	
	public HeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// saving & setting up struff
		mContext = context;
		mRobotoBold = ((EspnApplication)context.getApplicationContext()).getRobotoBoldFont();
		mUnderlineDrawable = getResources().getDrawable(R.drawable.nav_underline);
		mDropDownIndicator = getResources().getDrawable(R.drawable.spinner);

		// view-specific setup
		setOrientation(HORIZONTAL);
		mHeaderText = new TextView(context, null, R.attr.headerTextStyle);
		mDropDownButton = new Button(context, null, R.attr.headerTextStyle);

		// remove this stuff, or get it working better
		mHeaderText.setId(R.id.drop_down_filters);
		mDropDownButton.setId(R.id.drop_down_filters);

		// tease apart the incoming stuff (indices into R.styleable.HeaderView)
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HeaderView);

		// Order matters: the title must be added before setupDropDown appends " - " to it, and the
		// icon goes last so its spring view can push it right.
		CharSequence headerText = array.getString(R.styleable.HeaderView_section_text);
		setupHeaderText(headerText);

		CharSequence dropDownHint = array.getString(R.styleable.HeaderView_dropdown_text);
		// -1 marks a missing list resource and disables the drop-down.
		int dropDownRes = array.getResourceId(R.styleable.HeaderView_dropdown_menu, -1);
		setupDropDown(dropDownHint, dropDownRes);

		Drawable iconDrawable = array.getDrawable(R.styleable.HeaderView_icon_drawable);
		setupIcon(iconDrawable);

		array.recycle();
	}

	// sets up the bounds for drawing the underline divider
	// should consider if divider needs to be specific to this class
	@Override
	protected void onLayout(boolean changed, int l , int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		final int width = r - l;
		final int height = b - t;

		// dispatchDraw reads these bounds, so a layout pass must run before the first draw.
		mBounds = new Rect(0, 0, width, height);
	}

	// draws the underline on top of the children
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Bounds are recomputed on every draw. For example, a height of 48 and an intrinsic height
		// of 2 give an underline from y=46 to 48.
		setUnderlineBounds();
        mUnderlineDrawable.draw(canvas);
	}

	// simple setter in case the header text is changing
	public void setText(String text) {
		mHeaderText.setText(text);
		// New text can change the title's width, so a layout pass is requested as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	// helper to set a view for the stretchy bits
	private void addSpringView(View view){
		// Zero width with weight 1 gives this view all leftover horizontal space.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		view.setLayoutParams(params);

		addView(view);
	}
	
	// this helper takes the xml input and makes the view
	private void setupHeaderText(CharSequence headerText) {
		if (headerText != null) {
			mHeaderText.setText(headerText);
			mHeaderText.setTypeface(mRobotoBold);
			addView(mHeaderText);
		}
	}

	// this helper takes the xml input and makes the view
	private void setupDropDown(CharSequence dropDownHint, int resource) {
		if (dropDownHint != null && resource != -1) {
			mHeaderText.append(" - ");
			mDropDownButton.setTypeface(mRobotoBold);
			setDropDownDrawable();
			mDropDownButton.setOnClickListener(dropDownListener);

			// prep the window and set it's initial label state
			initPopupWindow(resource);
			// Requires the popup built above and at least one adapter item. The label starts as
			// item 0, upper-cased.
			mDropDownButton.setText(mPopupWindow.getAdapter().getItem(0).getTitle().toString().toUpperCase());
			addView(mDropDownButton);
		}
	}

	
	// gotta be a better way... alas
	public void restoreDropDownText(int position) {
		// position must be a valid adapter index.
		mDropDownButton.setText(mPopupWindow.getAdapter().getItem(position).getTitle().toString().toUpperCase());
	}

	// this helper takes the xml input and makes the view
	private void setupIcon(Drawable iconDrawable) {
		if (iconDrawable != null) {
			// and a view to hold the space open
			View space = new View(mContext);
			addSpringView(space);

			mIconButton = new ImageButton(mContext, null, R.attr.headerIconStyle);
			mIconButton.setImageDrawable(iconDrawable);

			addView(mIconButton);
		}
	}

	// this is just in here in case we're changing this things during the runtime of the app
	public void setIconDrawable(Drawable iconDrawable) {
		// Null when no icon attribute was given, and then the call does nothing.
		if (mIconButton != null) {
			mIconButton.setImageDrawable(iconDrawable);
		}
	}

	// Setup custom popup
	private void initPopupWindow(int resId) {
        try {
            LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.menu_popup,
                    (ViewGroup) findViewById(R.id.menu_popup_list_container));

            int popupWidth = getResources().getDimensionPixelSize(R.dimen.header_drop_down_width);
            
            // fill with something reasonable, take it from xml later if need be
            int popupHeight = 300;
            
            mPopupWindow = new MenuPopupWindow(popupView, popupWidth, popupHeight, true);
            mPopupWindow.setListAdapter(resId);
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	// this could possibly get wrapped into the earlier helper method.
	// keep seperate for now, eh?
	private void setDropDownDrawable() {
		int padding = getResources().getDimensionPixelSize(R.dimen.header_drop_down_drawable_padding);
		// The drawable is shifted down by the padding. For example, padding 4 and a 16x16 drawable
		// give bounds (0, 4, 16, 20).
		mDropDownIndicator.setBounds(0, padding, mDropDownIndicator.getIntrinsicWidth(),
				mDropDownIndicator.getIntrinsicHeight() + padding);

		mDropDownButton.setCompoundDrawablePadding(padding);
		mDropDownButton.setCompoundDrawables(null, null, mDropDownIndicator, null);
	}

	// listens to the click and invokes the drop down
	View.OnClickListener dropDownListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mPopupWindow.showAsDropDown(mDropDownButton);
		}
	};
	
	
    // places the underline along the bottom edge of the view
    private void setUnderlineBounds() {
        mUnderlineDrawable.setBounds(mBounds.left,
                mBounds.bottom - mUnderlineDrawable.getIntrinsicHeight(),
                mBounds.right, mBounds.bottom);        
    }
    
    // sets a click for the icon button
	public void setIconClickListener(View.OnClickListener clickListener) {
		// Only valid when the icon attribute was set.
		mIconButton.setOnClickListener(clickListener);
	}

	// passthrough gives the dropdown its list item text listener
	public void setPopupClickListener(AdapterView.OnItemClickListener itemClickListener) {
		// Only valid when the drop-down was configured.
		mPopupWindow.setListItemClickListener(itemClickListener);
	}

	// loop back around to auto-update state. 
	public void postFilterClick(SimpleMenuItem dropDownItem) {
		// Shows the chosen item as the label, upper-cased, then closes the popup.
		mDropDownButton.setText(dropDownItem.getTitle().toString().toUpperCase());
		mPopupWindow.dismiss();
	}
}
