/*
 * Reads the versionCode once when the process starts and keeps it in a static field.
 */
package com.rentenia.update;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The app's Application: keeps the installed versionCode for the update check.
 */
public class MyApplication extends Application {
	/**
	 * Stays 0 if the package lookup fails.
	 */
	public static int localVersion = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
