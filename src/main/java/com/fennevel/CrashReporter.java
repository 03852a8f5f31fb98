/*
 * Reports crashes by uploading the uncaught exception's stack trace as a form POST, then passes
 * the exception on so the usual crash handling still runs. uncaughtException turns the throwable
 * into text with getTrace, runs send on a separate thread, waits a bounded time, then calls the
 * stored previous handler. send reads the package name and version from the app context and never
 * throws: any failure is only logged.
 */
package com.fennevel;

import android.util.Log;

import com.fennevel.ssgen.AppContext;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uncaught exception handler that posts the stack trace to the crash upload URL, then hands the
 * exception on to the handler that was installed before it (or the one given).
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previousHandler;

	private final String url;

	/**
	 * @param previousHandler the handler to run after the upload; null keeps the current default
	 *            handler.
	 * @param url where the trace is posted.
	 */
	public CrashReporter(Thread.UncaughtExceptionHandler previousHandler, String url) {
		// Read at construction, so it is the default handler that was in place before this
		// reporter gets installed.
		this.previousHandler = previousHandler != null ? previousHandler : Thread.getDefaultUncaughtExceptionHandler();
		this.url = url;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		final String trace = getTrace(ex);
		// Network use is not allowed on the main thread, so the upload runs on its own thread and
		// is waited for a bounded time.
		Thread upload = new Thread(new Runnable() {
			@Override
			public void run() {
				send(trace);
			}
		}, "CrashReporter");
		upload.start();
		try {
			// Waits at most 20 seconds. If the upload is slower, or the wait is interrupted, the
			// exception is passed on while the upload thread may still be running.
			upload.join(20000);
		} catch (InterruptedException ignore) {
		}
		// With no previous handler and no default, the exception ends here after the upload.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	protected String getTrace(Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.flush();
		return writer.toString();
	}

	/** Posts the trace as the form field "stacktrace" with the package name and version. */
	protected void send(String trace) {
		HttpURLConnection connection = null;
		try {
			String packageName = "";
			String version = "";
			// Without an app context the package name and version stay empty, and the report is
			// still sent.
			if (AppContext.getContext() != null) {
				packageName = AppContext.getContext().getPackageName();
				version = AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
			}
			// String.valueOf turns a null versionName into the text null, so the encode call gets
			// a string either way.
			String body = "package_name=" + URLEncoder.encode(packageName, "UTF-8")
					+ "&package_version=" + URLEncoder.encode(String.valueOf(version), "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(trace, "UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Reading the response code makes the request complete. The code itself is not
			// checked.
			connection.getResponseCode();
		} catch (Exception e) {
			// Any failure, from package lookup to network, is logged and swallowed, so a failed
			// upload never stops the crash from reaching the previous handler.
			Log.w("CrashReporter", "Could not upload the crash report", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
