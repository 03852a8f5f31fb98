/*
 * Lenient number conversion. The string parsers return 0 when parsing fails for any reason,
 * including null or malformed text. The Number overloads return 0, or false for the boolean form,
 * when given null. A parsed zero and a failure therefore look the same.
 */
package com.fennevel.ssgen;

public class NumberUtils {
	
	public static double toDouble(String number) {
		double result = 0;
		try {
			result = Double.parseDouble(number);
		} catch (Exception e) {
		}
		return result;
	}

	public static double toDouble(Number number) {
		return number != null ? number.doubleValue() : 0;
	}

	/**
	 * Integer.parseInt rejects decimals, so "3.5" gives 0, not 3.
	 */
	public static int toInt(String number) {
		int result = 0;
		try {
			result = Integer.parseInt(number);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * intValue truncates, so 3.9 gives 3.
	 */
	public static int toInt(Number number) {
		return number != null ? number.intValue() : 0;
	}
	
	public static float toFloat(String number) {
		float result = 0;
		try {
			result = Float.parseFloat(number);
		} catch (Exception e) {
		}
		return result;
	}

	public static float toFloat(Number number) {
		return number != null ? number.floatValue() : 0;
	}

	public static long toLong(String number) {
		long result = 0;
		try {
			result = Long.parseLong(number);
		} catch (Exception e) {
		}
		return result;
	}

	public static long toLong(Number number) {
		return number != null ? number.longValue() : 0;
	}
	
	public static boolean toBoolean(Number number) {
		// The test goes through intValue, so 0.5 truncates to 0 and reads as false.
		return number != null ? number.intValue() != 0 : false;
	}
	
}
