/*
 * Stores key/value settings as text in the ssProperties table, behind a static in-memory cache
 * that also remembers missing keys as null. getString reads the database only on Android;
 * elsewhere callers get their default. Writes update cache and table together under the shared
 * database lock.
 */
package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;

import java.util.HashMap;

public class AppProperties {
	private static HashMap<String, String> cache;
	private static Boolean isAndroidFlag;
	

	public static HashMap<String, String> getCache() {
		if (cache == null)
			cache = new HashMap<String, String>(10);
		return cache;
	}
	
	/**
	 * Values are stored as the text true or false, and any other stored text reads as false.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		return getString(key, (defaultValue ? "true" : "false")).equals("true");
	}

	public static void setBoolean(String key, boolean value) {
		storeProperty(key, (value ? "true" : "false"));
	}

	/**
	 * A stored value replaces initialValue only on Android and only when it is non-null.
	 */
	public static String getString(String key, String initialValue) {
		String value = initialValue;
		if (isAndroid()) {
			String obj = readFromDatabase(key);
			if (obj != null) {
				value = obj;
			}
		}
		return value;
	}

	/**
	 * The result is computed once from the java.vendor.url property and then reused.
	 */
	public static boolean isAndroid() {
		if (isAndroidFlag == null) {
			isAndroidFlag = new Boolean((System.getProperty("java.vendor.url").contains("android")));
		}
		return isAndroidFlag;
	}
	
	/**
	 * On a miss, the first matching row is read and its value is cached, null included, so a
	 * missing key is not queried again.
	 */
	public static String readFromDatabase(String key) {
		String value;
		if (getCache().keySet().contains(key)) {
			value = getCache().get(key);
		} else {
			value = null;
			synchronized (StyleProvider.getDbLock()) {
				CursorReader cursor = StyleProvider.getDb().query("select value from ssProperties where name=?", new Object[] { key });
				if (cursor.next())
					value = cursor.getString("value");
				cursor.close();
				getCache().put(key, value);
			}
		}
		return value;
	}

	public static void removeProperty(String name) {
		synchronized (StyleProvider.getDbLock()) {
			getCache().remove(name);
			StyleProvider.getDb().execute("DELETE FROM ssProperties WHERE name=?", name);
		}
	}

	public static void storeProperty(String name, String value) {
		synchronized (StyleProvider.getDbLock()) {
			getCache().put(name, value);
			// A plain INSERT overwrites an existing row because the name column is declared UNIQUE
			// ON CONFLICT REPLACE.
			StyleProvider.getDb().execute("INSERT INTO ssProperties (name,value) VALUES (?,?)", name, value);
		}
	}

	/**
	 * Example: a stored 12 returns 12, while missing or non-numeric text returns defaultValue.
	 */
	public static int getInt(String name, int defaultValue) {
		String value = getString(name, null);
		if (value != null)
			try {
				defaultValue = Integer.valueOf(value).intValue();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		return defaultValue;
	}
}
