/*
 * Opens an HttpURLConnection through ProxyHelper and sets its Host and User-Agent. It then merges
 * the caller's header map through HeaderInterceptor, applies read and connect timeouts from app
 * properties (50000 ms when unset), and wraps the result in a UrlHttpConnection.
 */
package com.fennevel.ssgen.commonobjc.gstream;

import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.quotes.ProxyHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

public class HttpConnectionOpener implements ConnectionOpener {

	private String userAgent;

	@Override
	public HttpConnection open(URL url,LinkedHashMap<String, String> params, String userAgent) {
		// applyHeaders reads this field, so it must be set before openConnection runs.
		this.userAgent=userAgent;
		return new UrlHttpConnection(openConnection(url,params));
	}

	/**
	 * Opens a connection to the url with the given headers applied and the stream timeouts set.
	 */
	public HttpURLConnection openConnection(URL url, LinkedHashMap<String, String> params) {
		if (url == null) {
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) ProxyHelper.openConnection(url);
			// Clears the JVM-wide http.agent system property, which affects every later URL
			// connection in the process.
			System.setProperty("http.agent", "");
			applyHeaders(url, connection, params);
			connection.setReadTimeout(NumberUtils.toInt(AppProperties.getString("gStreamer.setReadTimeout", "50000")));
			connection.setConnectTimeout(NumberUtils.toInt(AppProperties.getString("gStreamer.setConnectTimeout", "50000")));
			return connection;
		} catch (Exception e) {
			// Any failure, including a checked IOException from opening, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public void applyHeaders(URL url, HttpURLConnection connection,LinkedHashMap<String, String> params) {
		connection.setRequestProperty("Host", url.getHost());
		connection.setRequestProperty("User-Agent", userAgent);
		new HeaderInterceptor(params).mergeConnectionHeaders(connection,params);
	}
	
}
