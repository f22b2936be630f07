/*
 * Owns the SQLite file behind ChannelProvider: one "channels" table keyed by an autoincrement _id,
 * holding each channel's number, order, id, guide text and a logo blob.
 */
package com.draviria.apple1.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "channellist.db";
	public static final String TABLE_NAME = "channels";
	private static final int DATABASE_VERSION = 1;

	public ChannelDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String createDatabaseQuery = "CREATE TABLE " + ChannelDatabaseHelper.TABLE_NAME + "(" + " _id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " channel_list_number" + " INTEGER," + " channel_logo" + " BLOB," + " channel_order" + " INTEGER," + " channel_guide_now" + " TEXT,"
				+ " channel_id" + " TEXT," + " channel_guide_shortly" + " TEXT" + ");";
		db.execSQL(createDatabaseQuery);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it, so stored channels are lost rather
		// than migrated.
		String deleteTableQuery = "DROP TABLE IF EXISTS " + ChannelDatabaseHelper.TABLE_NAME;
		db.execSQL(deleteTableQuery);
		onCreate(db);

	}
}
