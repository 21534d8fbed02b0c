/*
 * Turns portal JSON text into small holder classes whose package-private fields are filled here
 * and read through getters. Every parser goes through object or array, which turn unparsable text
 * into an empty JSONObject or JSONArray, and reads fields with opt methods, so a missing key gives
 * 0 or "" instead of an exception. Recommendation topics reuse the ListContent parser for their
 * nested list, and the app list reuses the hot-search parser.
 */
package com.rentenia.life1818.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the portal's answers. An answer that is not the expected JSON (APIResult passes "" when a
 * request failed) gives an empty list, or a result whose numbers are 0.
 */
public class JsonProxy {

	/**
	 * Holds the uid of a register answer, 0 when it is absent.
	 */
	public static class RegisterResult {
		int uid;

		public int getUid() {
			return uid;
		}
	}

	/**
	 * The version number and url of an update answer; 0 and "" when missing.
	 */
	public static class ServerVersion {
		int version;
		String url;

		public int getVersion() {
			return version;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * Fields carry the JSON keys' upper-case names; SearchListAdapter URL-decodes FILMNAME before
	 * showing it.
	 */
	public static class SearchResult {
		int IMDBID;
		String FILMNAME;
		String PLACARD1URL;

		public int getIMDBID() {
			return IMDBID;
		}

		public String getFILMNAME() {
			return FILMNAME;
		}

		public String getPLACARD1URL() {
			return PLACARD1URL;
		}
	}

	/**
	 * One item of a tag: a video (name, address) or an app (name, link).
	 */
	public static class FocusPicture {
		public String videoname;
		public String videourl;
	}

	/**
	 * The JSON keys are lower case (showstyles, zancount, imgurl and so on) while the fields are
	 * camel case; listContents maps one onto the other.
	 */
	public static class ListContent {
		int id;
		int showStyles;
		String title;
		String source;
		int zanCount;
		String imgURL;
		String imgURL2;
		String imgURL3;

		public int getId() {
			return id;
		}

		public int getShowStyles() {
			return showStyles;
		}

		public String getTitle() {
			return title;
		}

		public String getSource() {
			return source;
		}

		public int getZanCount() {
			return zanCount;
		}

		public String getImgURL() {
			return imgURL;
		}

		public String getImgURL2() {
			return imgURL2;
		}

		public String getImgURL3() {
			return imgURL3;
		}
	}

	/**
	 * list holds ListContent objects though it is declared raw, so readers cast each element.
	 */
	public static class RecommendContent {
		String subjectName;
		@SuppressWarnings("rawtypes")
		List list;

		public String getSubjectName() {
			return subjectName;
		}

		@SuppressWarnings("rawtypes")
		public List getList() {
			return list;
		}
	}

	/**
	 * Any exception, not only a JSON syntax error, yields an empty object, so callers need no try.
	 */
	private static JSONObject object(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static JSONArray array(String json) {
		try {
			return new JSONArray(json);
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	public static RegisterResult JsongetRegisterResult(String json) {
		RegisterResult result = new RegisterResult();
		// optInt gives 0 when uid is missing or not a number.
		result.uid = object(json).optInt("uid");
		return result;
	}

	public static ServerVersion JsongetServerVersion(String json) {
		JSONObject o = object(json);
		ServerVersion result = new ServerVersion();
		result.version = o.optInt("version");
		result.url = o.optString("url");
		return result;
	}

	public static List<SearchResult> JsongetSearchResult(String json) {
		JSONArray a = array(json);
		List<SearchResult> list = new ArrayList<SearchResult>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			SearchResult r = new SearchResult();
			r.IMDBID = o.optInt("IMDBID");
			r.FILMNAME = o.optString("FILMNAME");
			r.PLACARD1URL = o.optString("PLACARD1URL");
			list.add(r);
		}
		return list;
	}

	public static List<FocusPicture> JsongetHotSearch(String json) {
		JSONArray a = array(json);
		List<FocusPicture> list = new ArrayList<FocusPicture>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			FocusPicture p = new FocusPicture();
			p.videoname = o.optString("videoname");
			p.videourl = o.optString("videourl");
			list.add(p);
		}
		return list;
	}

	// 自家推荐软件，与热搜同一种条目
	public static List<FocusPicture> JsongetRenteniaApp(String json) {
		return JsongetHotSearch(json);
	}

	public static List<ListContent> JsongetRelatedVideo(String json) {
		return listContents(array(json));
	}

	private static List<ListContent> listContents(JSONArray a) {
		List<ListContent> list = new ArrayList<ListContent>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			ListContent c = new ListContent();
			c.id = o.optInt("id");
			c.showStyles = o.optInt("showstyles");
			c.title = o.optString("title");
			c.source = o.optString("source");
			c.zanCount = o.optInt("zancount");
			c.imgURL = o.optString("imgurl");
			c.imgURL2 = o.optString("imgurl2");
			c.imgURL3 = o.optString("imgurl3");
			list.add(c);
		}
		return list;
	}

	public static List<RecommendContent> JsongetRecommend(String json) {
		JSONArray a = array(json);
		List<RecommendContent> list = new ArrayList<RecommendContent>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			RecommendContent r = new RecommendContent();
			r.subjectName = o.optString("subjectname");
			// optString on a nested array gives its JSON text, which is parsed again; a missing
			// key gives "" and so an empty list.
			r.list = listContents(array(o.optString("list")));
			list.add(r);
		}
		return list;
	}

	// 播放地址
	public static String JsongetVideoUrl(String json) {
		// A missing url gives "".
		return object(json).optString("url");
	}
}
