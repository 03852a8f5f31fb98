/*
 * Shows an article in one of two web views: the main view loads the page URL, and the reader view
 * shows a simplified copy built from text that injected JavaScript pulls out of that page.
 * loadUrl2 starts a page load, arms a reader timeout and starts a repeating ready-state check.
 * Page-finish callbacks and that check inject the reader script, which reports the article back
 * through the "callback" JavaScript interface to readableArticleJS. readableArticleJS fills an
 * HTML template and loads it into the reader view. The readerState field is the shared state every
 * callback tests, and setReaderState switches visible views and notifies a listener.
 * Text-to-speech buttons play the extracted text, and updateControls and the speech listener
 * expect the speak, play, pause and stop buttons to be set before any state or playback change.
 */
package com.fennevel;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.io.IOUtils;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.callbacks.RefreshableListener;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.quotes.SyncGate;
import com.fennevel.util.Analytics;
import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

/**
 * Acts as the activity's back-press handler, so a back press first leaves fullscreen video and
 * then steps back through the main web view's history.
 */
@SuppressWarnings("UnusedDeclaration")
public class WebReaderHelper implements MainActivity.BackPressHandler {

    public View getLoadingView() {
        return loadingView;
    }

    /**
     * May stay null, because the show and hide helpers check for it, but saveState reads it
     * without a check.
     */
    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * Start and Requested are the loading states tested by inReaderLoadState. Loaded means the
     * article HTML is built, Displayed means the reader view is showing, and Allowed, NoReader and
     * Disabled show the plain web page.
     */
    public enum ReaderState {
        Disabled,
        Allowed,
        Start,
        Requested,
        Loaded,
        DisplayRequested,
        Displayed,
        NoReader
    }

    /**
     * Minimum gap in milliseconds between two reader-script injections triggered by
     * loadingReadyStateJS. The default is 100.
     */
    private final static int minTimeBetweenReaderTries = AppProperties.getInt("WebReaderHelper.minimumTimeBetweenTryshowreader", 100);
    /**
     * Wait in milliseconds after an article is found before Displayed is forced if the page never
     * reports readerLoadedJS.
     */
    private final static int forceSwitchReaderTimeout = AppProperties.getInt("WebReaderHelper.forceSwitchReaderTimeout", 3000);
    /**
     * A reader load that is still in Start or Requested for the same URL after this many
     * milliseconds is given up as NoReader.
     */
    private final static int readerTimeout = AppProperties.getInt("WebReaderHelper.readerTimeout", 5000);
    /**
     * The ready-state checker re-injects the reader script at this interval while loading, after
     * first waiting the initial delay below.
     */
    private final static int readyStateCheckerInterval = AppProperties.getInt("WebReaderHelper.readyStateCheckerInterval", 200);
    private final static int readyStateCheckerInitialDelay = AppProperties.getInt("WebReaderHelper.readyStateCheckerInitialDelay", 500);

    /**
     * Drives whether the speak button shows. It needs both extracted text and a reader in Loaded
     * or Displayed.
     */
    private boolean hasReadableContent() {
        return textContent != null && (readerState == ReaderState.Displayed || readerState == ReaderState.Loaded);
    }

    private PausableTextToSpeech speechPlayer;
    /**
     * Time of the last injection allowed through loadingReadyStateJS. It is only updated when an
     * injection actually happens.
     */
    private Date lastTryShowReaderTime;

    /**
     * webView loads the real page and runs every injected script. readerView only ever receives
     * the generated article HTML.
     */
    private VideoEnabledWebView webView, readerView;
    private ProgressBar progressBar;

    private VideoEnabledWebChromeClient webChromeClient, readerChromeClient;
    private Button readerButton;

    /**
     * Refreshed when the user leaves a displayed reader or when a close-CTA element is detected,
     * so the page reloads.
     */
    private RefreshableListener articleSession;

    /**
     * Text for speech. It is reset to null by loadUrl2, and setTextContentJS keeps only the first
     * value reported after that.
     */
    private String textContent;
    private View speakButton;
    private View playButton;
    private View pauseButton;
    private View stopButton;
    private View previousButton;
    private View nextButton;
    /**
     * When null, setNextButton and setPreviousButton leave their buttons unwired, so it has to be
     * set first.
     */
    private SyncGate articleNavigator;
    private ReaderStateListener stateListener;

