/*
 * Tests the browsing screens. The recommend tab shows subjects as expanded groups, and the player
 * fetches a missing address, records the play and lists related videos. The share and play
 * histories list the newest first, the find tab opens app links, and the image loader caches in
 * memory and on disk. Taps are checked through the next started intent, whose videoid and
 * videoname assertPlays compares.
 */
package com.rentenia.life1818;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentenia.adapter.RecomAdapter;
import com.rentenia.adapter.RecommendAdapter;
import com.rentenia.async.AsyncBitmapLoaderIV;
import com.rentenia.db.DBHelper;
import com.rentenia.life1818.ui.PlayRecordActivity;
import com.rentenia.life1818.ui.RecommendTabActivity;
import com.rentenia.life1818.ui.RenteniaAppActivity;
import com.rentenia.life1818.ui.SearchActivity;
import com.rentenia.life1818.ui.ShareRecordActivity;
import com.rentenia.life1818.ui.VideoPlayActivity;
import com.rentenia.life1818.utils.JsonProxy;
import com.rentenia.life1818.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RecommendPlayTest extends AppTest {
	private static final String IMG = "http://img.videoportal.example/v3001.png";

	/**
	 * All plays use the same cover URL; a videourl of "" makes the player ask the portal for the
	 * address.
	 */
	private VideoPlayActivity play(int videoid, String name, String videourl) {
		Intent intent = VideoPlayActivity.playIntent(RuntimeEnvironment.getApplication(), videoid, name, IMG, videourl);
		return Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
	}

	/**
	 * Reads the text view with textId from a freshly built view for each adapter position.
	 */
	private static List<String> rowNames(AdapterView<?> list, int textId) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return names;
	}

	private static void assertPlays(Intent intent, int videoid, String name) {
		assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(videoid, intent.getIntExtra("videoid", 0));
		assertEquals(name, intent.getStringExtra("videoname"));
	}

	@Test
	public void recommendTabShowsSubjectsWithTheirItemsAndOpensThem() throws Exception {
		RecommendTabActivity tab = Robolectric.buildActivity(RecommendTabActivity.class).setup().get();
		ExpandableListView list = tab.findViewById(R.id.elv_recommend);
		waitFor(() -> list.getExpandableListAdapter() != null);
		RecommendAdapter adapter = (RecommendAdapter) list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		// Both subject groups start expanded.
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		View group = adapter.getGroupView(1, true, null, list);
		assertEquals("美食厨房", ((TextView) group.findViewById(R.id.tv_type)).getText().toString());
		// The first child row of a group holds three items in different views, so each title is
		// read from its own id.
		int[] titles = { R.id.tv_type1, R.id.tv_type3, R.id.tv_type4 };
		for (int i = 0; i < 3; i++) {
			View row = adapter.getChildView(0, i, false, null, list);
			assertEquals(i == 0 ? "可爱猫咪玩毛线" : i == 1 ? "小狗学会握手" : "猫咪与鹦鹉的友谊", ((TextView) row.findViewById(titles[i])).getText().toString());
		}
		assertNotNull(adapter.getChildView(1, 0, false, null, list).findViewById(R.id.iv_type2));

		// Child (0,1) is converted to the list's flat position before clicking, because
		// performItemClick works on flat positions.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		Intent open = shadowOf(tab).getNextStartedActivity();
		assertPlays(open, 3002, "小狗学会握手");
		// The recommend tab passes an empty videourl, so the player must fetch the address itself.
		assertEquals("", open.getStringExtra("videourl"));
		tab.findViewById(R.id.btn_search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

		// A new subject with showstyles 0 and an image URL; its cover loads asynchronously after
		// getChildView returns.
		String json = "[{\"list\":[{\"showstyles\":0,\"imgurl\":\"http://img.videoportal.example/new.png\"}]}]";
		View row = new RecommendAdapter(tab, JsonProxy.JsongetRecommend(json)).getChildView(0, 0, false, null, list);
		ImageView cover = row.findViewById(R.id.iv_type1);
		// Waits until the cover's drawable holds the fetched bitmap, 16 px wide.
		waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 16);
	}

	@Test
	public void playAsksTheAddressRecordsThePlayAndListsRelatedVideos() throws Exception {
		VideoPlayActivity player = play(3001, "可爱猫咪玩毛线", "");
		VideoView video = player.findViewById(R.id.vv_video);
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		assertEquals("http://video.videoportal.example/3001.mp4", shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		// The play record stores the address the player fetched, not the empty one it was given.
		Cursor c = DBHelper.getDB(player).query("playrecord", new String[] { "videoid", "videourl" }, null, null, null, null, null);
		assertTrue(c.moveToNext());
		assertEquals(3001, c.getInt(0));
		assertEquals("http://video.videoportal.example/3001.mp4", c.getString(1));
		c.close();

		AdapterView<?> related = player.findViewById(R.id.lv_related);
		waitFor(() -> related.getAdapter() != null);
		assertEquals(List.of("小狗学会握手", "猫咪与鹦鹉的友谊"), List.of(
				((TextView) related.getAdapter().getView(0, null, related).findViewById(R.id.tv_type3)).getText().toString(),
				((TextView) related.getAdapter().getView(1, null, related).findViewById(R.id.tv_type4)).getText().toString()));
		// Position 1 of the related list opens video 3003.
		related.performItemClick(null, 1, 1);
		assertPlays(shadowOf(player).getNextStartedActivity(), 3003, "猫咪与鹦鹉的友谊");
	}

	@Test
	public void shareAndPlayHistoriesListNewestFirstAndReopen() throws Exception {
		VideoPlayActivity first = play(3004, "家常红烧肉做法", "http://video.videoportal.example/3004.mp4");
		first.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(first).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("家常红烧肉做法 http://video.videoportal.example/3004.mp4", send.getStringExtra(Intent.EXTRA_TEXT));
		// The wait of over a second makes the second share's time later, so the newest-first order
		// is fixed.
		Thread.sleep(1100);
		play(3005, "五分钟快手早餐", "http://video.videoportal.example/3005.mp4").findViewById(R.id.btn_share).performClick();

		Activity shares = Robolectric.buildActivity(ShareRecordActivity.class).setup().get();
		AdapterView<?> list = shares.findViewById(R.id.lv_share_record);
		assertEquals(List.of("五分钟快手早餐", "家常红烧肉做法"), rowNames(list, R.id.tv_classification_list));

		Activity plays = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
		// The play history reuses the share list's view ids.
		AdapterView<?> played = plays.findViewById(R.id.lv_share_record);
		assertEquals(List.of("五分钟快手早餐", "家常红烧肉做法"), rowNames(played, R.id.tv_classification_list));
		played.performItemClick(null, 1, 1);
		Intent again = shadowOf(plays).getNextStartedActivity();
		assertPlays(again, 3004, "家常红烧肉做法");
		// Reopening from the history passes the stored address along, so the player does not need
		// to fetch it again.
		assertEquals("http://video.videoportal.example/3004.mp4", again.getStringExtra("videourl"));
	}

	@Test
	public void findTabListsTheOwnAppsAndOpensALink() throws Exception {
		Activity find = Robolectric.buildActivity(RenteniaAppActivity.class).setup().get();
		AdapterView<?> list = find.findViewById(R.id.lv_app);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(List.of("生活1818", "生活1818高清版"), rowNames(list, R.id.tv_search_title));
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(find).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.videoportal.example/app/4002", open.getDataString());
	}

	@Test
	public void imageLoaderFetchesThenAnswersFromMemoryAndFile() throws Exception {
		AsyncBitmapLoaderIV loader = new AsyncBitmapLoaderIV();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Bitmap[] fetched = new Bitmap[1];
		// The first load returns null and fetches in the background; the callback receives the
		// bitmap, which is also saved under the MD5 of the URL in the bitmap folder.
		assertNull(loader.loadBitmap(view, IMG, (iv, b) -> fetched[0] = b));
		waitFor(() -> fetched[0] != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "rentenia_life1818/bitmap/" + Util.md5(IMG)).isFile());
		// A second load on the same loader returns the same Bitmap object at once.
		assertEquals(fetched[0], loader.loadBitmap(view, IMG, null));
		stub.stop();
		// A new loader with the portal stopped can only answer from the saved file.
		assertNotNull(new AsyncBitmapLoaderIV().loadBitmap(view, IMG, null));
		// An empty URL gives null.
		assertNull(loader.loadBitmap(view, "", null));
	}

	@Test
	public void showStylesOutsideZeroToThreeFallBack() {
		List<JsonProxy.ListContent> items = JsonProxy.JsongetRelatedVideo("[{\"showstyles\":7}]");
		// A showstyles value above three maps to view type 2 in RecomAdapter, while -1 maps to
		// child type 0 in RecommendAdapter.
		assertEquals(2, new RecomAdapter(RuntimeEnvironment.getApplication(), items).getItemViewType(0));
		List<JsonProxy.RecommendContent> subjects = JsonProxy.JsongetRecommend("[{\"list\":[{\"showstyles\":-1}]}]");
		assertEquals(0, new RecommendAdapter(RuntimeEnvironment.getApplication(), subjects).getChildType(0, 0));
	}
}
