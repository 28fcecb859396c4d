package com.solrotix.radio.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Builds the table, selection and column mapping of one provider call. Each {@link #where} clause
 * is ANDed with the earlier ones and its arguments are appended in order.
 */
public class SelectionBuilder {

	private String mTable;
	private final HashMap<String, String> mProjectionMap = new HashMap<String, String>();
	private final StringBuilder mSelection = new StringBuilder();
	private final ArrayList<String> mSelectionArgs = Lists.newArrayList();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/**
	 * Adds a clause; a null or empty selection is skipped along with its arguments.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		mSelection.append('(').append(selection).append(')');
		if (selectionArgs != null) {
			Collections.addAll(mSelectionArgs, selectionArgs);
		}
		return this;
	}

	/**
	 * Returns {@code toClause} wherever {@code fromColumn} is asked for, named {@code fromColumn}.
	 */
	public SelectionBuilder map(String fromColumn, String toClause) {
		mProjectionMap.put(fromColumn, toClause + " AS " + fromColumn);
		return this;
	}

	/**
	 * Reads {@code column} from {@code table}, for columns that a join makes ambiguous.
	 */
	public SelectionBuilder mapToTable(String column, String table) {
		mProjectionMap.put(column, table + "." + column);
		return this;
	}

	private String getSelection() {
		return mSelection.length() == 0 ? null : mSelection.toString();
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	/**
	 * Queries with the mapped columns. The caller's projection array is left unchanged.
	 */
	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		String[] mapped = null;
		if (columns != null) {
			mapped = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				final String target = mProjectionMap.get(columns[i]);
				mapped[i] = target != null ? target : columns[i];
			}
		}
		return db.query(mTable, mapped, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}
}
