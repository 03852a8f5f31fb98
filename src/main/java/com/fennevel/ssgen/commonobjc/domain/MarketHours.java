/*
 * Holds one market's daily open and close time of day in a time zone and answers whether trading
 * is under way. forExchange lazily builds a static registry that maps exchange codes to shared
 * instances, from a JSON property or a built-in JSON default. getOpenTime and getCloseTime fill
 * today's open and close instants through refreshTimes, which recomputes them at most once per
 * check interval. isTradingAt checks the weekday, then compares an instant against those cached
 * values. All time-of-day arithmetic goes through a per-instance calendar in the market's zone
 * that getCalendar caches and periodically rebuilds.
 */
package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MarketHours {
	
	/**
	 * The time zone ID goes through TimeZone.getTimeZone, and lastUpdateTime starts at -1 so the
	 * first refreshTimes call always computes open and close.
	 */
	public MarketHours(String timeZone, int openHour, int openMinute, int closeHour, int closeMinute) {
		setTimeZone(TimeZone.getTimeZone(timeZone));
		setOpenHour(openHour);
		setOpenMinute(openMinute);
		setCloseHour(closeHour);
		setCloseMinute(closeMinute);
		setLastUpdateTime(-1);
	}
	
	/**
	 * Starts at bar 1, so with n bars the list holds the dates of bars 1 to n-1, and it is empty
	 * when n is 0 or 1.
	 */
	public ArrayList getDates(PriceSeries ps) {
		ArrayList dates = new ArrayList(10);
		int n = ps.getBarCount();
		for (int t=1; t<n; t++) {
			dates.add(ps.getBar(t).getDate());
		}
		return dates;
	}
	/**
	 * Same indexing as getDates, but each date is moved to the market's close time on its day by
	 * atCloseTime.
	 */
	public ArrayList getCloseTimes(PriceSeries ps) {
		ArrayList dates = new ArrayList(10);
		int n = ps.getBarCount();
		for (int t=1; t<n; t++) {
			dates.add(atCloseTime(ps.getBar(t).getDate()));
		}
		return dates;
	}
	
	/**
	 * Puts the date into the market's calendar, then overwrites the time of day with
	 * closeHour:closeMinute and zeroes seconds and milliseconds, so the calendar day is the one
	 * seen in the market's zone; with the built-in New York entry (16:00), any instant on a New
	 * York day yields 16:00:00.000 New York time.
	 */
	public Date atCloseTime(Date date) {
		Calendar close = CalendarUtil.toCalendar(getCalendar(), date);
		close.set(Calendar.MILLISECOND, 0);
		close.set(Calendar.SECOND, 0);
		close.set(Calendar.MINUTE, closeMinute);
		close.set(Calendar.HOUR_OF_DAY, closeHour);
				
		return close.getTime();
	}
	
	/**
	 * Same steps as atCloseTime, using openHour and openMinute.
	 */
	public Date atOpenTime(Date date) {
		Calendar open = CalendarUtil.toCalendar(getCalendar(), date);
		open.set(Calendar.MILLISECOND, 0);
		open.set(Calendar.SECOND, 0);
		open.set(Calendar.MINUTE, openMinute);
		open.set(Calendar.HOUR_OF_DAY, openHour);

		return open.getTime();
	}
	
	public Date closeToday() {
		return atCloseTime(new Date());
	}

	public Date openToday() {
		return atOpenTime(new Date());
	}



	/**
	 * @return the openTime
	 */
	public Date getOpenTime() {
		// Only fills a null field; once set, openTime changes only when refreshTimes is called
		// directly.
		if (openTime == null) {
			refreshTimes();
		}
			
		return openTime;
	}

	/**
	 * @return the closeTime
	 */
	public Date getCloseTime() {
		if (closeTime == null) {
			refreshTimes();
		}
		return closeTime;
	}


	/**
	 * Recomputes both instants while lastUpdateTime is still the constructor's -1, or once more
	 * than checkIntervalMs has passed since the last recompute; with the default 600 seconds, a
	 * recompute at 10:00:00 is repeated by the first call after 10:10:00.
	 */
	public void refreshTimes() {
		// checkIntervalMs is static, so the first instance to get here reads the property in
		// seconds and fixes the interval in milliseconds for every instance; the default 600 gives
		// 600000.
		if (checkIntervalMs < 0) {
			checkIntervalMs = NumberUtils.toLong(AppProperties.getString("isTradingHoursCheckInterval", "600")) * 1000L;
		}
		long now = new Date().getTime();
		
		if (closeTime == null || closeTime == null || getLastUpdateTime() < 0 ||
				(now - getLastUpdateTime()) > checkIntervalMs) {
			setCloseTime(closeToday());
			setOpenTime(openToday());
			setLastUpdateTime(now);
		}		
	}

	/**
	 * Stores the answer in inTradingHours as well as returning it, so isInTradingHours reports the
	 * last result.
	 */
	public boolean isTradingNow() {
		if (checkIntervalMs < 0) {
			checkIntervalMs = NumberUtils.toLong(AppProperties.getString("isTradingHoursCheckInterval", "600")) * 1000L;
		}
		setInTradingHours(isTradingAt(new Date()));
		return isInTradingHours();
	}
	
	/**
	 * Both bounds are exclusive: an instant exactly at the cached open or close time counts as not
	 * trading.
	 */
	public boolean isTradingAt(Date date) {
		long t = DateUtils.toMillis(date);
		return isTradingDay() &&
				t < getCloseTime().getTime() &&
				t > getOpenTime().getTime();
	}
		
	/**
	 * Weekday test on the current moment in the market's time zone; only Saturday and Sunday are
	 * excluded.
	 */
	public boolean isTradingDay() {
		Date now = new Date();
		Calendar cal = CalendarUtil.toCalendar(getCalendar(), now);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY;
	}

	/**
	 * The registry is built only once, under the class lock, from the marketTimeZoneDefs.V2
	 * property or the built-in JSON default.
	 */
	public static MarketHours forExchange(String exchange) {
		synchronized (MarketHours.class) {
			if (zonesByExchange == null) {
				zonesByExchange = new HashMap<String, MarketHours>();
				String def = AppProperties.getString("marketTimeZoneDefs.V2", "[{\"tz\":\"America/Buenos_Aires\",\"oh\":11,\"om\":0,\"ch\":17,\"cm\":0,\"ex\":[\"BA\"]},{\"tz\":\"Europe/Vienna\",\"oh\":9,\"om\":15,\"ch\":17,\"cm\":35,\"ex\":[\"VI\"]},{\"tz\":\"Australia/Sydney\",\"oh\":10,\"om\":0,\"ch\":16,\"cm\":0,\"ex\":[\"AX\"]},{\"tz\":\"America/Sao_Paulo\",\"oh\":10,\"om\":0,\"ch\":17,\"cm\":0,\"ex\":[\"SA\"]},{\"tz\":\"Asia/Shanghai\",\"oh\":9,\"om\":30,\"ch\":15,\"cm\":0,\"ex\":[\"SS\",\"SZ\"]},{\"tz\":\"Europe/Copenhagen\",\"oh\":8,\"om\":30,\"ch\":17,\"cm\":0,\"ex\":[\"CO\"]},{\"tz\":\"Europe/Paris\",\"oh\":9,\"om\":0,\"ch\":17,\"cm\":30,\"ex\":[\"PA\"]},{\"tz\":\"CET\",\"oh\":7,\"om\":30,\"ch\":16,\"cm\":0,\"ex\":[\"BE\",\"BM\",\"DU\",\"F\",\"HM\",\"HA\",\"MU\",\"SG\",\"DE\"]},{\"tz\":\"Asia/Hong_Kong\",\"oh\":10,\"om\":0,\"ch\":16,\"cm\":0,\"ex\":[\"HK\"]},{\"tz\":\"Asia/Calcutta\",\"oh\":9,\"om\":0,\"ch\":15,\"cm\":30,\"ex\":[\"BO\",\"NS\"]},{\"tz\":\"Asia/Jakarta\",\"oh\":9,\"om\":30,\"ch\":16,\"cm\":0,\"ex\":[\"JK\"]},{\"tz\":\"Asia/Tel_Aviv\",\"oh\":9,\"om\":45,\"ch\":17,\"cm\":15,\"ex\":[\"TA\"]},{\"tz\":\"Europe/Rome\",\"oh\":8,\"om\":0,\"ch\":17,\"cm\":40,\"ex\":[\"MI\"]},{\"tz\":\"Asia/Seoul\",\"oh\":9,\"om\":0,\"ch\":15,\"cm\":0,\"ex\":[\"KS\",\"KQ\"]},{\"tz\":\"America/Mexico_City\",\"oh\":8,\"om\":30,\"ch\":15,\"cm\":0,\"ex\":[\"MX\"]},{\"tz\":\"Europe/Amsterdam\",\"oh\":9,\"om\":0,\"ch\":17,\"cm\":30,\"ex\":[\"AS\"]},{\"tz\":\"NZ\",\"oh\":9,\"om\":0,\"ch\":16,\"cm\":0,\"ex\":[\"NZ\"]},{\"tz\":\"Europe/Oslo\",\"oh\":10,\"om\":0,\"ch\":16,\"cm\":10,\"ex\":[\"OL\"]},{\"tz\":\"Asia/Singapore\",\"oh\":8,\"om\":30,\"ch\":17,\"cm\":6,\"ex\":[\"SI\"]},{\"tz\":\"Europe/Madrid\",\"oh\":8,\"om\":30,\"ch\":17,\"cm\":30,\"ex\":[\"BC\",\"BI\",\"MF\",\"MC\",\"MA\"]},{\"tz\":\"Europe/Stockholm\",\"oh\":9,\"om\":30,\"ch\":17,\"cm\":30,\"ex\":[\"ST\"]},{\"tz\":\"MET\",\"oh\":9,\"om\":0,\"ch\":17,\"cm\":30,\"ex\":[\"SW\"]},{\"tz\":\"Asia/Taipei\",\"oh\":9,\"om\":0,\"ch\":13,\"cm\":30,\"ex\":[\"TW\",\"TWO\"]},{\"tz\":\"Europe/London\",\"oh\":8,\"om\":0,\"ch\":16,\"cm\":30,\"ex\":[\"L\"]},{\"tz\":\"America/Chicago\",\"oh\":7,\"om\":20,\"ch\":14,\"cm\":0,\"ex\":[\"CBT\",\"CME\"]},{\"tz\":\"Asia/Tokyo\",\"oh\":9,\"om\":15,\"ch\":15,\"cm\":0,\"ex\":[\"JP\"]},{\"tz\":\"Asia/Kuala_Lumpur\",\"oh\":8,\"om\":30,\"ch\":17,\"cm\":0,\"ex\":[\"JK\"]},{\"tz\":\"America/New_York\",\"oh\":9,\"om\":30,\"ch\":16,\"cm\":0,\"ex\":[\"\",\"<DEFAULT>\"]}]");
								
				// Each entry's tz, oh, om, ch and cm are passed in the constructor's order (zone,
				// open hour, open minute, close hour, close minute); the one instance built per
				// entry is shared by every code in its ex array.
				List<Map> defs = (List) ValueCodec.parse(def);
				for (Map dmap : defs) {
					MarketHours mzone = new MarketHours((String)dmap.get("tz"), 
							(int)NumberUtils.toInt((Number) dmap.get("oh")),
							(int) NumberUtils.toInt((Number) dmap.get("om")),
							(int) NumberUtils.toInt((Number) dmap.get("ch")),
							(int) NumberUtils.toInt((Number) dmap.get("cm")));
					List<String> exchanges = (List) dmap.get("ex");
					// A code listed in several entries keeps the last entry read, since put
					// overwrites.
					for (String e : exchanges) {
						zonesByExchange.put(e, mzone);
					}
				}				
			}
		}
		// Unknown codes fall back to the <DEFAULT> entry, which the built-in JSON maps to
		// America/New_York, 9:30 to 16:00; if the configured JSON has no such key, the result is
		// null.
		MarketHours zone = zonesByExchange.get(exchange);		
		return zone == null ? zonesByExchange.get("<DEFAULT>") : zone;  
	}

	/**
	 * Rebuilt when missing or when calendarTime is before DateUtils.addSeconds(-3600), so calls in
	 * between share one GregorianCalendar in the market's time zone.
	 */
	public Calendar getCalendar() {
		if (calendar == null || calendarTime==null || calendarTime.before(DateUtils.addSeconds(-3600))) {
			this.calendarTime = new Date();
			this.calendar = new GregorianCalendar(getTimeZone());
		}
		return calendar;
	}

	/**
	 * @return the openHour
	 */
	public int getOpenHour() {
		return openHour;
	}

	/**
	 * @param openHour the openHour to set
	 */
	public void setOpenHour(int openHour) {
		this.openHour = openHour;
	}

	/**
	 * @return the timeZone
	 */
	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Below zero means the interval has not been read from properties yet.
	 */
	private	static long checkIntervalMs = -1;

	private Date openTime, closeTime; 
	private int openHour;
	private int openMinute;
	private int closeHour;
	private int closeMinute;
	private TimeZone timeZone;
	/**
	 * Time in milliseconds of the last recompute in refreshTimes, or -1 before the first.
	 */
	private long lastUpdateTime;
	private Calendar calendar;
	private Date calendarTime;
	/**
	 * Result of the last isTradingNow call.
	 */
	private boolean inTradingHours;
	

	/**
	 * Exchange code to shared instance; null until forExchange first runs.
	 */
	private static Map<String, MarketHours> zonesByExchange;


	/**
	 * @param openTime the openTime to set
	 */
	public void setOpenTime(Date openTime) {
		this.openTime = openTime;
	}

	/**
	 * @return the inTradingHours
	 */
	public boolean isInTradingHours() {
		return inTradingHours;
	}

	/**
	 * @param inTradingHours the inTradingHours to set
	 */
	public void setInTradingHours(boolean inTradingHours) {
		this.inTradingHours = inTradingHours;
	}

	/**
	 * @return the openMinute
	 */
	public int getOpenMinute() {
		return openMinute;
	}

	/**
	 * @param openMinute the openMinute to set
	 */
	public void setOpenMinute(int openMinute) {
		this.openMinute = openMinute;
	}

	/**
	 * @param closeTime the closeTime to set
	 */
	public void setCloseTime(Date closeTime) {
		this.closeTime = closeTime;
	}

	/**
	 * @return the closeMinute
	 */
	public int getCloseMinute() {
		return closeMinute;
	}

	/**
	 * @param closeMinute the closeMinute to set
	 */
	public void setCloseMinute(int closeMinute) {
		this.closeMinute = closeMinute;
	}

	/**
	 * @return the lastUpdateTime
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * @param lastUpdateTime the lastUpdateTime to set
	 */
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * @return the closeHour
	 */
	public int getCloseHour() {
		return closeHour;
	}

	/**
	 * @param closeHour the closeHour to set
	 */
	public void setCloseHour(int closeHour) {
		this.closeHour = closeHour;
	}


	
}
