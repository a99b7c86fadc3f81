/*
 * Keeps a local SQLite queue of media items, one row per MediaItem with an upload status where 0
 * means pending and 1 means in progress. The constructor opens a helper and a writable database
 * once, in static fields, so every instance shares them. createMediaItem inserts a row only when
 * its mediaId is not stored yet and then reads it back. The pending queries return rows with
 * status 0, highest _id first. changeMediaItemStatus moves one item between states, and
 * cleanPhotoInProgress puts every in-progress row back to pending. cursorToMediaItem reads columns
 * by position, so it relies on the order of ALL_COLUMNS.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.pojo.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class PhotosUploadDataSource {
	
	// Database fields
	private static SQLiteDatabase database;
	private static PhotosUploadSqlHelper dbHelper;
	

	/**
	 * Only the first call creates the helper and opens the database; later calls reuse them and
	 * ignore their own context.
	 */
	public PhotosUploadDataSource(Context context) {
		if (dbHelper == null) {
			dbHelper = new PhotosUploadSqlHelper(context);
		}
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		}

	}

	
	/**
	 * Remet les photos en cours d'envoi (statut 1) en attente (statut 0)
	 */
	public void cleanPhotoInProgress ()
	{
		ContentValues values = new ContentValues();
		values.put(PhotosUploadSqlHelper.COLUMN_STATUS, 0);
		database.update(PhotosUploadSqlHelper.TABLE_PICS, values , PhotosUploadSqlHelper.COLUMN_STATUS +"=1" , null);
	}
	
	/**
	 * The helper is static, so closing it affects every instance of this class.
	 */
	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
	
	/**
	 * Returns null if the mediaId is already stored. Otherwise it returns the stored row,
	 * including the generated _id.
	 */
	public MediaItem createMediaItem( MediaItem newItem ){
		MediaItem newMediaItem = null;
		
		ContentValues values = new ContentValues();
		values.put(PhotosUploadSqlHelper.COLUMN_MEDIAID, newItem.getMediaId());
		values.put(PhotosUploadSqlHelper.COLUMN_NAME, newItem.getName());
		values.put(PhotosUploadSqlHelper.COLUMN_LOCATION, newItem.getLocation());
		values.put(PhotosUploadSqlHelper.COLUMN_SIZE, newItem.getSize());
		values.put(PhotosUploadSqlHelper.COLUMN_TYPE, newItem.getType());
		values.put(PhotosUploadSqlHelper.COLUMN_STATUS, newItem.getStatus());
		// A row whose mediaId is already in the table is not inserted again.
		if (!this.checkMediaItem (newItem)){
			long insertId = database.insert(PhotosUploadSqlHelper.TABLE_PICS, null,
					values);

			// Reading the row back gives the autoincrement _id. For example, an insert that
			// returns 7 is fetched with "_id = 7", and the returned item has id 7.
			Cursor cursor = database.query(PhotosUploadSqlHelper.TABLE_PICS,
					PhotosUploadSqlHelper.ALL_COLUMNS, PhotosUploadSqlHelper.COLUMN_ID + " = " + insertId, null,
							null, null, null);
			if (cursor.moveToFirst()) {
				newMediaItem = cursorToMediaItem(cursor);
				cursor.close();
			}
			else {
				cursor.close();
			}
		}
		return newMediaItem;
				
	}
	
	public void deleteAll() {
		database.execSQL("DELETE FROM " + PhotosUploadSqlHelper.TABLE_PICS);
	}
	
	/**
	 * Rows are matched by mediaId, not by _id.
	 */
	public void changeMediaItemStatus (MediaItem item, int newStatus)
	{
		ContentValues values = new ContentValues();
		values.put(PhotosUploadSqlHelper.COLUMN_STATUS, newStatus);
		int nbRows = database.update(PhotosUploadSqlHelper.TABLE_PICS, values , PhotosUploadSqlHelper.COLUMN_MEDIAID +"=" + item.getMediaId() , null);
		// Logs an error when no row matched (unknown mediaId) or when more than one row matched,
		// but the update is not undone.
		if (nbRows != 1)
		{
			Log.e("solveLia","changeMediaItemStatus error "+item.getMediaId()+ " - "+ newStatus, new SQLException() );
		}
	}
	
	/**
	 * Removes every row that carries this mediaId.
	 */
	public void deleteMediaItem( MediaItem item ) {
		long id = item.getMediaId()	;	
		database.delete(PhotosUploadSqlHelper.TABLE_PICS, PhotosUploadSqlHelper.COLUMN_MEDIAID
				+ " = " + id, null);
	}
	
	/**
	 * Returns true as soon as at least one row has the item's mediaId; only the _id column is
	 * fetched because only the count matters.
	 */
	public boolean checkMediaItem (MediaItem item)
	{
		boolean isAlreadyTaken = true;
		
		String[] selectedColumn = { PhotosUploadSqlHelper.COLUMN_ID };
		
		Cursor mediaItems = database.query(PhotosUploadSqlHelper.TABLE_PICS,
				selectedColumn, PhotosUploadSqlHelper.COLUMN_MEDIAID +"='"+ item.getMediaId() +"'", null, null, null, null);
		
		if( mediaItems.getCount() > 0 ){
			isAlreadyTaken = true;
			mediaItems.close();
		}
		else {
			mediaItems.close();
			isAlreadyTaken = false;
		}
		return isAlreadyTaken;
	}
	
	public List<MediaItem> getPendingMediaItem() {
		List<MediaItem> items = new ArrayList<MediaItem>();
		
		// Ordered by _id descending, so the most recently inserted pending item comes first.
		Cursor cursor = database.query(PhotosUploadSqlHelper.TABLE_PICS,
				PhotosUploadSqlHelper.ALL_COLUMNS, PhotosUploadSqlHelper.COLUMN_STATUS +"= 0", null, null, null, PhotosUploadSqlHelper.COLUMN_ID + " DESC");

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				MediaItem item = cursorToMediaItem(cursor);
				items.add(item);
				cursor.moveToNext();
			}
		}
		// assurez-vous de la fermeture du curseur
		cursor.close();
		return items;
	}
	
	public int getNbMediaItemsPending() {
		int number ;
		String[] selectedColumn = { PhotosUploadSqlHelper.COLUMN_ID };
		
		Cursor mediaItems = database.query(PhotosUploadSqlHelper.TABLE_PICS,
				selectedColumn, PhotosUploadSqlHelper.COLUMN_STATUS + "= 0" , null, null, null, null);
		
		// The count of status-0 rows comes from the cursor size rather than from a COUNT query.
		number = mediaItems.getCount();
		mediaItems.close();
		return number;
	}
	
	public int getNbMediaItems() {
		int number ;
		String[] selectedColumn = { PhotosUploadSqlHelper.COLUMN_ID };
		
		Cursor mediaItems = database.query(PhotosUploadSqlHelper.TABLE_PICS,
				selectedColumn, null , null, null, null, null);
		
		number = mediaItems.getCount();
		mediaItems.close();
		return number;
	}
	
	
	public MediaItem getOnePendingMediaItem() {
		MediaItem item = null;
		
		// "LIMIT 1" is appended to the order clause, so at most one row, the highest pending _id,
		// comes back and the loop runs no more than once.
		Cursor cursor = database.query(PhotosUploadSqlHelper.TABLE_PICS,
				PhotosUploadSqlHelper.ALL_COLUMNS, PhotosUploadSqlHelper.COLUMN_STATUS +"= 0", null, null, null, PhotosUploadSqlHelper.COLUMN_ID + " DESC LIMIT 1");

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				item = cursorToMediaItem(cursor);
				cursor.moveToNext();
			}
		}
		// assurez-vous de la fermeture du curseur
		cursor.close();
		return item;
	}
	
	/**
	 * An aggregate MAX query always yields a single row, so the loop body runs once.
	 */
	public int getMaxPhotoId( )
	{
		// Highest media id stored in the table
	    String selectQuery = "SELECT MAX("+PhotosUploadSqlHelper.COLUMN_MEDIAID+") AS maxId FROM " + PhotosUploadSqlHelper.TABLE_PICS;
	 
	    Cursor cursor = database.rawQuery(selectQuery, null);
	 
	    // Stays 0 if the cursor has no row.
	    int maxId = 0;
	    if (cursor.moveToFirst()) {
	        do {
	        	maxId = cursor.getInt(0);       	
	        } while (cursor.moveToNext());
	    }
	 
	    cursor.close();
	    return maxId;
	}
	
	public List<MediaItem> getAllMediaItems() {
		List<MediaItem> items = new ArrayList<MediaItem>();
		
		Cursor cursor = database.query(PhotosUploadSqlHelper.TABLE_PICS,
				PhotosUploadSqlHelper.ALL_COLUMNS, null, null, null, null, PhotosUploadSqlHelper.COLUMN_ID + " DESC");

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				MediaItem item = cursorToMediaItem(cursor);
				items.add(item);
				cursor.moveToNext();
			}
		}
		// assurez-vous de la fermeture du curseur
		cursor.close();
		return items;
	}
	
	
	/**
	 * Indexes 0 to 6 follow ALL_COLUMNS, so this works only on cursors queried with that column
	 * list.
	 */
	private MediaItem cursorToMediaItem(Cursor cursor) {
		MediaItem item = new MediaItem();
		item.setId(cursor.getInt(0));
		item.setMediaId(cursor.getInt(1));
		item.setName(cursor.getString(2));
		item.setLocation(cursor.getString(3));
		item.setSize(cursor.getLong(4));
		item.setType(cursor.getString(5));
		item.setStatus(cursor.getInt(6));
		return item;
	}
	
    /**
     * Check if DB is empty
     */
    public boolean isEmpty() {
        // Counts rows of every status, not only pending ones.
        return getNbMediaItems()==0;
    }

}
