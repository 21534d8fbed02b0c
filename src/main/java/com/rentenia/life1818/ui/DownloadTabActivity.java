/*
 * Lists the videos whose download row has the state "downloaded". The list is rebuilt from the
 * database in every onStart, so a download finished elsewhere appears on return. Tapping a row
 * rebuilds the local file path from the video name, the same rentenia_life1818/<name>.mp4 pattern
 * Downloader writes to, and passes it as the videourl, so the player plays the file instead of
 * asking the portal.
 */
package com.rentenia.life1818.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.rentenia.db.DBHelper;
import com.rentenia.life1818.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载页：已下载完成的视频，点击播放本地文件；按钮打开正在下载的列表
 */
public class DownloadTabActivity extends SquareDanceActivity {
	ListView lv_download;
	List<Map<String, Object>> listDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadtab);
		lv_download = (ListView) findViewById(R.id.lv_download);
		((Button) findViewById(R.id.btn_loading)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DownloadTabActivity.this, LoadingActivity.class));
			}
		});
		lv_download.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Read at click time; positions match because the adapter is built from this same
				// list in onStart.
				Map<String, Object> item = listDownload.get(position);
				String videoname = (String) item.get("videoname");
				String path = new File(Environment.getExternalStorageDirectory(), "rentenia_life1818/" + videoname + ".mp4").getPath();
				// Videoid 0 is passed because a local path needs no portal lookup;
				// VideoPlayActivity still requests related videos with that id.
				startActivity(VideoPlayActivity.playIntent(DownloadTabActivity.this, 0, videoname, (String) item.get("videoimgurl"), path));
			}
		});
	}

	// 每次回到本页时重新读取已完成的下载
	@Override
	protected void onStart() {
		super.onStart();
		// A fresh list each time, and the adapter set below replaces the old one, so returning to
		// the screen never doubles the rows.
		listDownload = new ArrayList<Map<String, Object>>();
		Cursor cursor = DBHelper.getDB(this).query("download", new String[] { "videoname", "videoimgurl" }, "state=?",
				new String[] { "downloaded" }, null, null, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("videoname", cursor.getString(0));
			map.put("videoimgurl", cursor.getString(1));
			listDownload.add(map);
		}
		cursor.close();
		// Only the "videoname" key is bound, to tv_search_title; "videoimgurl" stays in each map
		// for the click handler.
		lv_download.setAdapter(new SimpleAdapter(this, listDownload, R.layout.search_title, new String[] { "videoname" },
				new int[] { R.id.tv_search_title }));
	}
}
