/*
 * Reads and writes rows of the PLAYLIST table that hold songs for local playlists. Each data
 * method opens the database through the DatabaseManager, runs its query or change, and closes it
 * again, so callers never hold the connection. Reads turn rows into PlaylistSong objects through
 * cursorToPlaylistSong, which reads columns by index and so depends on the column order of the
 * SELECT strings. Reads also keep only songs marked local whose file exists. Writes find rows by
 * playlist id and REM_ID, by link, or by artist and title. ORDER_ID_IN_PLAYLIST sets the order,
 * with higher values listed first.
 */
package com.ixdetia.africanmusic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixdetia.africanmusic.DownloadAndPreviewActivity;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.PlaylistSong;
import com.ixdetia.africanmusic.shared.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AfrobeatDataSource {

	private SQLiteDatabase database;

	/**
	 * Orphans are rows in playlist 0 whose REM_ID is -10000 or lower.
	 */
	private static String GET_ORPHAN_SONGS = "SELECT ID, TITLE, ARTIST, LINK, MUSIC_IS_LOCAL, REM_ID, COUNT_PLAY, COUNTRY, PLAYLIST_ID, ORDER_ID_IN_PLAYLIST FROM PLAYLIST WHERE PLAYLIST_ID = 0 AND REM_ID <= -10000";

	/**
	 * The playlist id is appended directly, followed by an optional filter and the ORDER BY
	 * clause.
	 */
	private static String GET_SONGS_BY_PLAYLIST = "SELECT ID, TITLE, ARTIST, LINK, MUSIC_IS_LOCAL, REM_ID, COUNT_PLAY, COUNTRY, PLAYLIST_ID, ORDER_ID_IN_PLAYLIST FROM PLAYLIST WHERE PLAYLIST_ID = ";

	/**
	 * Hands a new helper to DatabaseManager; open and close go through that manager.
	 */
	public AfrobeatDataSource(Context context) {
		DatabaseManager.initializeInstance(new MySQLiteHelper(context));
	}

	public void open() throws SQLException {
		database = DatabaseManager.getInstance().openDatabase();
	}

	public void close() {
		DatabaseManager.getInstance().closeDatabase();
	}

	public synchronized ArrayList<PlaylistSong> getAllValidSongsByPlaylistIDAndKeyword(
			int playlistID, String keyWord) {
		String line = "";

		// A null or empty keyword adds no filter, so every song in the playlist is returned.
		if (keyWord != null && keyWord.length() != 0) {
			// Escape quotes, then drop the enclosing quotes added by sqlEscapeString
			String escapedValue = DatabaseUtils.sqlEscapeString(keyWord);
			// sqlEscapeString doubles inner quotes and wraps the text in quotes. For example,
			// rock'n becomes 'rock''n', and the substring keeps rock''n so it can sit inside the
			// LIKE '%...%' pattern.
			String likeValue = escapedValue.substring(1, escapedValue.length() - 1);

			line = " AND (" + MySQLiteHelper.COLUMN_TITLE + " LIKE '%"
					+ likeValue + "%' " + " OR "
					+ MySQLiteHelper.COLUMN_ARTIST + " LIKE '%" + likeValue
					+ "%') ";
		}

		ArrayList<PlaylistSong> songs = new ArrayList<PlaylistSong>();
		open();
		// Descending order puts the highest order id, which is the most recently placed song,
		// first.
		Cursor cursor = database.rawQuery(GET_SONGS_BY_PLAYLIST + playlistID
				+ line + " ORDER BY " + MySQLiteHelper.COLUMN_ORDER_ID_IN_PLAYLIST + " DESC",
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PlaylistSong song = cursorToPlaylistSong(cursor);
			// Rows not marked local, or whose file is gone, are left out without any change to the
			// table.
			if (DownloadAndPreviewActivity.fileAlreadyExists(new File(
					song.link)) && song.musicIsLocal) {
				songs.add(song);
			}
			cursor.moveToNext();
		}
		cursor.close();
		close();

		return songs;
	}

	public synchronized ArrayList<PlaylistSong> getOrphanSongs() {
		ArrayList<PlaylistSong> songs = new ArrayList<PlaylistSong>();
		open();
		Cursor cursor = database.rawQuery(GET_ORPHAN_SONGS, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PlaylistSong song = cursorToPlaylistSong(cursor);
			if (DownloadAndPreviewActivity.fileAlreadyExists(new File(
					song.link)) && song.musicIsLocal) {
				songs.add(song);
			}
			cursor.moveToNext();
		}
		cursor.close();
		close();
		return songs;
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public int deleteAllPlaylistByPlaylistID(int playlistID) {
		open();
		int rez = database.delete(MySQLiteHelper.TABLE_PLAYLIST, MySQLiteHelper.COLUMN_PLAYLIST_ID
				+ " = " + playlistID, null);
		close();
		return rez;
	}

	public boolean insertFirstTimeIntoPlaylist(
			ArrayList<PlaylistSong> newPlaylistSongs) {
		open();
		boolean result = false;

		int saved = 0;

		// The list is inserted in reverse, so its last song gets the lowest autoincrement ID.
		// Order ids come from the songs themselves, not from the table.
		Collections.reverse(newPlaylistSongs);

		for (PlaylistSong newSong : newPlaylistSongs) {
			ContentValues values = new ContentValues();

			values.put(MySQLiteHelper.COLUMN_TITLE, newSong.title);
			values.put(MySQLiteHelper.COLUMN_ARTIST, newSong.artist);
			values.put(MySQLiteHelper.COLUMN_LINK, newSong.link);
			values.put(MySQLiteHelper.COLUMN_MUSIC_IS_LOCAL,
					Commun.booltoInt(newSong.musicIsLocal));
			values.put(MySQLiteHelper.COLUMN_REM_ID, newSong.remID);
			values.put(MySQLiteHelper.COLUMN_COUNT_PLAY, newSong.countPlay);
			values.put(MySQLiteHelper.COLUMN_COUNTRY, newSong.country);
			values.put(MySQLiteHelper.COLUMN_PLAYLIST_ID, newSong.playlistID);
			values.put(MySQLiteHelper.COLUMN_ORDER_ID_IN_PLAYLIST,
					newSong.orderIDInPlaylist);

			long insertId = database.insert(MySQLiteHelper.TABLE_PLAYLIST, null,
					values);
			if (insertId != -1) {
				saved += 1;
			}
		}

		close();

		// Reversing again restores the caller's list to its original order.
		Collections.reverse(newPlaylistSongs);

		// True only if every insert succeeded; an empty list also gives true, since 0 equals 0.
		if (saved == newPlaylistSongs.size()) {
			result = true;
		}

		return result;

	}

	public synchronized boolean updateOrderPlaylist(
			ArrayList<PlaylistSong> newOrderPlaylistSongs, int playlistID) {
		open();
		boolean result = false;
		int saved = 0;
		for (PlaylistSong newSong : newOrderPlaylistSongs) {
			ContentValues values = new ContentValues();
			values.put(MySQLiteHelper.COLUMN_ORDER_ID_IN_PLAYLIST,
					newSong.orderIDInPlaylist);

			// Rows are matched by playlist and REM_ID; one song can update several rows but counts
			// once.
			long success = database.update(MySQLiteHelper.TABLE_PLAYLIST, values,
					MySQLiteHelper.COLUMN_PLAYLIST_ID + " = " + playlistID
							+ " AND " + MySQLiteHelper.COLUMN_REM_ID + " = "
							+ newSong.remID, null);

			if (success > 0) {
				saved += 1;
			}
		}
		close();

		// True only if every song matched at least one row; an empty list gives true.
		if (saved == newOrderPlaylistSongs.size()) {
			result = true;
		}

		return result;
	}

	/**
	 * Also counts the play in playlist 0. For example, remID 5 in playlist 3 updates matching rows
	 * in playlists 3 and 0.
	 */
	public void incrementCountPlay(int remID, int playlistID) {
		open();
		database.execSQL("UPDATE " + MySQLiteHelper.TABLE_PLAYLIST + " SET "
				+ MySQLiteHelper.COLUMN_COUNT_PLAY + " = "
				+ MySQLiteHelper.COLUMN_COUNT_PLAY + " + 1 " + " WHERE "
				+ MySQLiteHelper.COLUMN_REM_ID + " = " + remID + " AND ("
				+ MySQLiteHelper.COLUMN_PLAYLIST_ID + " = " + playlistID + " OR "
				+ MySQLiteHelper.COLUMN_PLAYLIST_ID + " = 0)");
		close();
	}

	/**
	 * Updates only, never inserts: rows whose link matches get the new title, artist, local flag,
	 * REM_ID and country. Play count, playlist and order are kept, and the result is true if any
	 * row matched.
	 */
	public synchronized boolean insertNewEntryWithOverwriting(PlaylistSong newSong) {
		open();

		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_TITLE, newSong.title);
		values.put(MySQLiteHelper.COLUMN_ARTIST, newSong.artist);
		values.put(MySQLiteHelper.COLUMN_MUSIC_IS_LOCAL,
				Commun.booltoInt(newSong.musicIsLocal));
		values.put(MySQLiteHelper.COLUMN_REM_ID, newSong.remID);
		values.put(MySQLiteHelper.COLUMN_COUNTRY, newSong.country);
		
		// Quotes are doubled in a local, so the caller's link stays as it was.
		String link = newSong.link.replaceAll("'","''");

		int result = database.update(MySQLiteHelper.TABLE_PLAYLIST, values,
				MySQLiteHelper.COLUMN_LINK + " = '" + link + "'", null);
		close();

		return (result > 0);

	}

	public synchronized boolean insertNewEntryWithNoOverwriting(
			PlaylistSong newSong) {
		open();
		// MAX covers the whole table, not one playlist. On an empty table the single row is NULL,
		// getInt gives 0, and the new order id is 1; if the max is 7, the new row gets 8.
		Cursor cursor = database.rawQuery("SELECT MAX("
				+ MySQLiteHelper.COLUMN_ORDER_ID_IN_PLAYLIST + ") FROM " + MySQLiteHelper.TABLE_PLAYLIST,
				null);
		int maxOrderID = 1;
		if (cursor.moveToFirst()) {
			maxOrderID = cursor.getInt(0);
			maxOrderID++;
		}
		cursor.close();

		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_TITLE, newSong.title);
		values.put(MySQLiteHelper.COLUMN_ARTIST, newSong.artist);
		values.put(MySQLiteHelper.COLUMN_LINK, newSong.link);
		values.put(MySQLiteHelper.COLUMN_MUSIC_IS_LOCAL,
				Commun.booltoInt(newSong.musicIsLocal));
		values.put(MySQLiteHelper.COLUMN_REM_ID, newSong.remID);
		values.put(MySQLiteHelper.COLUMN_COUNT_PLAY, newSong.countPlay);
		values.put(MySQLiteHelper.COLUMN_COUNTRY, newSong.country);
		values.put(MySQLiteHelper.COLUMN_PLAYLIST_ID, newSong.playlistID);
		values.put(MySQLiteHelper.COLUMN_ORDER_ID_IN_PLAYLIST, maxOrderID);

		long insertId = database.insert(MySQLiteHelper.TABLE_PLAYLIST, null,
				values);

		close();

		return (insertId != -1);

	}

	/**
	 * Uses the same whole-table max plus one, so matched rows move to the top of their listing;
	 * their playlist id is left unchanged.
	 */
	public synchronized boolean updateOrphanEntry(PlaylistSong newSong) {
		open();
		int maxOrderID = 1;
		Cursor cursor = database.rawQuery("SELECT MAX("
				+ MySQLiteHelper.COLUMN_ORDER_ID_IN_PLAYLIST + ") FROM " + MySQLiteHelper.TABLE_PLAYLIST,
				null);
		if (cursor.moveToFirst()) {
			maxOrderID = cursor.getInt(0);
			maxOrderID++;
		}
		cursor.close();

		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_TITLE, newSong.title);
		values.put(MySQLiteHelper.COLUMN_ARTIST, newSong.artist);
		values.put(MySQLiteHelper.COLUMN_MUSIC_IS_LOCAL,
				Commun.booltoInt(newSong.musicIsLocal));
		values.put(MySQLiteHelper.COLUMN_REM_ID, newSong.remID);
		values.put(MySQLiteHelper.COLUMN_COUNTRY, newSong.country);
		values.put(MySQLiteHelper.COLUMN_ORDER_ID_IN_PLAYLIST, maxOrderID);
		
		String link = newSong.link.replaceAll("'","''");

		int result = database.update(MySQLiteHelper.TABLE_PLAYLIST, values,
				MySQLiteHelper.COLUMN_LINK + " = '" + link + "'", null);

		close();
		return (result > 0);

	}

	/**
	 * Matches rows by exact artist and title and stores the server id and country. The values
	 * object is reused, and each put replaces the previous song's values.
	 */
	public synchronized boolean updateOrphanFromServer(ArrayList<Song> songs) {
		// The result adds up rows changed across all songs, so it is true if any song matched; an
		// empty list gives false.
		open();
		
		ContentValues values = new ContentValues();
		
		int result = 0;

		for (Song song : songs) {
			values.put(MySQLiteHelper.COLUMN_REM_ID, song.id);
			values.put(MySQLiteHelper.COLUMN_COUNTRY, song.country);
			String title = song.title.replaceAll("'","''");
			String artist = song.artist.replaceAll("'","''");

			result += database.update(MySQLiteHelper.TABLE_PLAYLIST,
					values, MySQLiteHelper.COLUMN_ARTIST + " = '" + artist
							+ "' AND " + MySQLiteHelper.COLUMN_TITLE + " = '"
							+ title + "'", null);
		}
		
		close();
		return (result > 0);

	}

	/**
	 * Uses bound arguments; true if at least one row has this link in this playlist.
	 */
	public boolean linkExistsForPlaylistID(String link, int playlistID) {
		boolean result = false;
		open();
		Cursor cursor = database.rawQuery("SELECT " + MySQLiteHelper.COLUMN_ID + " FROM "
				+ MySQLiteHelper.TABLE_PLAYLIST + " WHERE " + MySQLiteHelper.COLUMN_LINK
				+ " = ? AND " + MySQLiteHelper.COLUMN_PLAYLIST_ID + " = ?",
				new String[] { link, String.valueOf(playlistID) });
		if (cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();

		close();

		return result;
	}

	/**
	 * Reads columns by index, so it needs the column order of the SELECT strings: ID, TITLE,
	 * ARTIST, LINK, MUSIC_IS_LOCAL, REM_ID, COUNT_PLAY, COUNTRY, PLAYLIST_ID,
	 * ORDER_ID_IN_PLAYLIST.
	 */
	private PlaylistSong cursorToPlaylistSong(Cursor cursor) {
		PlaylistSong song = new PlaylistSong();
		song.localID = cursor.getInt(0);
		song.title = cursor.getString(1);
		song.artist = cursor.getString(2);
		song.link = cursor.getString(3);
		// The stored integer flag is turned into text and passed to Commun.getBoolean.
		song.musicIsLocal = Commun.getBoolean(String.valueOf(cursor.getInt(4)));
		song.remID = cursor.getInt(5);
		song.countPlay = cursor.getInt(6);
		song.country = cursor.getInt(7);
		song.playlistID = cursor.getInt(8);
		song.orderIDInPlaylist = cursor.getInt(9);
		return song;
	}

	public int deleteMusic(int remID, int playlistID) {
		open();
		String condition = (MySQLiteHelper.COLUMN_REM_ID + " = " + remID);
		// With the default playlist id, the song is deleted from every playlist; otherwise it is
		// deleted only from the given one.
		if (playlistID != Commun.DEFAULT_PLAYLIST_ID) {
			condition += (" AND " + MySQLiteHelper.COLUMN_PLAYLIST_ID + " = " + playlistID);
		}
		int result = database.delete(MySQLiteHelper.TABLE_PLAYLIST, condition, null);
		close();
		return result;
	}

}
