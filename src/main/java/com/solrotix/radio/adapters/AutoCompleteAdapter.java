/*
 * Supplies keyword suggestions for an auto-complete field from the keywords content provider. When
 * the field filters, runQueryOnBackgroundThread queries titles containing the typed text. Each row
 * shows column 1 of the result, and convertToString hands that same column back as the completed
 * text. containsString runs its own exact-match query to tell whether a keyword is already stored.
 */
package com.solrotix.radio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.solrotix.radio.R;
import com.solrotix.radio.provider.EspnRadioContract;

public class AutoCompleteAdapter extends CursorAdapter implements Filterable {
	private LayoutInflater mInflater;

	public AutoCompleteAdapter(Context context){
		// The adapter starts with no cursor; CursorAdapter's filter puts in the cursor returned by
		// runQueryOnBackgroundThread as the user types.
		super(context, null, 0);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context c, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.list_item_popup, parent, false);
	}

	@Override
	public void bindView(View view, Context c, Cursor cursor) {
		TextView tv = (TextView) view.findViewById(R.id.list_view_title);
		// Column 1 of Queries.KeywordsQuery.PROJECTION holds the keyword title; convertToString
		// reads the same index.
		tv.setText(cursor.getString(1));
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		String[] projection = Queries.KeywordsQuery.PROJECTION;
		String selection = "";

		StringBuilder buffer = null;
		String[] selectionArgs = null;

		buffer = new StringBuilder();
		// Wrapping the text in wildcards matches it anywhere in the title: "sport" becomes
		// "%sport%". A null constraint is appended as the text "null".
		buffer.append('%').append(constraint).append('%');
		String pattern = buffer.toString();

		buffer = new StringBuilder();
		buffer.append("title");
		buffer.append(" LIKE ? ");

		selection = buffer.toString();
		// The pattern is passed as a bound argument, so any % or _ the user types still acts as a
		// LIKE wildcard.
		selectionArgs = new String[] { pattern };

		return mContext.getContentResolver().query(
				EspnRadioContract.Keywords.CONTENT_URI,
				projection, // Projection to return
				selection, // Selection clause
				selectionArgs, // Selection arguments
				null // Default sort order
		);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(1);
	}
	
	// Checks whether the keyword is already stored
	public boolean containsString(CharSequence keyword) {
		String[] projection = Queries.KeywordsQuery.PROJECTION;

		Cursor c = mContext.getContentResolver().query(
				EspnRadioContract.Keywords.CONTENT_URI,
				projection, // Projection to return
				"title" + " == ?", // Selection clause
				new String[] { keyword.toString() }, // Selection arguments
				null
		);
		
		// moveToFirst is true only when at least one row matches, and the cursor is closed before
		// the result is returned.
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}
}
