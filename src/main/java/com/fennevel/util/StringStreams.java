/*
 * Turns a string into an in-memory input stream of its bytes, encoded in the platform default
 * charset.
 */
package com.fennevel.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringStreams {

  public static InputStream toInputStream(String string) {
    try {
      // The default charset's own name should always be supported, so the checked exception is
      // rethrown unchecked; a null string throws NullPointerException.
      return new ByteArrayInputStream(string.getBytes(Charset.defaultCharset().name()));
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }
}
