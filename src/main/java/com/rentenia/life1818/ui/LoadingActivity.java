/*
 * Lists unfinished downloads, one row per task with cover, name, progress text, a pause/resume
 * button and a delete button, and drives their Downloader objects. onStart asks InfoDao for undone
 * urls, stops the previous downloaders, clears the rows and builds a new row per url. Each row's
 * MyListener creates and starts a Downloader (passing 3) in its constructor and registers it in
 * downloaders by url. The Downloader reports through the listener's Handler: message 0 carries the
 * total length and message 1 the bytes done. The download table supplies the name and cover url
 * for each url, and its state column is updated when a task finishes.
 */
package com.rentenia.life1818.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentenia.async.AsyncBitmapLoaderIV;
import com.rentenia.db.DBHelper;
import com.rentenia.entity.download;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.Util;
import com.rentenia.multithreading.Downloader;
import com.rentenia.multithreading.InfoDao;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *下载类，负责下载流程和显示列表的逻辑处理
 *
 */
public class LoadingActivity extends SquareDanceActivity {

	// 是否有网络
	boolean isNetwork;
	
	// 数据库对象
	SQLiteDatabase db;
	// 列表数据源
	List<Map<String, String>> data;
	// 上下文
	Context context ;
	
	/**
	 * Parent of every task row; createDownload adds rows, and rows are removed on delete, on
	 * completion and by the rebuild in onStart.
	 */
	private LinearLayout rootLinearLayout;

	/**
	 * ll_list holds the task list and relativeLayout3 is the view shown instead when there is no
	 * network; only onStart changes their visibility.
	 */
	LinearLayout ll_list;
	RelativeLayout relativeLayout3;

	/**
	 * The running Downloader of each shown row, by task url.
	 */
	private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();

	/**
	 * Network status is read only here, so every later onStart uses the status from when the
	 * activity was created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);

		context = this;
		relativeLayout3 = (RelativeLayout) findViewById(R.id.relativeLayout3);
		
		// 初始化下载列表布局组件
		rootLinearLayout = (LinearLayout) findViewById(R.id.root);
		ll_list = (LinearLayout) findViewById(R.id.ll_list);
		
		// 数据库创建对象
		db = DBHelper.getDB(this);

		// 判断网络是否已连接
		isNetwork = Util.checkNetworkStatus(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// 如果没有网络连接,显示 relativeLayout3,隐藏下载列表
		if (isNetwork) {

			// 查询数据库，获得未完成的任务
			InfoDao dao = new InfoDao(LoadingActivity.this);
			// Each url from queryUndone becomes one row, in list order.
			List<String> inplanlist = dao.queryUndone();
			// Clear first so the rebuild is repeatable; without it each onStart would append a
			// second row for every task. The old rows' downloaders stop before the new ones start.
			stopDownloads();
			rootLinearLayout.removeAllViews();
			for (String path : inplanlist) {
				createDownload(path);
			}
			
			
		} else {
			// With no network at creation no rows are built and no download starts in this
			// activity.
			relativeLayout3.setVisibility(View.VISIBLE);
			ll_list.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopDownloads();
	}

	/**
	 * Stops each registered downloader and empties the map; called before every rebuild and from
	 * onDestroy.
	 */
	private void stopDownloads() {
		for (Downloader downloader : downloaders.values()) {
			downloader.stop();
		}
		downloaders.clear();
	}

	/**
	 * 该方法根据url查询download表，获得该任务的视频名称和封面地址
	 * @param videourl
	 */
	public download getdownloadurl(String videourl) {
		download downloadurl = null;
		Cursor cursor = db.query("download", null, "videourl=?",
				new String[] { videourl }, null, null, null);
		// Only the first matching row is read, and only videoname and videoimgurl are set; with no
		// match the method returns null.
		if (cursor.moveToNext()) {
			downloadurl = new download();
			String videoname = cursor.getString(cursor
					.getColumnIndex("videoname"));
			String videoimgurl = cursor.getString(cursor
					.getColumnIndex("videoimgurl"));
			downloadurl.setVideoname(videoname);
			downloadurl.setVideoimgurl(videoimgurl);
		}
		cursor.close();
		return downloadurl;
	}

