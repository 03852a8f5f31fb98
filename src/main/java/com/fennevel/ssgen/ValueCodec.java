package com.fennevel.ssgen;

import org.json.simple.JSONValue;

public class ValueCodec {
	
	/**
	 * Delegates to JSONValue, so parsing and formatting stay symmetric through one codec.
	 */
	public static Object parse(String value) {
		return JSONValue.parse(value);
	}
	
	public static String format(Object o) {
		return JSONValue.toJSONString(o);
	}

}
