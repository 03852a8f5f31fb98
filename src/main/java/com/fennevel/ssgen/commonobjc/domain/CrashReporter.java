package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;

/**
 * The shared database and its lock, as StyleProvider holds them.
 */
public class CrashReporter {

	public static Object getLock() {
		return StyleProvider.getDefaultStyleObject();
	}

	public static DatabaseWrapper getDatabase() {
		return StyleProvider.getDefaultStyle();
	}

}
