/*
 * Defines the name, schema and columns of the SQLite table that stores event log entries;
 * Android's SQLiteOpenHelper calls onCreate to build it the first time events.db is opened and
 * onUpgrade when the version rises.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 
 * Cette classe permet de créer la base de donnée utilisée pour les logs
 */
public class EventsSqlHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_EVENTS = "events";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_EVENTDATE = "event_date";
	public static final String COLUMN_EVENTMESSAGE = "event_message";


    /**
     * EventsDataSource reads cursor columns by position (0 id, 1 date, 2 message), so reordering
     * this array would swap dates and messages in loaded items.
     */
    public final static String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_EVENTDATE, COLUMN_EVENTMESSAGE };

	private static final String DATABASE_NAME = "events.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which discards all stored events.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_EVENTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement,"+COLUMN_EVENTDATE+" text not null,"+COLUMN_EVENTMESSAGE+" text not null " + ");";
	
	/**
	 * Cet EventsSqlHelper Cette fonction va créer une db
	 * @param context
	 */
	public EventsSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when events.db does not exist yet.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(EventsSqlHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// There is no migration: the table is dropped and rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
		onCreate(db);

	}

}
