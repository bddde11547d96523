/*
 * Test-only stand-in for the phone's settings provider (authority
 * com.almero.apps.SkySetting.SkySettingsOracle), which belongs to the device's settings app and
 * which no registry serves. It keeps _name/_value rows in an in-memory SQLite table and answers a
 * query with the caller's own where clause. Tests register it with
 * Robolectric.setupContentProvider; the app never ships it.
 */
package com.almero.apps.SkySetting;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SkySettingsOracle extends ContentProvider {
	private static final String TABLE = "settings";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_name TEXT, _value TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		db.insert(TABLE, null, values);
		return uri;
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
