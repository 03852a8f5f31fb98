// Stand-in for name.cpr.VideoEnabledWebView (a small published WebView subclass, not served by any
// registry): a WebView that can be made from XML layouts and works with VideoEnabledWebChromeClient.
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
