/*
 * Percent-encodes text for query strings. It wraps URLEncoder so that callers need no checked
 * exception, and null turns into an empty string.
 */
package com.fennevel.ssgen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text made safe to put into a URL.
 */
public class StringSanitizer {

	/** URLEncoder.encode without the checked exception; an unknown charset throws unchecked. */
	public static String encode(String value, String charset) {
		try {
			// URLEncoder uses form encoding: a space becomes "+", so "a b&c" gives "a+b%26c".
			return URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A value for a URL query parameter: UTF-8 encoded, null giving "". */
	public static String sanitize(String value) {
		return value == null ? "" : encode(value, "UTF-8");
	}

}
