package com.fennevel.ssgen.commonobjc.gstream;

import java.net.URL;
import java.util.LinkedHashMap;

/**
 * Lets callers supply how connections are created.
 */
public interface ConnectionOpener {

  /**
   * Opens an HttpConnection to the passed url.
   */
  HttpConnection open(URL url, LinkedHashMap<String, String> params, String userAgent);

}
