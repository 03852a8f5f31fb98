/*
 * Shows a news article on phones in a page web view and a reader web view, with ads, share, back
 * and previous/next article controls. Callers set the URL, title and list position before the view
 * is built; setUrl marks a load as pending. onCreateView either reuses a view and WebReaderHelper
 * kept in the AppState singleton or inflates and wires new ones. It then installs the reader-state
 * listener, the refresh callback that loads the URL, and the buttons, and loads the URL if one is
 * pending. Article navigation moves selectedIndex, swaps url and title, blanks the page and
 * triggers that same refresh.
 */
package com.fennevel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennevel.WebReaderHelper.ReaderState;
import com.fennevel.WebReaderHelper.ReaderStateListener;
import com.fennevel.ads.AdDisplayHelper;
import com.fennevel.ads.AdProviderFactory;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.callbacks.RefreshableListener;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.FeedNewsEntry;
import com.fennevel.ssgen.commonobjc.quotes.SyncGate;
import com.fennevel.ssgen.commonobjc.quotes.TradeSampler;
import com.fennevel.util.Analytics;

import java.net.URI;

import name.cpr.VideoEnabledWebView;

/**
 * While shown, it is both the activity's back-press handler and the pop callback for the
 * back-stack entry tagged PhoneWebviewer.
 */
public class PhoneWebviewerFragment extends Fragment implements MainActivity.BackPressHandler, FragmentPopListener.PopCallback {

    // Views
    private View rootView;
    /**
     * Owns the page and reader web views, their buttons and the progress bar. When view caching is
     * on, the same instance is shared with later fragments through AppState.session.
     */
    private WebReaderHelper webViewer;

    // Data
    private String url;
    private String title;
    /**
     * The value -1 means no list position is known. Only other values install the article
     * navigator or are written to the saved state.
     */
    private int selectedIndex = -1;
    /**
     * Set by setUrl and cleared once the load starts in onCreateView. While true it also stops
     * onCreateView from reusing the cached view.
     */
    private boolean pendingLoad;
    /**
     * Listener returned by addIapListener, kept so setupAds and onDestroyView can remove it again.
     */
    private Listener adSession;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the IAP listener tied to this view, so it does not outlive the view.
        AdDisplayHelper.removeIapListener(adSession);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putString("title", title);
        outState.putBoolean("useCachedWebview", true);
        // Saved only when set, which is why restoring checks containsKey and otherwise keeps -1.
        if (selectedIndex != -1)
            outState.putInt("lastSelectedIndexPath", selectedIndex);

        if (webViewer != null) {
            // The helper writes its own state into the same bundle.
            webViewer.saveState(outState);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Returns false when no helper exists yet, so the activity handles the back press itself.
        return webViewer != null && webViewer.handleBackPress();
    }

