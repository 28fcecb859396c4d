package com.solrotix.radio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrotix.radio.R;

import org.json.JSONArray;

/**
 * Lists a station's keywords (its seeds), each with a remove mark. Tapping a row removes that
 * keyword; the list's click listener does it.
 */
public class AddedKeywordAdapter extends JSONAdapter {
	
	public AddedKeywordAdapter(JSONArray data, Context context) {
		super(data, context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getTitleView(R.layout.list_item_add_keyword, position, convertView, parent);
	}
}
