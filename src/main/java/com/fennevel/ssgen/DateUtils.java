/*
 * Converts between Date values and counts of seconds since the epoch or from a given date. Offsets
 * are cut to whole seconds before scaling, so 1.9 adds 1000 ms, and a null Date reads as 0 ms.
 */
package com.fennevel.ssgen;

import java.util.Date;

public class DateUtils {

	public static Date addSeconds(double offset, Date origin) {
		return new Date(origin.getTime() + (long)(offset) * 1000);
	}
	
	public static Date addSeconds(double offset) {
		return addSeconds(offset, new Date());
	}
	
	public static Date fromSeconds(double offset) {
		return new Date((long)(offset) * 1000);
	}

	public static long toMillis(Date date) {
		return date != null ? date.getTime() : 0;
	}
	
	public static double toSeconds(Date date) {
		return (double)(toMillis(date)) / 1000.0;
	}

	public static Date earlier(Date a, Date b) {
		return (a.before(b)) ? a : b;
	}

	
}
