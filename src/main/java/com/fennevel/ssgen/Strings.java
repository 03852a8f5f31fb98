/*
 * Replaces every case-insensitive occurrence of a search string. It finds matches in lowercased
 * copies but copies the unmatched text from the original.
 */
package com.fennevel.ssgen;

public class Strings {

	public static String replaceIgnoreCase(String origin, String search,
			String replace) {
		
		String workOrigin = origin.toLowerCase();
		String workSearch = search.toLowerCase();
		StringBuilder builder = new StringBuilder();
		int pos = 0;
		while (true) {
			int nextPos = workOrigin.indexOf(workSearch, pos);
			if (nextPos > -1) {
				builder.append(origin.substring(pos, nextPos));
				builder.append(replace);
				// Searching resumes after the match, so matches never overlap; for example, "Foo
				// foo" with search "FOO" and replacement "x" gives "x x".
				pos = nextPos + workSearch.length();
			} else {
				break;
			}
		}
		builder.append(origin.substring(pos, origin.length()));
		
		return builder.toString();
	}
	
}
