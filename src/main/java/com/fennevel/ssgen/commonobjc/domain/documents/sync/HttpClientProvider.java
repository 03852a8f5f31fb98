/*
 * Hands out HTTP clients and requests that all share one cookie store held by a single instance,
 * so cookies set by the login reply are sent with later sync requests. Requests built here use the
 * RFC 2965 cookie policy.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.sync;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class HttpClientProvider {

    private BasicCookieStore cookieStore;

    /**
     * Created on first use and kept for the life of the instance, so every client from this
     * provider gets the same store.
     */
    public CookieStore getCookieStore() {
        if (cookieStore == null) {
            cookieStore = new BasicCookieStore();
        }
        return cookieStore;
    }

    public static HttpClientProvider getInstance() {
        return instance;
    }

    private static HttpClientProvider instance = new HttpClientProvider();

    public DefaultHttpClient createClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        client.setCookieStore(getCookieStore());
        return client;
    }

    /**
     * Used where the caller supplies its own connection manager and parameters, as the login does.
     * The shared cookie store is attached just the same.
     */
    public HttpClient createClient(ClientConnectionManager cm, HttpParams params) {
        DefaultHttpClient client = new DefaultHttpClient(cm, params);
        client.setCookieStore(getCookieStore());
        return client;
    }

    public HttpGet createGet(String url) {
        HttpGet getter = new HttpGet(url);
        getter.getParams().setParameter("http.protocol.cookie-policy", org.apache.http.client.params.CookiePolicy.RFC_2965);
        return getter;
    }

    public HttpPost createPost(String url) {
        HttpPost poster = new HttpPost(url);
        poster.getParams().setParameter("http.protocol.cookie-policy", org.apache.http.client.params.CookiePolicy.RFC_2965);
        return poster;
    }
}
