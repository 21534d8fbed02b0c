/*
 * Wraps each remote endpoint in a pair of methods. The private method performs one blocking GET
 * through APIConnection and wraps the response text in a CallBackResult. The public method runs
 * that on a new thread and delivers the result to a CallbackHandler. Delivery goes through an
 * android.os.Handler that call_handler builds on the calling thread, so the callback runs on that
 * thread's Looper, and the public methods must be called from a thread that has one, such as the
 * UI thread. If a request throws, the exception is printed and the callback gets an empty string.
 * MyRandom is a separate helper that builds strings of digits.
 */
package com.rentenia.life1818.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Random;

public class APIResult {
	/**
	 * Shared instance used by callers, as ShareRecordActivity does for CountCode.
	 */
	public static APIResult AResult = new APIResult();
	/**
	 * Each APIResult instance owns one APIConnection, used by all the threads its methods start.
	 */
	APIConnection connection = new APIConnection();
	
	/**
	 * Holds the raw response text in value. The constructor is package-private, so only code in
	 * this package creates results.
	 */
	public static class CallBackResult {
		public String value;
		CallBackResult(String message){
			value = message;
		}
	}
	/**
	 * Receives one result per public request, on the thread whose Looper the delivering Handler
	 * was bound to.
	 */
	public interface CallbackHandler{
		public void getResult(CallBackResult result);
	}
	