    @Override
    public void onPopped() {
        // Resets the reader and drops this fragment as back handler, so later back presses no
        // longer reach it.
        webViewer.resetReader();
        ((MainActivity) AppContext.getActivity()).setBackPressHandler(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Lets the page follow the device's rotation while it is shown.
        AppContext.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Prepare listener for popping
        FragmentPopListener.listenForPop(this, getFragmentManager(), "PhoneWebviewer");
        // Back presses reach this fragment first, so the page history is walked before it pops.
        ((MainActivity) AppContext.getActivity()).setBackPressHandler(this);

        // Pull up reusable objects from the app state
        View cachedView = AppState.getInstance().getView();
        // Null on first open, and stays null while caching is off, because the helper is only
        // stored there when caching is enabled.
        WebReaderHelper cachedHelper = AppState.getInstance().session;

        // A failure to report the screen is caught, so it cannot stop the view from being built.
        try {
            Analytics.setScreenName("PhoneWebviewer");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On re-creation, the bundle's values replace any url or title set earlier.
        if (savedInstanceState != null) {

            url = savedInstanceState.getString("url");
            title = savedInstanceState.getString("title");
            if (savedInstanceState.containsKey("lastSelectedIndexPath")) {
                selectedIndex = savedInstanceState.getInt("lastSelectedIndexPath");
            }
        }

        // Reuses the cache only when caching is on, no new URL is pending, and both view and
        // helper exist. For example, reopening after setUrl(b) makes pendingLoad true, so a fresh
        // view is inflated and b is loaded.
        if (isViewCachingEnabled() && !pendingLoad && cachedView != null && cachedHelper != null) {
            // Using Cache

            if(cachedView.getParent() != null) {
                ((ViewGroup)cachedView.getParent()).removeView(cachedView);
            }

            // The cached view was detached from its old parent just above, because a view that
            // already has a parent cannot be added to another container.
            rootView = cachedView;
            webViewer = cachedHelper;

            // Always refresh ads
            setupAds();

        } else {
            // Not Using Cache

            pendingLoad = (url != null);

            // pendingLoad was just set from url, so a preset or restored URL loads into the fresh
            // view, and a null url loads nothing. The inflated view is stored in AppState even
            // when caching is off.
            rootView = inflater.inflate(R.layout.phone_webviewer, container, false);
            AppState.getInstance().setView(rootView);

            // Ads
            setupAds();

            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            final VideoEnabledWebView webView = (VideoEnabledWebView) rootView.findViewById(R.id.webview);
            VideoEnabledWebView readerView = (VideoEnabledWebView) rootView.findViewById(R.id.readerWebview);
            View nonVideoLayout = rootView.findViewById(R.id.root_webcomponents);
            ViewGroup videoLayout = (ViewGroup) rootView.findViewById(R.id.videoLayout);

            // Both web views get identical settings.
            configureWebSettings(webView);
            configureWebSettings(readerView);

            webViewer = new WebReaderHelper();

            if(isViewCachingEnabled()) {
                AppState.getInstance().session = webViewer;
            }

            // Both web views share the same non-video and video containers.
            webViewer.setWebView(webView, nonVideoLayout, videoLayout);
            webViewer.setReaderWebView(readerView, nonVideoLayout, videoLayout);
            webViewer.setProgressBar(progressBar);
            webViewer.setReaderButton((Button) rootView.findViewById(R.id.readerButton));
            webViewer.setSpeakButton((View) rootView.findViewById(R.id.speakButton));
            webViewer.setStopButton((View) rootView.findViewById(R.id.stopButton));
            webViewer.setPlayButton((View) rootView.findViewById(R.id.playButton));
            webViewer.setPauseButton((View) rootView.findViewById(R.id.pauseButton));
            webViewer.setLoadingView((View) rootView.findViewById(R.id.loadingPane));

            // Called only after all buttons are attached, so every control gets its initial state.
            webViewer.refreshControls();

            TextView titleText = (TextView) rootView.findViewById(R.id.pageTitle);
            titleText.setText(title);

            webViewer.applyReaderSetting();
        }

        // Installed on both paths, so even a cached helper reports to closures that use this
        // instance's rootView.
        webViewer.setStateListener(new ReaderStateListener() {
            @Override
            public void onStateChanged(final ReaderState oldState, final ReaderState newState) {
                // Toggle the ad area depending on the reader state
                if(!TradeSampler.getInstance().isTradeAllowed() && !AppProperties.getBoolean("PhoneWebviewer.showAdsInWebview", false)) {
                    // Posts the changes to the UI thread, because views may only be changed there.
                    // The ad area is toggled only when trading is not allowed and showAdsInWebview
                    // is false.
                    AppContext.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean newStateIsFailure = (newState == ReaderState.NoReader);

                            boolean newStateIsSuccess = (newState == ReaderState.Allowed);

                            boolean oldStateWasLoading = (oldState == ReaderState.Start || oldState == ReaderState.Requested || oldState == ReaderState.Loaded || oldState == ReaderState.DisplayRequested || oldState == ReaderState.Displayed);
                            boolean newStateIsLoading = (newState == ReaderState.Start || newState == ReaderState.Requested || newState == ReaderState.Loaded || newState == ReaderState.DisplayRequested || newState == ReaderState.Displayed);

                            // NoReader and Allowed hide the ad area. The ad provider is reset only
                            // while no detail pane is shown.
                            if (newStateIsFailure || newStateIsSuccess) {
                                rootView.findViewById(R.id.adElementsContainer).setVisibility(View.GONE);
                                if (!DetailPaneChecker.isDetailPaneShown(AppContext.getActivity()))
                                    AdProviderFactory.getAdProvider().reset();

                            } else if (newStateIsLoading) {
                                rootView.findViewById(R.id.adElementsContainer).setVisibility(View.VISIBLE);

                                // Ads are set up again only on entering loading from a non-loading
                                // state. For example, Allowed to Start reloads ads, but Requested
                                // to Loaded does not.
                                if (!oldStateWasLoading) {
                                    setupAds();
                                }
                            }
                        }
                    });
                }
            }
        });

