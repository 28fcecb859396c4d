/*
 * Base for cursor-backed lists that can switch into multi-select mode. It keeps a map of selected
 * rows from cursor position to column-1 value, which setItemSelection toggles. Subclasses call
 * setCheckbox from bindView to show and tick each row's checkbox from that map. newView and
 * bindView do nothing here, and removeItem is an empty hook that removeSelectedItems calls once
 * for each selected key.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;

public class MultiSelectListAdapter extends CursorAdapter {
	protected boolean mPullToRefreshEnabled;
	protected boolean mIsMultiSelect = false;
	/**
	 * Set to true on every setMultiSelect call and reset only through setMultiSelectInit.
	 * MyStationsAdapter uses it to pick its row count and position offsets.
	 */
	protected boolean mMultiSelectInit = false;
	protected final LayoutInflater mInflater;
	/**
	 * Maps a cursor position to the integer in column 1 of that row.
	 */
	protected HashMap<Integer, Integer> mSelectList = new HashMap<Integer, Integer>();

	public MultiSelectListAdapter(Context context) {
		super(context, null, 0);
		mInflater = LayoutInflater.from(context);
	}

	protected void setCheckbox(CheckBox check, Cursor cursor){
		
		if(mIsMultiSelect){
			check.setVisibility(View.VISIBLE);

			// The lookup uses the cursor's current position, so the map keys must be cursor
			// positions, not list positions.
			if(mSelectList.containsKey(cursor.getPosition())){
				check.setChecked(true);
			} else {
				check.setChecked(false);
			}
		} else {
			check.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {}

	/**
	 * Subtracts one to skip a leading list row: list position 3 maps to cursor position 2.
	 */
	public int getAdjustedPosition(int position) {
		return position - 1;
	}
	
	public void setMultiSelect(boolean isMulti){
		mIsMultiSelect = isMulti;
		mMultiSelectInit = true;
	}
	
	public void setMultiSelectInit(boolean multiSelectInit){
		mMultiSelectInit = multiSelectInit;
	}

	public boolean getMultiSelectInit(){
		return mMultiSelectInit;
	}
	
	public void setItemSelection(int position){
		// Moves the shared cursor, so the caller must pass a cursor position.
		mCursor.moveToPosition(position);
		if(mSelectList.containsKey(position)){
			mSelectList.remove((Integer)position);
		} else {
			// Selecting position 4 whose column 1 holds 57 stores 4 -> 57; a second call for
			// position 4 removes it.
			mSelectList.put(position, mCursor.getInt(1));
		}
	}
	
	public int getSelectedCount(){
		return mSelectList.size();
	}
	
	public void clearSelections(){
		mSelectList.clear();
	}
	
	public HashMap<Integer, Integer> getSelectedItems(){
		// The live map is returned, so changes made by the caller change the selection itself.
		return mSelectList;
	}
	
	public void removeSelectedItems() {

		// removeItem must not change mSelectList while this loop runs, or the iteration throws
		// ConcurrentModificationException.
		for (Integer key : mSelectList.keySet()) {
			removeItem(key);
		}
	}
	
	public void removeItem(Integer key){}
}
