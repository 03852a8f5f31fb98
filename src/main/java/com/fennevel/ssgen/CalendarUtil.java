/*
 * Calendar helpers that work on clones.
 */
package com.fennevel.ssgen;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers.
 */
public class CalendarUtil {

	/**
	 * A copy of the calendar (same zone and settings) set to the date; the calendar passed in is
	 * left unchanged, so callers may keep several at once from one shared calendar.
	 */
	public static Calendar toCalendar(Calendar calendar, Date date) {
		Calendar copy = (Calendar) calendar.clone();
		copy.setTime(date);
		return copy;
	}

}
