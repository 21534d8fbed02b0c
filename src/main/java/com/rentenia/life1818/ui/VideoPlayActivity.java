/*
 * Playback starts directly, or after the portal answers when videourl is empty. play stores the
 * resolved address in videourl and writes the playrecord row, so share and download use the
 * resolved address only once play has run. The download button only queues a waiting row in the
 * download table, from which Downloader later looks up the file name by address. Related videos
 * are loaded by id and each opens a new player the same way.
 */
package com.rentenia.life1818.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.rentenia.adapter.RecomAdapter;
import com.rentenia.db.DBHelper;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.APIResult;
import com.rentenia.life1818.utils.JsonProxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Plays one video (extras videoid, videoname, videoimgurl, videourl; an empty videourl is asked
 * of the portal), records it in the play history, shares it, queues its download and lists the
 * related videos.
 */
public class VideoPlayActivity extends SquareDanceActivity {
	VideoView vv_video;
	ListView lv_related;
	SQLiteDatabase db;
	Context context;
	int videoid;
	String videoname;
	String videoimgurl;
	/**
	 * Empty until play runs when the caller passed no address; share, download and record all read
	 * this field.
	 */
	String videourl;
	List<JsonProxy.ListContent> listRelated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplay);
		// Kept so the anonymous listeners can reach the Activity as a Context.
		context = this;
		db = DBHelper.getDB(context);
		Bundle bundle = getIntent().getExtras();
		// getInt gives 0 when the extra is absent.
		videoid = bundle.getInt("videoid");
		videoname = bundle.getString("videoname");
		videoimgurl = bundle.getString("videoimgurl");
		videourl = bundle.getString("videourl");
		vv_video = (VideoView) findViewById(R.id.vv_video);
		lv_related = (ListView) findViewById(R.id.lv_related);
		((TextView) findViewById(R.id.tv_videoname)).setText(videoname);

		// DownloadTabActivity passes a local file path, while RecommendTabActivity and the related
		// list pass "", so only the latter reach the portal.
		if (videourl == null || "".equals(videourl)) {
			APIResult.AResult.getVideoUrl(videoid, new APIResult.CallbackHandler() {
				@Override
				public void getResult(APIResult.CallBackResult result) {
					play(JsonProxy.JsongetVideoUrl(result.value));
				}
			});
		} else {
			play(videourl);
		}

		((Button) findViewById(R.id.btn_share)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share is recorded before the chooser opens, whether or not anything is then
				// sent.
				record("sharerecord");
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, videoname + " " + videourl);
				startActivity(Intent.createChooser(send, "分享"));
			}
		});

		((Button) findViewById(R.id.btn_download)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looked up by address, so pressing twice queues the video once; the toast shows
				// either way.
				Cursor cursor = db.query("download", null, "videourl=?", new String[] { videourl }, null, null, null);
				if (!cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("videoname", videoname);
					values.put("videourl", videourl);
					values.put("videoimgurl", videoimgurl);
					// waiting is the starting state; the download tab lists only rows whose state
					// is downloaded, and InfoDao counts any other state, or none, as unfinished.
					values.put("state", "waiting");
					db.insert("download", null, values);
				}
				cursor.close();
				Toast.makeText(context, "已加入下载", Toast.LENGTH_SHORT).show();
			}
		});

		// Requested by id at once, without waiting for the address to be resolved.
		APIResult.AResult.getRelatedVideo(videoid, new APIResult.CallbackHandler() {
			@Override
			public void getResult(APIResult.CallBackResult result) {
				listRelated = JsonProxy.JsongetRelatedVideo(result.value);
				lv_related.setAdapter(new RecomAdapter(context, listRelated));
			}
		});
		lv_related.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JsonProxy.ListContent item = listRelated.get(position);
				// Each related item opens a new player with an empty address, so that player asks
				// the portal again.
				startActivity(playIntent(context, item.getId(), item.getTitle(), item.getImgURL(), ""));
			}
		});
	}

	/**
	 * 打开播放页的 Intent
	 */
	public static Intent playIntent(Context context, int videoid, String videoname, String videoimgurl, String videourl) {
		Intent intent = new Intent(context, VideoPlayActivity.class);
		intent.putExtra("videoid", videoid);
		intent.putExtra("videoname", videoname);
		intent.putExtra("videoimgurl", videoimgurl);
		intent.putExtra("videourl", videourl);
		return intent;
	}

	private void play(String url) {
		// Stored first, so the record below and any later share or download use the resolved
		// address.
		videourl = url;
		vv_video.setVideoPath(url);
		vv_video.start();
		// A playrecord row is written on every play, local files included.
		record("playrecord");
	}

	// 先删除记录再重新插入，使该视频排在最前
	private void record(String table) {
		// Playing the same address twice leaves one row, carrying the updatetime of the second
		// play.
		db.delete(table, "videourl=?", new String[] { videourl });
		ContentValues values = new ContentValues();
		values.put("videoid", videoid);
		values.put("videoname", videoname);
		values.put("videoimgurl", videoimgurl);
		values.put("videourl", videourl);
		// Zero-padded fields from year down to second make the text sort in time order.
		values.put("updatetime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		db.insert(table, null, values);
	}
}
