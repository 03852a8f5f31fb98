/*
 * Keeps a shared flag saying whether the internet is reachable. The flag is found by sending an
 * HTTP GET to up to three hosts in turn, and the first 200 response counts as success. The first
 * getInstance call builds the instance and runs the check synchronously on the calling thread.
 * isConnected runs the check again only while the flag is false, so once the flag is true it stays
 * true until checkConnection is called again and fails.
 */
package com.fennevel.ssgen.commonobjc.utils;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectivityChecker {
    private static ConnectivityChecker instance = null;
    public static String connectivityLostAction = "ConnectivityLost";

    private boolean connected = false;
    public ConnectivityChecker() {
        checkConnection();
    }

    public void checkConnection() {
        connected = pingHost("www.google.com");
        if (!connected) {
            connected = pingHost("www.primary-site.example");
            if (!connected) {
                connected = pingHost("www.product-site.example");
            }
        }
    }

    public boolean pingHost(String host) {
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, 7000);
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            // Any failure, including a timeout, an unknown host or a status other than 200,
            // returns false; exceptions are logged rather than thrown.
            HttpResponse response = client.execute(new HttpGet(String.format("http://%s", host)));
            if (response.getStatusLine().getStatusCode() == 200) {
                return true;
            }
        } catch (Exception e) {
            Log.e("STD", "Couldn't connect", e);
        }
        return false;
    }


    public static ConnectivityChecker getInstance() {
        synchronized (ConnectivityChecker.class) {
            if (instance == null) {
                instance = new ConnectivityChecker();
            }
        }
        return instance;
    }

    public boolean isConnected() {
        if (!connected) {
            checkConnection();
        }
        return connected;
    }
}
