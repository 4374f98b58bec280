/*
 * Keeps two SQLite tables in mmbilling.db, purchase and log, and every row is keyed by its hash
 * column. The update methods go through write, which replaces any row that has the same hash. The
 * get methods go through read, which returns each row as a String[] whose columns follow the
 * matching *_COLUMNS array. The delete methods remove a single row by its hash and do nothing when
 * the hash is absent.
 */
package com.daldavel.module.inapp.mm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases MM answered and the logs waiting for the log server, each keyed by a hash, kept
 * until they are handled. Rows are read back in the order they were written.
 */
class BillingDatabase extends SQLiteOpenHelper {
	/**
	 * This order sets the column order of each row read back. updatePurchase builds its row in the
	 * same order, so the two must change together.
	 */
	private static final String[] PURCHASE_COLUMNS = {"hash", "pid", "quantity", "hubuid", "orderKey", "result", "orderId", "errorName", "errorMsg", "date", "extra"};
	private static final String[] LOG_COLUMNS = {"hash", "json"};

	public BillingDatabase(Context _context) {
		// Database version 1. onUpgrade is empty, so raising the version alone would leave the
		// existing tables as they are.
		super(_context, "mmbilling.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column is TEXT, so quantity and date come back as strings.
		db.execSQL("CREATE TABLE purchase (hash TEXT PRIMARY KEY, pid TEXT, quantity TEXT, hubuid TEXT, orderKey TEXT, result TEXT, orderId TEXT, errorName TEXT, errorMsg TEXT, date TEXT, extra TEXT)");
		db.execSQL("CREATE TABLE log (hash TEXT PRIMARY KEY, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String[][] getPurchaseData() {	return read("purchase", PURCHASE_COLUMNS);	}
	public String[][] getLogData() {	return read("log", LOG_COLUMNS);	}

	public void updatePurchase(String hash, String pid, String quantity, String hubuid, String orderKey, String result, String orderId, String errorName, String errorMsg, String date, String extra) {
		write("purchase", PURCHASE_COLUMNS, new String[] {hash, pid, quantity, hubuid, orderKey, result, orderId, errorName, errorMsg, date, extra});
	}

	public void deletePurchase(String hash) {
		getWritableDatabase().delete("purchase", "hash = ?", new String[] {hash});
	}

	public void updateLogData(String hash, String json) {
		write("log", LOG_COLUMNS, new String[] {hash, json});
	}

	public void deleteLogData(String hash) {
		getWritableDatabase().delete("log", "hash = ?", new String[] {hash});
	}

	private void write(String table, String[] columns, String[] row) {
		ContentValues values = new ContentValues();
		for (int i=0; i<columns.length; i++)
			values.put(columns[i], row[i]);
		// CONFLICT_REPLACE deletes the old row with the same hash and inserts a fresh one. The
		// fresh row gets a new rowid, so it is read after rows written earlier.
		getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * An empty array when the table has no rows.
	 */
	private String[][] read(String table, String[] columns) {
		Cursor cursor = getReadableDatabase().query(table, columns, null, null, null, null, "rowid");
		try {
			// The array is sized from getCount before the loop. A column stored as null stays null
			// in the result.
			String[][] rows = new String[cursor.getCount()][columns.length];
			for (int y=0; cursor.moveToNext(); y++)
				for (int x=0; x<columns.length; x++)
					rows[y][x] = cursor.getString(x);
			return rows;
		} finally {
			cursor.close();
		}
	}
}
