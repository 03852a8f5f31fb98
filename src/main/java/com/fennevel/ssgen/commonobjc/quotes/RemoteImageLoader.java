/*
 * Downloads images over HTTP and returns them as a BitmapDrawable or a Bitmap. Each call uses a
 * new HttpClient with connect and read timeouts from HttpUtil and the app's user agent. Any
 * exception during the request or decoding is caught and turned into a null result.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.fennevel.ssgen.AppInfo;
import com.fennevel.ssgen.HttpUtil;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Load platform images from an http url
 */
public class RemoteImageLoader {
	
	
	public static BitmapDrawable loadDrawable(URL url) {
		
		try {
			if(Log.isLoggable("STD", Log.INFO)) {
				Log.i("STD", "Loading URL" + url);
			}
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams params =  httpclient.getParams();
			// HttpUtil gives seconds while HttpConnectionParams takes milliseconds. The int cast
			// drops any fraction, so 2.5 seconds becomes 2500 and 0.0005 becomes 0.
			HttpConnectionParams.setConnectionTimeout(params, (int)(1000* HttpUtil.connectTimeoutSeconds));
			HttpConnectionParams.setSoTimeout(params, (int)(1000* HttpUtil.readTimeoutSeconds));

			HttpGet httpget = new HttpGet(url.toString());
			httpget.setHeader("User-Agent", AppInfo.getUserAgent());
			HttpResponse response;
			
			// execute blocks the calling thread until a response arrives or a timeout expires.
			response = httpclient.execute(httpget);

			
			HttpEntity entity = response.getEntity();
			InputStream ris = entity.getContent();
			BitmapDrawable d = new BitmapDrawable(null, ris);

			return d;

		} catch (Exception e) {

			return null;
		}
	}
	
	
	/**
	 * Load a bitmap from a URL
	 */
	public static Bitmap loadBitmap(URL url) {
		// Delegates to the String overload, so both overloads share one download path.
		return loadBitmap(url.toString());
	}
	
	/**
	 * Load a bitmap from a URL
	 */
	public static Bitmap loadBitmap(String url) {
		
		try {
			if(Log.isLoggable("STD", Log.INFO)) {
				Log.i("STD", "Loading URL" + url);
			}

			HttpClient httpclient = new DefaultHttpClient();
			HttpParams params =  httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, (int)(1000* HttpUtil.connectTimeoutSeconds));
			HttpConnectionParams.setSoTimeout(params, (int)(1000* HttpUtil.readTimeoutSeconds));
			HttpGet httpget = new HttpGet(url.toString());
			httpget.setHeader("User-Agent", AppInfo.getUserAgent());
			HttpResponse response;


			// this does the download
			response = httpclient.execute(httpget);


			HttpEntity entity = response.getEntity();
			InputStream ris = entity.getContent();
			// The stream is decoded completely before it is passed to IOUtils.closeQuietly.
			Bitmap b = BitmapFactory.decodeStream(ris);
			IOUtils.closeQuietly(ris);
			// decodeStream returns null for data it cannot decode, so null also means the bytes
			// were not an image.
			return b;

		} catch (Exception e) {

			return null;
		}
	}
	
}
