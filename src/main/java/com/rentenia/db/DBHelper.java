/*
 * Creates the schema on first open and hands out one shared writable SQLiteDatabase. The tables
 * have no keys; VideoPlayActivity and InfoDao keep rows unique themselves by deleting or checking
 * before they insert.
 */
package com.rentenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database: search, play and share history, downloads and the progress of
 * each download thread.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static Context owner;
	private static SQLiteDatabase db;

	private DBHelper(Context context) {
		// Database file rentenia.db at schema version 1; onCreate runs only when the file does not
		// exist yet, and onUpgrade only when this number rises.
		super(context, "rentenia.db", null, 1);
	}

	/**
	 * Every screen shares one open database for the application.
	 */
	public static synchronized SQLiteDatabase getDB(Context context) {
		// Compared by identity; every Activity of one process has the same application context, so
		// the database is opened once per process.
		if (owner != context.getApplicationContext()) {
			owner = context.getApplicationContext();
			db = new DBHelper(owner).getWritableDatabase();
		}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table searchrecord (keyword text, updatetime text)");
		db.execSQL("create table sharerecord (videoid integer, videoname text, videoimgurl text, videourl text, updatetime text)");
		// sharerecord and playrecord share one column layout, so VideoPlayActivity fills both with
		// the same insert code.
		db.execSQL("create table playrecord (videoid integer, videoname text, videoimgurl text, videourl text, updatetime text)");
		db.execSQL("create table download (videoname text, videourl text, videoimgurl text, state text)");
		// One row per address and thread index, with done counting the bytes that thread has
		// written from the start of its own part.
		db.execSQL("create table info (path text, thid integer, done integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
