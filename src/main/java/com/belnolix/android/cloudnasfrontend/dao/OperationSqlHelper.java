/*
 * Defines the SQLite schema for operations.db: one table of operation records holding source,
 * destination, status, type, date, mime, size and account, every column required. SQLiteOpenHelper
 * creates the table on first open and drops and recreates it when DATABASE_VERSION rises.
 * OperationDataSource reads rows by column position, tying ALL_COLUMNS order to its cursor
 * indices.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 
 * Cette classe permet de créer la base de donnée utilisée pour les opérations
 *  
 */
public class OperationSqlHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_OPERATIONS = "operations";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SOURCE = "source";
	public static final String COLUMN_DEST = "destination";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_MIME = "mime";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_ACCOUNT = "account";

    /**
     * Order must match cursorToOperation, index 0 id through 8 account; swapping COLUMN_TYPE and
     * COLUMN_DATE would feed the date column to setRealType.
     */
    public final static String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_SOURCE, COLUMN_DEST, COLUMN_STATUS, COLUMN_TYPE, COLUMN_DATE,
        COLUMN_MIME, COLUMN_SIZE, COLUMN_ACCOUNT };

	private static final String DATABASE_NAME = "operations.db";
	/**
	 * Raising this runs onUpgrade, which discards every stored operation.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_OPERATIONS + "(" + COLUMN_ID
			+ " integer primary key autoincrement,"+COLUMN_SOURCE+" text not null,"+COLUMN_DEST+" text not null,"+COLUMN_STATUS+" integer not null,"+COLUMN_TYPE+" integer not null, "+COLUMN_DATE+" text not null,"+COLUMN_MIME+" integer not null,"+COLUMN_SIZE+" integer not null,"+COLUMN_ACCOUNT+" text not null);";
	
	/**
	 * Cet OperationSqlHelper Cette fonction va créer un objet de dbHelper
	 * @param context
	 */
	public OperationSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Every column is NOT NULL, so inserting a null source or account fails; insert then
		// returns -1, the follow-up query finds no row, and createOperation returns null.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(OperationSqlHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// There is no migration: the table is dropped and rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPERATIONS);
		onCreate(db);
		
	}

}
