package com.rentenia.multithreading;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.rentenia.db.DBHelper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one video in several threads, each fetching its own part with a Range request and
 * starting where InfoDao says it stopped. The handler gets message 0 with "fileLen" once, then
 * message 1 with "done", the bytes so far, as they arrive. Once stopped, it no longer touches the
 * file or the kept progress.
 */
public class Downloader {
	private Context context;
	private Handler handler;
	private InfoDao dao;
	/**
	 * Total size in bytes, set once by the setup thread before any PartThread starts.
	 */
	private int fileLen;
	/**
	 * Bytes in the file so far across all parts, including those resumed from InfoDao.
	 */
	private int done;
	private boolean isPause;
	private boolean isStop;

	public Downloader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		dao = new InfoDao(context);
	}

	/**
	 * 开始下载；文件保存为 rentenia_life1818/视频名.mp4
	 */
	public void download(final String path, final int threadCount) throws Exception {
		// The file name comes from the download row whose videourl equals path, so the video must
		// be queued there first.
		Cursor cursor = DBHelper.getDB(context).query("download", new String[] { "videoname" }, "videourl=?",
				new String[] { path }, null, null, null);
		cursor.moveToNext();
		final File file = new File(Environment.getExternalStorageDirectory(), "rentenia_life1818/" + cursor.getString(0) + ".mp4");
		cursor.close();
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
					conn.setConnectTimeout(10000);
					fileLen = conn.getContentLength();
					conn.disconnect();
					send(0, "fileLen", fileLen);
					// Checking isStop under the lock means a stop before this point leaves the
					// file untouched.
					synchronized (Downloader.this) {
						if (isStop) {
							return;
						}
						file.getParentFile().mkdirs();
						RandomAccessFile raf = new RandomAccessFile(file, "rw");
						// Pre-sizing lets each part seek to its own offset and write in any order.
						raf.setLength(fileLen);
						raf.close();
					}
					// Ceiling division, e.g. fileLen 10 with 3 threads gives partLen 4 and the
					// parts 0-3, 4-7 and 8-9, the last one shorter.
					int partLen = (fileLen + threadCount - 1) / threadCount;
					for (int i = 0; i < threadCount; i++) {
						int start = i * partLen;
						// Math.min keeps the last part inside the file; e.g. fileLen 2 with 3
						// threads gives parts 0-0 and 1-1, and a third with start 2 and end 1,
						// whose thread returns at once.
						int end = Math.min(start + partLen, fileLen) - 1;
						// A new download has no progress rows, so every part starts at 0.
						int partDone = dao.query(path, i);
						synchronized (Downloader.this) {
							// Resumed bytes count toward done, so progress messages and the
							// completion check against fileLen include them.
							done += partDone;
						}
						// A part that was fully written before gets a start past its end, and its
						// thread returns at once.
						new PartThread(i, start + partDone, end, partDone, path, file).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Each message carries one int under key in its data Bundle; Message.obtain takes it from the
	 * system pool.
	 */
	private void send(int what, String key, int value) {
		Message msg = Message.obtain();
		msg.what = what;
		Bundle data = new Bundle();
		data.putInt(key, value);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public synchronized void pause() {
		isPause = true;
	}

	public synchronized void resume() {
		isPause = false;
		notifyAll();
	}

	public synchronized void stop() {
		isStop = true;
		notifyAll();
	}

	/**
	 * Loops because wait may wake spuriously or through resume or stop; a stop ends the wait even
	 * while paused.
	 */
	private synchronized void waitWhilePaused() throws InterruptedException {
		while (isPause && !isStop) {
			wait();
		}
	}

	// 记下一段新到的字节，并在文件完整时清除进度
	private synchronized void add(String path, int len) {
		// PartThread calls this while already holding the monitor, so the total and the order of
		// progress messages stay consistent.
		done += len;
		send(1, "done", done);
		// Equality holds only once every byte has been counted exactly once, resumed bytes at
		// setup and new bytes here.
		if (done == fileLen) {
			dao.deleteAll(path);
		}
	}

	private final class PartThread extends Thread {
		private int id;
		private int start;
		private int end;
		private int partDone;
		private String path;
		private File file;

		PartThread(int id, int start, int end, int partDone, String path, File file) {
			this.id = id;
			this.start = start;
			this.end = end;
			this.partDone = partDone;
			this.path = path;
			this.file = file;
		}

		public void run() {
			// start passes end when the part is empty or already complete, and then nothing is
			// requested.
			if (start > end) {
				return;
			}
			try {
				// Waiting before connecting means a paused download opens no new connection.
				waitWhilePaused();
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				// The Range end is inclusive, matching the end computed as the part's last byte;
				// e.g. bytes=4-7 asks for 4 bytes.
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				InputStream in = conn.getInputStream();
				RandomAccessFile raf;
				// The file is opened only if not stopped, under the same lock that stop takes.
				synchronized (Downloader.this) {
					if (isStop) {
						in.close();
						return;
					}
					raf = new RandomAccessFile(file, "rw");
				}
				// start already includes the resumed partDone, so bytes saved earlier are not
				// fetched or written again.
				raf.seek(start);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					// The write, the progress row and the total are updated together under the
					// lock, so the saved partDone never counts bytes missing from the file.
					synchronized (Downloader.this) {
						if (isStop) {
							break;
						}
						raf.write(buffer, 0, len);
						partDone += len;
						dao.update(path, id, partDone);
						add(path, len);
					}
					// The pause check comes after the lock is released, so other threads and stop
					// can take the monitor while this one waits.
					waitWhilePaused();
				}
				raf.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
