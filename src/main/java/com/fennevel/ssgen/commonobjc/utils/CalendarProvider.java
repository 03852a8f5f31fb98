/*
 * Lazily creates and then reuses one process-wide Locale for US English with the POSIX variant. It
 * also builds one GregorianCalendar with that locale, so every caller of getCalendar shares the
 * same mutable calendar instance.
 */
package com.fennevel.ssgen.commonobjc.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarProvider {
    private static Calendar calendar;
    private static Locale locale;

    public static Calendar getCalendar() {
        if (calendar == null) {
            calendar = new GregorianCalendar(getLocale());
        }
        return calendar;
    }

    public static Locale getLocale() {
        if (locale == null) {
            locale = new Locale("en", "US", "POSIX");
        }
        return locale;
    }
}
