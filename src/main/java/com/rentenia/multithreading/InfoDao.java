/*
 * Reads and writes the info table of per-thread progress for Downloader, and lists queued
 * downloads not yet marked downloaded. Progress rows are keyed by download address and thread
 * index; update inserts the row the first time a thread reports.
 */
package com.rentenia.multithreading;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rentenia.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unfinished downloads, and how far each thread of a download has come.
 */
public class InfoDao {
	private SQLiteDatabase db;

	public InfoDao(Context context) {
		db = DBHelper.getDB(context);
	}

	// 未完成任务的地址
	public List<String> queryUndone() {
		List<String> list = new ArrayList<String>();
		// SQL's <> yields null for a null state, so the "is null" test is needed for such rows to
		// count as unfinished.
		Cursor cursor = db.query("download", new String[] { "videourl" }, "state is null or state<>?",
				new String[] { "downloaded" }, null, null, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}

	// 该线程已下载的字节数
	public int query(String path, int thid) {
		Cursor cursor = db.query("info", new String[] { "done" }, "path=? and thid=?",
				new String[] { path, String.valueOf(thid) }, null, null, null);
		// No row means the thread has written nothing yet, which gives 0.
		int done = cursor.moveToNext() ? cursor.getInt(0) : 0;
		cursor.close();
		return done;
	}

	/**
	 * Synchronized so that two threads sharing one DAO cannot both see no row updated and both
	 * insert.
	 */
	public synchronized void update(String path, int thid, int done) {
		ContentValues values = new ContentValues();
		values.put("done", done);
		// update returns the number of rows changed, and 0 means this address and thread index
		// have no row yet.
		if (db.update("info", values, "path=? and thid=?", new String[] { path, String.valueOf(thid) }) == 0) {
			values.put("path", path);
			values.put("thid", thid);
			db.insert("info", null, values);
		}
	}

	public void deleteAll(String path) {
		// Removes the progress of every thread of this download at once.
		db.delete("info", "path=?", new String[] { path });
	}
}
