/*
 * Gives the news tests a live app and a feed host. @BeforeClass gets the app server once per
 * class. Before each test it resets app state, starts a JDK HttpServer on a free loopback port
 * that records every path, and points callHomeUrl at the app server. It then launches MainActivity
 * and waits for the server-props notification. The helpers drive the main looper (idle, waitFor),
 * find fragments and dialogs, open the first symbol, store feeds and send a pull gesture; @After
 * tears the activity down through its lifecycle and stops the host.
 */
package com.fennevel.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.fennevel.MainActivity;
import com.fennevel.AppTestState;
import com.fennevel.R;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.utils.ConnectivityChecker;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LocalServer;

/**
 * Starts the app against the local server (its settings point every host there) on a fresh
 * database, and a small feed host of the test's own on a free port: /news/recent.rss (two items
 * from minutes ago, one from a month ago), /news/empty.rss, /news/blank.rss (an empty body),
 * /article/N.html, /page, and the template lists /t.feedtemplates and /t.linktemplates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewsTestBase.Online.class, instrumentedPackages = "com.fennevel.ssgen.commonobjc.utils")
public abstract class NewsTestBase {
	/** The connectivity check pings outside hosts; here the device is online. */
	@Implements(ConnectivityChecker.class)
	public static class Online {
		/**
		 * pingHost always reports the host reachable; the instrumentedPackages setting above lets
		 * Robolectric shadow ConnectivityChecker from the app's utils package.
		 */
		@Implementation
		public boolean pingHost(String host) {
			return true;
		}
	}

	/**
	 * Colour of every feed stored by addFeed.
	 */
	protected static final int FEED_COLOR = 0xFF336699;
	/**
	 * Titles of recent.rss items 0..2, indexed by the item number passed to item().
	 */
	protected static final String[] TITLES = {"Alpha beats estimates", "Beta opens new plant", "Gamma older story"};
	/**
	 * Static, so one app server serves all tests of a class.
	 */
	private static LocalServer appServer;
	protected HttpServer server;
	/** The paths asked of the feed host, in order. */
	protected final List<String> requests = new CopyOnWriteArrayList<String>();
	protected String base;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@BeforeClass
	public static void startAppServer() throws Exception {
		appServer = AppTestState.server();
	}

	@Before
	public void startAppAndFeedHost() throws Exception {
		// Each test starts like a fresh install: no singletons left from the test before.
		AppTestState.fresh();

		// Port 0 lets the system pick a free port; backlog 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Recorded before answering, so paths that get a 404 are listed too.
			requests.add(path);
			String body = answer(path);
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".rss") ? "application/rss+xml; charset=utf-8" : "text/html; charset=utf-8");
			// A null body gives 404; a length of -1 tells HttpServer to send no body, which is how
			// blank.rss gets a 200 with nothing in it.
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();

		// AppContext is first set up from a plain Activity so properties can be stored before
		// MainActivity starts.
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
		AppProperties.storeProperty("callHomeUrl", appServer.getCallHomeUrl());
		AppProperties.storeProperty("sscloud.enabled", "false");
		final boolean[] propsLoaded = {false};
		// Subscribed before MainActivity is built so the notification cannot be missed; the array
		// lets the lambda set the flag.
		EventBus.getInstance().subscribe(n -> propsLoaded[0] = true, "ServerPropsLoadedNotification", null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> propsLoaded[0]);
	}

	@After
	public void stop() {
		// The activity is paused, stopped and destroyed before the host stops; stop(0) waits for
		// no open exchanges.
		controller.pause().stop().destroy();
		server.stop(0);
	}

	/** "Edit Feeds" on the details' news tab. */
	protected void openFeedSettings() {
		((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("news");
		// The same edit button id on the links tab toggles edit mode there.
		activity.findViewById(R.id.symbolDetailsEditButton).performClick();
	}

	protected View fragmentView(String tag) {
		idle();
		// Idles first so committed fragment transactions have run; it fails with an exception if
		// no fragment carries the tag.
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Waits until the latest dialog shown carries this title (progress dialogs come and go). */
	protected AlertDialog waitForDialog(final String title) throws Exception {
		// getTitle may be null; String.valueOf turns it into "null", which never equals the title
		// asked for.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String answer(String path) {
		if (path.equals("/news/recent.rss")) {
			long now = System.currentTimeMillis();
			// Item times are now − 1 min, now − 2 min and now − 30 days.
			return rss(item(0, now - 60000L) + item(1, now - 120000L) + item(2, now - 30 * 86400000L));
		} else if (path.equals("/news/empty.rss")) {
			return rss("");
		} else if (path.equals("/news/blank.rss")) {
			return "";
		} else if (path.startsWith("/article/") || path.equals("/page") || path.equals("/help")) {
			return "<html><head><title>Page</title></head><body><p>Some text.</p></body></html>";
		} else if (path.equals("/t.feedtemplates")) {
			// A single template whose address points back at recent.rss with a <SYMBOL>
			// placeholder.
			return "[{\"templateText\":\"" + base + "/news/recent.rss?s=<SYMBOL>\",\"name\":\"Imported feed\",\"activeExchanges\":[],\"exchangeTemplateReplacements\":{}}]";
		} else if (path.equals("/t.linktemplates")) {
			StringBuilder b = new StringBuilder("[");
			for (int i = 0; i < 8; i++) {
				b.append(i == 0 ? "" : ",").append("{\"templateText\":\"").append(base).append("/page?s=<SYMBOL>&n=").append(i)
						.append("\",\"name\":\"Link ").append(i).append("\",\"activeExchanges\":[],\"exchangeTemplateReplacements\":{}}");
			}
			return b.append("]").toString();
		}
		// Every other path gets a 404.
		return null;
	}

	private String item(int i, long time) {
		// An RSS-style date in GMT with US day and month names, e.g. "Mon, 3 Jun 2024 9:5:7 GMT",
		// since H:m:s is unpadded.
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy H:m:s z", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return "<item><title>" + TITLES[i] + "</title><link>" + articleUrl(i) + "</link><description>Story " + i
				+ "</description><pubDate>" + fmt.format(new Date(time)) + "</pubDate></item>";
	}

	private static String rss(String items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Test news</title>"
				+ "<link>http://127.0.0.1/</link><description>News</description>" + items + "</channel></rss>";
	}

	protected String articleUrl(int i) {
		return base + "/article/" + i + ".html";
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (feeds load on other threads). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// A 15-second wall-clock limit, after which an AssertionError fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Each round moves the looper's clock on 100 ms so delayed posts run, and the sleep
			// below gives background threads time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(30);
		}
	}

	/**
	 * Taps the first symbol of the watch list once its row shows a price, which opens its details;
	 * returns that symbol. The daily chart takes the day's quote in as a bar only when it is in
	 * before the history loads.
	 */
	protected Symbol openFirstSymbol() throws Exception {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.symbolList_listView);
		final Symbol first = (Symbol) list.getExpandableListAdapter().getChild(0, 0);
		// getOpen() > 0 means the symbol's quote has arrived, which must happen before the details
		// (and the chart) open.
		waitFor(() -> first.getOpen() > 0);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.performItemClick(null, flat, 0);
		idle();
		// The click set SymbolSelection's selected symbol, which is what the test gets back.
		return SymbolSelection.getInstance().getSelectedSymbol();
	}

	/** Stores a feed of this host for the symbol, as the feed settings' Done does. */
	protected void addFeed(Symbol symbol, String path) {
		Feed feed = new Feed(-1, base + path, FEED_COLOR);
		feed.setName("Test feed");
		feed.saveToDatabase(symbol);
		// Clears the symbol's quotes after the feed is saved.
		symbol.clearQuotes();
	}

	/** A downward drag across the list, as the user pulls to refresh. */
	protected void pull(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		// Twenty moves from y = 25 to y = 405 in 20-pixel steps, each timestamped t + y, so the
		// drag covers 400 pixels in 500 ms.
		for (int y = 25; y <= 405; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 405, 0));
		idle();
	}
}
