/*
 * Defines the PLAYLIST table's name and columns, which AfrobeatDataSource uses to build its
 * queries, and creates the table when the database file is first made. The creation SQL uses IF
 * NOT EXISTS, so running it again leaves an existing table and its rows as they are.
 */
package com.ixdetia.africanmusic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_PLAYLIST = "PLAYLIST";
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_TITLE = "TITLE";
	public static final String COLUMN_ARTIST = "ARTIST";
	public static final String COLUMN_LINK = "LINK";
	public static final String COLUMN_MUSIC_IS_LOCAL = "MUSIC_IS_LOCAL";
	public static final String COLUMN_REM_ID = "REM_ID"; 
	public static final String COLUMN_COUNT_PLAY = "COUNT_PLAY";
	public static final String COLUMN_COUNTRY = "COUNTRY";
	public static final String COLUMN_PLAYLIST_ID = "PLAYLIST_ID";
	public static final String COLUMN_ORDER_ID_IN_PLAYLIST = "ORDER_ID_IN_PLAYLIST";
	  
	/**
	 * onUpgrade runs only when this number is raised above the version stored in the file.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "afrobeat.db";

	// Database creation SQL statement

	private static final String TABLE_PLAYLIST_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST + "( " + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COLUMN_TITLE
			+ " VARCHAR, " + COLUMN_ARTIST + " VARCHAR, " + COLUMN_LINK
			+ " VARCHAR, " + COLUMN_MUSIC_IS_LOCAL + " INTEGER, " + COLUMN_REM_ID + " INTEGER, " + 
			COLUMN_COUNT_PLAY + " INTEGER, " + COLUMN_COUNTRY + " INTEGER, " + COLUMN_PLAYLIST_ID + " INTEGER, " + 
			COLUMN_ORDER_ID_IN_PLAYLIST + " INTEGER" + "); ";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_PLAYLIST_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Re-runs creation, which does nothing to an existing table, so an upgrade keeps the old
		// schema and data.
		onCreate(db);
	}

}
