/*
 * Runs a video keyword search screen backed by a remote search call and a local "searchrecord"
 * history table. On creation it loads up to six recent keywords. If the network is reachable, it
 * wires three ways to start a search: tapping a recent keyword, pressing the keyboard's search
 * action, or tapping a hot-search item. Each search shows a progress dialog, fetches results into
 * listSearchList, swaps the history and hot panels for the results list, reports a count event and
 * moves the keyword to the top of the history. Tapping a result opens VideoPlayActivity, and the
 * dialog is dismissed through the handler after the result callback runs.
 */
package com.rentenia.life1818.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.rentenia.adapter.HotSearchAdapter;
import com.rentenia.adapter.SearchListAdapter;
import com.rentenia.db.DBHelper;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.APIResult;
import com.rentenia.life1818.utils.JsonProxy;
import com.rentenia.life1818.utils.Util;
import com.rentenia.life1818.utils.ViewRecycler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends SquareDanceActivity
{
	EditText et_search_keyword;
	Button btn_cancel;
	Button btn_keyword_clear;
	GridView gv_hot_search;
	/**
	 * Filled by the hot-search callback; the hot grid's click listener indexes it by the tapped
	 * position.
	 */
	List<JsonProxy.FocusPicture> listHotSearch = null;
	/**
	 * Replaced by every search callback, and the result click listeners read it at click time, so
	 * a tap always indexes the most recent result set.
	 */
	List<JsonProxy.SearchResult> listSearchList = null;
	/**
	 * Each row is a map with the single key "keyword", which the SimpleAdapter binds to
	 * tv_search_title.
	 */
	List<Map<String, Object>> listSearchRecode = null;
	GridView gv_search_keyword;
	RelativeLayout relativeLayout2;
	RelativeLayout relativeLayout3;
	RelativeLayout relativeLayout4;
	RelativeLayout relativeLayout5;
	RelativeLayout relativeLayout6;
	Context context;
	ListView lv_search_list;
	InputMethodManager imm;
	/**
	 * The intent and bundle are reused for every result tap; each tap overwrites the same four
	 * bundle keys before the intent is started.
	 */
	Intent intent;
	Bundle bundle;
	SQLiteDatabase db;
	SharedPreferences sharedPreferences;
	/**
	 * Holds the timestamp most recently written to the updatetime column.
	 */
	String systemtime;
	/**
	 * The only message code the handler acts on; it dismisses the current progress dialog.
	 */
	private static final int MESSAGETYPE_01 = 1;

	String keyword;
	/**
	 * Reassigned by each search, so the handler dismisses whichever dialog was shown last.
	 */
	private ProgressDialog progressDialog = null;

	// 用于让系统回收不再显示的view
	ViewRecycler mViewRecycler = new ViewRecycler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		context = SearchActivity.this;
		// The database must be opened here, before getSearchRecode runs a few lines below.
		db = DBHelper.getDB(context);
		intent = new Intent();
		bundle = new Bundle();
		// Supplies "uid" for every count call, with 0 used when no uid is stored.
		sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);

		et_search_keyword = (EditText) findViewById(R.id.et_search_keyword);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_keyword_clear = (Button) findViewById(R.id.btn_keyword_clear);
		gv_hot_search = (GridView) findViewById(R.id.gv_hot_search);
		relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		relativeLayout3 = (RelativeLayout) findViewById(R.id.relativeLayout3);
		relativeLayout4 = (RelativeLayout) findViewById(R.id.relativeLayout4);
		lv_search_list = (ListView) findViewById(R.id.lv_search_list);
		relativeLayout5 = (RelativeLayout) findViewById(R.id.relativeLayout5);
		gv_search_keyword = (GridView) findViewById(R.id.gv_search_keyword);
		relativeLayout6 = (RelativeLayout) findViewById(R.id.relativeLayout6);
		listSearchRecode = getSearchRecode();
		// The recent-keyword panel is hidden when there is no history to show.
		if (listSearchRecode == null || listSearchRecode.isEmpty())
		{
			relativeLayout5.setVisibility(View.GONE);
		} else
		{
			SimpleAdapter adapter2 = new SimpleAdapter(context, listSearchRecode, R.layout.search_title, new String[] { "keyword" }, new int[] { R.id.tv_search_title });
			gv_search_keyword.setAdapter(adapter2);
		}
		// Connectivity is checked only once, at creation. Without it, no listener is attached and
		// no hot-search request is made.
		boolean isNetwork = Util.checkNetworkStatus(context);
		if (isNetwork)
		{
			/* 搜索记录监听事件 */
			gv_search_keyword.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					imm.hideSoftInputFromWindow(et_search_keyword.getWindowToken(), 0);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);

					// The key matches the one getSearchRecode puts in each row.
					keyword = (String) item.get("keyword");
					et_search_keyword.setText(keyword);
					progressDialog = ProgressDialog.show(context, "搜索", "正在搜索中,请稍候!");
					APIResult.AResult.getSearchList(keyword, new APIResult.CallbackHandler()
					{

						@Override
						public void getResult(APIResult.CallBackResult result)
						{
							// Every search path follows the same sequence from here: store
							// results, switch panels, report, dismiss the dialog, rewrite history,
							// then attach the result click listener.
							listSearchList = JsonProxy.JsongetSearchResult(result.value);
							// Hides the history and hot-search panels and shows the results panel.
							relativeLayout5.setVisibility(View.GONE);
							relativeLayout3.setVisibility(View.GONE);
							relativeLayout4.setVisibility(View.VISIBLE);

							SearchListAdapter adapter = new SearchListAdapter(context, 0, listSearchList);
							lv_search_list.setAdapter(adapter);
							// 搜索记录计数结果
							APIResult.AResult.CountCode(3, "searchinfo", 0, sharedPreferences.getInt("uid", 0), "search?keyword=" + keyword, new APIResult.CallbackHandler()
							{
								@Override
								public void getResult(APIResult.CallBackResult result)
								{

								}
							});
							// A background thread posts MESSAGETYPE_01, and the handler then
							// dismisses the dialog on the looper it was created with.
							new Thread()
							{
								public void run()
								{
									Message msg = new Message();
									msg.what = MESSAGETYPE_01;
									handler.sendMessage(msg);
								}
							}.start();
							// 先删除记录再重新插入一条记录，实现在搜索框那儿置顶
							db.delete("searchrecord", "keyword=?", new String[] { et_search_keyword.getText().toString() });

							Calendar c = Calendar.getInstance();
							int year = c.get(Calendar.YEAR);
							int month = c.get(Calendar.MONTH);
							int day = c.get(Calendar.DATE);
							int hour = c.get(Calendar.HOUR_OF_DAY);
							int minute = c.get(Calendar.MINUTE);
							int second = c.get(Calendar.SECOND);
							// Calendar months are zero-based, hence month + 1. Fields are
							// zero-padded, for example month value 2 becomes "03" and minute 5
							// becomes "05", so with a four-digit year the text sorts in time order
							// for the updatetime DESC query.
							systemtime = year + "/" + format(month + 1) + "/" + format(day) + " " + format(hour) + ":" + format(minute) + ":" + format(second);

							ContentValues values = new ContentValues();
							values.put("keyword", et_search_keyword.getText().toString());
							values.put("updatetime", systemtime);
							db.insert("searchrecord", null, values);
							/* 搜索结果监听事件 */
							lv_search_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									int videoid = listSearchList.get(position).getIMDBID();
									String videoname = null;
									try
									{
										// The film name arrives URL-encoded. If decoding throws,
										// videoname stays null and is still put into the bundle.
										videoname = URLDecoder.decode(listSearchList.get(position).getFILMNAME(), "utf-8");
									} catch (UnsupportedEncodingException e)
									{
										e.printStackTrace();
									}
									String videoimgurl = listSearchList.get(position).getPLACARD1URL();
                                    intent.setClass(context, VideoPlayActivity.class);
		              				bundle.putInt("videoid", videoid);
		            				bundle.putString("videoname", videoname);
		            				bundle.putString("videoimgurl", videoimgurl);
		            				// The URL is passed empty; only the id, name and poster URL
		            				// identify the video.
		            				bundle.putString("videourl", "");
		            				intent.putExtras(bundle);
		            				startActivity(intent);
									// 视频播放计数结果
									APIResult.AResult.CountCode(3, "videoplay", videoid, sharedPreferences.getInt("uid", 0), "searchinfo", new APIResult.CallbackHandler()
									{
										@Override
										public void getResult(APIResult.CallBackResult result)
										{
										}
									});
								}
							});
						}
					});
				}
			});

			// 搜索事件
			et_search_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Only the keyboard's search action starts a search. Returning false at the
					// end lets the default editor handling run as well.
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						keyword = et_search_keyword.getText().toString();
						// Only a completely empty field is rejected; text made only of spaces is
						// searched as typed.
						if (keyword == null || "".equals(keyword))
						{
							imm.hideSoftInputFromWindow(et_search_keyword.getWindowToken(), 0);
							Toast.makeText(context, "搜索关键字不能为空！", Toast.LENGTH_LONG).show();
						} else
						{
							imm.hideSoftInputFromWindow(et_search_keyword.getWindowToken(), 0);
							progressDialog = ProgressDialog.show(context, "搜索", "正在搜索中,请稍候!");
							APIResult.AResult.getSearchList(keyword, new APIResult.CallbackHandler()
							{

								@Override
								public void getResult(APIResult.CallBackResult result)
								{
									// Same steps as the recent-keyword path, with the keyword
									// taken from the input field.
									listSearchList = JsonProxy.JsongetSearchResult(result.value);
									relativeLayout5.setVisibility(View.GONE);
									relativeLayout3.setVisibility(View.GONE);
									relativeLayout4.setVisibility(View.VISIBLE);

									SearchListAdapter adapter = new SearchListAdapter(context, 0, listSearchList);
									lv_search_list.setAdapter(adapter);
									// 搜索记录计数结果
									APIResult.AResult.CountCode(3, "searchinfo", 0, sharedPreferences.getInt("uid", 0), "search?keyword=" + keyword, new APIResult.CallbackHandler()
									{
										@Override
										public void getResult(APIResult.CallBackResult result)
										{

										}
									});
									new Thread()
									{
										public void run()
										{
											Message msg = new Message();
											msg.what = MESSAGETYPE_01;
											handler.sendMessage(msg);
										}
									}.start();
									// 先删除记录再重新插入一条记录，实现搜索记录置顶
									db.delete("searchrecord", "keyword=?", new String[] { et_search_keyword.getText().toString() });

									Calendar c = Calendar.getInstance();
									int year = c.get(Calendar.YEAR);
									int month = c.get(Calendar.MONTH);
									int day = c.get(Calendar.DATE);
									int hour = c.get(Calendar.HOUR_OF_DAY);
									int minute = c.get(Calendar.MINUTE);
									int second = c.get(Calendar.SECOND);
									systemtime = year + "/" + format(month + 1) + "/" + format(day) + " " + format(hour) + ":" + format(minute) + ":" + format(second);

									ContentValues values = new ContentValues();
									values.put("keyword", et_search_keyword.getText().toString());
									values.put("updatetime", systemtime);
									db.insert("searchrecord", null, values);
									/* 视频播放监听事件 */
									lv_search_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
									{

										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id)
										{
											int videoid = listSearchList.get(position).getIMDBID();
											// Here the target class is set before the name is
											// decoded; the resulting intent is the same as in the
											// other paths.
											intent.setClass(context, VideoPlayActivity.class);
											String videoname = null;
											try
											{
												videoname = URLDecoder.decode(listSearchList.get(position).getFILMNAME(), "utf-8");
											} catch (UnsupportedEncodingException e)
											{
												e.printStackTrace();
											}
											String videoimgurl = listSearchList.get(position).getPLACARD1URL();
											bundle.putInt("videoid", videoid);
											bundle.putString("videoname", videoname);
											bundle.putString("videoimgurl", videoimgurl);
											bundle.putString("videourl", "");
											intent.putExtras(bundle);
											startActivity(intent);
											// 视频播放计数结果
											APIResult.AResult.CountCode(3, "videoplay", videoid, sharedPreferences.getInt("uid", 0), "searchinfo", new APIResult.CallbackHandler()
											{
												@Override
												public void getResult(APIResult.CallBackResult result)
												{
												}
											});
										}
									});
								}
							});
						}
					}
					return false;
				}
			});
			// 清除输入框内容
			btn_keyword_clear.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// Clears only the text; the panels stay as they are.
					et_search_keyword.setText(null);
				}
			});
			// 取消搜索，恢复搜索记录和热搜页面
			btn_cancel.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The fresh query decides whether the recent-keyword panel is shown, while the
					// adapter gets its own fresh query so that searches made since creation
					// appear.
					listSearchRecode = getSearchRecode();
					SimpleAdapter adapter2 = new SimpleAdapter(context, getSearchRecode(), R.layout.search_title, new String[] { "keyword" }, new int[] { R.id.tv_search_title });
					gv_search_keyword.setAdapter(adapter2);
					et_search_keyword.setText(null);
					if (listSearchRecode == null || listSearchRecode.isEmpty())
					{
						relativeLayout5.setVisibility(View.GONE);
					} else
					{
						relativeLayout5.setVisibility(View.VISIBLE);
					}
					// Brings back the hot-search panel and hides the results list.
					relativeLayout3.setVisibility(View.VISIBLE);
					relativeLayout4.setVisibility(View.GONE);
					// Reports the cancel as a "search" event with "searchinfo" as its source.
					APIResult.AResult.CountCode(3, "search", 0, sharedPreferences.getInt("uid", 0), "searchinfo", new APIResult.CallbackHandler()
					{
						@Override
						public void getResult(APIResult.CallBackResult result)
						{

						}
					});
				}
			});
			// 取出默认展示的热搜关键字FocusPicture
			APIResult.AResult.getHotSearch(new APIResult.CallbackHandler()
			{

				@Override
				public void getResult(APIResult.CallBackResult result)
				{
					// The hot-search grid is populated only after this request returns.
					listHotSearch = JsonProxy.JsongetHotSearch(result.value);
					HotSearchAdapter adapter = new HotSearchAdapter(context, 0, listHotSearch);
					gv_hot_search.setAdapter(adapter);
					// The results panel stays hidden until a search result arrives. Here it is
					// hidden once the hot list is loaded, unless results came first.
					if (listSearchList == null) {
						relativeLayout4.setVisibility(View.GONE);
					}
					gv_hot_search.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							imm.hideSoftInputFromWindow(et_search_keyword.getWindowToken(), 0);
							// Kept final so the nested callback can use it. The keyword field is
							// not updated on this path, so the count call and history use
							// videoname.
							final String videoname = listHotSearch.get(position).videoname;
							et_search_keyword.setText(videoname);
							progressDialog = ProgressDialog.show(context, "搜索", "正在搜索中,请稍候!");
							APIResult.AResult.getSearchList(videoname, new APIResult.CallbackHandler()
							{

								@Override
								public void getResult(APIResult.CallBackResult result)
								{
									listSearchList = JsonProxy.JsongetSearchResult(result.value);
									relativeLayout5.setVisibility(View.GONE);
									relativeLayout3.setVisibility(View.GONE);
									relativeLayout4.setVisibility(View.VISIBLE);

									SearchListAdapter adapter = new SearchListAdapter(context, 0, listSearchList);
									lv_search_list.setAdapter(adapter);
									// 搜索记录计数结果
									APIResult.AResult.CountCode(3, "searchinfo", 0, sharedPreferences.getInt("uid", 0), "search?keyword=" + videoname, new APIResult.CallbackHandler()
									{
										@Override
										public void getResult(APIResult.CallBackResult result)
										{

										}
									});
									new Thread()
									{
										public void run()
										{
											Message msg = new Message();
											msg.what = MESSAGETYPE_01;
											handler.sendMessage(msg);
										}
									}.start();
									// 先删除记录再重新插入一条记录，实现搜索记录置顶
									db.delete("searchrecord", "keyword=?", new String[] { et_search_keyword.getText().toString() });

									Calendar c = Calendar
											.getInstance();
									int year = c.get(Calendar.YEAR);
									int month = c.get(Calendar.MONTH);
									int day = c.get(Calendar.DATE);
									int hour = c
											.get(Calendar.HOUR_OF_DAY);
									int minute = c.get(Calendar.MINUTE);
									int second = c.get(Calendar.SECOND);
									systemtime = year + "/" + format(month + 1) + "/" + format(day) + " " + format(hour) + ":" + format(minute) + ":" + format(second);
									ContentValues values = new ContentValues();
									values.put("keyword", et_search_keyword.getText().toString());
									values.put("updatetime", systemtime);
									db.insert("searchrecord", null, values);
									/* 视频播放监听事件 */
									lv_search_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
									{

										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id)
										{
											// Same result handling as the other two search paths.
											int videoid = listSearchList.get(position).getIMDBID();
											intent.setClass(context, VideoPlayActivity.class);
											String videoname = null;
											try
											{
												videoname = URLDecoder.decode(listSearchList.get(position).getFILMNAME(), "utf-8");
											} catch (UnsupportedEncodingException e)
											{
												e.printStackTrace();
											}
											String videoimgurl = listSearchList.get(position).getPLACARD1URL();
											bundle.putInt("videoid", videoid);
											bundle.putString("videoname", videoname);
											bundle.putString("videoimgurl", videoimgurl);
											bundle.putString("videourl", "");
											intent.putExtras(bundle);
											startActivity(intent);
											// 视频播放计数结果
											APIResult.AResult.CountCode(3, "videoplay", videoid, sharedPreferences.getInt("uid", 0), "searchinfo", new APIResult.CallbackHandler()
											{
												@Override
												public void getResult(APIResult.CallBackResult result)
												{
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
		} else
		{
			// Without network only relativeLayout6 stays visible, and the screen offers no search
			// actions.
			relativeLayout2.setVisibility(View.GONE);
			relativeLayout5.setVisibility(View.GONE);
			relativeLayout3.setVisibility(View.GONE);
			relativeLayout4.setVisibility(View.GONE);
			relativeLayout6.setVisibility(View.VISIBLE);

		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the views tracked by the recycler when the activity is destroyed.
		mViewRecycler.recycleAllActiveViews();
	}

	/***
	 * 从内部数据库的表中获取搜索记录
	 */
	public List<Map<String, Object>> getSearchRecode()
	{
		// Stays empty when the table has no rows, so callers can test isEmpty.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// Asks for distinct keywords, newest updatetime first, limited to "6" rows. Because each
		// search deletes and reinserts its keyword, the newest searches come first.
		Cursor cursor = db.query(true, "searchrecord", new String[] { "keyword" }, null, null, null, null, "updatetime DESC", "6");
		// moveToNext only checks that a row exists. The loop then starts again from position 0, so
		// the first row is still read.
		if (cursor.moveToNext())
		{
			for (int i = 0; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);
				String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("keyword", keyword);
				list.add(map);
			}
		}
		cursor.close();
		return list;
	}

	// 格式化输出当前系统时间
	private static String format(int x)
	{
		// Pads single-digit values, for example 7 becomes "07" while 12 stays "12".
		String s = "" + x;
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	//当点击空白处软键盘消失
	public boolean isShouldHideInput(View v, MotionEvent event)
	{
		// Only a focused EditText can trigger hiding; any other focused view, or none, returns
		// false.
		if (v != null && (v instanceof EditText))
		{
			int[] leftTop =
			{ 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			// Builds the field's window rectangle. For example, a left of 20 and a width of 300
			// count x values strictly between 20 and 320 as inside, so a touch exactly on an edge
			// counts as outside.
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom)
			{
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else
			{
				return true;
			}
		}
		return false;
	}

	// 点击屏幕时，触发此方法
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Only a press that starts outside the focused input field hides the keyboard. The event
		// is still delivered normally through the superclass.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev))
			{
				// The local manager shadows the field of the same name and is null-checked before
				// use.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					// v is non-null here because isShouldHideInput returns true only for a
					// non-null EditText.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev))
		{
			return true;
		}
		return onTouchEvent(ev);
	}
	/**
	 * Created with the activity instance, so messages are handled on that thread's looper, which
	 * lets the background threads dismiss the dialog through it.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MESSAGETYPE_01:
				// Dismisses the dialog from the most recent search, since each search overwrites
				// progressDialog.
				progressDialog.dismiss();
				break;
			}
		}
	};
}
