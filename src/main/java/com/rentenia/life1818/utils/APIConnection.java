package com.rentenia.life1818.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends APIResult's requests. The urls come without a scheme and may hold raw Chinese text and
 * spaces; those are percent-encoded as UTF-8, while "& = ?" stay as the callers wrote them.
 */
public class APIConnection {

	public String get(String url) throws Exception {
		StringBuilder sb = new StringBuilder("http://");
		// Steps by code point, so a character outside the Basic Multilingual Plane, a surrogate
		// pair, is encoded as one unit rather than as two broken halves.
		for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
			int c = url.codePointAt(i);
			String s = new String(Character.toChars(c));
			// URLEncoder writes a space as "+", which is swapped for "%20"; e.g. "a b" becomes
			// "a%20b", while other ASCII passes through unchanged.
			sb.append(c > 127 || c == ' ' ? URLEncoder.encode(s, "UTF-8").replace("+", "%20") : s);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			// disconnect runs even when reading throws, and the exception still reaches the
			// caller.
			conn.disconnect();
		}
	}

	/**
	 * 下载 url 的全部字节并存入 file
	 */
	public static byte[] save(String url, File file) throws Exception {
		byte[] bytes = readAll(new URL(url).openStream());
		// Parent folders are created on first use; the file is opened only after the whole body
		// has arrived, so a failed fetch writes nothing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return bytes;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		// read returns -1 at the end of the stream; each chunk may be shorter than the buffer.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
