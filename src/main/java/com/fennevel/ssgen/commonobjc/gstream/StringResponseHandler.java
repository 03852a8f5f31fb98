/*
 * Reads a connection's response body into a String, line by line, ending each line with a newline.
 * If opening or reading fails, it reads and logs the error stream instead and returns null. The
 * main stream is closed in every case, even when it is null or reading threw.
 */
package com.fennevel.ssgen.commonobjc.gstream;

import android.util.Log;

import com.fennevel.ssgen.commonobjc.quotes.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StringResponseHandler implements ResponseHandler<String> {
	@Override
	public String handle(HttpConnection connection){
		return readBody(connection);
	}
	public String readBody(HttpConnection connection){
		InputStream stream = null;
	    String str=null;
	    try{
	      stream = connection.openStream();
	      str=readStream(connection, stream);
	    } catch (Exception x){
	    	try{
		      String errorBody=readStream(connection, connection.openErrorStream());
		      if(errorBody!=null){
		        Logger.error( "Error Loading Stream" + errorBody);
		      }
		    } catch (IOException x2) {
		      x2.printStackTrace();
		    }
	    	x.printStackTrace();
	    }
	    finally{
	      GStreamer.closeQuietly(stream);
	    }
	    return str;
	}
	
	/**
	 * A null stream gives null, not an empty string. Line terminators are normalised to "\n", so a
	 * body without a trailing newline still gains one, and an empty body gives "".
	 */
	public String readStream(HttpConnection connection,InputStream stream) throws IOException {
	    if( stream == null ) { return null; }
	    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	    String inputLine;
	    StringBuffer buffer = new StringBuffer();
	    while( ( inputLine = reader.readLine() ) != null ) {
	      buffer.append( inputLine );
	      buffer.append("\n");
	    }
	    org.apache.commons.io.IOUtils.closeQuietly( reader );
	    String str = buffer.toString();
	    if(Log.isLoggable("STD", Log.VERBOSE)) {
	   	 Log.v("STD", "\nURL: "+connection.getUrl()+"\nRead:\n"+str);
	   }
	    return str;
	  }

}
