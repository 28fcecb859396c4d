package com.solrotix.radio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrotix.radio.R;

import org.json.JSONArray;

/**
 * Lists the elements of a JSON array. Items are the raw elements: Strings for keyword arrays,
 * JSONObjects for arrays of objects. The default row shows each element's text. A null array
 * lists nothing.
 */
public class JSONAdapter extends BaseAdapter {
	
	protected Context mContext;
	private JSONArray mData;
	
	public JSONAdapter(JSONArray data, Context context) {
		mData = data;
		mContext = context;
	}
	
	public void setJsonArray(JSONArray data) {
		mData = data;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.length();
	}
	
	@Override
	public Object getItem(int position) {
		return mData.opt(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getTitleView(R.layout.list_item_popup, position, convertView, parent);
	}
	
	/**
	 * A row of the given layout with the item's text in its list_view_title.
	 */
	protected View getTitleView(int layout, int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(layout, parent, false);
		}
		((TextView) v.findViewById(R.id.list_view_title)).setText(getItem(position).toString());
		return v;
	}
}
