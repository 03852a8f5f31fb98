/*
 * Sets up a link editor on top of TemplateEditorFragment. When its view is created it loads a help
 * page into the inherited browser, and it builds either a FeedLink or a LinkTemplate from the
 * inherited address and name fields. Saving and importing go through the shared EventBus rather
 * than being done here. doSave posts "ValidateAndSave" with this fragment as both sender and
 * payload. A page load whose URL ends in ".linktemplates" closes the fragment and posts that URL
 * under "ImportFromLinkTemplatesJson".
 */
package com.fennevel;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.FeedLink;
import com.fennevel.ssgen.commonobjc.domain.LinkTemplate;

public class LinkEditorFragment extends TemplateEditorFragment {

    
    private String selectedLink;

    public LinkEditorFragment() {
        super("Link Address", "Link Template", "Link");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // Resets the selected link each time the view is rebuilt, so a recreated view starts with
        // nothing selected.
        setSelectedLink(null);
        // "0" stays as the version if the package lookup fails, so the URL below still gets an
        // appVersion value.
        String version = "0";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("STD", "Couldn't load app version number", e);
        }

        // The symbol name and app version go in as query parameters exactly as they are, with no
        // encoding. This URL is only the fallback passed to AppProperties under
        // "SymbolLinkFinderHomePage".
        String defaultUrl = String.format("http://links.example/howto-edit-symbollinks.php?symbol=%s&appVersion=%s",
                this.getSymbolInfo().getSymbolName(), version);
        
        String url = AppProperties.getString("SymbolLinkFinderHomePage", defaultUrl);
        // The browser comes from super.onCreateView, so this must stay after that call.
        getBrowser().loadUrl(url);
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setSelectedLink(String selectedLink) {
        this.selectedLink = selectedLink;
    }

    @Override protected void doSave() {
        com.fennevel.ssgen.EventBus.getInstance().post("ValidateAndSave", this, this);
    }
    
    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
        // Only URLs ending in ".linktemplates" are intercepted; every other page loads normally.
        // The fragment is closed and loading is stopped before the event is posted, so the browser
        // never shows the file and the import handler gets its address instead.
        if (url != null && url.endsWith(".linktemplates")) {
            closeFragment(this);
            view.stopLoading();
            com.fennevel.ssgen.EventBus.getInstance().post("ImportFromLinkTemplatesJson", this, url);
        }
    }
    
    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
        // Does nothing...
    }

    public FeedLink createLink() {
        FeedLink bean = new FeedLink();
        // The id is fixed at -1. The URL and name are copied from the fields exactly as typed,
        // with no trimming or checks.
        bean.setLinkId(-1);
        bean.setUrl(this.getAddressField().getText().toString());
        bean.setName(this.getNameField().getText().toString());
        return bean;
    }

    public LinkTemplate createTemplate() {
        LinkTemplate template = new LinkTemplate();
        // The address field becomes the template text. The exchange set and replacement map are
        // passed through CollectionUtils.copyOf before being attached.
        template.setTemplateText(this.getAddressField().getText().toString());
        template.setName(this.getNameField().getText().toString());
        template.setActiveExchanges(CollectionUtils.copyOf(this.getExchangeSet()));
        template.setReplacements(CollectionUtils.copyOf(this.getReplacementMap()));
        return template;
    }

    public void close() {
        closeFragment(this);
    }
    
}
