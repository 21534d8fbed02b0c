/*
 * Shows the ten most recently updated entries of the local sharerecord table as a list, and opens
 * the video player for a tapped entry. onCreate opens the database and the "user" preferences,
 * then builds a BAdapter. The BAdapter constructor calls getShareRecode once to load the rows as
 * maps. getView inflates and sizes each row and loads its thumbnail through AsyncBitmapLoaderIV. A
 * tap reads that row's map back through getItemAtPosition, passes its four values to
 * VideoPlayActivity and reports the play through APIResult.
 */
package com.rentenia.life1818.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentenia.async.AsyncBitmapLoaderIV;
import com.rentenia.db.DBHelper;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.APIResult;
import com.rentenia.life1818.utils.ViewRecycler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareRecordActivity extends SquareDanceActivity {
	ListView lv_share_record;
	Button btn_sharerecord_back;

	/**
	 * Set in onCreate and queried by getShareRecode, which the BAdapter constructors call, so the
	 * adapter must be created after db is assigned.
	 */
	SQLiteDatabase db;
	Context context;
	Intent intent;
	SharedPreferences sharedPreferences;

	ViewRecycler mViewRecycler = new ViewRecycler();
	// 记录表，PlayRecordActivity 换成 playrecord
	String table = "sharerecord";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sharerecord);

		context = this;

		// One Intent serves every tap: setClass sets the target again each time, and putExtras
		// merges each new bundle into the extras already held.
		intent = new Intent();
		db = DBHelper.getDB(context);
		// Private preferences file named "user"; only its "uid" int is read here, when a play is
		// reported.
		sharedPreferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
		// 获取listview
		lv_share_record = (ListView) findViewById(R.id.lv_share_record);
		btn_sharerecord_back = (Button) findViewById(R.id.btn_sharerecord_back);

		// 创建Adapter
		BAdapter adapter = new BAdapter(context);
		// 为ListView设置Adapter
		lv_share_record.setAdapter(adapter);

		// 设置listview的触屏事件
		lv_share_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns the map built by getShareRecode, so the keys read below are the
				// four column names stored there.
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);

				intent.setClass(context, VideoPlayActivity.class);
				Bundle bundle = new Bundle();
				// The unboxing cast relies on getShareRecode having stored videoid as an Integer
				// taken from getInt.
				bundle.putInt("videoid", (Integer) item.get("videoid"));
				bundle.putString("videoname", (String) item.get("videoname"));
				bundle.putString("videoimgurl", (String) item.get("videoimgurl"));
				bundle.putString("videourl", (String) item.get("videourl"));

				intent.putExtras(bundle);
				startActivity(intent);
				// Reports the play after the player is started; the request runs on its own
				// thread, and the empty callback ignores the reply. A uid missing from preferences
				// is sent as 0.
				APIResult.AResult.CountCode(6, "videoplay", (Integer) item.get("videoid"),
						sharedPreferences.getInt("uid", 0), "sharehistory", new APIResult.CallbackHandler() {
							@Override
							public void getResult(APIResult.CallBackResult result) {
							}
						});

			}
		});

		// 按钮点击事件
		btn_sharerecord_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mViewRecycler.recycleAllActiveViews();
	}

	/**
	 * Runs a DISTINCT query over the four video columns, newest updatetime first, limited to 10
	 * rows. It returns one map per row, keyed by column name; an empty table yields an empty list.
	 */
	public List<Map<String, Object>> getShareRecode() {

		List<Map<String, Object>> shareRecodeList = new ArrayList<Map<String, Object>>();// 集合存放返回的数据
		Cursor cursor = db.query(true, table, new String[] { "videoid", "videoname", "videoimgurl", "videourl" },
				null, null, null, null, "updatetime DESC", "10");

		// The first moveToNext puts the cursor on row 0. The inner loop then visits every position
		// and leaves the cursor on the last row, so the next moveToNext returns false and each row
		// is added once. With 3 rows, positions 0, 1 and 2 are added, then the while ends.
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getCount(); i++) {

				cursor.moveToPosition(i);
				int videoid = cursor.getInt(cursor.getColumnIndex("videoid"));
				String videoname = cursor.getString(cursor.getColumnIndex("videoname"));
				String videoimgurl = cursor.getString(cursor.getColumnIndex("videoimgurl"));
				String videourl = cursor.getString(cursor.getColumnIndex("videourl"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("videoid", videoid);
				map.put("videoname", videoname);
				map.put("videoimgurl", videoimgurl);
				map.put("videourl", videourl);
				shareRecodeList.add(map);
			}
		}
		cursor.close();

		return shareRecodeList;
	}

	/**
	 * ---------------------------以下是BaseAdapter适配器类--------------------------
	 */

	public class BAdapter extends BaseAdapter {
		/**
		 * Snapshot taken once, at construction; later changes to the table show only in a newly
		 * built adapter.
		 */
		List<? extends Map<String, Object>> list;
		Context context;
		private AsyncBitmapLoaderIV asyncLoader;

		/**
		 * Leaves context unset. Only the Context constructor is used in this file, and getView
		 * needs context to inflate rows and to read the display size.
		 */
		BAdapter() {
			list = getShareRecode();
			asyncLoader = new AsyncBitmapLoaderIV();

		}

		BAdapter(Context context) {
			list = getShareRecode();
			asyncLoader = new AsyncBitmapLoaderIV();
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The id is the position, so the id passed to onItemClick equals position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 1.创建布局，2.为布局内的内容赋值，3.返回布局显示
			View view;
			RelativeLayout rl_list;
			ImageView iv_classification_list;

			TextView tv_classification_list;

			// A recycled row is reused as is and only a fresh row is inflated; every field below
			// is set again in both cases.
			if (convertView == null) {
				// 第一次,没有converView布局
				// 创建布局
				view = LayoutInflater.from(context).inflate(R.layout.classificationlist_item, null);

			} else {
				view = convertView;
			}
			// 2.为布局内的内容赋值 .findViewById(R)找到组件
			rl_list = (RelativeLayout) view.findViewById(R.id.rl_list);
			iv_classification_list = (ImageView) view.findViewById(R.id.iv_classification_list);

			tv_classification_list = (TextView) view.findViewById(R.id.tv_classification_list);

			// Sizes each row from the whole display. On a 1080 by 1920 portrait screen, h is 1920
			// and w is 1080, so the thumbnail becomes 192 by 270 pixels and the row 202 pixels
			// high.
			int h = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
			int w = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();

			ViewGroup.LayoutParams lp = iv_classification_list.getLayoutParams();

			lp.height = h / 10;
			lp.width = w / 4;
			iv_classification_list.setLayoutParams(lp);

			ViewGroup.LayoutParams lpp = rl_list.getLayoutParams();

			lpp.height = h / 10 + 10;

			rl_list.setLayoutParams(lpp);

			// A null return shows the placeholder drawable; a non-null bitmap is shown at once.
			// The callback sets whatever bitmap it is given on this row's ImageView.
			Bitmap b = asyncLoader.loadBitmap(iv_classification_list, (String) list.get(position).get("videoimgurl"),
					new AsyncBitmapLoaderIV.ImageCallBack() {

						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							iv_classification_list.setImageBitmap(bitmap);

						}
					});
			if (b == null) {
				iv_classification_list.setImageResource(R.drawable.rentenia);
			} else {
				iv_classification_list.setImageBitmap(b);
			}

			// Assumes every stored videoname is non-null. "&nbsp;" entities are removed, not
			// turned into spaces.
			tv_classification_list.setText(((String) list.get(position).get("videoname")).replaceAll("&nbsp;", ""));
			// 3.返回布局显示

			return view;
		}

	}
}
