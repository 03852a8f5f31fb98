package com.fennevel.ssgen;

import b.a.b.i;

public class ValueCodec {
	
	/**
	 * Delegates to i.a, so parsing and formatting stay symmetric through one codec.
	 */
	public static Object parse(String value) {
		return i.a(value);
	}
	
	public static String format(Object o) {
		return i.a(o);
	}

}
