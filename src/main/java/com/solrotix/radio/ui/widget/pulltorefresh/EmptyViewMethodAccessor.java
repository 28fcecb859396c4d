package com.solrotix.radio.ui.widget.pulltorefresh;

import android.view.View;

/**
 * Exposes two ways to set an empty view: the AdapterView call and an internal one.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the {@link android.widget.AdapterView#setEmptyView(android.view.View)}
	 * method of the AdapterView.
	 *
	 * @param emptyView The empty View to set
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Sets the empty view internally.
	 *
	 * @param newEmptyView - New Empty View.
	 */
	public void setEmptyViewInternal(View newEmptyView);

}
