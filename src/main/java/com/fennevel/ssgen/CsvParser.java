/*
 * Parses in a single pass over the characters, switching between quoted and unquoted modes, and
 * only commas and line breaks outside quotes split fields and rows.
 */
package com.fennevel.ssgen;

import java.util.ArrayList;
import java.util.List;

/**
 * Comma separated values: one list of fields per non-empty line. A field may be in double quotes,
 * which may hold commas and doubled quotes ("") and are removed from the value.
 */
public class CsvParser {

	public static List<List<String>> parse(String text) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean lineHasText = false;
		for (int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			if (quoted) {
				// `a,"b,""c"""` gives the fields a and b,"c": each doubled quote inside quotes
				// adds one quote, and the last single quote closes the field.
				if (c == '"' && i + 1 < n && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				// A quote in the middle of a field also switches to quoted mode, so ab"c,d"e is
				// the single field abc,de.
				quoted = true;
				lineHasText = true;
			} else if (c == ',') {
				row.add(field.toString());
				field.setLength(0);
				lineHasText = true;
			} else if (c == '\n' || c == '\r') {
				if (lineHasText) {
					row.add(field.toString());
					rows.add(row);
				}
				row = new ArrayList<String>();
				field.setLength(0);
				lineHasText = false;
			} else {
				field.append(c);
				lineHasText = true;
			}
		}
		// The last line needs no line break. An unclosed quote keeps everything after it, line
		// breaks included, in one field.
		if (lineHasText) {
			row.add(field.toString());
			rows.add(row);
		}
		return rows;
	}

}
