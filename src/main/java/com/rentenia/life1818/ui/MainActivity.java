/*
 * Splash screen that prepares storage folders, checks the app version with the server and
 * registers the device as a user before moving on to the tab screen. The version reply either
 * shows an update dialog or goes straight to viewInit, which after a delay opens MyTabActivity and
 * finishes. Registration runs in parallel and stores the returned uid under "uid" in the "user"
 * preferences, which the other screens read when they report events.
 */
package com.rentenia.life1818.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;

import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.APIResult;
import com.rentenia.life1818.utils.JsonProxy;
import com.rentenia.life1818.utils.Util;
import com.rentenia.update.MyApplication;
import com.rentenia.update.UpdateService;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainActivity extends SquareDanceActivity {
	
	ImageView iv_squaredance;
	int serverVersion;
	SharedPreferences sharedPreferences;
	int uid;
	String android_id;
	SharedPreferences sharedPreferences2;
	/**
	 * Set only by viewInit, so it stays null until the version reply has been handled; onDestroy
	 * checks for that.
	 */
	Timer timer;
	
	
	private MyApplication myApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		//创建应用在SD卡上的目录
		createSDCardDir();
		//创建应用在SD卡上目录
		createSDCardDir2();
		// APK files get their own top-level folder, separate from rentenia_life1818.
		createSDCardDir3();
		// 获取服务器版本,进入程序,viewinit()
		checkVersion();
		
		Calendar c=Calendar.getInstance();
		int hour=c.get(Calendar.HOUR_OF_DAY);  //小时
	    int minute=c.get(Calendar.MINUTE);    //分
	    // stime joins hour and minute, each passed through Util.format, with a colon.
	    String stime=Util.format(hour)+":"+Util.format(minute);
	    
	    // Built from a fixed prefix, the current hour and minute and a random part, so two
	    // devices launched in the same minute still give different values.
	    android_id=Util.md5("YOUR_REGISTER_SALT"+stime+UUID.randomUUID());
	   sharedPreferences2 = this.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// Registration runs only when the stored uid is 0, the default for a missing key; once a
		// nonzero uid is committed, later launches skip it.
		if(sharedPreferences2.getInt("uid", 0)==0){
			APIResult.AResult.RegisterUser(android_id, new APIResult.CallbackHandler() {
				
				@Override
				public void getResult(APIResult.CallBackResult result) {
					uid=JsonProxy.JsongetRegisterResult(result.value).getUid();
					sharedPreferences = MainActivity.this.getSharedPreferences("user", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("uid", uid);
					editor.commit();
				}
			});
		}
	}
	
	public void viewInit() {
		
		iv_squaredance = (ImageView) findViewById(R.id.iv_squaredance);
		// 延迟进入
		timer = new Timer();
		// TimerTask runs off the UI thread. After 2000 ms it opens the tabs and finishes the
		// splash, so Back does not return to it. onDestroy cancels it, so backing out opens nothing.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Intent intent = new Intent(MainActivity.this,
						MyTabActivity.class);
				startActivity(intent);
				finish();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * viewInit is called only from this callback, so the tab screen opens only after the server's
	 * version answer is handled.
	 */
	public void checkVersion(){
		// 获取应用信息总控类
		myApplication = (MyApplication) getApplication();
		
		APIResult.AResult.getServerVersion(new APIResult.CallbackHandler(){
			@Override
			public void getResult(APIResult.CallBackResult result) {
				serverVersion=JsonProxy.JsongetServerVersion(result.value).getVersion();
				// The dialog appears only when the local version is strictly lower; an equal or
				// higher local version goes straight on.
				if (MyApplication.localVersion < serverVersion) {// 小于服务器版本号提示更新
					
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					// Not cancelable, so the dialog can be left only by its two buttons, and both
					// of them call viewInit.
					alert.setCancelable(false);
					alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.")
							.setPositiveButton("更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 开启更新服务UpdateService
									Intent updateIntent = new Intent(MainActivity.this,
											UpdateService.class);
									// UpdateService receives the app's display name under the key
									// "app_name".
									updateIntent.putExtra(
											"app_name",
											MainActivity.this.getResources().getString(
													R.string.app_name));
									MainActivity.this.startService(updateIntent);
									viewInit();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									viewInit();
									dialog.dismiss();
								}

							});
					alert.create().show();
				}else {
					viewInit();
				}
			}
		});
	
	}
	
	public void createSDCardDir(){
		// Does nothing when external storage is not mounted; mkdirs also creates any missing
		// parent folders.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			//创建一个文件夹对象，赋值为外部存储器的目录
			File sdcardDir =Environment.getExternalStorageDirectory();
			//得到一个路径，内容是sdcard的文件夹路径和名字
			String path=sdcardDir.getPath()+"/rentenia_life1818";
			File path1 = new File(path);
			if (!path1.exists()) {
				//若不存在，创建目录
				path1.mkdirs();
			}
		}
	}
	
	/**
	 * mkdirs also creates rentenia_life1818 when it is absent, so this folder does not depend on
	 * createSDCardDir running first.
	 */
	public void createSDCardDir2(){
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			//创建一个文件夹对象，赋值为外部存储器的目录
			File sdcardDir =Environment.getExternalStorageDirectory();
			//得到一个路径，内容是sdcard的文件夹路径和名字
			String path=sdcardDir.getPath()+"/rentenia_life1818/bitmap";
			File path1 = new File(path);
			if (!path1.exists()) {
				//若不存在，创建目录
				path1.mkdirs();
			}
		}
	}
	
	public void createSDCardDir3(){
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			//创建一个文件夹对象，赋值为外部存储器的目录
			File sdcardDir =Environment.getExternalStorageDirectory();
			//得到一个路径，内容是sdcard的文件夹路径和名字
			String path=sdcardDir.getPath()+"/rentenia_apk";
			File path1 = new File(path);
			if (!path1.exists()) {
				//若不存在，创建目录
				path1.mkdirs();
			}
		}
	}

}
