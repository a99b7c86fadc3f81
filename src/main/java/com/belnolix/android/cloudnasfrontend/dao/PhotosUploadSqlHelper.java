/*
 * Defines the "pics" table that holds the upload queue and opens it in the file pics.db through
 * SQLiteOpenHelper. The table and column constants are shared with the data source class, where
 * the order of ALL_COLUMNS decides which index each field is read from. onCreate builds the table
 * when the database file is first created. When DATABASE_VERSION is raised, onUpgrade drops the
 * table and rebuilds it.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PhotosUploadSqlHelper extends SQLiteOpenHelper {

	public static final String TABLE_PICS = "pics";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MEDIAID = "mediaId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_STATUS = "status";
	
	/**
	 * The order must match the indexes read in cursorToMediaItem.
	 */
	public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_MEDIAID, COLUMN_NAME, COLUMN_LOCATION, COLUMN_SIZE, COLUMN_TYPE, COLUMN_STATUS };

	private static final String DATABASE_NAME = "pics.db";
	/**
	 * Raising this value makes onUpgrade run on existing installs, which empties the queue.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_PICS
			+ "(" + COLUMN_ID + " integer primary key autoincrement,"		
			+ COLUMN_MEDIAID + " integer not null,"			
			+ COLUMN_NAME + " text not null,"			
			+ COLUMN_LOCATION + " text not null,"			
			+ COLUMN_SIZE + " integer not null,"			
			+ COLUMN_TYPE  + " integer not null, "		
			+ COLUMN_STATUS + " integer not null"
			+ " );";
							
	public PhotosUploadSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(PhotosUploadSqlHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Dropping the table before recreating it discards every queued row, so the new schema
		// starts empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PICS);
		onCreate(db);

	}

}
