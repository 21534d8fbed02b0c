/*
 * Tests the queued video downloads. Rows are put into the download table, LoadingActivity starts a
 * Downloader per row at onStart, and the tests check the row views, the stored state, the file
 * bytes and the per-thread progress that InfoDao keeps. Each test compares the file with
 * PortalStub.videoBytes(3002) and expects a finished download to leave the "downloaded" state and
 * an empty list.
 */
package com.rentenia.life1818;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentenia.db.DBHelper;
import com.rentenia.life1818.ui.DownloadTabActivity;
import com.rentenia.life1818.ui.LoadingActivity;
import com.rentenia.life1818.ui.VideoPlayActivity;
import com.rentenia.multithreading.Downloader;
import com.rentenia.multithreading.InfoDao;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import portal.PortalStub;

public class DownloadTest extends AppTest {
	private static final String URL = "http://video.videoportal.example/3002.mp4";
	private Context app;
	private File file;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The file name under rentenia_life1818 is the queued videoname.
		file = new File(Environment.getExternalStorageDirectory(), "rentenia_life1818/小狗学会握手.mp4");
	}

	/**
	 * Inserts a "waiting" row into the download table, the state the download button also
	 * produces.
	 */
	private void queue() {
		ContentValues values = new ContentValues();
		values.put("videoname", "小狗学会握手");
		values.put("videourl", URL);
		values.put("state", "waiting");
		DBHelper.getDB(app).insert("download", null, values);
	}

	private String state() {
		Cursor c = DBHelper.getDB(app).query("download", new String[] { "state" }, null, null, null, null, null);
		// Reads only the first row and returns null when the table is empty; the delete test
		// relies on that null.
		String state = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return state;
	}

	/** Opens the list; its downloads start at onStart. */
	private LoadingActivity loading() {
		return Robolectric.buildActivity(LoadingActivity.class).create().start().get();
	}

	private LinearLayout rows(LoadingActivity activity) {
		return activity.findViewById(R.id.root);
	}

	private boolean whole() throws Exception {
		// Checks that the file is complete, comparing every byte rather than the length.
		return file.exists() && java.util.Arrays.equals(PortalStub.videoBytes(3002), Files.readAllBytes(file.toPath()));
	}

	@Test
	@Config(qualifiers = "de")
	public void queuedVideoDownloadsAndShowsOnTheDownloadTab() throws Exception {
		// Tests from a play intent with the videourl already filled in, so the download button has
		// an address to queue.
		Intent play = VideoPlayActivity.playIntent(app, 3002, "小狗学会握手", "http://img.videoportal.example/v3002.png", URL);
		Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get().findViewById(R.id.btn_download).performClick();
		LoadingActivity loading = loading();
		LinearLayout row = (LinearLayout) rows(loading).getChildAt(0);
		// Row layout: child 1 is a column whose second view is the size text.
		TextView size = (TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1);
		// The row is removed once the download finishes, so the size view captured above keeps its
		// final text.
		waitFor(() -> rows(loading).getChildCount() == 0);
		// Under the "de" qualifier the decimal separator is a comma; the full 600000 bytes show as
		// 0,60M of 0,60M.
		assertEquals("0,60M/0,60M", size.getText().toString());
		assertEquals("downloaded", state());
		assertArrayEquals(PortalStub.videoBytes(3002), Files.readAllBytes(file.toPath()));

		DownloadTabActivity tab = Robolectric.buildActivity(DownloadTabActivity.class).setup().get();
		ListView list = tab.findViewById(R.id.lv_download);
		assertEquals("小狗学会握手", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		list.performItemClick(null, 0, 0);
		assertEquals(file.getPath(), shadowOf(tab).getNextStartedActivity().getStringExtra("videourl"));
	}

	@Test
	public void pauseHoldsTheCountAndResumeFinishes() throws Exception {
		queue();
		LoadingActivity loading = loading();
		LinearLayout row = (LinearLayout) rows(loading).getChildAt(0);
		// Child 2 is the button that pauses and resumes; its label swaps between the two texts
		// asserted below.
		Button pause = (Button) row.getChildAt(2);
		pause.performClick();
		assertEquals("下载", pause.getText().toString());
		// Two samples taken half a second apart with the looper idled must match, showing that no
		// progress is reported while paused.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		CharSequence held = ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1)).getText().toString();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(held, ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1)).getText().toString());
		assertNotEquals("downloaded", state());
		pause.performClick();
		assertEquals("暂停", pause.getText().toString());
		waitFor(() -> "downloaded".equals(state()));
		assertEquals(0, rows(loading).getChildCount());
	}

	@Test
	public void keptProgressLetsANewDownloaderFinish() throws Exception {
		queue();
		// One-element array, so the anonymous handler can update a value the lambda in waitFor
		// reads.
		int[] last = new int[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				// Messages without "done" leave the last value unchanged.
				last[0] = msg.getData().getInt("done", last[0]);
			}
		};
		Downloader first = new Downloader(app, handler);
		// Three threads; dao.query(URL, i) gives the saved progress of thread i.
		first.download(URL, 3);
		InfoDao dao = new InfoDao(app);
		waitFor(() -> dao.query(URL, 0) > 0 && dao.query(URL, 2) > 0);
		first.pause();
		// Gives the threads time to see the pause before the saved progress is summed.
		Thread.sleep(100);
		int kept = dao.query(URL, 0) + dao.query(URL, 1) + dao.query(URL, 2);
		assertFalse(whole());

		// A fresh Downloader picks up the saved progress; once it finishes, the per-thread
		// progress sums to 0 and queryUndone is expected to return exactly this URL.
		new Downloader(app, handler).download(URL, 3);
		waitFor(() -> last[0] == 600000);
		assertArrayEquals(PortalStub.videoBytes(3002), Files.readAllBytes(file.toPath()));
		assertEquals(0, dao.query(URL, 0) + dao.query(URL, 1) + dao.query(URL, 2));
		assertEquals(java.util.List.of(URL), dao.queryUndone());
		assertTrue(kept > 0);
	}

	@Test
	public void deleteStopsTheTaskAndDropsItsRowFileAndProgress() throws Exception {
		queue();
		LoadingActivity loading = loading();
		waitFor(() -> new InfoDao(app).query(URL, 0) > 0);
		((LinearLayout) rows(loading).getChildAt(0)).getChildAt(3).performClick();
		assertEquals(0, rows(loading).getChildCount());
		assertEquals(null, state());
		assertFalse(file.exists());

		// Queued again, the video downloads whole from its first byte.
		queue();
		loading();
		waitFor(() -> "downloaded".equals(state()));
		assertTrue(whole());
	}

	@Test
	public void comingBackOrGoingStopsTheListsEarlierDownloaders() throws Exception {
		queue();
		ActivityController<LoadingActivity> list = Robolectric.buildActivity(LoadingActivity.class).create().start();
		// Stopping, restarting and destroying the list must stop the downloaders begun at the
		// first onStart; 1.5 s later the row is still "waiting" and the file is incomplete.
		list.stop().start().destroy();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("waiting", state());
		assertFalse(whole());
	}

	@Test
	public void withoutNetworkOnlyTheNoticeShows() {
		queue();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is treated as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertEquals(View.VISIBLE, loading.findViewById(R.id.relativeLayout3).getVisibility());
		assertEquals(View.GONE, loading.findViewById(R.id.ll_list).getVisibility());
		assertEquals(0, rows(loading).getChildCount());
	}
}
