/*
 * Downloads the newest APK and hands it to the package installer. On start it asks APIResult for
 * the server version and reads the download URL from the parsed answer. A background thread then
 * saves that URL to rentenia_apk/<app_name>.apk, opens the installer on the file and stops the
 * service. Binding is not supported.
 */
package com.rentenia.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.rentenia.life1818.utils.APIConnection;
import com.rentenia.life1818.utils.APIResult;
import com.rentenia.life1818.utils.JsonProxy;

import java.io.File;

/**
 * 下载新版本的 APK 到 rentenia_apk/ 并交给安装程序
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The target File is fixed before the version request, so the callback and the download
		// thread share it; for app_name "life1818" this gives rentenia_apk/life1818.apk, which
		// LaunchTest checks.
		final File file = new File(Environment.getExternalStorageDirectory(), "rentenia_apk/" + intent.getStringExtra("app_name") + ".apk");
		APIResult.AResult.getServerVersion(new APIResult.CallbackHandler() {
			@Override
			public void getResult(APIResult.CallBackResult result) {
				final String url = JsonProxy.JsongetServerVersion(result.value).getUrl();
				// The callback runs on the main looper (PortalApiTest asserts this), so the
				// blocking save is moved to its own thread.
				new Thread() {
					public void run() {
						try {
							APIConnection.save(url, file);
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							// A Service is not an Activity, so the install intent needs
							// FLAG_ACTIVITY_NEW_TASK to be started from here.
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(install);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// stopSelf sits after the catch, so the service ends whether the download
						// succeeded or failed.
						stopSelf();
					}
				}.start();
			}
		});
		return START_NOT_STICKY;
	}
}