	/**
	 * Uses the no-argument Handler constructor, which binds the Handler to the calling thread's
	 * Looper. The request thread later sends its Message here, and handleMessage casts msg.obj
	 * back to CallBackResult and passes it on.
	 */
	private Handler call_handler(final CallbackHandler handler){
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The callback runs first; the base Handler.handleMessage called afterwards does
				// nothing.
				handler.getResult((CallBackResult)msg.obj);
				super.handleMessage(msg);
			}
		};
	}
	
	//异步获取轮播图片
	private CallBackResult getFocusPicture(){
		// Starts empty, so a request that fails below still delivers a CallBackResult whose value
		// is an empty string.
		String result = "";
		try {
			result = connection.get("m.interface.videoportal.example/interfaces/getMobileRecommInfo.ashx?jsoncallback=?&datatype=getReCommByTagID&userid=0&tagid=1742&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	/**
	 * Returns at once and the callback runs later. Each public method below repeats this pattern:
	 * build the Handler on the caller's thread, run the private overload on a new thread, and send
	 * its result in a Message.
	 */
	public void getFocusPicture(CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Message.obtain reuses a Message from the system pool; obj carries the result to
				// handleMessage.
				Message msg = Message.obtain();
				msg.obj = getFocusPicture();
				h.sendMessage(msg);
			}
		}).start();
	}
	
	//异步获取推荐列表
	private CallBackResult getRecommend(int page, int minid){
		String result = "";
		try {
			// page and minid are appended as decimal text, so page 2 and minid 0 give
			// page=2&minid=0.
			result = connection.get("m.interface.videoportal.example/Interfaces/getlist.ashx?type=vlist&vs=22&page=" + page + "&minid=" + minid + "&sys=android&appid=6");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	/**
	 * The parameters are final so the anonymous Runnable can capture them.
	 */
	public void getRecommend(final int page, final int minid, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getRecommend(page, minid);
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取排行列表
	private CallBackResult getRank(){
		String result = "";
		try {
			result = connection.get("m.interface.videoportal.example/Interfaces/getlist.ashx?type=rank&vs=22&sys=android&appid=6");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getRank(CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getRank();
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取分类
	private CallBackResult getClassification(){
		String result = "";
		try {
			result = connection.get("m.interface.videoportal.example/interfaces/getMobileRecommInfo.ashx?jsoncallback=?&datatype=getVideoList&userid=0&classid=65&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getClassification(CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getClassification();
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取分类列表
	private CallBackResult getClassificationList(){
		String result = "";
		try {
			result = connection.get("m.interface.videoportal.example/interfaces/getMobileRecommInfo.ashx?jsoncallback=?&datatype=getReCommByTagID&userid=0&tagid=1614&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getClassificationList(CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getClassificationList();
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取分类列表详情
	private CallBackResult getClassificationDetail(int id){
		String result = "";
		try {
			// id becomes the tagid parameter; the other tag-based requests in this class send a
			// fixed tagid.
			result = connection.get("m.interface.videoportal.example/interfaces/getMobileRecommInfo.ashx?jsoncallback=?&datatype=getReCommByTagID&userid=0&tagid=" + id + "&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getClassificationDetail(final int id, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getClassificationDetail(id);
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取热搜列表
	private CallBackResult getHotSearch(){
		String result = "";
		try {
			result = connection.get("m.interface.videoportal.example/interfaces/getMobileRecommInfo.ashx?jsoncallback=?&datatype=getReCommByTagID&userid=0&tagid=1640&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getHotSearch(CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getHotSearch();
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取搜索结果列表
	private CallBackResult getSearchList(String keyword){
		String result = "";
		try {
			// keyword is concatenated into the query as given, with no encoding in this method.
			// The request asks for page 1 with 30 items.
			result = connection.get("so.videoportal.example/Services/Seach_Api.asmx/Seach_By_Key?keyword=" + keyword + "&ChannelType=搞笑&indexPage=1&PageItemCount=30&SeachType=0&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getSearchList(final String keyword, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getSearchList(keyword);
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取播放地址
	private CallBackResult getVideoUrl(int videoid){
		String result = "";
		try {
			// videoid is sent as the flvid parameter.
			result = connection.get("play.videoportal.example/getvideourl.aspx?flvid=" + videoid +"&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getVideoUrl(final int videoid, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getVideoUrl(videoid);
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取相关视频列表
	private CallBackResult getRelatedVideo(int videoid){
		String result = "";
		try {
			// videoid is sent as vId, with channelId and type fixed at 0.
			result = connection.get("video.interface.videoportal.example/VideoApi.asmx/GetNextVideo?pageType=listRecommend&vId=" + videoid + "&channelId=0&type=0&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getRelatedVideo(final int videoid, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getRelatedVideo(videoid);
				h.sendMessage(msg);
			}
		}).start();
	}
	
	//异步获取自家推荐软件列表
	private CallBackResult getRenteniaApp(){
		String result = "";
		try {
			result = connection.get("m.interface.videoportal.example/interfaces/getMobileRecommInfo.ashx?jsoncallback=?&datatype=getReCommByTagID&userid=0&tagid=1641&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getRenteniaApp(CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getRenteniaApp();
				h.sendMessage(msg);
			}
		}).start();
	}
	//异步获取推荐软件
	private CallBackResult getOtherApp(){
		String result = "";
		try {
			// Unlike the other requests, sys is built from the int 2, which gives sys=2 rather
			// than sys=android.
			result = connection.get("m.interface.videoportal.example/Interfaces/getrecomlist.ashx?type=foundlist&appid=6&vs=22&sys=" + 2 + "&qudao=bmh_shh_qqyyb");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getOtherApp(CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getOtherApp();
				h.sendMessage(msg);
			}
		}).start();
	}
	
	//异步获取服务器版本号
	private CallBackResult getServerVersion(){
		String result = "";
		try {
			result = connection.get("m.interface.videoportal.example/Interfaces/appupdate.ashx?appid=6&fr=5&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getServerVersion(CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getServerVersion();
				h.sendMessage(msg);
			}
		}).start();
	}

	//设置顶
	private CallBackResult addZanCount(int videoID,int uid,int objtype,String android_id){
		String result = "";
		try {
			// Sends actiontype=1 with content=1 and the device identifier as nat. The nickname is
			// the prefix 匿名 followed by uid, so uid 45 gives 匿名45.
			result = connection.get("m.interface.videoportal.example/Interfaces/actions.ashx?actiontype=1&apptype=6&objid=" + videoID + "&objtype="+objtype+"&uid=" + uid + "&nickname=匿名" + uid + "&userimgurl=http://view01.img.videoportal.example/yd3004b3a-e494-40c0-8cc7-8342e17de5e7.png&content=1&nat=" + android_id + "&vs=22&ivs=11&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void addZanCount(final int videoID,final int uid,final int objtype,final String android_id, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = addZanCount(videoID, uid, objtype, android_id);
				h.sendMessage(msg);
			}
		}).start();
	}
	//发表评论
	private CallBackResult addContent(int videoID,int uid,int objtype,String android_id,String content){
		String result = "";
		try {
			// Same request as addZanCount, except that actiontype is 5 and the caller's content is
			// appended as given, with no encoding in this method.
			result = connection.get("m.interface.videoportal.example/Interfaces/actions.ashx?actiontype=5&apptype=6&objid=" + videoID + "&objtype=" + objtype + "&uid=" + uid + "&nickname=匿名" + uid + "&userimgurl=http://view01.img.videoportal.example/yd3004b3a-e494-40c0-8cc7-8342e17de5e7.png&content=" + content + "&nat=" + android_id + "&vs=22&ivs=11&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void addContent(final int videoID,final int uid,final int objtype,final String android_id,final String content, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = addContent(videoID, uid,objtype,android_id, content);
				h.sendMessage(msg);
			}
		}).start();
	}
	//获取评论列表
	private CallBackResult getContentList(int videoID,int objtype,int page, int minid){
		String result = "";
		try {
			// Asks for the rlist list of objid videoID, paged by page and minid in the same way as
			// getRecommend.
			result = connection.get("m.interface.videoportal.example/Interfaces/getlist.ashx?type=rlist&objid=" + videoID + "&page=" + page + "&minid=" + minid + "&objtype="+objtype+"&appid=6&vs=22&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getContentList(final int videoID,final int objtype,final int page, final int minid, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getContentList(videoID,objtype,page, minid);
				h.sendMessage(msg);
			}
		}).start();
	}
	
	//获取点赞列表
	private CallBackResult getZanContentCount(int videoID,int objtype){
		String result = "";
		try {
			// Asks for the action list of objid videoID; the caller has to read any count from the
			// returned text.
			result = connection.get("m.interface.videoportal.example/Interfaces/getlist.ashx?type=action&objid=" + videoID + "&appid=6&vs=22&objtype="+objtype+"&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void getZanContentCount(final int videoID,final int objtype,CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = getZanContentCount(videoID,objtype);
				h.sendMessage(msg);
			}
		}).start();
	}
	//注册用户信息
	private CallBackResult RegisterUser(String android_id){
		String result = "";
		try {
			// Sends uid=0 with the device identifier as nat; the reply text goes to the callback
			// unparsed.
			result = connection.get("m.interface.videoportal.example/Interfaces/actions.ashx?actiontype=99&apptype=6&uid=0&systype=2&nat=" + android_id + "&vs=22&ivs=11&qudao=bmh_shh_qqyyb&sys=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	public void RegisterUser( final String android_id,CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = RegisterUser(android_id);
				h.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * @param apptype		项目  ：6（安卓）
	 * @param detailpage	用户操作位置标识
	 * @param videoid		视频id
	 * @param uid			砖石用户的uid
	 * @param source		外部点击来源，不需要的赋值空
	 */
	private CallBackResult CountCode(int apptype, String detailpage, int videoid,int uid,String source){
		// ext is videoid, four zero fields and uid, joined by underscores, with one underscore at
		// the end: videoid 123 and uid 45 give 123_0_0_0_0_45_. source goes into refurl as given,
		// so an empty source sends refurl with no value.
		String result = "";
		try {
			result = connection.get("pvstat.videoportal.example/datagather.aspx?siteid="+apptype+"&bcode="+detailpage+"&ext="+videoid+"_0_0_0_0_" + uid + "_&refurl="+source);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new CallBackResult(result);
	}
	/**
	 * ShareRecordActivity calls this with apptype 6, detailpage videoplay and source sharehistory
	 * after it starts playback.
	 */
	public void CountCode( final int apptype, final String detailpage, final int videoid,final int uid,final String source, CallbackHandler handler) {
		final Handler h = call_handler(handler);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = CountCode(apptype,detailpage, videoid,uid,source);
				h.sendMessage(msg);
			}
		}).start();
	}
	//生产指定长度的随机数的方法MyRandom(随机数长度);
	public static String MyRandom(int length) {
		// Draws length digits, each uniformly from 0 to 9, with a new Random per call, so leading
		// zeros can occur: length 4 can give 0385. A length of 0 or less returns an empty string
		// because the loop never runs.
		String numberChar = "0123456789";
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(numberChar.charAt(random.nextInt(numberChar.length())));
		}
		return sb.toString();
	}
}
