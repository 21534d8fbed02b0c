/*
 * Calls every APIResult request against the portal and checks the answers. call() clears the
 * collected answers, sends one request with a handler that asserts it runs on the main looper, and
 * polls until an answer arrives. Further tests check that the portal keeps registrations, comments
 * and likes, that non-ASCII text arrives unchanged, and how JsonProxy and Util handle edge inputs.
 */
package com.rentenia.life1818;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.rentenia.life1818.utils.APIResult;
import com.rentenia.life1818.utils.JsonProxy;
import com.rentenia.life1818.utils.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

public class PortalApiTest extends AppTest {
	private final List<String> answers = new ArrayList<>();

	private APIResult.CallbackHandler collect() {
		return result -> {
			// The callback must arrive on the main looper, so handlers may touch views.
			assertTrue(Looper.getMainLooper().isCurrentThread());
			answers.add(result.value);
		};
	}

	private String call(Consumer<APIResult.CallbackHandler> request) throws Exception {
		answers.clear();
		request.accept(collect());
		waitFor(() -> !answers.isEmpty());
		// Only the first answer is returned; answers is cleared at the start of each call, so
		// earlier calls do not leak in.
		return answers.get(0);
	}

	@Test
	public void searchAnswersTheMatchingVideosOnTheMainLooper() throws Exception {
		List<JsonProxy.SearchResult> found = JsonProxy.JsongetSearchResult(call(h -> APIResult.AResult.getSearchList("猫咪", h)));
		assertEquals(2, found.size());
		for (JsonProxy.SearchResult r : found) {
			assertTrue(URLDecoder.decode(r.getFILMNAME(), "utf-8").contains("猫咪"));
			assertTrue(r.getIMDBID() > 0);
		}
	}

	@Test
	public void everyPublicCallReachesThePortal() throws Exception {
		APIResult a = APIResult.AResult;
		List<Consumer<APIResult.CallbackHandler>> calls = List.of(a::getFocusPicture, h -> a.getRecommend(1, 0, h),
				a::getRank, a::getClassification, a::getClassificationList, h -> a.getClassificationDetail(65, h),
				a::getHotSearch, h -> a.getVideoUrl(3001, h), h -> a.getRelatedVideo(3001, h), a::getRenteniaApp,
				a::getOtherApp, a::getServerVersion, h -> a.addZanCount(3001, 7, 1, "n", h),
				h -> a.getZanContentCount(3001, 1, h), h -> a.getContentList(3001, 1, 1, 0, h),
				h -> a.RegisterUser("n", h), h -> a.CountCode(6, "index", 0, 7, "index", h));
		for (Consumer<APIResult.CallbackHandler> c : calls) {
			String answer = call(c);
			// Every answer must look like a JSON array or object and must not contain "error".
			assertTrue(answer, answer.startsWith("[") || answer.startsWith("{"));
			assertFalse(answer, answer.contains("error"));
		}
		// Of the seventeen calls only CountCode records a visit, so exactly one is expected.
		assertEquals(1, stub.visits().size());
	}

	@Test
	public void portalKeepsWhatItIsToldAndChineseTextArrivesIntact() throws Exception {
		int uid = JsonProxy.JsongetRegisterResult(call(h -> APIResult.AResult.RegisterUser("nat 甲", h))).getUid();
		assertTrue(uid > 0);
		// Registering the same name again returns the same uid.
		assertEquals(uid, JsonProxy.JsongetRegisterResult(call(h -> APIResult.AResult.RegisterUser("nat 甲", h))).getUid());

		call(h -> APIResult.AResult.addContent(3002, uid, 1, "nat", "好看 的视频", h));
		// The stored comment comes back with a nickname made of a fixed prefix followed by the
		// uid.
		assertTrue(call(h -> APIResult.AResult.getContentList(3002, 1, 1, 0, h)).contains("\"content\":\"好看 的视频\",\"nickname\":\"匿名" + uid));

		String before = call(h -> APIResult.AResult.getZanContentCount(3002, 1, h));
		call(h -> APIResult.AResult.addZanCount(3002, uid, 1, "nat", h));
		// Dropping every non-digit from the answer leaves the like count; for example
		// {"zancount":4} gives 4, so 5 is expected after the like.
		int zans = Integer.parseInt(before.replaceAll("\\D", ""));
		assertEquals("{\"zancount\":" + (zans + 1) + "}", call(h -> APIResult.AResult.getZanContentCount(3002, 1, h)));
	}

	@Test
	public void parsersAndHelpers() throws Exception {
		// Empty input gives defaults: version 0, uid 0 and an empty list.
		assertEquals(0, JsonProxy.JsongetServerVersion("").getVersion());
		assertEquals(0, JsonProxy.JsongetRegisterResult("").getUid());
		assertTrue(JsonProxy.JsongetRecommend("").isEmpty());
		List<JsonProxy.RecommendContent> subjects = JsonProxy.JsongetRecommend(call(h -> APIResult.AResult.getRecommend(1, 0, h)));
		assertEquals(2, subjects.size());
		assertEquals("萌宠趣事", subjects.get(0).getSubjectName());
		assertEquals(3, subjects.get(0).getList().size());
		assertEquals("http://video.videoportal.example/3001.mp4", JsonProxy.JsongetVideoUrl(call(h -> APIResult.AResult.getVideoUrl(3001, h))));
		// Util.md5 returns the lowercase hex MD5 digest, checked here with the well-known value
		// for "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
	}
}
