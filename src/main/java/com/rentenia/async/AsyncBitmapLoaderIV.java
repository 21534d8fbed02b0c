/*
 * The memory tier holds soft references, so the garbage collector may clear an entry and a later
 * call then falls through to the file, which is named by the MD5 hex of the URL. A network fetch
 * runs on a new thread, and the cache is filled only by the runnable posted through the Handler,
 * so every cache write happens on the thread that called loadBitmap. That thread must have a
 * Looper, such as the main thread, whenever a fetch is needed, because the Handler is created
 * there.
 */
package com.rentenia.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.rentenia.life1818.utils.APIConnection;
import com.rentenia.life1818.utils.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Loads images for ImageViews: from memory, from rentenia_life1818/bitmap/ on external storage,
 * or else from the network on a thread of its own, then saved in that folder and handed to the
 * callback on the caller's thread.
 */
public class AsyncBitmapLoaderIV {
	/**
	 * Keyed by the full URL string; a cleared reference leaves its key in place, so containsKey
	 * alone does not mean a bitmap is held.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * Answers the bitmap when it is in memory or already saved; otherwise null, and the callback
	 * gets it once it has been fetched.
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL, final ImageCallBack imageCallBack) {
		if (imageURL == null || imageURL.length() == 0) {
			return null;
		}
		if (imageCache.containsKey(imageURL)) {
			Bitmap bitmap = imageCache.get(imageURL).get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		// Every URL maps to a 32-character lowercase hex name under rentenia_life1818/bitmap/, so
		// the same URL always finds the same file.
		final File file = new File(Environment.getExternalStorageDirectory(), "rentenia_life1818/bitmap/" + Util.md5(imageURL));
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
			return bitmap;
		}
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				try {
					// save writes the file before decoding, so a later call for this URL finds it
					// on disk even after the memory cache is cleared; if anything throws, the
					// callback is never called.
					byte[] bytes = APIConnection.save(imageURL, file);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					handler.post(new Runnable() {
						public void run() {
							imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
							imageCallBack.imageLoad(imageView, bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// A fetched image reaches the caller only through the callback, never through this return
		// value.
		return null;
	}
}
