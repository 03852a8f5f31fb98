/*
 * A scanner over one string that keeps a single position. Every read moves the position forward
 * from where the last one stopped, so reads must come in the order the values appear in the text.
 */
package com.fennevel.ssgen;

/**
 * A forward cursor over text, for picking values out of pages and CSV answers. Each read first
 * skips whitespace (spaces, tabs and line breaks); a read up to a marker stops in front of the
 * marker without consuming it.
 */
public class HtmlScanner {

	private final String text;
	private int pos;

	public HtmlScanner(String text) {
		// A null text is treated as empty, so every read returns null or 0.
		this.text = text == null ? "" : text;
	}

	/** True when nothing but whitespace is left. */
	public boolean isAtEnd() {
		// The whitespace skip moves the cursor, so the cursor moves even when false is returned.
		skipWhitespace();
		return pos >= text.length();
	}

	public int position() {
		return pos;
	}

	public void seek(int position) {
		// Clamped to the text: -5 goes to 0, and 1000 in a 10-character text goes to 10.
		pos = Math.max(0, Math.min(position, text.length()));
	}

	/**
	 * The text from here up to the marker (or to the end if it does not occur), leaving the cursor
	 * on the marker; null if that text is empty.
	 */
	public String readUntil(String marker) {
		skipWhitespace();
		int end = text.indexOf(marker, pos);
		if (end < 0) {
			end = text.length();
		}
		String read = text.substring(pos, end);
		pos = end;
		// The cursor stays on the marker, so calling again with the same marker returns null. For
		// "a,b", readUntil(",") gives "a", and a second call gives null. An empty marker always
		// gives null.
		return read.length() == 0 ? null : read;
	}

	/** Moves past the next occurrence of the marker; if there is none, to the end. */
	public void skipUntil(String marker) {
		// Whitespace is not skipped first. An empty marker leaves the cursor where it is.
		int at = text.indexOf(marker, pos);
		pos = at < 0 ? text.length() : at + marker.length();
	}

	/** A decimal number at the cursor; 0 (and the cursor unmoved) if there is none. */
	public double readDouble() {
		skipWhitespace();
		int end = pos;
		if (end < text.length() && (text.charAt(end) == '-' || text.charAt(end) == '+')) {
			end++;
		}
		int digits = 0;
		// Dots count as digits, so "." or "1.2.3" reaches parseDouble, fails, and returns 0.
		while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
			end++;
			digits++;
		}
		// An exponent is taken only if a digit follows the e and any sign. "-1.5e3," gives -1500
		// with the cursor on the comma, while "2e" gives 2 with the cursor on the e.
		if (digits > 0 && end < text.length() && (text.charAt(end) == 'e' || text.charAt(end) == 'E')) {
			int exp = end + 1;
			if (exp < text.length() && (text.charAt(exp) == '-' || text.charAt(exp) == '+')) {
				exp++;
			}
			if (exp < text.length() && Character.isDigit(text.charAt(exp))) {
				end = exp;
				while (end < text.length() && Character.isDigit(text.charAt(end))) {
					end++;
				}
			}
		}
		if (digits == 0) {
			return 0;
		}
		try {
			double value = Double.parseDouble(text.substring(pos, end));
			pos = end;
			return value;
		} catch (NumberFormatException e) {
			// Skipped whitespace stays skipped. Only the number itself is left unread.
			return 0;
		}
	}

	/** A whole number at the cursor; 0 (and the cursor unmoved) if there is none. */
	public long readLong() {
		skipWhitespace();
		int end = pos;
		if (end < text.length() && (text.charAt(end) == '-' || text.charAt(end) == '+')) {
			end++;
		}
		int start = end;
		while (end < text.length() && Character.isDigit(text.charAt(end))) {
			end++;
		}
		if (end == start) {
			return 0;
		}
		try {
			// parseLong accepts a leading + or -. A run of digits beyond the long range throws,
			// and 0 is returned.
			long value = Long.parseLong(text.substring(pos, end));
			pos = end;
			return value;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void skipWhitespace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

}
