/*
 * Exposes the channels table through a ContentProvider. The static UriMatcher maps ".../channels"
 * to code 1 (whole table) and ".../channels/<number>" to code 2 (one row). query, update and
 * delete accept both codes, while insert accepts only code 1. Each change notifies observers of
 * the URI it was called with, and query cursors watch that same URI, so open cursors refresh after
 * writes. The database helper is created in onCreate and opened on each call.
 */
package com.draviria.apple1.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

@SuppressLint("Registered")
public class ChannelProvider extends ContentProvider {

	/**
	 * Code 1 matches the table path and code 2 a single row. "#" accepts only digits, so the last
	 * path segment used in the row cases is numeric.
	 */
	private static final UriMatcher uriMatcher;

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.draviria.apple1.provider.ChannelProvider/channels");

	private ChannelDatabaseHelper dbHelper;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.draviria.apple1.provider.ChannelProvider",
				"channels", 1);
		uriMatcher.addURI("com.draviria.apple1.provider.ChannelProvider",
				"channels/#", 2);
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count;

		int uriType = uriMatcher.match(url);

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriType) {
		case 1:
			count = db.delete(ChannelDatabaseHelper.TABLE_NAME, where,
					whereArgs);
			break;

		case 2:
			// For ".../channels/7" with where "channel_order>?" this becomes "_id=7 and
			// channel_order>?", and whereArgs still fill only the caller's placeholders.
			String segment = url.getLastPathSegment();
			if (TextUtils.isEmpty(where)) {
				where = "_id=" + segment;
				count = db.delete(ChannelDatabaseHelper.TABLE_NAME, where,
						null);
			} else {
				where = "_id=" + segment + " and " + where;
				count = db.delete(ChannelDatabaseHelper.TABLE_NAME, where,
						whereArgs);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + url);
		}

		// Observers are notified even when count is zero.
		getContext().getContentResolver().notifyChange(url, null);

		return count;
	}

	@Override
	public String getType(Uri url) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db;

		db = dbHelper.getWritableDatabase();

		int uriType = uriMatcher.match(uri);

		switch (uriType) {

		case 1:
			long rowId = db.insert(ChannelDatabaseHelper.TABLE_NAME, null,
					values);

			getContext().getContentResolver().notifyChange(uri, null);
			// The returned Uri is relative, e.g. "channels/12" for row 12, not the full content
			// URI. A failed insert gives row id -1.
			return (Uri.parse(ChannelDatabaseHelper.TABLE_NAME + "/" + rowId));

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ChannelDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

		sqlBuilder.setTables(ChannelDatabaseHelper.TABLE_NAME);

		int uriType = uriMatcher.match(url);
		switch (uriType) {
		case 1:
			break;

		case 2:
			String entityID = url.getLastPathSegment();
			// SQLiteQueryBuilder ANDs this row filter with the caller's selection, so both must
			// hold.
			sqlBuilder.appendWhere("_id=" + entityID);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + url);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = sqlBuilder.query(db, projection, selection,
				selectionArgs, null, null, sort);

		// Lets insert, update and delete notifications on this URI refresh the returned cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), url);

		return cursor;
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		int count;

		int uriType = uriMatcher.match(url);

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriType) {

		case 1:
			count = db.update(ChannelDatabaseHelper.TABLE_NAME, values, where, whereArgs);
			break;

		case 2:
			// Same id-prefixed where as in delete. An empty caller where leaves only the id filter
			// and drops whereArgs.
			String segment = url.getLastPathSegment();
			if (TextUtils.isEmpty(where)) {
				where = "_id=" + segment;
				count = db.update(ChannelDatabaseHelper.TABLE_NAME, values, where, null);
			} else {
				where = "_id=" + segment + " and " + where;
				count = db.update(ChannelDatabaseHelper.TABLE_NAME, values, where, whereArgs);
			}

			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + url);
		}
		getContext().getContentResolver().notifyChange(url, null);
		return count;

	}

}
