/*
 * Keeps a single Activity in a static field. It is null until init runs, and each later call to
 * init replaces it.
 */
package com.fennevel.ssgen;

import android.app.Activity;
import android.content.Context;

/**
 * The app's current Activity, set by MainActivity.onCreate; every getter returns it.
 */
public class AppContext {

	/**
	 * Static, so whatever Activity is stored stays referenced until init stores another.
	 */
	private static Activity activity;

	public static void init(Activity current) {
		activity = current;
	}

	public static Activity getInstance() {
		return activity;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Activity getCurrentActivity() {
		return activity;
	}

	public static Activity getCurrent() {
		return activity;
	}

	public static Activity get() {
		return activity;
	}

	public static Context getContext() {
		return activity;
	}

}