    /**
     * URL of the most recent loadUrl2 call. Delayed timeouts compare against it to ignore loads
     * that have since been replaced.
     */
    private String currentUrl;
    private String readerArticleHtml;
    private View loadingView;

    /**
     * Goes up by one for each article found. Each force-display timer keeps a snapshot of it so
     * that only the newest article's timer acts.
     */
    private int loadedArticleCount = 0;

    private ReaderState readerState;

    private boolean readerAllowed;
    /**
     * Set when the user taps the reader button. It makes a NoReader outcome show a toast and is
     * cleared by any final state.
     */
    protected boolean readerRequested;

    /**
     * Starts Disabled with no reader. The playback listener moves its view changes onto the UI
     * thread. Playing shows pause and stop, Paused shows play and stop, and Stopped hands off to
     * updateControls, which decides whether speak reappears.
     */
    public WebReaderHelper() {
        speechPlayer = new PausableTextToSpeech();
        setReaderState(WebReaderHelper.ReaderState.Disabled);
        setReaderAllowed(true);
        speechPlayer.setListener(new PausableTextToSpeech.StateListener() {
            @Override
            public void onStateChanged(PausableTextToSpeech.PlaybackState oldState, final PausableTextToSpeech.PlaybackState newState) {
                AppContext.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(newState == PausableTextToSpeech.PlaybackState.Playing) {
                            speakButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.GONE);
                            pauseButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.VISIBLE);
                        } else if(newState == PausableTextToSpeech.PlaybackState.Paused) {
                            speakButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                        } else if(newState == PausableTextToSpeech.PlaybackState.Stopped) {
                            updateControls();
                        }
                    }
                });
            }
        });
    }

    /**
     * Resets the controls to the idle set, showing at most the speak button. It also stops any
     * speech once readable content is gone, so leaving the reader silences playback.
     */
    public void updateControls() {
        boolean visible = hasReadableContent();
        if(!visible) {
            speechPlayer.stop();
        }
        speakButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
    }

    public void refreshControls() {
        updateControls();
    }

    /**
     * The click moves the navigator and then refreshes both arrows. Because updatePlaybackButtons
     * touches both, the previous button must also be set before this is clicked.
     */
    public void setNextButton(View v) {
        if(articleNavigator != null) {
            nextButton = v;
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    articleNavigator.next();
                    updatePlaybackButtons();
                }
            });
            nextButton.setEnabled(articleNavigator.hasNext());
        }

    }

    public void setPreviousButton(View v) {
        if(articleNavigator != null) {
            previousButton = v;
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    articleNavigator.previous();
                    updatePlaybackButtons();
                }
            });
            previousButton.setEnabled(articleNavigator.hasPrevious());
        }
    }

    /**
     * Re-reads hasNext and hasPrevious after a move, so an arrow turns off at either end of the
     * list.
     */
    private void updatePlaybackButtons() {
        nextButton.setEnabled(articleNavigator.hasNext());
        previousButton.setEnabled(articleNavigator.hasPrevious());
    }

    /**
     * The tap goes through onReaderTimerTick to speakStoredText. Nothing is spoken while
     * textContent is null.
     */
    public void setSpeakButton(View v) {
        speakButton = v;
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebReaderHelper.this.onReaderTimerTick(this);
                Analytics.trackEventWithLabel("PhoneWebViewer", "Speak Content", null);
            }
        });
    }

    public void setStopButton(View v) {
        stopButton = v;
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speechPlayer.stop();
            }
        });
    }

    public void setPlayButton(View v) {
        playButton = v;
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speechPlayer.resume();
            }
        });
    }

    public void setPauseButton(View v) {
        pauseButton = v;
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speechPlayer.pause();
            }
        });
    }

    /**
     * Marks the request as coming from the user before toggling, so a failed extraction produces a
     * toast instead of failing silently.
     */
    public void setReaderButton(Button v) {
        readerButton = v;
        readerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                readerRequested = true;
                onReaderRequested(this);
            }
        });
    }

    public void setReaderWebView(VideoEnabledWebView v, View videoClipView, ViewGroup fullscreenViewContainer) {
        readerView = v;
        readerView.addJavascriptInterface(this, "callback");
        readerChromeClient = new VideoEnabledWebChromeClient(videoClipView, fullscreenViewContainer);
        configureFullscreen(readerChromeClient);
        readerView.setWebChromeClient(readerChromeClient);
    }

    /**
     * Entering fullscreen adds the FULLSCREEN and KEEP_SCREEN_ON window flags and, on API 14 or
     * later, low-profile system UI. Leaving clears exactly those two flags and makes the system UI
     * visible again.
     */
    private void configureFullscreen(VideoEnabledWebChromeClient chromeClient) {
        chromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean isFullscreen) {
                if (isFullscreen) {
                    WindowManager.LayoutParams attrs = getActivityWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivityWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        getActivityWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    WindowManager.LayoutParams attrs = getActivityWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivityWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        getActivityWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }

            }
        });
    }

    protected Window getActivityWindow() {
        return AppContext.getInstance().getWindow();
    }

    /**
     * Returns false only when neither chrome client consumes the press and web history cannot be
     * used, so the activity then handles it. History is only walked in the idle states, so a back
     * press during a reader load or display is not used to go back.
     */
    @Override
    public boolean handleBackPress() {
        boolean handled = true;
        // The chrome clients get the back press first (fullscreen video)
        if((webChromeClient == null || !webChromeClient.onBackPressed()) && (readerChromeClient == null || !readerChromeClient.onBackPressed())) {
            if(isIdleState() && webView.canGoBack()) {
                webView.goBack();
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * The idle states are the ones where the plain web page is what the user sees.
     */
    private boolean isIdleState() {
        return Arrays.asList(ReaderState.Disabled, ReaderState.NoReader, ReaderState.Allowed).contains(getReaderState());
    }

    /**
     * The main view's chrome client updates the progress bar only while the reader is not
     * displayed, hiding it at 100. Each change is also passed to onWebProgress.
     */
    public void setWebView(VideoEnabledWebView v, View videoClipView, ViewGroup fullscreenViewContainer) {
        webView = v;
        webView.addJavascriptInterface(this, "callback");
        webChromeClient = new VideoEnabledWebChromeClient(videoClipView, fullscreenViewContainer) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (WebReaderHelper.this.readerState != ReaderState.Displayed) {
                    WebReaderHelper.this.progressBar.setProgress(newProgress);
                    WebReaderHelper.this.progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);

                    WebReaderHelper.this.onWebProgress(view, newProgress);
                }
            }
        };
        configureFullscreen(webChromeClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient() {

            // Loads every link in this same view and returns true, so navigation never leaves the
            // app's web view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            // Stops the load on any reported error. The reader timeout then decides the reader
            // outcome.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.stopLoading();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            // Ignores finish events whose URL differs from the view's current URL, so only the
            // page actually being shown triggers reader handling.
            @Override
            public void onPageFinished(WebView view, String url) {
                if(view != null && view.getUrl() != null && view.getUrl().equals(url)) {
                    WebReaderHelper.this.onPageFinished2(view, url);
                }
            }
        });
    }

    /**
     * Read from AppProperties on each call. The readerAllowed field is not consulted.
     */
    public boolean isReaderAllowed() {
        return AppProperties.getBoolean("article.allowReader", true);
    }

    public boolean isReaderEnabledForUser() {
        return isReaderAllowed() && AppProperties.getBoolean("article.readerEnabledUser", true);
    }

    /**
     * If the reader is enabled and automatic use is on, this goes to Start, so extraction begins
     * as the page loads. If enabled but manual, it goes to Allowed, and otherwise to Disabled.
     */
    public void applyReaderSetting() {
        if(isReaderEnabledForUser()) {
            setReaderState(PhoneWebviewerFragment.isUseReaderAutomatically() ? ReaderState.Start : ReaderState.Allowed);
        } else {
            setReaderState(ReaderState.Disabled);
        }
    }

    /**
     * The label is "Reader" only in Allowed and NoReader. Every other state, Disabled included,
     * shows "Web". The text is compared first so that an unchanged label is not set again.
     */
    public void updateReaderButtonText() {
        if((getReaderButton() != null)) {
            String newButtonText = (getReaderState() == ReaderState.Allowed || getReaderState() == ReaderState.NoReader) ? "Reader" : "Web";
            if(!newButtonText.equals(getReaderButton().getText())) {
                getReaderButton().setText(newButtonText);
            }
        }
    }

    /**
     * The field and the listener call happen at once on the calling thread, which may be a
     * JavaScript bridge thread, while view changes are posted to the UI thread. Setting the
     * current state again does nothing. For example, Start to Requested hides both views behind
     * the loading indicator, and Requested to Loaded shows the reader view.
     */
    public void setReaderState(final ReaderState state) {
        final ReaderState oldState = this.readerState;

        this.readerState = state;

        if(oldState != state) {
            if(stateListener != null) {
                stateListener.onStateChanged(oldState, state);
            }

            // Only a reader the user explicitly asked for gets the failure toast. getWebView must
            // already be set here.
            if(readerRequested && state == ReaderState.NoReader) {
                readerRequested = false;
                Toast.makeText(getWebView().getContext(), "Reader unavailable for this article", Toast.LENGTH_SHORT).show();
            }

            Log.i("WebReaderHelper", "setReaderState " + state);
            AppContext.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshReaderButton();
                    // Both web views stay hidden while loading, so neither a half-built page nor a
                    // stale article shows through.
                    if (inReaderLoadState()) {
                        setWebViewVisible(readerView, false);
                        setWebViewVisible(getWebView(), false);
                        showLoadingIndicator();
                    } else {
                        if (state == ReaderState.Loaded) {
                            setWebViewVisible(readerView, true);
                            setWebViewVisible(getWebView(), false);
                            hideLoadingIndicator();
                        } else if (state == ReaderState.Allowed) {
                            speechPlayer.stop();
                            setWebViewVisible(readerView, false);
                            setWebViewVisible(getWebView(), true);
                            hideLoadingIndicator();
                        } else if (state == ReaderState.NoReader || state == ReaderState.Displayed || state == ReaderState.Disabled) {
                            readerRequested = false;
                            boolean isReader = state == ReaderState.Displayed;
                            if (isReader) {
                                progressBar.setVisibility(View.GONE);
                                Analytics.trackEventWithLabel("WebReader", "Displayed", "Reader");
                            } else {
                                Analytics.trackEventWithLabel("WebReader", "Displayed", "Web");
                            }
                            setWebViewVisible(readerView, isReader);
                            setWebViewVisible(getWebView(), !isReader);
                            hideLoadingIndicator();
                        }
                    }
                }
            });
        }

    }

    /**
     * The flag chooses VISIBLE or INVISIBLE. INVISIBLE keeps the view's layout space, so switching
     * views does not reflow the screen.
     */
    public void setWebViewVisible(WebView view, boolean isReader) {
        if(view != null) {
            view.setVisibility(isReader ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Works as a toggle. Any loading or Loaded state cancels to Allowed. Displayed goes to Allowed
     * and refreshes the session so the page reloads. Any idle state sets Start and then injects at
     * once through startReaderLoad, which moves to Requested. The timeout is armed because
     * Requested still counts as loading.
     */
    public void onReaderRequested(Object sender) {
        if (Arrays.asList(ReaderState.Start, ReaderState.Requested, ReaderState.Loaded, ReaderState.DisplayRequested)
                .contains(getReaderState())) {
            setReaderState(ReaderState.Allowed);
        } else if(getReaderState() == ReaderState.Displayed) {
            setReaderState(ReaderState.Allowed);
            getArticleSession().refresh();
        } else {
            setReaderState(ReaderState.Start);
            startReaderLoad();
            scheduleLoadTimeout(currentUrl);
        }
    }

    public void showLoadingIndicator() {
        if(getLoadingView() != null) {
            getLoadingView().setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingIndicator() {
        if(getLoadingView() != null) {
            getLoadingView().setVisibility(View.GONE);
        }
    }

    public void speakStoredText() {
        if (textContent != null) {
            speechPlayer.startSpeaking(textContent);
        }
    }

    /**
     * Called by page script to speak arbitrary text directly, without touching textContent.
     */
    @JavascriptInterface
    public void speakTextContentJS(String textToSpeak) {
        speechPlayer.startSpeaking(textToSpeak);
    }

    /**
     * Keeps only the first text reported after loadUrl2 cleared it. Later reports are only logged.
     */
    @JavascriptInterface
    public void setTextContentJS(String textContent) {
        if (this.textContent == null) {
            setTextContent(textContent);
        } else {
            Log.i("WebReaderHelper", textContent);
        }
    }

    /**
     * Setting null clears the text without touching the controls. A non-null value refreshes them
     * on the UI thread so the speak button can appear.
     */
    public void setTextContent(String textContent) {
        this.textContent = textContent;
        if (this.textContent != null) {
            AppContext.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateControls();
                }
            });
        }
    }

    @JavascriptInterface
    public void readerLoadedJS() {
        markReaderLoaded();
    }

    @JavascriptInterface
    public void logJS(String message) {
        Log.i("WebReaderHelper", String.format("UIWebView console: %s", message));
    }

    /**
     * Only acts from Loaded. After 100 ms it checks the state again on the UI thread, so a cancel
     * to Allowed in that gap wins over showing the reader.
     */
    public void markReaderLoaded() {
        Log.i("WebReaderHelper", "markReaderLoaded state:" + getReaderState());
        if (getReaderState() == ReaderState.Loaded) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppContext.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getReaderState() == ReaderState.Loaded) {
                                setReaderState(ReaderState.Displayed);
                            }
                        }
                    });
                }
            }, 100);

        }
    }

    /**
     * Reached from the speak button, and it just speaks the stored text.
     */
    public void onReaderTimerTick(Object sender) {
        speakStoredText();
    }

    public void refreshReaderButton() {
        updateReaderButtonText();
    }

    /**
     * Tests the main view's current host, not the url argument. Pages whose host contains
     * "readability.com" get a configurable cleanup script. Any other page is asked to report its
     * readyState and body child count back to webViewDidFinishLoad_ReadStateJS. If the URL cannot
     * be parsed, nothing is injected.
     */
    public void onPageFinished2(WebView webView, String url) {
        Log.i("WebReaderHelper", "webViewDidFinishLoad!");
        try {
            boolean isReadability = new URL(getWebView().getUrl()).getHost().indexOf("readability.com") > -1;

            if (isReadability) {
                evaluateScript(AppProperties.getString("readabilityPageCleanupJS", "$('#nav-home').remove();" +
                        "$('#nav-share').remove();" +
                        "$('footer').remove();"));
            } else {
                if (Log.isLoggable("WebReaderHelper", Log.INFO)) {
                    Log.i("WebReaderHelper", "webViewDidFinishLoad: " + url);
                }
                evaluateScript("callback.webViewDidFinishLoad_ReadStateJS(document.readyState, document.body.children.length)");
            }
        } catch(MalformedURLException me) { }
    }

    /**
     * Starts extraction only from Start and only when the body has children and readyState is
     * "interactive" or "complete". For example, "loading" with 12 children is ignored.
     */
    @JavascriptInterface
    public void webViewDidFinishLoad_ReadStateJS(String readyState, int length) {
        if (getReaderState() == ReaderState.Start && length > 0 && Arrays.asList("interactive", "complete").contains(readyState)) {
            Log.i("WebReaderHelper", "tryShowReader webViewDidFinishLoad_ReadStateJS, bodyChildCount:" + length);
            startReaderLoad();
        }
    }

    /**
     * Only injects in Start and never changes state. With the default gap of 100 ms, a call 60 ms
     * after the last injection is skipped, while one 150 ms after goes ahead and resets the
     * timestamp.
     */
    @JavascriptInterface
    public void loadingReadyStateJS(String state) {
        if(Log.isLoggable("WebReaderHelper", Log.INFO)) {
            Log.i("WebReaderHelper", "loadingReadyStateJS: " + state);
        }

        if (getReaderState() == ReaderState.Start) {
            if (lastTryShowReaderTime != null && !lastTryShowReaderTime.before(new Date(new Date().getTime() - minTimeBetweenReaderTries))) {
                Log.i("WebReaderHelper", "loadingReadyStateJS: lastTryShowReader isn't old enough! Skipping...");
            } else {
                lastTryShowReaderTime = new Date();
                evaluateScript(buildTryShowReaderJS());
            }
        }
    }

    /**
     * The state moves to Requested before injecting, so the script's inReaderLoadState guard still
     * sees a loading state when it runs.
     */
    public void startReaderLoad() {
        setReaderState(ReaderState.Requested);
        evaluateScript(buildTryShowReaderJS());
    }

    /**
     * Built once and then reused for every injection. loadUrl2 builds it early on a background
     * thread so the first injection does not have to read the assets.
     */
    private static String cachedReaderScript;

    /**
     * Joins, in order, a log call, a configurable close-CTA detector, Readability.js,
     * MakeReadable.js, and a closing guard. The guard reports makeReadableArticle() only while
     * Java still reports a loading state and the body is not empty. An asset that fails to load
     * adds empty text.
     */
    public static String buildTryShowReaderJS() {
        if(cachedReaderScript == null) {
            Log.i("WebReaderHelper", "getTryShowReaderJS loading...");
            String readabilityScriptText = readAssetText("Readability.js");
            String makeReadableScriptText = readAssetText("MakeReadable.js");

            cachedReaderScript = "callback.logJS('From JS: Trying to make readbable... body children length ' + document.body.children.length);\n" +
                    AppProperties.getString("closeYahooCta", "var closeCta = document.getElementById(\"close_cta\");\n" +
                            "if(closeCta != null) {\n" +
                            "  callback.closeCtaDetected(closeCta.getAttribute(\"href\"));\n" +
                            "}\n" +
                            "\n") +
                    // Inject Readability.js into the page
                    readabilityScriptText + "\n" +
                    makeReadableScriptText +
                    "\nif(callback.inReaderLoadState() && document.body.children.length > 0) { " +
                    " callback.readableArticleJS(makeReadableArticle(), document.readyState); }";

            Log.i("WebReaderHelper", "getTryShowReaderJS done.");
        }
        return cachedReaderScript;
    }

    /**
     * Runs on the UI thread. It stops the current load and asks the article session to refresh.
     */
    @JavascriptInterface
    public void closeCtaDetected(String url) {
        AppContext.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().stopLoading();
                getArticleSession().refresh();
            }
        });
    }

    /**
     * Ignored outside Start and Requested, so late reports after a cancel or timeout do nothing. A
     * result that ValueCodec parses as a Map counts as an article.
     */
    @JavascriptInterface
    public void readableArticleJS(String articleString, String readyState) {
        Log.i("WebReaderHelper", "readableArticleJS ~ readyState:" + readyState);
        if (inReaderLoadState()) {
            Object article = ValueCodec.parse(articleString);
            boolean foundArticle = (article instanceof Map<?, ?>);
            Log.i("WebReaderHelper", "readableArticleJS ~ mapFound: " + foundArticle);
            if (foundArticle) {
                // Bumping the counter makes any earlier article's force-display timer stand down.
                loadedArticleCount++;
                Log.i("WebReaderHelper", "readableArticleJS: Article Found!");
                final Map<String, Object> articleMap = (Map<String, Object>) article;

                String articleTemplate = loadTemplate("aboutReader", "html");

                String message = "";

                // The host comes from the article's "uri" map and becomes the shown domain.
                Map<String, Object> uriMap = (Map<String, Object>) articleMap.get("uri");
                String domain = toStringOrEmpty(uriMap.get("host"));

                String textContent = toStringOrEmpty(articleMap.get("content"));

                String prefix = "www.";
                if (domain.startsWith(prefix)) {
                    domain = domain.substring(prefix.length());
                }

                // Fills the placeholders in the aboutReader.html template. Content goes in as
                // HTML, while byline, title and domain are HTML-encoded.
                String content = StringUtils.replace(articleTemplate, "%MESSAGE%", message);
                content = StringUtils.replace(content, "%CONTENT%", textContent);
                content = StringUtils.replace(content, "%CREDITS%", TextUtils.htmlEncode(toStringOrEmpty(articleMap.get("byline"))));
                content = StringUtils.replace(content, "%TITLE%", TextUtils.htmlEncode(toStringOrEmpty(articleMap.get("title"))));
                content = StringUtils.replace(content, "%DOMAIN%", TextUtils.htmlEncode(domain));
                final String articleHtml = content;

                // Loaded is set before the HTML is loaded, so the UI update makes the reader view
                // visible for the incoming article.
                setReaderState(ReaderState.Loaded);

                readerArticleHtml = content;

                // Both posts go to the same handler in order, so the main view's load is stopped
                // before the article HTML goes into the reader view.
                Handler h = new Handler();

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getWebView().stopLoading();
                            }
                        });
                    }
                });

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        loadHtmlInto(articleHtml, readerView);
                    }
                });

                // Only force the switch if no newer article was found meanwhile
                final int loadCount = loadedArticleCount;
                // If the page never calls readerLoadedJS, this moves to Displayed after
                // forceSwitchReaderTimeout and loads the HTML again. It does so only if the state
                // is still Loaded and no newer article arrived: a timer that captured 3 does
                // nothing once the count is 4.
                Handler dh = new Handler();
                dh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean stillSameCall = loadCount == loadedArticleCount;
                        if(getReaderState() == ReaderState.Loaded && stillSameCall) {
                            Log.i("WebReaderHelper", "WARNING: Forcing mark as displayed after timeout!");
                            setReaderState(ReaderState.Displayed);
                            loadHtmlInto(articleHtml, readerView);
                        }
                    }
                }, forceSwitchReaderTimeout);

            } else if (readyState.equals("interactive")) {
                // Only a non-article result at "interactive" gives up. A result at any other
                // readyState leaves the state alone, so a later injection can still succeed.
                setReaderState(ReaderState.NoReader);
            }
        }
    }

    /**
     * Does nothing here. It is called with each progress value while the reader is not displayed.
     */
    public void onWebProgress(WebView view, int newProgress) {
    }

    /**
     * Posted to the UI thread because loading into a WebView has to happen there.
     */
    private void loadHtmlInto(final String articleHtml, final WebView someWebView) {
        AppContext.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No base URL: the article's markup comes from the web and gets no local-file origin.
                someWebView.loadDataWithBaseURL(null, articleHtml, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Builds the asset name as name plus extension, so ("aboutReader", "html") reads
     * "aboutReader.html".
     */
    public String loadTemplate(String fileName, String extension) {
        return readAssetText(fileName + "." + extension);
    }

    /**
     * Decodes the asset as UTF-8. On an IOException it logs the stack trace and returns an empty
     * string, so callers never get null.
     */
    private static String readAssetText(String assetName) {
        AssetManager assetMgr = AppContext.getInstance().getAssets();
        InputStream assetInputStream = null;

        String text = "";
        try {
            assetInputStream = assetMgr.open(assetName);
            StringWriter writer = new StringWriter();
            IOUtils.copy(assetInputStream, writer, Charset.forName("UTF-8"));
            IOUtils.closeQuietly(assetInputStream);
            text = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Always runs in the main web view, never the reader view. On KitKat or later it uses
     * evaluateJavascript. Older versions wrap the code in a function inside a javascript: URL, so
     * its top-level variables stay local.
     */
    public void evaluateScript(final String js) {
        AppContext.getInstance().runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWebView().evaluateJavascript(js, null);
                } else {
                    getWebView().loadUrl("javascript:(function(){" + js + "})()");
                }
            }
        });
    }

    /**
     * Returns "" for null, which keeps the template replacements and the startsWith check free of
     * nulls.
     */
    public String toStringOrEmpty(Object obj) {
        String value = "";
        if (obj != null) {
            value = obj.toString();
        }
        return value;
    }

    public RefreshableListener getArticleSession() {
        return articleSession;
    }

    public void setArticleSession(RefreshableListener articleSession) {
        this.articleSession = articleSession;
    }

    public ReaderState getReaderState() {
        return readerState;
    }

    public WebView getWebView() {
        return webView;
    }

    public Button getReaderButton() {
        return readerButton;
    }

    public void setReaderAllowed(boolean isReaderAllowed) {
        this.readerAllowed = isReaderAllowed;
    }

    /**
     * Clears the spoken text and blanks both views before the new page loads. The timeout is armed
     * only if the state already shows a load, such as Start from applyReaderSetting. A null URL
     * just leaves both views blank.
     */
    public void loadUrl2(String url) {
        setTextContent(null);
        readerView.loadUrl("about:blank");
        webView.loadUrl("about:blank");

        currentUrl = url;
        if (url != null) {
            getWebView().loadUrl(url);
            scheduleLoadTimeout(url);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    WebReaderHelper.buildTryShowReaderJS();
                }
            }).start();

            scheduleReadyStateCheck();
        }
    }

    /**
     * Armed only when a reader load is under way at call time. When it fires, it gives up only if
     * the load is still running for the same URL. For example, with the default 5000 ms, a switch
     * to URL B at 3000 ms makes A's timer do nothing.
     */
    public void scheduleLoadTimeout(final String url) {
        boolean inReaderLoadState = inReaderLoadState();
        Log.i("WebReaderHelper", "addReaderLoadTimeout inReaderLoadState:" + inReaderLoadState);

        if (inReaderLoadState) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean stillSameLoad = url.equals(currentUrl);
                    boolean stillLoadingReader = inReaderLoadState();
                    Log.i("WebReaderHelper", "addReaderLoadTimeout LoadTimeout! state:" + getReaderState() + " inReaderLoadState:" + stillLoadingReader);
                    if (stillLoadingReader && stillSameLoad) {
                        Log.i("WebReaderHelper", "Article reader timed out!!!");
                        setReaderState(ReaderState.NoReader);
                    }
                }
            }, readerTimeout);
        }
    }

    /**
     * Also exposed to page script, so the injected guard can skip reporting once Java has left the
     * loading states.
     */
    @JavascriptInterface
    public boolean inReaderLoadState() {
        ReaderState state = getReaderState();
        return state == ReaderState.Start || state == ReaderState.Requested;
    }

    /**
     * Injects while loading and then checks again after the interval, repeating only while still
     * loading. With the defaults, injections come at about 500, 700, 900 ms and so on until the
     * state changes.
     */
    private Runnable readyStateChecker = new Runnable() {
        @Override
        public void run() {
            if (inReaderLoadState()) {
                Log.i("WebReaderHelper", "readyStateChecker: About to call tryShowReader...");
                evaluateScript(buildTryShowReaderJS());
            } else {
                Log.i("WebReaderHelper", "readyStateChecker: Left START state");
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (inReaderLoadState()) {
                        Log.i("WebReaderHelper", "Checking again: readyStateChecker");
                        readyStateChecker.run();
                    }
                }
            }, readyStateCheckerInterval);
        }
    };

    /**
     * Starts the checker after the initial delay. If loading has already ended by then, it logs
     * once and stops.
     */
    public void scheduleReadyStateCheck() {
        Log.i("WebReaderHelper", "checkReadyStateWhileLoading");
        new Handler().postDelayed(readyStateChecker, readyStateCheckerInitialDelay);
    }

    /**
     * Shuts the speech player down and blanks both views. The reader state is left unchanged.
     */
    public void resetReader() {
        speechPlayer.shutdown();
        readerView.loadUrl("about:blank");
        webView.loadUrl("about:blank");
    }

    /**
     * Stores whether the loading view and the main web view were visible. Both must be set before
     * this is called.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("hudVisible", loadingView.getVisibility() == View.VISIBLE);
        outState.putBoolean("webVisible", getWebView().getVisibility() == View.VISIBLE);
    }

    /**
     * Called synchronously inside setReaderState, on whatever thread changed the state, before the
     * UI updates are posted.
     */
    public interface ReaderStateListener {
        public void onStateChanged(ReaderState oldState, ReaderState newState);
    }

    /**
     * Must come before setNextButton and setPreviousButton, which skip wiring while this is null.
     */
    public void setArticleNavigator(SyncGate articleNavigator) {
        this.articleNavigator = articleNavigator;
    }

    public void setStateListener(ReaderStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

}
