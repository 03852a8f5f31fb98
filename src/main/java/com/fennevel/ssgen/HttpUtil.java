/*
 * Static helpers around HttpURLConnection and Commons IO. The fetch overloads funnel into the URL
 * form, which sets timeouts and the app's User-Agent, checks for a 2xx status and decodes the body
 * in the charset named in Content-Type. Failures are logged under "StdLog" and turned into null.
 */
package com.fennevel.ssgen;

import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plain HTTP GET helpers: each fetch returns the response body as text, or null when the request
 * fails or the server answers with anything but a 2xx status.
 */
public class HttpUtil {

	/** Default timeouts, also used by the image downloads. */
	public static double connectTimeoutSeconds = 15.0;
	public static double readTimeoutSeconds = 30.0;

	public static String fetch(String url) {
		return fetch(url, connectTimeoutSeconds, readTimeoutSeconds);
	}

	public static String fetch(String url, double connectSeconds, double readSeconds) {
		if (url == null) {
			return null;
		}
		try {
			// Only a malformed URL can throw here. The URL overload catches its own failures.
			return fetch(new URL(url), connectSeconds, readSeconds);
		} catch (IOException e) {
			Log.i("StdLog", String.format("Bad URL %s: %s", url, e));
			return null;
		}
	}

	public static String fetch(URL url) {
		return fetch(url, connectTimeoutSeconds, readTimeoutSeconds);
	}

	public static String fetch(URL url, double connectSeconds, double readSeconds) {
		HttpURLConnection conn = null;
		try {
			URLConnection c = url.openConnection();
			// A URL that is not HTTP, such as a file: URL, returns null without making a request.
			if (!(c instanceof HttpURLConnection)) {
				return null;
			}
			conn = (HttpURLConnection) c;
			// Seconds become whole milliseconds: 15.0 gives 15000 and 30.0 gives 30000.
			conn.setConnectTimeout((int) (connectSeconds * 1000));
			conn.setReadTimeout((int) (readSeconds * 1000));
			conn.setRequestProperty("User-Agent", AppInfo.getUserAgent());
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// A charset name Java does not know throws here, and the catch below turns that
				// into null.
				return new String(IOUtils.toByteArray(in), charsetOf(conn.getContentType()));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.i("StdLog", String.format("GET %s failed: %s", url, e));
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early returns for a bad status.
				conn.disconnect();
			}
		}
	}

	/** The body of an Apache client response as text (the entity's charset, else UTF-8). */
	public static String readString(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, "UTF-8");
	}

	/** The whole file as UTF-8 text, or null if it cannot be read. */
	public static String readFile(String path) {
		try {
			return FileUtils.readFileToString(new File(path), "UTF-8");
		} catch (IOException e) {
			Log.i("StdLog", String.format("Read of %s failed: %s", path, e));
			return null;
		}
	}

	/** Writes the text as UTF-8, replacing the file; a failure is only logged. */
	public static void writeFile(String contents, File file) {
		try {
			FileUtils.writeStringToFile(file, contents, "UTF-8");
		} catch (IOException e) {
			Log.i("StdLog", String.format("Write of %s failed: %s", file, e));
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					// "charset=" is 8 characters long. In text/html; charset="utf-8" the matching
					// part yields utf-8 once the quotes are removed.
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}

}
