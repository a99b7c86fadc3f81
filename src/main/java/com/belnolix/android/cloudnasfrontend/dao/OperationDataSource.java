package com.belnolix.android.cloudnasfrontend.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belnolix.android.cloudnasfrontend.pojo.OperationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Cette classe permet de générer la base de donnée d'operation
 *
 */
public class OperationDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * database stays null until open() is called. Every query method before that throws
	 * NullPointerException.
	 */
	private final OperationSqlHelper dbHelper;

	/**
	 * Cet OperationDataSource Cette fonction va permettre de créer une db pour
	 * les opérations
	 * 
	 * @param context
	 */
	public OperationDataSource(Context context) {
		dbHelper = new OperationSqlHelper(context);
	}
	
	/**
	 * Cet cursorToOperation Cette fonction va récuperer le curseur des
	 * opérations
	 * 
	 * @param cursor
	 * @return
	 */
	private OperationItem cursorToOperation(Cursor cursor) {
		OperationItem operation = new OperationItem();

		// Indexes follow OperationSqlHelper.ALL_COLUMNS, from 0 for the id to 8 for the account.
		// Reorder both together.
		operation.setId(cursor.getInt(0));
		operation.setSource(cursor.getString(1));
		operation.setDestination(cursor.getString(2));
		operation.setStatus(cursor.getInt(3));
		operation.setRealType(cursor.getInt(4));
		operation.setDate(cursor.getString(5));
		operation.setRealMime(cursor.getInt(6));
		operation.setSize(cursor.getInt(7));
		operation.setAccount(cursor.getString(8));
		return operation;
	}
	
	/**
	 * Cet changeOperationItemStatus Cette fonction va changer le status du fichier en fonction de 
	 * la réponse du serveur
	 * 
	 * @param op
	 * @param status
	 */
	public void changeOperationItemStatus(OperationItem op, int status) {

		ContentValues values = new ContentValues();
		values.put(OperationSqlHelper.COLUMN_STATUS, status);

		// Matches exactly one row, by primary key.
		database.update(OperationSqlHelper.TABLE_OPERATIONS, values, OperationSqlHelper.COLUMN_ID + "=" + op.getId(), null);

	}

	/**
	 * Cet checkOperation Cette fonction va supprimer les opérations déjà
	 * présentes avec la même source, destination et le même compte
	 * 
	 * @param o
	 */
	public void checkOperation(OperationItem o) {

		String[] KEY_COL = { OperationSqlHelper.COLUMN_ID };

		// Rows count as duplicates only when source, destination and account all match.
		// String.valueOf turns a null into the text "null", so that text is what gets compared.
		Cursor cursor = database.query(OperationSqlHelper.TABLE_OPERATIONS, KEY_COL, OperationSqlHelper.COLUMN_SOURCE + "=? AND " + OperationSqlHelper.COLUMN_DEST + "=? AND "
				+ OperationSqlHelper.COLUMN_ACCOUNT + "=?", new String[] { String.valueOf(o.getSource()), String.valueOf(o.getDestination()), String.valueOf(o.getAccount()) }, null, null, null);

		int nb = cursor.getCount();
		if (nb > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Each matching row is deleted by its id.
				database.delete(OperationSqlHelper.TABLE_OPERATIONS, OperationSqlHelper.COLUMN_ID + "=" + cursor.getInt(0), null);
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	/**
	 * Cet clearOperation Cette fonction va enlever les opérations du compte
	 * dont le statut n'est pas 2
	 */
	public void clearOperation(String account) {
		// Rows with status 2 are kept. All other rows of this account are deleted.
		database.delete(OperationSqlHelper.TABLE_OPERATIONS, OperationSqlHelper.COLUMN_STATUS + "<>2 AND " + OperationSqlHelper.COLUMN_ACCOUNT + "=?", new String[] { String.valueOf(account) });
	}

	/**
	 * Cet close Cette fonction va fermer la db
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Cet createOperation Cette fonction va créer d'opérations
	 * 
	 * @param operationItem
	 * @return
	 */
	public OperationItem createOperation(OperationItem operationItem) {

		OperationItem newOperationItem;
		
			ContentValues values = new ContentValues();
			values.put(OperationSqlHelper.COLUMN_SOURCE, operationItem.getSource());
			values.put(OperationSqlHelper.COLUMN_DEST, operationItem.getDestination());
			values.put(OperationSqlHelper.COLUMN_STATUS, operationItem.getStatus());
			values.put(OperationSqlHelper.COLUMN_TYPE, operationItem.getRealType());
			values.put(OperationSqlHelper.COLUMN_DATE, operationItem.getDate());
			values.put(OperationSqlHelper.COLUMN_MIME, operationItem.getRealMime());
			values.put(OperationSqlHelper.COLUMN_SIZE, operationItem.getSize());
			values.put(OperationSqlHelper.COLUMN_ACCOUNT, operationItem.getAccount());

			// Removes earlier rows with the same source, destination and account before inserting.
			// At most one row per triple exists afterwards, and it carries a new id.
			checkOperation(operationItem);
			
			
			// insert returns -1 on failure, for example when a not-null column gets null. The
			// query for _id = -1 then finds nothing, and null is returned.
			long insertId = database.insert(OperationSqlHelper.TABLE_OPERATIONS, null, values);
			Cursor cursor = database.query(OperationSqlHelper.TABLE_OPERATIONS, OperationSqlHelper.ALL_COLUMNS, OperationSqlHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
			int nb = cursor.getCount();
			
			if(nb>0){
				cursor.moveToFirst();
				newOperationItem = cursorToOperation(cursor);
			}
			else{
				newOperationItem = null;
			}
	
			cursor.close();

		return newOperationItem;

	}

	/**
	 * Cet deleteOperation Cette fonction va supprimer des opérations
	 * 
	 * @param operationItem
	 */
	public void deleteOperation(OperationItem operationItem) {
		long id = operationItem.getId();
		database.delete(OperationSqlHelper.TABLE_OPERATIONS, OperationSqlHelper.COLUMN_ID + " = " + id, null);

	}

	/**
	 * Cet getAllOperations Cette fonction va récuperer toutes les opérations
	 * 
	 * @return
	 */
	public List<OperationItem> getAllOperations(String account) {
		List<OperationItem> operations = new ArrayList<OperationItem>();

		// Ordered by id descending, so the newest operation comes first.
		Cursor cursor = database.query(OperationSqlHelper.TABLE_OPERATIONS, OperationSqlHelper.ALL_COLUMNS,
				OperationSqlHelper.COLUMN_ACCOUNT + "=?", new String[] { String.valueOf(account) }, null, null, OperationSqlHelper.COLUMN_ID + " DESC");

		int nb = cursor.getCount();
		if(nb>0){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				OperationItem operation = cursorToOperation(cursor);
				operations.add(operation);
				cursor.moveToNext();
			}
		}

		// Close the cursor
		cursor.close();
		return operations;
	}

	/**
	 * Cet getNbOperations Cette fonction va récuperer le nombre d'opérations
	 * 
	 * @return
	 */
	public int getNbOperations(String account) {
		int nb;
		String[] KEY_COL = { "_id" };

		// Counts only the rows of the given account.
		Cursor cursor = database.query(OperationSqlHelper.TABLE_OPERATIONS, KEY_COL, OperationSqlHelper.COLUMN_ACCOUNT + "=?", new String[] { String.valueOf(account) }, null, null, null);
		nb = cursor.getCount();
		cursor.close();

		return nb;
	}

	/**
	 * Cet isEmpty Cette fonction va utiliser getNbOperations Vérifie si on est
	 * vide ou pas
	 * 
	 * @return
	 */
	public boolean isEmpty(String account) {
		return getNbOperations(account) == 0;
	}

	/**
	 * Cet open Cette fonction va ouvrir la db
	 */
	public void open() {
		// Must be called before any other method. Calling it again replaces the reference.
		database = dbHelper.getWritableDatabase();
	}

}
