/*
 * Thin wrappers over android.util.Log that write a message only when Log.isLoggable allows its tag
 * at that level; the untagged methods use the "STD" tag.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import android.util.Log;

public class Logger {

	static public boolean isVerbose() {
		return Log.isLoggable("STD", Log.VERBOSE);
	}
	static public void verbose(String msg) {
		verboseTagged ("STD", msg);
	}
	static public void info(String msg) {
		infoTagged ("STD", msg);
	}
	static public void error(String msg) {
		errorTagged ("STD", msg);
	}
	static public void verboseTagged(String tag, String msg) {
		if ( Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, msg);
		}
	}
	static public void infoTagged(String tag, String msg) {
		if ( Log.isLoggable(tag, Log.INFO)) {
			Log.i(tag, msg);
		}
	}
	static public void errorTagged(String tag, String msg) {
		if ( Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, msg);
		}
	}

}
