/*
 * Wires a WebView to optional navigation controls, a progress bar and a page listener, and keeps
 * the controls in step with the page's state. Callers inject the views through the setters and
 * then call configureWebView once; the web view and progress bar must be set by then, while each
 * button may be left null. Page events from the WebViewClient, navigation clicks and the actions
 * dialog all end in updateNavigationButtons, so the enabled state follows history and URL changes.
 * Dialog actions reach the hosting MainActivity through the web view's context.
 */
package com.fennevel.ui.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fennevel.MainActivity;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

public class BrowserController {

	
	private ProgressBar progressBar;
	private View stopButton;
	private View forwardButton;
	private WebView webView;
	
	private View backButton;
	private View menuButton;
	private View reloadButton;

	/**
	 * Optional receiver of page-start and error events; null means those events only update this
	 * controller's own views.
	 */
	private PageListener listener;
	
	@SuppressLint("SetJavaScriptEnabled")
	public void configureWebView()
	{
		// The settings allow scripts, script-opened windows, DOM storage, pinch zoom and wide
		// viewport layouts.
		getWebView().getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getWebView().getSettings().setJavaScriptEnabled(true);
		getWebView().getSettings().setDomStorageEnabled(true);
		getWebView().getSettings().setSupportZoom(true);
		getWebView().getSettings().setBuiltInZoomControls(true); 
		getWebView().getSettings().setUseWideViewPort(true);
		
		// Take focus on touch so the page can receive keyboard input
		getWebView().setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
			    switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			        case MotionEvent.ACTION_UP:
			            if (!v.hasFocus()) {
			                v.requestFocus();
			            }
			            break;
			    }
			    // Returning false leaves the event unconsumed, so the WebView still scrolls and
			    // follows links after taking focus.
			    return false;
			}
			
		});
		
		getWebView().setWebViewClient(new WebViewClient()
		{
			// Loading the URL here and returning true keeps every link inside this web view
			// instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView ven, String url) {
				ven.loadUrl(url);
				return true;
			}
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (listener != null)
					listener.onPageStarted2(view, url, favicon);
				
				// Not null-checked, unlike the buttons, so a progress bar must be set before the
				// first page starts.
				getProgressBar().setVisibility(View.VISIBLE);
				updateNavigationButtons();
			};
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (listener != null)
					listener.onReceivedError2(view, errorCode, description, failingUrl);
				
				getProgressBar().setVisibility(View.GONE);
				updateNavigationButtons();
			}
			// Unlike the start and error callbacks, page completion is not forwarded to the
			// listener.
			public void onPageFinished(WebView view, String url) {
				getProgressBar().setVisibility(View.GONE);
				updateNavigationButtons();
			}
		});
		
		// Each button is optional; a null one is skipped here and in updateNavigationButtons.
		if (getBackButton() != null)
			getBackButton().setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					goBack2();
				}
			});
		if (getForwardButton() != null)
			getForwardButton().setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					goForward2();
				}
			});
		if (getStopButton() != null)
			getStopButton().setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					getWebView().stopLoading();
				}
			});
		if (getReloadButton() != null)
			getReloadButton().setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					getWebView().reload();
				}
			});
		if (getMenuButton() != null)
			getMenuButton().setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					showBrowserActions();
				}
			});
		
		// Runs once at setup so the buttons start disabled before any page has loaded, since
		// history is empty and the URL is null.
		updateNavigationButtons();
	}

	public void goBack2() {
		getWebView().goBack();
		updateNavigationButtons();
	}

	public void goForward2() {
		getWebView().goForward();
		updateNavigationButtons();
	}
	
	public void showBrowserActions() 
	{	
		// The dialog reports the chosen index, so each position here must match a branch in the
		// click handler below.
		final CharSequence[] items = {"Mail Link to this Page", "Open in External Browser", "Homepage", "Use Current as Homepage", "Google Search", "Bing Search"};

		AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
		builder.setTitle("Browser Actions");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) 
		    {
		    	final WebView view = getWebView();
		    	
		    	if (item == 0) 
		    	{
		    		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		    		i.setType("text/plain");
		    		i.putExtra(android.content.Intent.EXTRA_TEXT, view.getUrl());
		            
		            try {
		                getMainActivity().startActivity(Intent.createChooser(i, "Send mail..."));
		            } catch (android.content.ActivityNotFoundException ex) {
		                // With no app to take the share intent, the failure is logged and the
		                // dialog closes without a crash.
		                Log.e("STD", "No email client installed", ex);
		            }
		    	}
		    	else if (item == 1) 
		    	{
		    		Intent ww = new Intent(Intent.ACTION_VIEW,  Uri.parse(view.getUrl()));
		    		getMainActivity().startActivity(ww);
		    	}
		    	else if (item == 2) 
		    	{
		    		// The homepage action is skipped when the activity has no detail fragment.
		    		if (getMainActivity().getDetailFragment() != null)
		    			getMainActivity().getDetailFragment().loadHomepage();
		    	}
		    	else if (item == 3) 
		    	{
		    		// Saves the current page under the key "browser.startpage"; a null URL is
		    		// passed through as is.
		    		AppProperties.storeProperty("browser.startpage", view.getUrl());
		    	}
		    	else if (item == 4) 
		    	{
		    		getMainActivity().loadDetailUrl("http://www.google.com");
		    	} 
		    	else if (item == 5) 
		    	{
		    		getMainActivity().loadDetailUrl("http://www.bing.com");
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	private MainActivity getMainActivity() {
		// Requires the web view to live in a MainActivity; any other context makes this cast throw
		// ClassCastException.
		return (MainActivity)getWebView().getContext();
	}
	/**
	 * Reads history and URL straight from the web view, so call it after every navigation, as
	 * goBack2 and goForward2 do.
	 */
	public void updateNavigationButtons() 
	{
		if (getBackButton() != null) 
			getBackButton().setEnabled(webView.canGoBack());
		if (getForwardButton() != null) 
			getForwardButton().setEnabled(webView.canGoForward());
		// Reload and the actions menu both act on the current URL, so they stay disabled until a
		// page has a URL.
		if (getReloadButton() != null) 
			getReloadButton().setEnabled(webView.getUrl()!= null);
		if (getMenuButton() != null) 
			getMenuButton().setEnabled(webView.getUrl()!= null);
	}

	
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public View getStopButton() {
		return stopButton;
	}

	public void setStopButton(View stopButton) {
		this.stopButton = stopButton;
	}

	public View getForwardButton() {
		return forwardButton;
	}

	public void setForwardButton(View forwardButton) {
		this.forwardButton = forwardButton;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public View getBackButton() {
		return backButton;
	}

	public void setBackButton(View backButton) {
		this.backButton = backButton;
	}

	public View getMenuButton() {
		return menuButton;
	}

	public void setMenuButton(View menuButton) {
		this.menuButton = menuButton;
	}

	public View getReloadButton() {
		return reloadButton;
	}

	public void setReloadButton(View reloadButton) {
		this.reloadButton = reloadButton;
	}

	/**
	 * Receives the two page events that configureWebView forwards, after the WebViewClient's own
	 * handling and before the progress bar changes.
	 */
	public interface PageListener
	{ 
		 public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl);

		 public void onPageStarted2(WebView view, String url, Bitmap favicon);
	}

	/**
	 * Only one listener is kept; setting another replaces it, and null turns forwarding off.
	 */
	public void setListener(PageListener pageListener) {
		this.listener = pageListener;
	}
	
}
