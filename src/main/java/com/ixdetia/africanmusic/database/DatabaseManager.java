package com.ixdetia.africanmusic.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one database connection between the data sources. Each openDatabase is paired with a
 * closeDatabase; the database is opened on the first open and closed when the count is back to 0.
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private SQLiteOpenHelper databaseHelper;
	private SQLiteDatabase database;
	private int openCounter = 0;

	/**
	 * Every AfrobeatDataSource passes a new helper. The helper is only swapped while the database
	 * is closed, so an open connection is never left behind and no old context is kept.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		if (instance.openCounter == 0) {
			instance.databaseHelper = helper;
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		openCounter++;
		if (openCounter == 1) {
			database = databaseHelper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		openCounter--;
		if (openCounter == 0) {
			database.close();
		}
	}
}
