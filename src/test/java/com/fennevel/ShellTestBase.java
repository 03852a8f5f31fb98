/*
 * Gives every screen test a launched MainActivity on a fresh state, talking to one local server
 * per test class. launch stores the server's call-home URL and any given settings before the
 * activity is built. It also arms a flag that waitForServerProps polls. The helpers click, tap
 * list rows and search views, always idling the main looper so the app's posted work runs before a
 * test asserts. A Robolectric shadow answers connectivity pings from a static flag that is reset
 * before each test.
 */
package com.fennevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.ConnectivityChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

import server.LocalServer;

/**
 * Launches the app against the local server on a fresh database; the connectivity check answers
 * from {@link OnlineCheck#online} instead of pinging outside hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellTestBase.OnlineCheck.class, instrumentedPackages = "com.fennevel.ssgen.commonobjc.utils")
public abstract class ShellTestBase {

	/**
	 * Replaces ConnectivityChecker.pingHost; the Config's instrumentedPackages entry makes
	 * Robolectric instrument that package, so this shadow applies to it.
	 */
	@Implements(ConnectivityChecker.class)
	public static class OnlineCheck {
		/**
		 * Volatile, so a value set by a test is seen by whichever thread runs the ping.
		 */
		static volatile boolean online = true;

		@Implementation
		public boolean pingHost(String host) {
			return online;
		}
	}

	/**
	 * One server for all tests of a class, taken from AppTestState before the first test.
	 */
	static LocalServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * Set by an EventBus listener and polled by waitForServerProps, hence volatile.
	 */
	volatile boolean propsLoaded;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppTestState.server();
	}

	@Before
	public void freshState() throws Exception {
		AppTestState.fresh();
		// Reset, because a test may have set it offline.
		OnlineCheck.online = true;
	}

	/** A short test ends before the app's call home: it is let finish, so that it posts into no later test's app. */
	@After
	public void closeApp() {
		// Skipped when the test never launched, since there is then no call home to wait for.
		if (controller != null) {
			waitForServerProps();
			controller.pause().stop().destroy();
		}
	}

	static void setStatic(String className, String field, Object value) throws Exception {
		AppTestState.setStatic(className, field, value);
	}

	/** Settings given here are stored before the app starts, as an earlier session would leave them. */
	void launch(String... settings) {
		// AppContext is set from a bare Activity before any property is stored, and before
		// MainActivity exists.
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
		AppProperties.storeProperty("callHomeUrl", server.getCallHomeUrl());
		AppProperties.storeProperty("sscloud.enabled", "false");
		// The settings are read as key/value pairs: ("a", "1", "b", "2") stores a=1 and b=2; an
		// odd count throws on the last key.
		for (int i = 0; i < settings.length; i += 2) {
			AppProperties.storeProperty(settings[i], settings[i + 1]);
		}
		AppTestState.forgetStaleThreshold();
		// Cleared before subscribing, so only a notification from this launch sets it.
		propsLoaded = false;
		EventBus.getInstance().subscribe(n -> propsLoaded = true, "ServerPropsLoadedNotification", null);
		// setup takes the activity through create, start and resume; the idle then runs what that
		// posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/**
	 * Waits until the call home has stored the local server's settings and then the default feeds,
	 * which give each symbol its news: the notification is posted after both.
	 */
	void waitForServerProps() {
		waitUntil("the server's settings", () -> propsLoaded);
	}

	ExpandableListView list() {
		return (ExpandableListView) activity.findViewById(R.id.symbolList_listView);
	}

	/** The symbol names of the list's rows in group g. */
	List<String> rows(int g) {
		ExpandableListAdapter a = list().getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int c = 0; c < a.getChildrenCount(g); c++) {
			names.add(((Symbol) a.getChild(g, c)).getSymbolName());
		}
		return names;
	}

	/** Taps the row of child c in group g. */
	void tapRow(int g, int c) {
		ExpandableListView list = list();
		list.expandGroup(g);
		// The group is expanded first, since only then does the child have a flat position to
		// click.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		list.performItemClick(list, flat, list.getItemIdAtPosition(flat));
		idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The first view under root of the given type whose text starts with the given text (any text when null). */
	static <T extends View> T find(View root, Class<T> type, String text) {
		// A depth-first, pre-order search that returns the first match; with a text given, only
		// TextViews whose text starts with it can match.
		if (type.isInstance(root) && (text == null
				|| (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void idle() {
		// Runs the main looper's tasks that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 45 s, idling the looper each round so that posted results
		// land, and fails naming what never arrived.
		long end = System.currentTimeMillis() + 45000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}
}
