package com.belnolix.android.cloudnasfrontend.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.pojo.EventItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Cette classe gere les events de l'application
 *
 */
public class EventsDataSource {
	// Database fields
	private static SQLiteDatabase database;
	/**
	 * Both fields are static, so every instance shares one helper and one open database. Only the
	 * context of the first instance ever reaches the helper; later contexts are ignored.
	 */
	private static EventsSqlHelper dbHelper;

    /**
     * Cet EventsDataSource Cette fonction va initialiser la db
     * @param context
     */
    public EventsDataSource(Context context) {
        // Created lazily, only when no earlier instance has done it already.
        if (dbHelper == null) {
            dbHelper = new EventsSqlHelper(context);
        }
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }

    }
	/**
	 * Cet cursorToEventItem Cette fonction va récuperer le curseur de l'objet
	 * EventItem
	 * 
	 * @param cursor
	 * @return
	 */
	private EventItem cursorToEventItem(Cursor cursor) {
		EventItem event = new EventItem();

		// Indexes follow EventsSqlHelper.ALL_COLUMNS: 0 is the id, 1 the date, 2 the message.
		// Reordering that array means changing these indexes too.
		event.setId(cursor.getInt(0));
		event.setEventMessage(cursor.getString(2));
		event.setEventDate(cursor.getString(1));

		return event;
	}

	/**
	 * Cet close Cette fonction va fermer la db
	 */
	public void close() {
		if ( dbHelper != null )
		    dbHelper.close();
	}

	/**
	 * Cet createEventItem Cette fonction va créer un evenement
	 * 
	 * @param eventItem
	 * @return
	 */
	public EventItem createEventItem(EventItem eventItem) {
        Cursor cursor = null;
		try
		{

			ContentValues values = new ContentValues();
			values.put(EventsSqlHelper.COLUMN_EVENTDATE, eventItem.getEventDate());
			values.put(EventsSqlHelper.COLUMN_EVENTMESSAGE, eventItem.getEventMessage());

			// insert returns -1 on failure. The query for _id = -1 then finds no row, so the
			// method returns null.
			long insertId = database.insert(EventsSqlHelper.TABLE_EVENTS, null, values);
			cursor = database.query(EventsSqlHelper.TABLE_EVENTS, EventsSqlHelper.ALL_COLUMNS, EventsSqlHelper.COLUMN_ID + " = " + insertId, null, null, null, null);

			if(cursor == null || !cursor.moveToFirst())
                return null;

			EventItem newEventItem = cursorToEventItem(cursor);

			return newEventItem;
		} catch (RuntimeException e) {
            Log.e("solveLia", "Error during event insert query", e);
            return null;
        }
        finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
	}

	/**
	 * Cet deleteEventItem Cette fonction va supprimer un evenement
	 * 
	 * @param eventItem
	 */
	public void deleteEventItem(EventItem eventItem) {
		long id = eventItem.getId();
		database.delete(EventsSqlHelper.TABLE_EVENTS, EventsSqlHelper.COLUMN_ID + " = " + id, null);
	}

	/**
	 * Cette fonction permet de supprimer tout les evénements
	 * 
	 */
	public void deleteAll() {
		database.execSQL("DELETE FROM " + EventsSqlHelper.TABLE_EVENTS);

	}

	/**
	 * Cet getAllEventItems Cette fonction va récuperer tout les evenements
	 * 
	 * @return
	 */
	public List<EventItem> getAllEventItems() {
		List<EventItem> comments = new ArrayList<EventItem>();
        Cursor cursor = null;
		try
        {
			// Ordered by id descending. Ids autoincrement, so the newest event comes first.
			cursor = database.query(EventsSqlHelper.TABLE_EVENTS, EventsSqlHelper.ALL_COLUMNS, null, null, null, null, EventsSqlHelper.COLUMN_ID + " DESC");

			if ( cursor != null ) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        EventItem eventItem = cursorToEventItem(cursor);
                        comments.add(eventItem);
                        cursor.moveToNext();
                    }
                }
			}

			return comments;

		} catch (RuntimeException e) {
            Log.e("solveLia", "Error during event insert query", e);
            return comments;
        }
        finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
	}

	public int getMaxId() {
		Cursor cursor = null;
        int maxId = 0;
		try {
			// The aggregate gives a single row, so the loop body runs once. If the query fails, 0
			// is returned.
			cursor = database.rawQuery("SELECT MAX(_id) AS maxId FROM " + EventsSqlHelper.TABLE_EVENTS, null);
			if (cursor.moveToFirst()) {
                do {
                    maxId = cursor.getInt(0);
                } while (cursor.moveToNext());
			}

		} catch (RuntimeException e) {
            Log.e("solveLia", "Error during event insert query", e);
        }
        finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        return maxId;
	}

	/**
	 * Cet getNbEventItems Cette fonction va récuperer le nombre
	 * d'evenement dans la DB
	 * 
	 * @return
	 */
	public int getNbEventItems() {
        Cursor cursor = null;
		try {
            int nb;
			String[] KEY_COL = {"_id"};

			// Only the id column is fetched, because only the row count is needed. Returns -1 on
			// error.
			cursor = database.query(EventsSqlHelper.TABLE_EVENTS, KEY_COL, null, null, null, null, null);

			nb = cursor.getCount();

			return nb;

		} catch (RuntimeException e) {
            Log.e("solveLia", "Error during event insert query", e);
            return -1;
        }
        finally {
            if ( cursor != null && !cursor.isClosed() ) {
                cursor.close();
            }
        }
	}
	/**
	 * Cette fonction va vérifier si la db est vide ou non
	 * @return
	 */
	public boolean isEmpty() {
		// A query error gives -1, so an unreadable table reports false here, not empty.
		return getNbEventItems() == 0;
	}


}
