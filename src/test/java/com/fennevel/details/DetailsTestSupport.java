package com.fennevel.details;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennevel.MainActivity;
import com.fennevel.R;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.LocalServer;

/** Starts the local server, launches the app against it and opens one symbol's details from the list. */
abstract class DetailsTestSupport {
	static LocalServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new LocalServer(0).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeApp() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Settings given here are stored before the app starts, as a user's earlier session would leave them. */
	void launch(String... settings) {
		if (System.getenv("DETAILS_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		System.setProperty("java.vendor.url", "http://www.android.com/");
		AppProperties.getCache().clear();
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
		AppProperties.storeProperty("callHomeUrl", server.getCallHomeUrl());
		for (int i = 0; i < settings.length; i += 2) AppProperties.storeProperty(settings[i], settings[i + 1]);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** Taps the symbol's row in the list and waits for its details. */
	Symbol openDetails(final String name) {
		final ExpandableListView list = activity.findViewById(R.id.symbolList_listView);
		final long[] packed = new long[1];
		waitUntil("row of " + name, new BooleanSupplier() {
			public boolean getAsBoolean() {
				ExpandableListAdapter a = list.getExpandableListAdapter();
				for (int g = 0; a != null && g < a.getGroupCount(); g++)
					for (int c = 0; c < a.getChildrenCount(g); c++)
						if (a.getChild(g, c) instanceof Symbol && name.equals(((Symbol) a.getChild(g, c)).getSymbolName())) {
							list.expandGroup(g);
							packed[0] = ExpandableListView.getPackedPositionForChild(g, c);
							return true;
						}
				return false;
			}
		});
		int flat = list.getFlatListPosition(packed[0]);
		list.performItemClick(list, flat, list.getItemIdAtPosition(flat));
		idle();
		waitUntil("details of " + name, () -> activity.findViewById(R.id.symbolDetailsCompanyName) != null
				|| activity.findViewById(R.id.detailChart) != null);
		return (Symbol) list.getExpandableListAdapter().getChild(ExpandableListView.getPackedPositionGroup(packed[0]),
				ExpandableListView.getPackedPositionChild(packed[0]));
	}

	void selectTab(int index) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		idle();
	}

	void waitForChart() {
		waitUntil("chart data", () -> chart().getSeries() != null && chart().getSeries().isLoaded()
				&& chart().getDataModel() != null && chart().getSeries().getBarCount() > 0);
	}

	ChartController chart() {
		return activity.getDetailController();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The first view under root of the given type whose text starts with the given text (any text when null). */
	static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) return found;
			}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}
}
