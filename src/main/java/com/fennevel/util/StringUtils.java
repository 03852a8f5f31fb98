/*
 * Null-tolerant string helpers: emptiness checks, null-to-empty conversion, and literal substring
 * replacement with an optional limit.
 */
package com.fennevel.util;

public class StringUtils {

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static String toStr(Object obj) {
    return obj == null ? "" : obj.toString();
  }

  /**
   * Remove all occurrences of 'remove' within 'str'.
   */
  public static String removeAll(String str, String remove) {
    if (isEmpty(str) || isEmpty(remove)) {
      return str;
    }
    return replace(str, remove, "", -1);
  }

  /**
   * Replace up to 'max' occurrences of 'seek' with 'replace'; a negative 'max' replaces all.
   */
  public static String replace(String str, String seek, String replace, int max) {

    if (isEmpty(str) || isEmpty(seek) || replace == null || max == 0) {
      return str;
    }
    int start = 0;
    int end = str.indexOf(seek, start);
    if (end == -1) {
      return str;
    }
    int replLength = seek.length();
    // Pre-sizes the buffer as the growth per match times an assumed match count, 16 when unlimited
    // or max capped at 64; this only sets the starting capacity.
    int increase = replace.length() - replLength;
    increase = (increase < 0 ? 0 : increase);
    if (max < 0) {
      increase *= 16;
    } else {
      increase *= (max > 64 ? 64 : max);
    }
    StringBuilder buf = new StringBuilder(str.length() + increase);
    while (end != -1) {
      buf.append(str.substring(start, end)).append(replace);
      start = end + replLength;
      // Example: replace("aXbXc", "X", "--", 1) appends "a--", reaches zero here and stops, then
      // adds "bXc". With max -1 the count never reaches zero and the result is "a--b--c".
      if (--max == 0) {
        break;
      }
      end = str.indexOf(seek, start);
    }
    buf.append(str.substring(start));
    return buf.toString();
  }
}
