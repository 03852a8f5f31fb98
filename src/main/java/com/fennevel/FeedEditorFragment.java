/*
 * Lets the user test and save either a plain feed address or a URL template, with an embedded
 * browser that opens a help page and catches links to template bundles. doSave shows a progress
 * dialog on the UI thread and builds the URL to check, either straight from the address field or
 * by expanding a template for the current symbol. It then fetches and parses that URL and hands
 * the result to showFeedResult on the UI thread, while the finally block dismisses the progress
 * dialog whatever the outcome. For every non-null result, the OK button marks the editor modified,
 * posts an event carrying selectedUrl and closes the fragment.
 */
package com.fennevel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.utils.fdfeeds.ParsedFeed;

public class FeedEditorFragment extends TemplateEditorFragment {
    protected ProgressDialog progressDialog;
    /**
     * URL of a template bundle picked in the browser; it is reset to null on each view creation,
     * set by onPageStarted2, and posted as the payload of both the add and the import events.
     */
    private String selectedUrl;

    public FeedEditorFragment() {
        super("Feed Address", "Feed Template", "Feed");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = super.onCreateView(inflater, container, savedInstanceState);
        // Clears any URL left from an earlier view so a later event does not carry a stale
        // selection.
        setSelectedUrl(null);
        // The fallback used when the package lookup fails, so the help page URL still gets an
        // appVersion parameter.
        String version = "0";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("STD", "Couldn't load app version number", e);
        }
        // The FeedFinderHomePage property can override the help page address; the default puts the
        // current symbol's encoded quote key and the app version into the query string.
        String browserHome = AppProperties.getString("FeedFinderHomePage",
                String.format("http://feeds.example/howto-edit-feeds.php?symbol=%s&appVersion=%s",
                        getSymbolInfo().getEncodedQuoteKey(),
                        version));
        getBrowser().loadUrl(browserHome);
        return rv;
    }

    private void setSelectedUrl(String s) {
        this.selectedUrl = s;
    }

    public String getSelectedUrl() {
        return selectedUrl;
    }

    @Override
    protected void doSave() {
        // Stays null when no URL can be built or the fetch returns null, and showFeedResult then
        // shows the failure dialog.
        ParsedFeed feed = null;
        final FragmentActivity activity = getActivity();
        // Only dialog creation is posted to the UI thread; the blocking fetch below runs on
        // whatever thread called doSave.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String message = isAddressTab() ? "Validating Feed..." : "Validating Template...";
                progressDialog = ProgressDialog.show(AppContext.getInstance(), "", message, true);
            }
        });
        try {
            String urlToCheck;
            // On the address tab the field holds the feed URL itself; on the template tab it holds
            // template text, which must be expanded with the current exchanges, replacements and
            // symbol.
            if (isAddressTab()) {
                urlToCheck = getAddressField().getText().toString();
            } else {
                // get template and expand for entered symbol
                FeedTemplate template = new FeedTemplate();
                template.setTemplateText(getAddressField().getText().toString());
                template.setActiveExchanges(CollectionUtils.copyOf(getExchangeSet()));
                template.setReplacements(CollectionUtils.copyOf(getReplacementMap()));
                urlToCheck = template.buildUrl(getSymbolInfo());
            }

            // A null URL from buildUrl skips the fetch and leaves feed null.
            if (urlToCheck != null) {
                String text = HttpUtil.fetch(urlToCheck);
                if (text != null) {
                    feed = ParsedFeed.parseFeed(text);
                }
            }
            // Copied into a final local because an anonymous Runnable can only capture effectively
            // final variables.
            final ParsedFeed loadedFeed = feed;

            AppContext.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    showFeedResult(loadedFeed);
                }
            });
        } catch (Exception ex) {
            Log.e("StdLog", String.format("Exception occured while loading feed %s", getAddressField().getText()), ex);
            // This dialog is posted to the UI thread, like the success path, through
            // runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setTitle("Feed Load Failed")
                            .setMessage("Please check your feed address and try again.")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            });
        } finally {
            // Runs after both the success and the failure path, so the progress dialog is
            // dismissed whichever dialog follows it.
            AppContext.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Picks one of four dialogs: a non-empty feed on the address tab, a non-empty feed on the
     * template tab (also naming the symbol), a parsed feed with zero items, or a null feed. Only
     * the first three attach createTabChangeListener, so OK after a failed load leaves the editor
     * open. For example, 12 parsed items on the template tab give "A feed with 12 entries was
     * loaded using the template with symbol …".
     */
    public void showFeedResult(ParsedFeed parsedFeed) {
        if (parsedFeed != null) {
            if (parsedFeed.getItems().size() > 0) {
                if (isAddressTab()) {
                    new AlertDialog.Builder(AppContext.getInstance())
                            .setTitle("Success!")
                            .setMessage(String.format("A feed with %d entries was loaded.", parsedFeed.getItems().size()))
                            .setPositiveButton("OK", createTabChangeListener())
                            .create()
                            .show();
                } else {
                    String message = String.format("A feed with %d entries was loaded using the template with symbol %s.", parsedFeed.getItems().size(), getSymbolInfo().getSymbolName());
                    new AlertDialog.Builder(AppContext.getInstance())
                            .setTitle("Success!")
                            .setMessage(message)
                            .setPositiveButton("OK", createTabChangeListener())
                            .create()
                            .show();
                }
            } else {
                // An empty feed still counts as found, so OK here also saves and closes.
                new AlertDialog.Builder(AppContext.getInstance())
                        .setTitle("Empty Feed Found")
                        .setMessage("The feed was found but it has no entries.")
                        .setPositiveButton("OK", createTabChangeListener())
                        .create()
                        .show();
            }
        } else {
            new AlertDialog.Builder(AppContext.getInstance())
                    .setTitle("Feed Load Failed")
                    .setMessage("Please check your feed address and try again.")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        }
    }

    /**
     * OK handler: marks the form modified, posts AddNewFeedOrTemplate with this fragment as sender
     * and selectedUrl as payload, then closes this fragment.
     */
    private DialogInterface.OnClickListener createTabChangeListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setModified(true);
                EventBus.getInstance().post("AddNewFeedOrTemplate", FeedEditorFragment.this, getSelectedUrl());
                closeFragment(FeedEditorFragment.this);
            }
        };
    }

    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
        // Any navigation to a URL ending in .feedtemplates is remembered, closes the editor, stops
        // the WebView load and is posted for import; all other URLs load as usual.
        if (url != null && url.endsWith(".feedtemplates")) {
            setSelectedUrl(url);
            closeFragment(this);
            view.stopLoading();
            EventBus.getInstance().post("ImportFromFeedTemplatesJson", this, getSelectedUrl());
        }
    }

    /**
     * Browser load errors are ignored.
     */
    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
    }

    public Feed createFeed() {
        Feed feed = new Feed(-1, getAddressField().getText().toString(), -1);
        feed.setName(getNameField().getText().toString());
        return feed;
    }

    /**
     * Unlike the template built in doSave, this one also carries the name field and a white color.
     */
    public FeedTemplate createTemplate() {
        FeedTemplate template = new FeedTemplate();
        template.setTemplateText(getAddressField().getText().toString());
        template.setName(getNameField().getText().toString());
        template.setActiveExchanges(CollectionUtils.copyOf(getExchangeSet()));
        template.setReplacements(CollectionUtils.copyOf(getReplacementMap()));
        template.setColor(Color.WHITE);
        return template;
    }
}
