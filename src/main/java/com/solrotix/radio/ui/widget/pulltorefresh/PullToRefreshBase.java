package com.solrotix.radio.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrotix.radio.R;

/**
 * Wraps a list or grid that refreshes when pulled down. A drag down past a threshold, made while
 * the view is scrolled to its top, calls the {@link OnRefreshListener} on release and leaves the
 * header in its refreshing state until {@link #onRefreshComplete()}. While idle the header's
 * views are gone, so it takes no space.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final T mRefreshableView;
	private final TextView mHeaderText;
	private final ProgressBar mHeaderProgress;
	/** Drag distance, in pixels, past which a release refreshes. */
	private final float mThreshold;

	private OnRefreshListener mOnRefreshListener;
	private boolean mPullToRefreshEnabled = true;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mStartY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mThreshold = 60 * getResources().getDisplayMetrics().density;

		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(android.R.id.list);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		final View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header,
				mRefreshableView, false);
		mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		addHeader(header);
	}

	/**
	 * Creates the wrapped view; it receives the layout's attributes.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Places the header above the wrapped view. Lists override this to make it their first row.
	 */
	protected void addHeader(View header) {
		addView(header, 0);
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		mPullToRefreshEnabled = enabled;
	}

	/**
	 * Ends the refreshing state and returns the header to idle.
	 */
	public void onRefreshComplete() {
		mRefreshing = false;
		setHeader(0, false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mPullToRefreshEnabled && !mRefreshing) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPulling = isAtTop();
					mStartY = ev.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// A drag that scrolled the view away from its top and back starts the pull
					// afresh from where the top was reached.
					if (!isAtTop()) {
						mPulling = false;
					} else if (!mPulling) {
						mPulling = true;
						mStartY = ev.getY();
					}
					final float pulled = mPulling ? ev.getY() - mStartY : 0;
					setHeader(pulled <= 0 ? 0 : pulled < mThreshold ? R.string.pull_to_refresh_pull_label
							: R.string.pull_to_refresh_release_label, false);
					break;
				case MotionEvent.ACTION_UP:
					if (mPulling && ev.getY() - mStartY >= mThreshold) {
						mRefreshing = true;
						setHeader(R.string.pull_to_refresh_refreshing_label, true);
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onRefresh();
						}
					} else {
						setHeader(0, false);
					}
					mPulling = false;
					break;
				case MotionEvent.ACTION_CANCEL:
					setHeader(0, false);
					mPulling = false;
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isAtTop() {
		return mRefreshableView.getFirstVisiblePosition() == 0 && (mRefreshableView.getChildCount() == 0
				|| mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop());
	}

	/**
	 * Shows the given label, and the progress bar if asked; label 0 hides the header.
	 */
	private void setHeader(int label, boolean progress) {
		mHeaderProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
		mHeaderText.setVisibility(label != 0 ? View.VISIBLE : View.GONE);
		mHeaderText.setText(label != 0 ? label : R.string.pull_to_refresh_pull_label);
	}
}
