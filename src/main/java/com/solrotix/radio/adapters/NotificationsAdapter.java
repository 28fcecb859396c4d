package com.solrotix.radio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrotix.radio.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists alerts from the radio API, showing each alert's "title" and "description". A missing
 * field shows as empty text.
 */
public class NotificationsAdapter extends JSONAdapter {
	
	public NotificationsAdapter(JSONArray data, Context context) {
		super(data, context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.list_item_notification, parent, false);
		}
		JSONObject alert = (JSONObject) getItem(position);
		((TextView) v.findViewById(R.id.notification_title)).setText(alert.optString("title"));
		((TextView) v.findViewById(R.id.notification_description)).setText(alert.optString("description"));
		return v;
	}
}
