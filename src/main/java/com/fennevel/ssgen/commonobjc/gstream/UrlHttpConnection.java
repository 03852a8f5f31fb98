/*
 * Adapts an HttpURLConnection to HttpConnection, and can send a form POST before the response is
 * read. If setParams gave a non-null map, openStream first switches the method to POST and writes
 * the params as key=value pairs joined by "&". Only then does it ask for the input stream, so
 * setParams must be called before openStream. Failures while posting or while opening the input
 * stream are printed and swallowed, and openStream then returns null.
 */
package com.fennevel.ssgen.commonobjc.gstream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

public class UrlHttpConnection implements HttpConnection {

	private LinkedHashMap<String, String> params;
	  private HttpURLConnection connection;

	  /**
	   * @param connection the URL connection to wrap; params set later are sent as a POST body.
	   */
	  public UrlHttpConnection( HttpURLConnection connection ) {
	    this.connection = connection;
	  }

	  @Override
	  public InputStream openStream() {
	    if(params!=null) {
	      postBody();
	    }
	    InputStream stream = null;
	    try {
	      stream = connection.getInputStream();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    return stream;
	  }
	  
	  public void postBody() {
		  try {
	      connection.setRequestMethod("POST");
	      
				String postData = buildFormBody();
				// no post body params
				if (postData==null) {
					connection.setRequestProperty("Content-Length", "0");
				}
				// normal case
				else {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

					// content length and language
					connection.setRequestProperty("Content-Length", ""+Integer.toString(postData.getBytes().length));
					connection.setRequestProperty("Content-Language", "en-US");
				}
	      
		      // Output must be enabled before getOutputStream, which both branches below call.
		      connection.setUseCaches(false);
		      connection.setDoInput(true);
		      connection.setDoOutput(true);

		      //Send request
		      if (postData != null) {
						DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
						wr.writeBytes(postData);
						wr.flush();
						wr.close();
				  } else {
						DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
						wr.writeBytes("");
						wr.flush();
						wr.close();
          }
	    } catch (Exception e) {
				e.printStackTrace();
			} 
	  }
	  
	  /**
	   * Keys and values are appended as given, and a null value becomes empty: {a:1, b:null} gives
	   * "a=1&b=". An empty map gives "", not null.
	   */
	  private String buildFormBody() {
			if (params == null)
				return null;
			StringBuilder builder = new StringBuilder();
			for(String key : params.keySet()) {
				if(builder.length() > 0) {
					builder.append("&");
				}
				builder.append(key);
				builder.append("=");
				String value = params.get(key);
				if (value == null)
					value = "";
				builder.append(value);
			}
			return builder.toString();
		}

	  @Override
	  public InputStream openErrorStream() {
	    return connection.getErrorStream();
	  }

	  @Override
	  public String getUrl() {
	    return connection.getURL().toString();
	  }

	  @Override
	  public void setParams(LinkedHashMap<String, String> params) {
	    this.params=params;
	  }

	  @Override
	  public void disconnect() {
	    try {
	      connection.disconnect();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }


}
