/*
 * Answers every query with one row holding the asked columns and makes no changes; AppStart and
 * the tests register it under the contacts authority, so any picked phone row reads back as NAME
 * and NUMBER.
 */
package com.weldetra.magandxxdownloadsmus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The phone's contacts app for the start: every phone row it is asked for is one example contact.
 */
public class StartContacts extends ContentProvider {
	static final String NAME = "Alex Example";
	static final String NUMBER = "5550123";

	public boolean onCreate() {
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			// Any column other than display_name gets NUMBER, so a name-and-number projection
			// reads back NAME, then NUMBER.
			row[i] = projection[i].equals("display_name") ? NAME : NUMBER;
		}
		cursor.addRow(row);
		return cursor;
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
