package com.fennevel.ssgen.commonobjc.gstream;

import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * Simple abstraction of an HTTP connection (i.e. {@link java.net.HttpURLConnection}).
 */
public interface HttpConnection {

  /**
   * Returns the contents of this URL's response.
   */
  InputStream openStream();

  /**
   * Params set here are sent as a form-encoded POST body when the stream is opened.
   */
  void setParams(LinkedHashMap<String, String> params);

  /**
   * Returns the error stream for this connection, if any.
   */
  InputStream openErrorStream();

  /**
   * Returns the current connection url.
   */
  String getUrl();

  /**
   * Closes the connection, if open.
   */
  void disconnect();
  
}
