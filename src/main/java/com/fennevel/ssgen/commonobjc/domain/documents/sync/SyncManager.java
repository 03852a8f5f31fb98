/*
 * Keeps a set of local documents in step with a sync server. start() registers each document under
 * its server name and subscribes to the matching change events, and each local change posts that
 * document on its own thread. A timer periodically asks the server for every document's version,
 * then fetches newer copies or re-posts local ones still marked pending. Per-document progress
 * lives in app properties under a version key and a changes-pending key, and the static login
 * flags are broadcast on every change. checkVersions and postDocument lock on this instance, so a
 * poll and a push never interleave their requests.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.sync;

import android.util.Log;

import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.LinkTemplate;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.documents.GroupsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.LinksDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.SettingsObserver;
import com.fennevel.ssgen.commonobjc.domain.documents.SymbolGroupsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.TemplatesDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.TradesDocument;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SyncManager implements LoginListener {

    public static boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * Posts LoggedInChangeNotification on every call, even when the value is unchanged.
     */
    public static void setLoggingIn(boolean loggingIn) {
        SyncManager.loggingIn = loggingIn;
        EventBus.getInstance().post("LoggedInChangeNotification", SyncManager.getInstance());
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Also clears the logging-in flag, so a finished attempt never reports itself as still in
     * progress.
     */
    public static void setLoggedIn(boolean loggedIn) {
        SyncManager.loggingIn = false;
        SyncManager.loggedIn = loggedIn;
        EventBus.getInstance().post("LoggedInChangeNotification", SyncManager.getInstance());
    }

    private static SyncManager instance;

    /**
     * Static, so LoginSession updates them through the class without holding an instance.
     */
    private static boolean loggingIn;
    private static boolean loggedIn;

    /**
     * Cleared while the app is in the background. isSyncReady requires it, so pushes and polls do
     * nothing until the app returns.
     */
    private boolean enabled;
    /**
     * Only the most recently scheduled timer counts as current; pollTick cancels any other timer
     * that fires.
     */
    private Timer pollTimer;
    /**
     * Maps each document name, as sent to the server, to its observer. It stays null until start()
     * fills it.
     */
    private HashMap<String, SettingsObserver> documents;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static SyncManager getInstance() {
        synchronized (SyncManager.class) {
            if (instance == null) {
                instance = new SyncManager();
            }
        }
        return instance;
    }


    /**
     * Documents are registered before polling starts because checkVersions builds its request from
     * this map.
     */
    public void start() {
        enabled = true;

        EventBus.getInstance().subscribe(new Listener() {
            @Override
            public void onEvent(Notification event) {
                onEnterBackground();
            }
        }, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().subscribe(new Listener() {
            @Override
            public void onEvent(Notification event) {
                onEnterForeground();
            }
        },"ApplicationWillEnterForegroundNotification",null);


        setDocuments(new HashMap<String, SettingsObserver>(10));
        // only add if we haven't ever updated to new json format
        int version = NumberUtils.toInt(AppProperties.getString(versionKey("symbolgroups2"), "-1"));
        boolean updatedNewFormat = version > -1;
        if (!updatedNewFormat) {
            getDocuments().put("symbolgroups", new SymbolGroupsDocument());
        }
        getDocuments().put("symbolgroups2", new GroupsDocument());
        // observe group changes
        EventBus.getInstance().subscribe(new Listener() {
            @Override
            public void onEvent(Notification event) {
                // Registered with no event name and the group manager as sender. Each such event
                // pushes symbolgroups2.
                onSymbolGroupsChanged(null);
            }
        }, null, SymbolGroupManager.getInstance());

        getDocuments().put("feeds", new TemplatesDocument());
        EventBus.getInstance().subscribe(new Listener() {
            @Override
            public void onEvent(Notification event) {
                onFeedsChanged(null);
            }
        }, "FeedTemplatesChangedNotification", FeedTemplate.class);

        getDocuments().put("links", new LinksDocument());
        EventBus.getInstance().subscribe(new Listener() {
            @Override
            public void onEvent(Notification event) {
                onLinksChanged(null);
            }
        }, "LinkTemplatesChangedNotification", LinkTemplate.class);

        getDocuments().put("trades", new TradesDocument());
        EventBus.getInstance().subscribe(new Listener() {
            @Override
            public void onEvent(Notification event) {
                onTradesChanged(null);
            }
        }, "TradesChangedNotification", Trade.class);

        startPolling();
    }

    /**
     * Removing the credentials makes isSyncReady false, so pushes and timer ticks stop doing work.
     * With the version markers gone, every document reads as local version -1 after the next
     * login.
     */
    public void stop() {
        // erase all of our stuff from main prefs
        AppProperties.removeProperty("sscloud.username");
        AppProperties.removeProperty("sscloud.password");
        if (getDocuments() != null) {
            for (String docName : getDocuments().keySet()) {
                AppProperties.removeProperty(versionKey(docName));
                AppProperties.removeProperty(changesPendingKey(docName));
            }
        }
    }

    public void onEnterBackground() {
        enabled = false;
    }

    public void onEnterForeground() {
        enabled = true;
    }

    /**
     * Network work runs on a fresh thread so the thread that posted the event is not blocked.
     */
    public void onTradesChanged(final Notification note) {
        new Thread(new Runnable() {
            public void run() {
                pushDocument("trades");
            }
        }).start();
    }

    public void onFeedsChanged(final Notification note) {
        new Thread(new Runnable() {
            public void run() {
                pushDocument("feeds");
            }
        }).start();
    }

    public void onLinksChanged(final Notification note) {
        new Thread(new Runnable() {
            public void run() {
                pushDocument("links");
            }
        }).start();
    }


    /**
     * Always pushes symbolgroups2, never the legacy symbolgroups document.
     */
    public void onSymbolGroupsChanged(Object obj) {
        new Thread(new Runnable() {
            public void run() {
                pushDocument("symbolgroups2");
            }
        }).start();
    }

    /**
     * Nothing is sent when sync is not ready, and a failure is only logged. postDocument has
     * already set the pending flag, so a later poll with equal versions posts the document again.
     */
    public void pushDocument(String docName) {
        if (isSyncReady()) {
            try {
                postDocument(docName);
            } catch (Exception ex) {
                Log.e("STD", "Exception posting document to server on thread", ex);
            }
        }
    }

    public void startPolling() {
        new Thread(new Runnable() {
            public void run() {
                pollAndSchedule();
            }
        }).start();
    }

    /**
     * The timer's first task runs with zero delay, so a second check follows right after this one.
     */
    public void pollAndSchedule() {
        checkVersionsQuietly();
        new Thread(new Runnable() {
            public void run() {
                schedulePolling();
            }
        }).start();
    }

    /**
     * Compares by identity, so a timer replaced by a later schedulePolling call cancels itself the
     * next time it fires instead of polling.
     */
    public void pollTick(Timer timer) {
        if (getPollTimer() != timer) {
            timer.cancel();
        } else {
            checkVersionsQuietly();
        }
    }

    /**
     * Exceptions are caught here because an exception escaping a TimerTask ends the timer's
     * thread, and with it all further polling.
     */
    public void checkVersionsQuietly() {
        try {
            checkVersions(true);
        } catch (Exception ex) {
            Log.e("STD", "Exception while polling for document changes", ex);
        }
    }

    /**
     * Passes false so that a 403 right after a login does not start another login prompt.
     */
    @Override
    public void onLoginComplete(LoginSession loginSession) {
        try {
            checkVersions(false);
        } catch (Exception ex) {
            Log.e("STD", "Exception while polling for document changes on longinComplete", ex);
        }
    }

    @Override
    public void onLoginFailed(LoginSession loginSession) {
    }

    /**
     * Returns at once; the login runs on its own thread and calls back onLoginComplete or
     * onLoginFailed.
     */
    public void promptLogin() {
        LoginSession session = new LoginSession();
        session.setListener(this);
        // start async login
        session.startLogin();
    }

    /**
     * Both stored credentials must be non-empty and the app must be in the foreground.
     */
    public boolean isSyncReady() {
        return enabled && AppProperties.getString("sscloud.username", "").length() != 0 && AppProperties.getString("sscloud.password", "").length() != 0;
    }

    /**
     * These names are checked first, in this order, before any other document. Groups come ahead
     * of trades because trades resolve their group by id.
     */
    public List<String> documentNames() {
        String[] names = new String[]{"symbolgroups", "symbolgroups2"};
        return Arrays.asList(names);
    }

    /**
     * Each document's outcome follows from the server and local versions. A server version of -1
     * posts the local copy. A server version above the local one fetches; for example, server 5
     * and local 3 fetches and stores 5 only if the fetch succeeded. Equal versions post only when
     * the changes-pending flag is set, and a server version below the local one does nothing. A
     * 403 prompts a login only when onFailedShowLogin is true, and other statuses are ignored.
     */
    public void checkVersions(boolean onFailedShowLogin) throws Exception {
        if (isSyncReady()) {
            // Holding the instance lock serializes this with postDocument, which takes the same
            // lock and can be re-entered from here.
            synchronized (this) {
                // get versions from server
                ArrayList<String> docNames = new ArrayList(getDocuments().keySet());
                // The names are joined with commas into the URL, for example
                // "symbolgroups2,feeds,links,trades", in whatever order the map returns them.
                String allDocs = org.apache.commons.lang3.StringUtils.join(docNames, ",");
                String baseURLPattern = AppProperties.getString("cloud.versions.urlpattern", "http://cloud.example/app/sync/document.php?action=version&docs=%s");
                String loginRequest = String.format(baseURLPattern, allDocs);
                HttpClient client = HttpClientProvider.getInstance().createClient();
                HttpGet response1 = HttpClientProvider.getInstance().createGet(loginRequest);
                HttpResponse response = client.execute(response1);
                int status = response.getStatusLine().getStatusCode();
                Log.i("StdLog", String.format("SSCloud>>> StatusCode:%d for request:%s", status, loginRequest));
                if (status == 403) {
                    // login?
                    if (onFailedShowLogin) {
                        promptLogin();
                    }
                } else if (status == 200) {
                    HttpEntity entity = response.getEntity();
                    StringWriter writer = new StringWriter();
                    String encoding = null;
                    // Without a content-encoding header the encoding stays null, and IOUtils.copy
                    // then decodes with the platform default charset.
                    if (entity.getContentEncoding() != null) {
                        encoding = entity.getContentEncoding().getValue();
                    }

                    org.apache.commons.io.IOUtils.copy(entity.getContent(), writer, encoding);
                    String responseString = writer.toString();
                    Log.i("StdLog", String.format("SSCloud>>> Version-data:%s", responseString));

                    Object result = ValueCodec.parse(responseString);
                    if (result != null && result instanceof Map) {
                        Map serverState = (Map) result;
                        // drop documents that report themselves as superseded by the server state
                        serverState = new HashMap<String, Object>((Map) serverState);
                        // Removals apply to the copy made above, and the keys are iterated from a
                        // separate list, so entries can be removed during the loop.
                        for (String docName : new ArrayList<String>(serverState.keySet())) {
                            SettingsObserver doc = getDocuments().get(docName);
                            // Each document sees the whole server map, and true means it is
                            // dropped both from the registered documents and from this round's
                            // checks. Every name the server returns must be registered, since the
                            // lookup result is used directly.
                            boolean needsMigration = doc.restoreState((HashMap<String, Map>) serverState);
                            if (needsMigration) {
                                // stop listening, don't modify remote version marker
                                getDocuments().remove(docName);
                                serverState.remove(docName);
                            }
                        }
                        HashSet<String> docsToCheck = new HashSet(serverState.keySet());
                        // make sure we check symbol groups first
                        List<String> checkedNames = documentNames();
                        ArrayList orderedNames = new ArrayList(10);
                        for (String docName : checkedNames) {
                            if (docsToCheck.contains(docName)) {
                                orderedNames.add(docName);
                                docsToCheck.remove(docName);
                            }
                        }
                        // Example: with trades, symbolgroups2 and feeds left, the order becomes
                        // symbolgroups2 followed by trades and feeds in hash-set order.
                        orderedNames.addAll(docsToCheck);
                        // versions from server
                        for (Object docName : orderedNames) {
                            // Each server entry must be a map holding a numeric "version".
                            int serverVersion = NumberUtils.toInt((Number) ((Map) serverState.get(docName)).get("version"));
                            if (serverVersion == -1) {
                                // missing document on server, post local state to server
                                postDocument((String) docName);
                            } else {
                                String localVersionPrefId = versionKey((String) docName);
                                int localVersion = NumberUtils.toInt(AppProperties.getString(localVersionPrefId, "-1"));
                                if (serverVersion > localVersion) {
                                    // When the fetch fails the local version is left alone, so the
                                    // next poll tries again.
                                    if (tryFetchDocument((String) docName)) {
                                        // set local version == server version
                                        AppProperties.storeProperty(localVersionPrefId, String.format("%d", serverVersion));
                                    }
                                } else if ((serverVersion == localVersion) && AppProperties.getBoolean(changesPendingKey((String) docName), false)) {
                                    postDocument((String) docName);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs any exception and turns it into false.
     */
    private boolean tryFetchDocument(String docName) {
        boolean tryFetchChanges = false;
        try {
            tryFetchChanges = fetchDocument(docName);
        } catch (Exception ex) {
            Log.e("STD", "Exception updating document from server", ex);
        }
        return tryFetchChanges;
    }

    /**
     * On HTTP 200 the body goes to the document's onSettingChanged and the pending flag is
     * cleared, so the server copy replaces unsent local changes. True is returned whatever the
     * document reports. Any other status is logged and returns false.
     */
    public boolean fetchDocument(String docName) throws Exception {
        boolean tryFetchChanges = false;
        SettingsObserver doc = getDocuments().get(docName);
        String urlPattern = AppProperties.getString("cloud.document.get.urlpattern", "http://cloud.example/app/sync/document.php?action=get&doc=%s");
        String loginRequest = String.format(urlPattern, docName);
        HttpClient client = HttpClientProvider.getInstance().createClient();
        HttpGet getter = HttpClientProvider.getInstance().createGet(loginRequest);
        HttpResponse response = client.execute(getter);
        int status = response.getStatusLine().getStatusCode();
        Log.i("StdLog", String.format("SSCloud>>> StatusCode:%d for request:%s", status, urlPattern));
        if (status == 200) {
            HttpEntity entity = response.getEntity();
            String plist = HttpUtil.readString(entity);
            doc.onSettingChanged(plist, null);
            AppProperties.setBoolean(changesPendingKey(docName), false);
            tryFetchChanges = true;
        } else {
            Log.i("StdLog", String.format("SSCloud>>> Document get failed! %d", status));
        }
        return tryFetchChanges;
    }

    /**
     * The pending flag is set before anything is sent. It stays true unless the server answers 200
     * with a version, so a later poll with matching versions posts again.
     */
    public void postDocument(String docName) throws Exception {
        String localChangesPrefId = changesPendingKey(docName);
        AppProperties.setBoolean(localChangesPrefId, true);
        Log.i("StdLog", String.format("SSCloud>>> Posting doc:%s", docName));
        synchronized (this) {
            // serialize the document
            String nutty = getDocuments().get(docName).getSavedOptions(null);
            String httpPost = AppProperties.getString("cloud.document.post.url", "http://cloud.example/app/sync/document.php?action=post");
            HttpClient client = HttpClientProvider.getInstance().createClient();
            HttpPost request = HttpClientProvider.getInstance().createPost(httpPost);
            // The form fields other than "value" are taken from the pairs in this map, and the
            // serialized document is added as "value".
            Map versionDeviceMap = CollectionUtils.reverseMapOf(docName, "doc", "xyz", "versiondevice");
            List nvps = new ArrayList();
            for (Object key : versionDeviceMap.keySet()) {
                nvps.add(new BasicNameValuePair((String) key, (String) versionDeviceMap.get(key)));
            }
            nvps.add(new BasicNameValuePair("value", nutty));
            request.setEntity(new UrlEncodedFormEntity(nvps));
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            Log.i("StdLog", String.format("SSCloud>>> StatusCode:%d for request:%s", status, httpPost));
            if (status == 200) {
                // get the json response
                HttpEntity entity = response.getEntity();
                String json = HttpUtil.readString(entity);
                Map jsonMap = (Map) ValueCodec.parse(json);
                Number versionNumber = (Number) jsonMap.get("version");
                // A reply without "version" leaves the pending flag set and the local version
                // unchanged.
                if (versionNumber != null) {
                    // clear change pending marker
                    AppProperties.setBoolean(localChangesPrefId, false);
                    // mark version as just posted
                    String localVersionPrefId = versionKey(docName);
                    AppProperties.storeProperty(localVersionPrefId, String.format("%d", NumberUtils.toInt(versionNumber)));
                }
            }
        }
    }

    /**
     * Example: "trades" gives "doc.version.trades".
     */
    public String versionKey(String docName) {
        return String.format("doc.version.%s", docName);
    }

    public String changesPendingKey(String docName) {
        return String.format("doc.changespending.%s", docName);
    }


    /**
     * The period is the stored interval in seconds times 1000, so the default "30" gives 30000 ms,
     * with no initial delay. The timer is made current before scheduling so that its first tick
     * passes the check in pollTick.
     */
    public void schedulePolling() {
        Timer timer = new java.util.Timer();
        setPollTimer(timer);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                pollTick(timer);
            }
        }, 0L, NumberUtils.toLong(AppProperties.getString("sscloud.updatecheck.interval", "30")) * 1000L);
    }

    public Timer getPollTimer() {
        return pollTimer;
    }

    public void setPollTimer(Timer pollTimer) {
        this.pollTimer = pollTimer;
    }

    public HashMap<String, SettingsObserver> getDocuments() {
        return documents;
    }

    public void setDocuments(HashMap<String, SettingsObserver> documents) {
        this.documents = documents;
    }

}
