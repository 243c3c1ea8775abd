/*
 * Stores device bookmarks (name, device type, address, port, username, password and RTSP port) in
 * one SQLite table and maps its rows to and from BookmarkData. The constructor opens the database
 * through DataOpener, which creates or upgrades the table. It keeps one writable handle that every
 * later query, insert, update and delete shares until close. Rows are read by column position, so
 * the SQL_INDEX constants must follow the column order in onCreate. Deleting a bookmark also
 * removes its site_<id>.png file from the app's private files.
 */
package com.jalsaria.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.io.File;

public class BookmarkHelper {
	private static final String TABLE_NAME = "bookmark";
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "HSeries.db";
	/**
	 * Writable handle opened in the constructor and shared by all methods until close() ends it.
	 */
	private SQLiteDatabase db;
	private Context context;
	
	/**
	 * Column names in table order; index 0 is the key used in WHERE clauses, and indexes 1 to 7
	 * are the ContentValues keys in insert and update.
	 */
	private static final String [] queryAllString =
	{
		"_ID",
		"name",
		"deviceType",
		"address",
		"port",
		"username",
		"password",
		"rtspport",
	};
	
	/**
	 * Positions of each column in a row read with a null projection, which returns columns in
	 * table order. The ALTER in onUpgrade appends rtspport last, so index 7 holds it in both newly
	 * created and upgraded tables.
	 */
	public final static int SQL_INDEX_ROW_ID = 0;
	public final static int SQL_INDEX_NAME = 1;
	public final static int SQL_INDEX_DEVICE_TYPE = 2;
	public final static int SQL_INDEX_ADDRESS = 3;
	public final static int SQL_INDEX_PORT = 4;
	private final static int SQL_INDEX_USERNAME = 5;
	private final static int SQL_INDEX_PASSWORD = 6;
	private final static int SQL_INDEX_RTSPPORT = 7;
	
	public BookmarkHelper (Context context)
	{
		this.context = context;
		DataOpener opener = new DataOpener(context);
		// getWritableDatabase first runs DataOpener.onCreate when the database is new, or
		// onUpgrade when its version is older than DATABASE_VERSION.
		db = opener.getWritableDatabase();
		
		if(db.getVersion() < DATABASE_VERSION){
			db.execSQL("PRAGMA user_version = " + DATABASE_VERSION);
		}
	}
	
	public Cursor getAll()
	{
		// The null projection returns every column in table order, which the fixed indexes in
		// getBookmarkFromCursor rely on.
		return db.query(TABLE_NAME, null, null, null, null, null, null, null);
	}
	
	public int totalCount()
	{
		Cursor cursor = getAll();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public BookmarkData getBookmark (long rID)
	{
		DebugMessage.getInstance().debug("RID: " + rID);
		// rID is a long, so the concatenated WHERE clause holds only digits, e.g. "_ID=12".
		Cursor cursor = db.query(TABLE_NAME, null, queryAllString[0] + "=" + rID, null, null, null, null, null);
		
		if (cursor == null) {
			return null;
		}
		
		// Moves to the first matching row; _ID is the primary key, so at most one row matches. An
		// id with no row, such as a deleted bookmark's, gives null.
		BookmarkData bookmark = cursor.moveToFirst() ? getBookmarkFromCursor(cursor) : null;
		cursor.close();
		return bookmark;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must already have moved it onto a row; a null
	 * cursor gives null.
	 */
	public BookmarkData getBookmarkFromCursor (Cursor cursor)
	{
		BookmarkData bookmark;
		
		if (cursor == null) {
			return null;
		}
		
		bookmark = new BookmarkData(cursor.getLong(SQL_INDEX_ROW_ID));
		bookmark.setAddress(cursor.getString(SQL_INDEX_ADDRESS));
		bookmark.setDeviceType(cursor.getInt(SQL_INDEX_DEVICE_TYPE));
		bookmark.setName(cursor.getString(SQL_INDEX_NAME));
		bookmark.setPort(cursor.getInt(SQL_INDEX_PORT));
		bookmark.setUsername(cursor.getString(SQL_INDEX_USERNAME));
		bookmark.setPassword(cursor.getString(SQL_INDEX_PASSWORD));
		bookmark.setRtsp_port(cursor.getInt(SQL_INDEX_RTSPPORT));
		
		return bookmark;
	}
	
	/**
	 * Leaves _ID out so SQLite assigns the row id, which is returned; SQLiteDatabase.insert
	 * returns -1 when the row can't be inserted.
	 */
	public long insert (BookmarkData bookmark)
	{
		ContentValues values = new ContentValues();
		values.put(queryAllString[1], bookmark.getName());
		values.put(queryAllString[2], bookmark.getDeviceType());
		values.put(queryAllString[3], bookmark.getAddress());
		values.put(queryAllString[4], bookmark.getPort());
		values.put(queryAllString[5], bookmark.getUsername());
		values.put(queryAllString[6], bookmark.getPassword());
		values.put(queryAllString[7], bookmark.getRtsp_port());
		return db.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Overwrites every column except _ID in the row with id rID, and returns how many rows
	 * changed, which is 0 when no row has that id.
	 */
	public int update (long rID, BookmarkData bookmark)
	{
		ContentValues values = new ContentValues();
		values.put(queryAllString[1], bookmark.getName());
		values.put(queryAllString[2], bookmark.getDeviceType());
		values.put(queryAllString[3], bookmark.getAddress());
		values.put(queryAllString[4], bookmark.getPort());
		values.put(queryAllString[5], bookmark.getUsername());
		values.put(queryAllString[6], bookmark.getPassword());
		values.put(queryAllString[7], bookmark.getRtsp_port());
		return db.update(TABLE_NAME, values, queryAllString[0] + "=" + rID, null);
	}
	
	public void delete (long rID)
	{
		if ( db.delete(TABLE_NAME, queryAllString[0] + "=" + rID, null ) == 0) {
			DebugMessage.getInstance().debug("Delete Failed at rID:" + rID);
		}

		// Runs even when no row was deleted; e.g. rID 12 looks for site_12.png in the app's files
		// directory, and the result of file.delete is ignored.
		String filename = "site_" + rID + ".png";
		File file = context.getFileStreamPath(filename);
		
		if( file.exists() ) {
			file.delete();
		}
	}
	
	public void close()
	{
		db.close();
	}
	
	/**
	 * 
	 * Creates the bookmark table and upgrades it between database versions.
	 */
	private static class DataOpener extends SQLiteOpenHelper
	{
		DataOpener(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + 
					   TABLE_NAME +
					   "(_ID INTEGER PRIMARY KEY," +
					   "name TEXT," +
					   "deviceType INTEGER," +
					   "address TEXT," +
					   "port INTEGER," +
					   "username TEXT," +
					   "password TEXT," +
					   "rtspport INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("Example", "Upgrading database, this will drop tables and recreate.");
			DebugMessage.getInstance().debug("db old ver: " + oldVersion + "- db new ver: " + newVersion);
			
			if ( newVersion > oldVersion ) {
				DebugMessage.getInstance().debug("Database version has changed.");
				db.beginTransaction();
				// Only version 1 is handled: the transaction is marked successful in that case,
				// while any other old version ends it unmarked, so nothing is committed.
				switch(oldVersion){
				case 1:
				{
					// Rows already in the table get rtspport 554 instead of null.
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN rtspport INTEGER DEFAULT 554");
					db.setTransactionSuccessful();
					break;
				}
				}
				db.endTransaction();
			}
			else {
				DebugMessage.getInstance().debug("Same Database Version.");
			}
		}
	}
}
