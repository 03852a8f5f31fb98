/*
 * Tests what the app does at start and when it crashes. The call-home test starts a second HTTP
 * server that answers with the shared local server's settings plus extra keys. It launches with
 * that URL, then checks the dialog, the stored properties and what a button click writes. The
 * offline test and the crash test change static state before launch. restore puts back the handler
 * captured when the test object was made and stops the extra server.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Call home at start, crash handler. */
public class CallHomeAndCrashTest extends ShellTestBase {

	private HttpServer props;
	/**
	 * Captured when each test instance is built, before the launch installs its handler. restore()
	 * puts it back so a wrapped handler does not carry into the next test.
	 */
	private Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(systemHandler);
		if (props != null) {
			// A delay of 0 frees the port at once.
			props.stop(0);
		}
	}

	/** A properties host answering the call home with the local server's settings plus the given ones. */
	private String propsHost(String extra) throws Exception {
		String base = new String(new URL(server.getCallHomeUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Splices extra keys in before the final brace. For example, {"a":"1"} with "b":"2" gives
		// {"a":"1","b":"2"}. This relies on the base body being one JSON object.
		final String json = base.substring(0, base.lastIndexOf('}')) + "," + extra + "}";
		props = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" answers every path, so the "/props" path returned below is served too.
		props.createContext("/", ex -> {
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, not the character count.
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		props.start();
		return "http://127.0.0.1:" + props.getAddress().getPort() + "/props";
	}

	private AlertDialog waitForDialog(final String title) {
		// Requires the latest dialog to be an AlertDialog that is showing and has exactly this
		// title.
		waitUntil("dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void serverMessageIsStoredAndShownWithItsButtons() throws Exception {
		// "\\\\n" in Java source becomes \\n in the JSON, which decodes to a backslash followed by
		// n. The assertion below expects a real newline, so the app must turn those two characters
		// into one newline.
		String url = propsHost("\"messageID\":\"m7\",\"messageTitle\":\"Hello\",\"messageText\":\"Line one\\\\nline two\","
				+ "\"messageCancelText\":\"Close\",\"messageActionCount\":\"2\",\"messageActionText0\":\"Open\","
				+ "\"messageActionUrl0\":\"\",\"messageActionText1\":\"Hide\",\"messageActionUrl1\":\"dontShowMessageID\"");
		// The stored launch count 4 is expected to read 5 after this start.
		launch("callHomeUrl", url, "launchCount", "4");
		AlertDialog dialog = waitForDialog("Hello");
		assertEquals("Line one\nline two", Shadows.shadowOf(dialog).getMessage().toString());
		assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Hide", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Hello", AppProperties.getString("messageTitle", null));
		assertEquals("5", AppProperties.getString("launchCount", null));

		// Hide's action URL is dontShowMessageID, so its click should store this message's ID, m7.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("m7", AppProperties.getString("dontShowMessageID", null));
	}

	@Test
	public void offlineStartShowsTheNoConnectionDialog() {
		// Set before launch, so the app's start-up check already sees no connection.
		OnlineCheck.online = false;
		launch();
		AlertDialog dialog = waitForDialog("Not Connected");
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains("requires a connection to the internet"));
	}

	@Test
	public void crashTraceGoesToTheUploadUrlAndThePreviousHandlerRuns() {
		final List<Throwable> previous = new ArrayList<Throwable>();
		// Installed before launch so the app's CrashReporter finds it as the previous handler and
		// passes crashes on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
		launch("stacktrace.upload.url", server.getBaseUrl() + "/crash");
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashReporter);

		IllegalStateException boom = new IllegalStateException("boom in a test");
		// Called directly instead of throwing, so the test thread keeps running and can check the
		// results.
		handler.uncaughtException(Thread.currentThread(), boom);
		List<String> reports = server.getCrashReports();
		assertEquals(1, reports.size());
		// Form encoding turns spaces into '+', so both the encoded and the raw message are
		// accepted.
		assertTrue(reports.get(0).contains("boom+in+a+test") || reports.get(0).contains("boom in a test"));
		assertEquals(1, previous.size());
		// The previous handler must receive the very same exception object, not a copy or a
		// wrapper.
		assertSame(boom, previous.get(0));
	}
}
