/*
 * Resets shared process state between app tests through reflection. Static fields listed by class
 * and field name are set to null, and a new EventBus instance is put in place. A lazily started
 * local server is shared across the whole run. setStatic is the single path for every reset, and
 * chartSettled reads the chart under the same lock the controller's index build uses.
 */
package com.fennevel;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.commonobjc.chart.ChartController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import server.LocalServer;

/**
 * What every test of the app starts from: settings read as on a device, no singleton left from
 * the test before, and one local server for the whole run (the app keeps some of its addresses
 * in static fields).
 */
public final class AppTestState {

	/**
	 * Created on the first server() call and never stopped or replaced, so every test in the
	 * process talks to the same instance.
	 */
	private static LocalServer server;

	private AppTestState() {
	}

	public static synchronized LocalServer server() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick any free port.
			server = new LocalServer(0).start();
		}
		return server;
	}

	/** A fresh install: java.vendor.url as a device's runtime sets it, no singletons, a new EventBus. */
	public static void fresh() throws Exception {
		System.setProperty("java.vendor.url", "http://www.android.com/");
		// Each entry pairs a class name with one of its static fields. Class.forName loads the
		// class, so a name that no longer matches makes fresh() throw before the test starts.
		for (String[] f : new String[][] {
				{"com.fennevel.ssgen.commonobjc.domain.DatabaseManager", "instance"},
				{"com.fennevel.ssgen.commonobjc.domain.AppProperties", "cache"},
				{"com.fennevel.ssgen.commonobjc.domain.AppProperties", "isAndroidFlag"},
				{"com.fennevel.ssgen.commonobjc.domain.SymbolRepository", "instance"},
				{"com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager", "instance"},
				{"com.fennevel.ssgen.commonobjc.domain.trade.TradeLoader", "instance"},
				{"com.fennevel.ssgen.commonobjc.domain.quote.SymbolQuoteLoader", "groups"},
				{"com.fennevel.ssgen.commonobjc.domain.quote.SymbolQuoteLoader", "defaultGroup"},
				{"com.fennevel.ssgen.commonobjc.domain.quote.SymbolQuoteLoader", "throttle"},
				{"com.fennevel.ssgen.commonobjc.domain.quote.YahooCrumbProvider", "crumb"},
				{"com.fennevel.ssgen.commonobjc.domain.documents.sync.SyncManager", "instance"},
				{"com.fennevel.ssgen.commonobjc.gstream.GStreamer", "instance"},
				{"com.fennevel.ssgen.commonobjc.utils.ConnectivityChecker", "instance"},
				{"com.fennevel.AppState", "instance"},
				{"com.fennevel.billing.BillingHelper", "testPurchase"}}) {
			setStatic(f[0], f[1], null);
		}
		// getDeclaredConstructor with setAccessible reaches the no-argument constructor even when
		// it is not public.
		Constructor<EventBus> bus = EventBus.class.getDeclaredConstructor();
		bus.setAccessible(true);
		// The bus field gets a new instance instead of null.
		setStatic("com.fennevel.ssgen.EventBus", "instance", bus.newInstance());
		// Runs last, after the singletons above are cleared.
		forgetStaleThreshold();
	}

	/** The app reads Symbol.isPriceDataVeryStale once a process: read it again from the settings now stored. */
	public static void forgetStaleThreshold() {
		try {
			// The method declares no checked exception, so any reflection failure turns into an
			// AssertionError. That lets @Before methods and lambdas call it directly.
			setStatic("com.fennevel.ssgen.commonobjc.domain.Symbol", "staleThresholdSeconds", -1L);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void setStatic(String className, String field, Object value) throws Exception {
		// getDeclaredField finds only fields declared on that class itself, not inherited ones.
		// The null target in set works only for static fields.
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * True once the chart's bars and its news list's final pass are in and the index built from
	 * them is stored. A touch's selection lasts only after that: each of these ends in a refresh,
	 * which clears it. The build stores the index and posts its refresh under the controller's
	 * lock, so a main looper idle after this has run that refresh.
	 */
	public static boolean chartSettled(ChartController chart) {
		// Takes the controller's own monitor, so the series, news sections and index are read as
		// one consistent state.
		synchronized (chart) {
			return chart.getSeries() != null && chart.getSeries().isLoaded() && chart.getNewsSections() != null
					&& chart.getNewsSections().isEmpty() && chart.getChartIndex() != null;
		}
	}
}
