package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solrotix.radio.R;

/**
 * Simple Tab Image custom ImageView used to display tabs.  The tab draws
 * an underline image and, optionally, a border line on its right edge.
 */
public class TabImageView extends ImageView {
	
	@SuppressWarnings("unused")
	private static final String TAG = "TabImageView";

	/** Drawable used for the underline image **/
    private Drawable mUnderlineDrawable;

    /** Gap used for when the underline is painted **/
    private int mUnderlineGap;
    
    /** Amount of padding about the border **/
    private int mBorderPadding;
    
    /** Width of the border **/
    private int mBorderWidth;

    private Rect mBounds;
    
    /** Used to draw the border **/
    private Paint mPaint;
    
    private boolean mHasBorder;

    /**
     * Constructor
     * 
     * @param context
     */
    public TabImageView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public TabImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TabImageView(Context context, AttributeSet attrs, int defStyle) {
    	// Tabs built without the four-argument constructor always start with a border.
    	this(context, attrs, defStyle, true);
    }
    
    public TabImageView(Context context, AttributeSet attrs, int defStyle, boolean hasBorder) {
    	super(context, attrs, defStyle);
    	
    	mUnderlineDrawable = this.getResources().getDrawable(R.drawable.nav_underline);		
    	
		// Gap taken off the right end of the underline, from dimens.xml 
		mUnderlineGap = (int) this.getResources().getDimension(R.dimen.tab_underline_gap);
		
		mBorderPadding = (int) this.getResources().getDimension(R.dimen.tab_border_padding);
		
		mBorderWidth = (int) this.getResources().getDimension(R.dimen.tab_border_width);
    	
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mBorderWidth);
        
        mHasBorder = hasBorder;
    }
    
    public void setHasBorder(boolean hasBorder) {
    	mHasBorder = hasBorder;
    }
    
    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = super.setFrame(left, top, right, bottom);
        // Bounds are in the view's own coordinates, redone on every layout so the underline
        // follows size changes.
        mBounds = new Rect(0, 0, right - left, bottom - top);
        setUnderlineBounds();
        return changed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mHasBorder) {
	        // Vertical line on the right edge, inset by mBorderPadding at both ends: height 48 and
	        // padding 8 draws from y 8 to 40.
	        canvas.drawLine(mBounds.right, mBounds.top+mBorderPadding, mBounds.right, mBounds.bottom-mBorderPadding, mPaint);
        }
        // Drawn before super.onDraw so the tab image paints over the underline.
        mUnderlineDrawable.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A state change can switch the drawable's image, so its bounds are placed again.
        if (mUnderlineDrawable.isStateful()) {
            mUnderlineDrawable.setState(getDrawableState());
            
            // This can run before the first layout, when mBounds is still null.
            if (mBounds != null) {
                setUnderlineBounds();
            }
        }
        invalidate();
    }

    /**
     * Places the underline along the bottom edge of the view
     */
    private void setUnderlineBounds() {
        // Width 120, height 48, intrinsic height 4 and gap 2 give bounds (0, 44, 118, 48).
        mUnderlineDrawable.setBounds(mBounds.left, mBounds.bottom - mUnderlineDrawable.getIntrinsicHeight() , mBounds.right - mUnderlineGap, mBounds.bottom);
    }
}