        // The refresh callback loads the current url into the helper's page web view.
        attachReaderCallback(webViewer.getWebView());

        setupArticleNavigation();
        setupBackButton();
        setupShareButton();

        WebView rootWebView = (WebView) rootView.findViewById(R.id.webview);

        // Load the pending URL, if any
        if (pendingLoad){
            // Cleared before loading, so a later onCreateView can reuse the cached view.
            pendingLoad = false;
            loadArticle(rootWebView);
        }

        return rootView;
    }

    private boolean isViewCachingEnabled() {
        // Caching is on when the property is absent.
        return AppProperties.getBoolean("PhoneWebviewer.cacheViews", true);
    }

    /**
     * Each call removes the previous IAP listener before replacing adSession.
     */
    public void setupAds() {
        if (adSession != null) {
            AdDisplayHelper.removeIapListener(adSession);
        }
        // Both calls get the same placement name and container ids, so the listener governs the
        // same ad slots that were just filled.
        AdDisplayHelper.showAdIfEligible(
                "phoneWebViewer",
                rootView,
                R.id.adViewGetStockSpy,
                R.id.adContainer,
                R.id.fbAdViewContainer,
                null
        );

        adSession = AdDisplayHelper.addIapListener(
                "phoneWebViewer",
                rootView,
                R.id.adViewGetStockSpy,
                R.id.adContainer,
                R.id.fbAdViewContainer,
                null
        );
    }

    public void setupArticleNavigation() {
        // The navigator is installed only when the list position is known, but the previous and
        // next buttons are always handed to the helper.
        if (selectedIndex != -1) {
            webViewer.setArticleNavigator(createArticleNavigator());
        }

        webViewer.setPreviousButton((View) rootView.findViewById(R.id.prevArticle));
        webViewer.setNextButton(rootView.findViewById(R.id.nextArticle));
    }

    public void setupBackButton() {
        rootView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the entry reaches onPopped through the listener registered in
                // onCreateView.
                getFragmentManager().popBackStack();
            }
        });
    }

    public void attachReaderCallback(final WebView webView) {
        // refresh reads this.url only when it runs, so a setUrl made before a refresh loads the
        // new address.
        webViewer.setArticleSession(new RefreshableListener() {

            @Override
            public void refresh() {
                loadArticle(webView);
            }
        });
    }

    public void setupShareButton() {
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                // The chooser gets a plain-text share of the URL, plus an extra ACTION_VIEW entry
                // that opens the same URL in a browser.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, url.toString());
                Intent chooserIntent = Intent.createChooser(sharingIntent, "Share URL");
                Intent openInBrowserIntent = new Intent(Intent.ACTION_VIEW);
                openInBrowserIntent.setData(Uri.parse(url));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{openInBrowserIntent});
                startActivity(chooserIntent);

            }
        });
    }

    /**
     * Navigation against the activity's symbol list. hasNext means a next item exists (for
     * example index 3 in a list of 5, since 3 < 4). hasPrevious means a previous item exists (index >
     * 0). Both are false when any link in the list chain is null.
     */
    public SyncGate createArticleNavigator() {
        return new SyncGate() {
            @Override
            public boolean hasNext() {
                MainActivity activity = (MainActivity) AppContext.getActivity();

                if (isListAvailable(activity)) {
                    // Re-reads the list on each call, so changes to the list since the last check
                    // are reflected.
                    return getSelectedIndex() < activity.getDetailController().getNewsSections().getItems().size() - 1;
                }

                return false;
            }

            @Override
            public boolean hasPrevious() {
                MainActivity activity = (MainActivity) AppContext.getActivity();

                if (isListAvailable(activity)) {
                    return getSelectedIndex() > 0;
                }

                return false;
            }

            public boolean isListAvailable(MainActivity activity) {
                return activity != null
                        && activity.getDetailController() != null
                        && activity.getDetailController().getNewsSections() != null
                        && activity.getDetailController().getNewsSections().getItems() != null;
            }

            @Override
            public void next() {
                // The index is moved before navigate reads it. Callers should check hasNext or
                // hasPrevious first, or get() can go out of range.
                selectedIndex++;
                navigate("Next Article");
            }

            @Override
            public void previous() {
                selectedIndex--;
                navigate("Prev Article");
            }

            private void navigate(String eventName) {
                // The index has already been moved by next or previous before it is read here.
                FeedNewsEntry selectedItem = (FeedNewsEntry) ((MainActivity) AppContext.getActivity()).getDetailController().getNewsSections().getItems().get(getSelectedIndex());

                if (selectedItem != null) {
                    // The order matters: url and title are set first, resetWebView then blanks the
                    // page and refreshes, which loads the new url, and the item is then marked
                    // read.
                    applyArticle(selectedItem, PhoneWebviewerFragment.this);
                    resetWebView();
                    markAsRead(selectedItem);

                    try {
                        // Only the host is sent as the event label. A malformed or missing URL is
                        // caught, so navigation is not affected.
                        URI uri = new URI(selectedItem.getNewsItem().getUrl());
                        Analytics.trackEventWithLabel("PhoneWebViewer", eventName, uri.getHost());

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }

            public void markAsRead(final FeedNewsEntry entry) {
                // Marks the item read on a new thread rather than on the caller's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        entry.getNewsItem().markRead(true);
                    }
                }).start();

            }

            public void applyArticle(FeedNewsEntry newsItem, PhoneWebviewerFragment fragment) {
                // setUrl also sets pendingLoad, but loading here happens through refresh, so the
                // flag stays set until the next onCreateView.
                fragment.setUrl(newsItem.getNewsItem().getUrl());
                fragment.setTitle(newsItem.getNewsItem().getTitle());
            }
        };
    }

    protected int getSelectedIndex() {
        return selectedIndex;
    }

    private void configureWebSettings(WebView webView) {
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setDisplayZoomControls exists from API 11 (Honeycomb) on. Pinch zoom stays available
            // while the on-screen zoom buttons are hidden.
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Together with the wide viewport, this starts pages zoomed out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
    }

    private void loadArticle(WebView webView) {

        if (AppProperties.getBoolean("article.useReadabilityService", false)) {
            // %s in the configured pattern is replaced by the url. With the default pattern, the
            // page is requested from that service with the article URL appended.
            webView.loadUrl(String.format(AppProperties.getString("article.readabilityServiceUrl", "http://www.readability.com/m?url=%s"), this.url));

        } else {
            // Without the service, loading is handed to the helper instead of calling the web view
            // directly.
            webViewer.loadUrl2(this.url);
        }
    }

    public void setUrl(String url) {
        // Marks the URL pending, so the next onCreateView loads it and skips the cached view.
        pendingLoad = true;
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
        // A title set before the view exists is only stored here and is applied when onCreateView
        // builds the view.
        if(rootView != null) {
            TextView titleText = (TextView) rootView.findViewById(R.id.pageTitle);
            titleText.setText(title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads url and title from the bundle once more, after onCreateView has already restored
        // them.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            title = savedInstanceState.getString("title");
        }
    }

    public void resetWebView() {
        // Blanks the old page before loading: below JELLY_BEAN_MR2 (API 18) with clearView, from
        // then on by loading about:blank.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            webViewer.getWebView().clearView();
        else
            webViewer.getWebView().loadUrl("about:blank");

        webViewer.applyReaderSetting();

        // Runs the callback set by attachReaderCallback, which loads the current url.
        webViewer.getArticleSession().refresh();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public static void setOpenArticlesInExternalBrowser(boolean value) {
        // These preferences live in AppProperties under PhoneWebviewer keys. Opening in an
        // external browser defaults to false, and using the reader automatically defaults to true.
        AppProperties.setBoolean("PhoneWebviewer.openArticlesInExternalBrowser", value);
    }

    public static boolean isOpenArticlesInExternalBrowser() {
        return AppProperties.getBoolean("PhoneWebviewer.openArticlesInExternalBrowser", false);
    }

    public static void setUseReaderAutomatically(boolean value) {
        AppProperties.setBoolean("PhoneWebviewer.useReaderAutomatically", value);
    }

    public static boolean isUseReaderAutomatically() {
        return AppProperties.getBoolean("PhoneWebviewer.useReaderAutomatically", true);
    }

}
