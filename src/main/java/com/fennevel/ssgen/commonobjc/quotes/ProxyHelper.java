package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helper for creating URL connections that pass through the system
 * proxy if any is present.
 *
 */
public class ProxyHelper {

	/**
	 * Returns null when either system property is missing or the port does not parse as an
	 * integer.
	 */
	public static Proxy getSystemProxy ()
	{
		Proxy p = null;
		String proxyHost = System.getProperty("http.proxyHost",null);
		String proxyHostPort = System.getProperty("http.proxyPort");
		if (proxyHost != null && proxyHostPort != null)
		{
			try
			{
				int proxyPort = Integer.parseInt(proxyHostPort);
				// Uses the host exactly as configured. The address is not resolved here.
				p = new Proxy (Proxy.Type.HTTP,new InetSocketAddress(System.getProperty("http.proxyHost"), proxyPort));
			} catch (Exception ex ) // malformed proxy, or access denied
			{
				ex.printStackTrace();
			}
			return p;
		}

		return p;
	}

	/**
	 * Tries the system proxy first, unless the property ProxyHelper.allowProxy is false. Any
	 * failure with the proxy falls back to a direct connection. Returns null only if the direct
	 * attempt also fails.
	 */
	public static URLConnection openConnection(URL url) {
		URLConnection urlConnect = null;
		if ( AppProperties.getBoolean("ProxyHelper.allowProxy", true) )
		{
			// try with proxy
			Proxy p = getSystemProxy();
			if ( p != null ) {
				try
				{
					urlConnect = url.openConnection ( p );
					if ( urlConnect != null ) {
						return urlConnect;
					}
				}
				catch ( Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// try directly, open a direct connection
		try {
			urlConnect = url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			urlConnect = null;
		}
		return urlConnect;
	}
}
