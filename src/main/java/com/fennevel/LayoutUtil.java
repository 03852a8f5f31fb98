/*
 * Answers whether the running API level is Honeycomb or newer.
 */
package com.fennevel;

import android.os.Build;

/**
 * Platform checks for layout decisions.
 */
public class LayoutUtil {

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
