/*
 * Performs a login or registration against the sync server on a background thread and reports the
 * outcome to its listener. Both entry points post the stored username and password to a URL read
 * from the app properties, with a built-in default. The JSON reply is parsed into a map kept as
 * the session result. SyncManager's global login flags are updated around each attempt, and a
 * static logout call ends the server session through the same shared cookie store.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.sync;

import android.util.Log;

import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public class LoginSession {
    /**
     * Parsed reply of the last attempt, cleared to null when a new attempt starts.
     */
    private Map result;
    /**
     * Must be set before starting, since both outcomes call it without a null check.
     */
    private LoginListener listener;

    /**
     * Sends the same request as login but to the register URL, and returns at once.
     */
    public void startRegister() {
        final String registerURL = AppProperties.getString("cloud.register.url", "https://cloud.example/app/sync/login.php?action=register");
        new Thread(new Runnable() {
            public void run() {
                performLogin(registerURL);
            }
        }).start();

    }

    public void startLogin() {
        final String loginURL = AppProperties.getString("cloud.login.url", "https://cloud.example/app/sync/login.php");
        new Thread(new Runnable() {
            public void run() {
                performLogin(loginURL);
            }
        }).start();
    }

    /**
     * Synchronized so that overlapping attempts on one session run one after the other and do not
     * overwrite each other's result.
     */
    public synchronized void performLogin(String url) {
        try {
            SyncManager.setLoggingIn(true);
            setResult(null);
            // The username is lower-cased before sending, while the password is sent as stored.
            String user = AppProperties.getString("sscloud.username", "").toLowerCase();
            String pass = AppProperties.getString("sscloud.password", "");
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(
                    new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // Default client parameters are taken from a throwaway client and reused for the
            // thread-safe connection manager.
            HttpParams params = new DefaultHttpClient().getParams();

            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            // Going through the provider attaches the shared cookie store, so the session cookie
            // from this reply is reused by later sync requests.
            HttpClient client = HttpClientProvider.getInstance().createClient(cm, params);

            HttpPost request = new HttpPost(url);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("username", user));
            nvps.add(new BasicNameValuePair("password", pass));
            request.setEntity(new UrlEncodedFormEntity(nvps));
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            String jsonString = HttpUtil.readString(entity);
            setResult((Map) ValueCodec.parse(jsonString));
            int httpResult = response.getStatusLine().getStatusCode();
            // Success needs both HTTP 200 and a "result" value equal to "SUCCESS"; any other
            // status or value reports failure.
            if (httpResult == 200 && getResult().get("result").equals("SUCCESS")) {
                SyncManager.setLoggedIn(true);
                getListener().onLoginComplete(this);
            } else {
                SyncManager.setLoggedIn(false);
                getListener().onLoginFailed(this);
            }
        } catch (Exception ex) {
            SyncManager.setLoggedIn(false);
            Log.e("STD", "Failed login connect", ex);
            getListener().onLoginFailed(this);
        } finally {
            // Runs after setLoggedIn has already cleared the flag, so a second change notification
            // is posted.
            SyncManager.setLoggingIn(false);
        }
    }

    /**
     * Reads the "message" entry of the last reply, so it is only meaningful after a reply has been
     * parsed.
     */
    public String getMessage() {
        return (String) getResult().get("message");
    }


    /**
     * Only an HTTP 200 marks the user logged out and calls SyncManager.stop, which removes the
     * stored credentials and the per-document sync markers. Any other status or an exception
     * returns false and leaves that state as it was.
     */
    public static boolean logout() {
        boolean isOk = false;
        try {
            String baseURLPattern = AppProperties.getString("cloud.logout.urlpattern", "http://cloud.example/app/sync/login.php?action=logout");
            HttpClient client = HttpClientProvider.getInstance().createClient();
            HttpGet getter = HttpClientProvider.getInstance().createGet(baseURLPattern);
            HttpResponse response = client.execute(getter);
            int status = response.getStatusLine().getStatusCode();
            isOk = status == 200;
            if (isOk) {
                SyncManager.setLoggedIn(false);
                SyncManager.getInstance().stop();
            }
        } catch (Exception ex) {
            Log.e("STD", "Faild logout!", ex);
            isOk = false;
        }
        return isOk;
    }

    public Map getResult() {
        return result;
    }

    public void setResult(Map result) {
        this.result = result;
    }

    public LoginListener getListener() {
        return listener;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }
}
