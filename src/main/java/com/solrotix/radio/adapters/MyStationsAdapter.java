/*
 * Lists the user's stations, with a leading "create station" row outside multi-select mode.
 * getView turns list position 0 into that header, which opens the manage screen in create mode on
 * tap and consumes long clicks. Other positions move the cursor through getHeaderAdjustedPosition
 * and bind the title and checkbox. getCount, getItemId and getAdjustedPosition each shift
 * positions according to multi-select mode and its init flag.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.ui.mystations.MyStationManageActivity;
import com.solrotix.radio.ui.mystations.MyStationsManageFragment;
import com.solrotix.radio.util.UIUtils;

public class MyStationsAdapter extends MultiSelectListAdapter {

	/**
	 * Kept as its own field and used to inflate the header and to start the create screen.
	 */
	private Context mContext;

	// Types of views
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_NORMAL = 1;

	public MyStationsAdapter(Context context) {
		super(context);
		mContext = context;
		mPullToRefreshEnabled = true;
	}

	/**
	 * The header is inflated fresh on every call and never comes from a recycled view.
	 */
	public View newHeaderView(Context context, final ViewGroup parent){

		View newView = LayoutInflater.from(context).inflate(R.layout.list_item_create_station, parent, false);
		newView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Consume long clicks on the header
				return true;
			}
		});
		newView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchCreateStation();
			}
		});
		return newView;
	}

	private void launchCreateStation(){
		// Go to the Manage station screen in create mode
		Intent createStationIntent = new Intent(mContext, MyStationManageActivity.class);
		createStationIntent.putExtra(MyStationsManageFragment.EXTRA_MODE, MyStationsManageFragment.CREATE_MODE);
		// The screen title is passed as a fixed English string.
		createStationIntent.putExtra(Intent.EXTRA_TITLE, "Create a Station");
		mContext.startActivity(createStationIntent);
	}

	@Override
	public View newView(Context c, Cursor cursor, ViewGroup parent) {
		View newView = LayoutInflater.from(c).inflate(R.layout.list_item_my_stations, parent, false);
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.title = (TextView) newView.findViewById(R.id.list_view_title);
		viewHolder.checkbox = (CheckBox) newView.findViewById(R.id.list_checkbox);
		newView.setTag(viewHolder);

		return newView;
	}

	@Override
	public void bindView(View view, Context c, Cursor cursor) {

		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Text values
		viewHolder.title.setText(cursor.getString(2));
		// Checkboxes
		setCheckbox(viewHolder.checkbox, cursor);
	}

	/**
	 * List Adapter method to get the view based on row
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final int type = getItemViewType(position);
		View v;
		
		// In multi-select mode position 0 is bound as an ordinary station row, because the header
		// is not shown.
		if (type == TYPE_HEADER && !mIsMultiSelect) {
			v = newHeaderView(mContext, parent);
		} else {

			if (!mDataValid) {
				throw new IllegalStateException("this should only be called when the cursor is valid");
			}
			// Outside multi-select mode list position 1 maps to cursor row 0; in multi-select mode
			// position 0 maps to cursor row 0.
			if (!mCursor.moveToPosition(getHeaderAdjustedPosition(position))) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}

			// In multi-select mode a fresh row is inflated every time, not reused.
			if (convertView == null || mIsMultiSelect) {
				v = newView(mContext, mCursor, parent);
			} else {
				v = convertView;
			}
			bindView(v, mContext, mCursor);

		}

		return v;
	}

	// Header row at position 0, normal rows after it
	@Override
	public int getItemViewType(int position) {
		int viewType;

		// The type depends only on the position, so position 0 reports the header type even in
		// multi-select mode, where getView builds a normal row.
		switch (position) {
		case 0:
			viewType = TYPE_HEADER;
			break;
		default:
			viewType = TYPE_NORMAL;
			break;
		}

		return viewType;

	}

	@Override
	public long getItemId(int position) {
		// After Honeycomb ids are shifted by getAdjustedPosition, which takes list positions: they
		// count the refresh header, one ahead of this adapter's. Earlier versions use the raw
		// position.
		return UIUtils.isPostHoneycomb() ? super.getItemId(getAdjustedPosition(position + 1)) : super.getItemId(position);
	}

	public int getCount() {
		// With 5 stations: outside multi-select the count is 6 (header plus rows); in multi-select
		// it is 7 with the init flag set and 5 without it. An empty cursor always gives 1, the
		// header row alone.
		return (super.getCount() != 0 ? (!mIsMultiSelect ? super.getCount() + 1 : mMultiSelectInit ? super.getCount() + 2: super.getCount()) : 1);
	}

	public int getViewTypeCount() {
		// Two types: the header and a normal station row.
		return 2;
	}

	public int getHeaderAdjustedPosition(int position) {
		return (!mIsMultiSelect ? position - 1 : position);
	}

	public int getAdjustedPosition(int position) {
		// For position 5: multi-select without the init flag gives 4; multi-select with it gives
		// 3; outside multi-select it also gives 3.
		if (mIsMultiSelect) {
			return (!mMultiSelectInit ? position - 1 : position - 2);
		} else {
			return position - 2;
		}
	}

	/**
	 * Filled once in newView and read back through the view tag in bindView.
	 */
	static class ViewHolder {
		TextView title;
		CheckBox checkbox;
	}
}
