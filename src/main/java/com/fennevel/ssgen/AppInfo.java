/*
 * Builds the User-Agent header at each call by filling the device's Android release and model into
 * a fixed browser string.
 */
package com.fennevel.ssgen;

import android.os.Build;

/**
 * The user agent the app sends with its own HTTP requests: a mobile browser's, naming the
 * device's Android release and model.
 */
public class AppInfo {

	public static String getUserAgent() {
		return String.format("Mozilla/5.0 (Linux; Android %s; %s) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
				Build.VERSION.RELEASE, Build.MODEL);
	}

}
