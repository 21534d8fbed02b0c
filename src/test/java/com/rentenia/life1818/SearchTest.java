/*
 * Tests the search screen. A keyword comes from the text field, a hot word or a history word; the
 * results list fills, relativeLayout4 turns visible and the word is stored in the searchrecord
 * table. The history keeps six distinct words, newest first. Without a network only the notice
 * layout shows.
 */
package com.rentenia.life1818;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.rentenia.db.DBHelper;
import com.rentenia.life1818.ui.SearchActivity;
import com.rentenia.life1818.ui.VideoPlayActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {
	private SearchActivity activity;

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private void open() {
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	private List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.tv_classification_list);
			names.add(name.getText().toString());
		}
		return names;
	}

	private List<String> history() {
		List<String> words = new ArrayList<>();
		// Each history entry is a map whose "keyword" value is the word.
		for (Map<String, Object> m : activity.getSearchRecode()) {
			words.add((String) m.get("keyword"));
		}
		return words;
	}

	private void type(String word) throws Exception {
		EditText field = view(R.id.et_search_keyword);
		field.setText(word);
		// Sending the search action from the keyboard starts the search, as pressing search on the
		// device would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private List<String> awaitResults() throws Exception {
		AdapterView<?> results = view(R.id.lv_search_list);
		// Results count as shown only when the list has an adapter and the results layout is
		// visible.
		waitFor(() -> results.getAdapter() != null && view(R.id.relativeLayout4).getVisibility() == View.VISIBLE);
		return names(results);
	}

	@Test
	public void typedSearchListsMatchesRecordsTheWordAndPlaysAResult() throws Exception {
		open();
		type("猫咪");
		assertEquals(List.of("可爱猫咪玩毛线", "猫咪与鹦鹉的友谊"), awaitResults());
		assertEquals(List.of("猫咪"), history());
		// A search also reports a visit whose bcode is searchinfo.
		waitFor(() -> stub.visits().stream().anyMatch(v -> v.contains("bcode=searchinfo")));

		AdapterView<?> results = view(R.id.lv_search_list);
		results.performItemClick(null, 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(3003, play.getIntExtra("videoid", 0));
		assertEquals("猫咪与鹦鹉的友谊", play.getStringExtra("videoname"));
		assertEquals("http://img.videoportal.example/v3003.png", play.getStringExtra("videoimgurl"));
		// Search results pass an empty videourl, so the player fetches the address.
		assertEquals("", play.getStringExtra("videourl"));
	}

	@Test
	public void emptyFieldOnlyToasts() throws Exception {
		open();
		type("");
		assertEquals("搜索关键字不能为空！", ShadowToast.getTextOfLatestToast());
		// Gives any request a chance to arrive; the list must still have no adapter, since an
		// empty word only shows the toast.
		Thread.sleep(300);
		shadowOf(activity.getMainLooper()).idle();
		assertNull(((AdapterView<?>) view(R.id.lv_search_list)).getAdapter());
	}

	@Test
	public void hotWordThenHistoryWordAfterCancel() throws Exception {
		open();
		AdapterView<?> hot = view(R.id.gv_hot_search);
		waitFor(() -> hot.getAdapter() != null);
		assertEquals(3, hot.getAdapter().getCount());
		hot.performItemClick(null, 1, 1);
		assertEquals(List.of("家常红烧肉做法"), awaitResults());

		view(R.id.btn_cancel).performClick();
		// Cancel shows relativeLayout5 with the history and hides the results layout.
		assertEquals(View.VISIBLE, view(R.id.relativeLayout5).getVisibility());
		assertEquals(View.GONE, view(R.id.relativeLayout4).getVisibility());
		AdapterView<?> words = view(R.id.gv_search_keyword);
		assertEquals(1, words.getAdapter().getCount());
		((AdapterView<?>) view(R.id.lv_search_list)).setAdapter(null);
		// The results adapter was cleared just before, so awaitResults waits for this search
		// instead of seeing the old list.
		words.performItemClick(null, 0, 0);
		assertEquals(List.of("家常红烧肉做法"), awaitResults());
	}

	@Test
	public void historyKeepsTheSixNewestDistinctWords() throws Exception {
		for (int i = 1; i <= 6; i++) {
			ContentValues values = new ContentValues();
			values.put("keyword", "w" + i);
			// Six stored words, one second apart, with w6 the newest.
			values.put("updatetime", "2020/01/01 00:00:0" + i);
			DBHelper.getDB(RuntimeEnvironment.getApplication()).insert("searchrecord", null, values);
		}
		open();
		type("w2");
		awaitResults();
		// Waits over a second so that the next word gets a later time than w2.
		Thread.sleep(1100);
		((AdapterView<?>) view(R.id.lv_search_list)).setAdapter(null);
		// The results adapter was cleared so this search is awaited afresh.
		type("猫咪");
		awaitResults();
		// Searching w2 again moves it up instead of adding a copy, and w1, the oldest, is dropped
		// to keep six words.
		assertEquals(List.of("猫咪", "w2", "w6", "w5", "w4", "w3"), history());
	}

	@Test
	public void withoutNetworkOnlyTheNoticeShows() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is treated as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		open();
		assertEquals(View.VISIBLE, view(R.id.relativeLayout6).getVisibility());
		assertEquals(View.GONE, view(R.id.relativeLayout2).getVisibility());
		assertEquals(View.GONE, view(R.id.relativeLayout3).getVisibility());
		// With no network the hot words are never requested, so the grid has no adapter.
		assertTrue(((AdapterView<?>) view(R.id.gv_hot_search)).getAdapter() == null);
	}
}
