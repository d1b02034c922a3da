/*
 * Stores log records in an SQLite table through a single lazily created helper. record inserts one
 * row, and list reads every row back as LogRecord objects.
 */
package com.example.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.model.LogRecord;
import com.example.pmyihangcj.CMainActivity;

import java.util.ArrayList;
import java.util.Date;

/** The app's log, kept in an SQLite database. */
public class LogStore extends SQLiteOpenHelper {
	/**
	 * Created on first use with CMainActivity.instance's application context, so that instance
	 * must exist by then.
	 */
	private static LogStore store;

	private LogStore(Context context) {
		super(context, "log.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, type INTEGER,"
				+ " title TEXT, flag INTEGER, detail TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Synchronized so that two first callers cannot create two helpers.
	 */
	private static synchronized SQLiteDatabase db() {
		if (store == null) store = new LogStore(CMainActivity.instance.getApplicationContext());
		return store.getWritableDatabase();
	}

	public static void record(LogRecord record) {
		ContentValues values = new ContentValues();
		// The time is stored as epoch milliseconds and turned back into a Date in list.
		values.put("time", record.time.getTime());
		values.put("type", record.type);
		values.put("title", record.title);
		values.put("flag", record.flag);
		values.put("detail", record.detail);
		db().insert("log", null, values);
	}

	/** Every record, newest first. */
	public static ArrayList<LogRecord> list() {
		ArrayList<LogRecord> records = new ArrayList<LogRecord>();
		// With no column list, the cursor returns the table's columns in their declared order,
		// which the index-based getters below rely on. id DESC puts the last inserted row first.
		Cursor c = db().query("log", null, null, null, null, null, "id DESC");
		while (c.moveToNext())
			records.add(new LogRecord(c.getInt(0), new Date(c.getLong(1)), c.getInt(2), c.getString(3), c.getInt(4),
					c.getString(5)));
		c.close();
		return records;
	}
}
