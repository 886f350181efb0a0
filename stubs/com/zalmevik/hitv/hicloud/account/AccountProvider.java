// Stand-in for the TV account app's provider (a host program on the TV, not part of this
// project): it keeps what the account app stores under a path ("signon", "customer") and answers
// a query on that path with it as one row; no row while nothing is stored.
package com.zalmevik.hitv.hicloud.account;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class AccountProvider extends ContentProvider {
	private final Map<String, ContentValues> rows = new HashMap<String, ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.put(uri.getPath(), new ContentValues(values));
		return uri;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return rows.remove(uri.getPath()) == null ? 0 : 1;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		ContentValues values = rows.get(uri.getPath());
		if (values == null) {
			return new MatrixCursor(new String[0]);
		}
		String[] columns = values.keySet().toArray(new String[0]);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			row[i] = values.get(columns[i]);
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