	/**
	 * 创建下载任务的视图
	 *
	 */
	private void createDownload(final String path) {
			// LayoutInflater 对象
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// 每个下载任务的横向线性布局
			LinearLayout downLoad = (LinearLayout) mInflater.inflate(
					R.layout.download_style, null);
			
			// 封面图片
			ImageView imageView = (ImageView) downLoad.getChildAt(0);
			
			// 包裹名称和大小两个 text 的 verticalLinearLayout
			LinearLayout textAndPb = (LinearLayout) downLoad.getChildAt(1);
			
			// textView_name
			TextView tv_name = (TextView) textAndPb.getChildAt(0);
			
			// textView_size
			TextView textView = (TextView) textAndPb.getChildAt(1);
			
			// pause button 暂停 开始 按钮
			Button button = (Button) downLoad.getChildAt(2);
			
			// cache button 删除任务缓存 按钮
			Button btn_deleteCache = (Button) downLoad.getChildAt(3);

			// The name, not the url, is used to delete the download row and to locate the cached
			// file.
			final String name = getdownloadurl(path).getVideoname();

			// 删除任务缓存按钮的点击事件
			btn_deleteCache.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stop the row's download and drop its kept progress, so a new download of the
					// same url starts from the first byte.
					downloaders.remove(path).stop();
					new InfoDao(context).deleteAll(path);
					// 删除数据库恢复下载信息
					db.delete("download", "videoname=?",
							new String[] { name });
					// Cached files live at getSDPath() + name + ".mp4", e.g.
					// ".../rentenia_life1818/Foo.mp4".
					File file = new File(getSDPath() + name + ".mp4");
					if(file.exists()){
						file.delete();
					}
					// textView sits inside textAndPb, whose parent is the inflated row, so two
					// getParent calls reach the row to remove.
					rootLinearLayout.removeView((View) textView.getParent()
							.getParent());
				}
			});

			// Creating MyListener starts the download, so it starts before the row is added; if
			// the constructor throws, the row is not added.
			try {
				// 为开始/暂停按钮设置点击事件
				button.setOnClickListener(new MyListener(tv_name, textView,
						imageView, path));
				rootLinearLayout.addView(downLoad);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * 获得SD卡的路径
	 */
	public String getSDPath() {
		// Returns the external storage root plus "/rentenia_life1818/", ending in a slash so a
		// file name can be appended directly.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		return sdDir.toString() + "/rentenia_life1818/";

	}

	/**
	 * 开始/暂停按钮的点击事件类，是该activity的内部类
	 *
	 */
	private final class MyListener implements View.OnClickListener {
		private TextView tv_name;
		private TextView textView;
		private ImageView imageView;
		private String name;
		String videoimg;
		private AsyncBitmapLoaderIV asyncLoader = new AsyncBitmapLoaderIV();

		/**
		 * Created and started in the constructor and stored in downloaders under the url, so
		 * onStart, onDestroy and the delete button can stop it.
		 */
		private Downloader downloader;
		/**
		 * Total length from the what-0 message; it stays 0 until such a message arrives.
		 */
		private int fileLen;

		/**
		 * 下载文件的进度
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The Handler is built with its no-argument constructor while the listener is
				// created on the UI thread, so these messages are handled on that thread and may
				// update views.
				switch (msg.what) {
				case 0:
					fileLen = msg.getData().getInt("fileLen");
					break;
				case 1:

					int done = msg.getData().getInt("done");

					// 显示名称和已下载/总大小
					tv_name.setText(name);
					DecimalFormat df = new DecimalFormat("#####0.00");
					// Sizes use 1000 × 1000 bytes per M; for example, done 2500000 with fileLen
					// 10000000 shows "2.50M/10.00M".
					textView.setText(df.format((double) done / 1000 / 1000)
							+ "M" + "/"
							+ df.format((double) fileLen / 1000
									/ 1000) + "M");

					// Each progress message resizes the cover to a tenth of the screen height and
					// a quarter of its width; a 1920 by 1080 display gives 192 high by 270 wide.
					int h = ((Activity) context).getWindowManager()
							.getDefaultDisplay().getHeight();
					int w = ((Activity) context).getWindowManager()
							.getDefaultDisplay().getWidth();
					ViewGroup.LayoutParams layoutParams = imageView
							.getLayoutParams();
					layoutParams.height = h / 10;
					layoutParams.width = w / 4;
					imageView.setLayoutParams(layoutParams);

					final ImageView iv = imageView;
					Bitmap bitmap = asyncLoader.loadBitmap(imageView,
							videoimg, new AsyncBitmapLoaderIV.ImageCallBack() {

								@Override
								public void imageLoad(ImageView imageView,
										Bitmap bitmap) {
									iv.setImageBitmap(bitmap);
								}
							});
					// When loadBitmap returns null, the placeholder drawable is shown; the
					// callback sets the image on iv when it delivers one.
					if (bitmap == null) {
						iv.setImageResource(R.drawable.rentenia);
					} else {
						iv.setImageBitmap(bitmap);
					}

					// Completion needs done to equal fileLen exactly; then the download row with
					// this name is marked "downloaded" and the task row is removed from the list.
					if (done == fileLen) {

						ContentValues contentValues = new ContentValues();
						contentValues.put("state", "downloaded");
						db.update("download", contentValues, "videoname=?",
								new String[] { name });
						rootLinearLayout.removeView((View) textView.getParent()
								.getParent());
					}
					break;
				}
			}
		};

		/**
		 * Queries the download table twice for the same path, once for the name and once for the
		 * cover url. On failure it shows a toast and rethrows, and createDownload catches that.
		 */
		public MyListener(TextView tv_name, TextView textView,
				ImageView imageView, String path) {
			this.tv_name = tv_name;
			this.textView = textView;
			this.imageView = imageView;
			this.name = getdownloadurl(path).getVideoname();
			this.videoimg = getdownloadurl(path).getVideoimgurl();

			downloader = new Downloader(getApplicationContext(), handler);
			downloaders.put(path, downloader);
			try {
				downloader.download(path, 3);

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),"下载过程中出现异常", Toast.LENGTH_SHORT).show();
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onClick(View v) {
			// The button label holds the state: "暂停" means running, so a click pauses and relabels
			// it "下载"; any other label resumes and sets "暂停".
			Button button = (Button) v;
			if ("暂停".equals(button.getText())) {
				downloader.pause();		
				button.setText("下载");	

			} else {
				downloader.resume();  // 重新启动暂停的线程,继续执行下载任务
				button.setText("暂停");
			}
		}
	}

}
