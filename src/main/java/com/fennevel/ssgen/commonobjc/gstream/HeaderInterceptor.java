/*
 * Merges a configured, ordered map of request headers with the headers already on a request. It
 * works for an Apache HttpClient request (process) and for an HttpURLConnection
 * (mergeConnectionHeaders). Both paths first copy the existing headers into a name-to-value map,
 * then hand that map and a sink to applySpecifiedHeaders, which decides the final headers. process
 * then replaces every request header with the list sink's contents, while mergeConnectionHeaders
 * only adds entries whose name is not yet a request property. In the specified map, the value
 * "{{default}}" means keep whatever value the request already has.
 */
package com.fennevel.ssgen.commonobjc.gstream;

import android.util.Log;

import com.fennevel.ssgen.commonobjc.quotes.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Merges the specified request headers with the headers already present.
 */
class HeaderInterceptor implements HttpRequestInterceptor {

	private LinkedHashMap<String, String> specifiedHeaders;

	public HeaderInterceptor(LinkedHashMap<String, String> headers2) {
		super();
		specifiedHeaders = headers2;
	}

	@Override
	public void process(HttpRequest httpRequest, HttpContext arg1) {
		ListHeaderSink sink = new ListHeaderSink();

		// first, merge in our headers
		if(Logger.isVerbose()) {
			Logger.verbose("\n"+httpRequest.getRequestLine());
			Logger.verbose("\nApache Req Headers:");
		}

		// When an Apache header name repeats, the later value overwrites the earlier one here, so
		// only the last value of a repeated header takes part in the merge.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		Header[] headers = httpRequest.getAllHeaders();
		for(Header h:headers) {
			Logger.verbose(""+h);
			map.put(h.getName(), h.getValue());
		}
		applySpecifiedHeaders(sink,map);


		// The list sink keeps insertion order, so setHeaders replaces the request's headers with
		// exactly the merged sequence: specified headers first, then the unspecified originals.
		Header[] apacheHeaders = (Header[])sink.getHeaders().toArray(new Header[]{});
		Logger.verbose("\nFinal Headers:");
		for(Header h:apacheHeaders) {
			Logger.verbose(""+h);
		}
		httpRequest.setHeaders(apacheHeaders);
	}

	public void mergeConnectionHeaders(HttpURLConnection conn,LinkedHashMap<String, String> params) {
		MapHeaderSink sink = new MapHeaderSink();

		// first, merge in our headers
		if(Log.isLoggable("STD", Log.VERBOSE)) {
			Log.v("STD", "\n"+conn.getRequestMethod()+" "+conn.getURL());
			Log.v("STD", "\nApache Req Headers:");
		}

		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for(String key:conn.getRequestProperties().keySet()) {
			List<String> list=conn.getRequestProperties().get(key);
			if(Log.isLoggable("STD", Log.VERBOSE)) {
				Log.v("STD", key+" "+list);
			}

			// Only the first value of a multi-valued property is used, and an empty list maps to
			// the empty string.
			map.put(key, list.isEmpty()?"":list.get(0));
		}
		applySpecifiedHeaders(sink,map);

		Set<String> apacheHeaders = sink.getHeaders().keySet();
		
		Log.v("STD", "\nFinal Headers:");

			for(String key:apacheHeaders) {
				String value=sink.getHeaders().get(key);
				if (value.equals("{{default}}")) {
					Log.v("STD", "shouldn't be default");
					continue;
				}
				if(Log.isLoggable("STD", Log.VERBOSE)) {
					Log.v("STD", key+": "+ value);
				}
				// Existing properties are never overwritten here: a specified value for a header
				// already set on the connection, such as the Host and User-Agent set by the
				// opener, does not replace it.
				if(!conn.getRequestProperties().containsKey(key)) conn.addRequestProperty(key, value);
			}
	}

	public void applySpecifiedHeaders(HeaderSink sink,LinkedHashMap<String, String> original) {
		if(Log.isLoggable("STD", Log.VERBOSE)) {
			Log.v("STD", "\nSpecified Req Headers:");

			for(String headerName : specifiedHeaders.keySet()) {
				Log.v("STD", headerName+": "+ specifiedHeaders.get(headerName));
			}
		}

		for(String headerName : specifiedHeaders.keySet()) {
			String specheaderValue = specifiedHeaders.get(headerName);

				
				// apache header exists
				if (original.containsKey(headerName)) {
					String apacheheaderValue = original.get(headerName);
					String value;

					// spec header default - use value from apache
					if (specheaderValue.equals("{{default}}")) {
						value = apacheheaderValue;
					}
					// spec header value - use value from spec
					else {
						value = specheaderValue;
					}

					if(!specheaderValue.equals(apacheheaderValue)){
						if(Log.isLoggable("STD", Log.VERBOSE)) {
							Log.v("STD", "Specified header doesn't MATCH httpclient header- spec "+headerName+":"+specheaderValue+" apache:"+apacheheaderValue);
						}
					}

					// all set
					if (value != null) {
						sink.add(headerName, value);
					}

				}
				// spec header exists - apache does not
				else {
					if(Log.isLoggable("STD", Log.VERBOSE)) {
						Log.v("STD", "Specified header NOT FOUND in httpclient header- spec "+headerName+": "+specheaderValue);
					}

					// spec asks for the default value but there is none - skip
					if (specheaderValue.equals("{{default}}")) {
						// special case - a missing content-length
						// should present as 0
						if (headerName.equals("Content-Length")) {
							sink.add("Content-Length", "0");
						}
					}
					// use the spec value
					else {
						sink.add(headerName, specheaderValue);
					}
				}


		}

		for(String headerName:original.keySet()) {
			if(specifiedHeaders.get(headerName)==null) {
				if(Log.isLoggable("STD", Log.VERBOSE)) {
						Log.v("STD", "Apache header missing from spec- httpclient "+headerName+": "+ original.get(headerName));
				}
				// A Connection header is carried over from the request only when the spec names
				// it.
				if (!headerName.equals("Connection"))
					sink.add(headerName,original.get(headerName));
			}
		}
	}

	/**
	 * Lets one merge routine feed either a map, where the last add of a name wins, or an Apache
	 * header list, where every add is kept in order.
	 */
	private interface HeaderSink {
		void add(String key, String value);
	}

	private static class MapHeaderSink implements HeaderSink {
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

		public MapHeaderSink() {
			super();
		}

		@Override
		public void add(String key, String value) {
			headers.put(key, value);
		}

		public LinkedHashMap<String, String> getHeaders() {
			return headers;
		}
	}

	private static class ListHeaderSink implements HeaderSink {
		ArrayList<Header> headers = new ArrayList<Header>();

		@Override
		public void add(String key, String value) {
			headers.add(new BasicHeader(key, value));
		}

		public ArrayList<Header> getHeaders() {
			return headers;
		}
	}

}
