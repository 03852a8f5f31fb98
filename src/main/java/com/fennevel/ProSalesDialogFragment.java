/*
 * Shows a web page inside a dialog with a Done button that closes it. The page address comes from
 * the FaqSupportFragment.url property, with a built-in template as fallback, and its four %s slots
 * are filled with the platform name, the app's version name, the launch count and the OS release
 * plus device model.
 */
package com.fennevel;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ui.fragments.FragmentHelper;

public class ProSalesDialogFragment extends android.support.v4.app.DialogFragment {
    private View rootView;
    private String source;
    private WebView webView;
    private Button doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pro_sales_dialog, container, false);
        webView = (WebView) rootView.findViewById(R.id.webview);

        doneButton = (Button) rootView.findViewById(R.id.done);
        doneButton.setOnClickListener(createDoneListener());

        String faqSupportUrl = AppProperties.getString("FaqSupportFragment.url",
                "http://faq.example/pages/faq.php?deviceType=%s&appVersion=%s&launchCount=%s&osVersion=%s");
        // Stays "0" when the package lookup throws, so the format call still gets a value.
        String version = "0";
        try {
            version = AppContext.getInstance().getPackageManager().getPackageInfo(AppContext.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Argument order must match the template's slots: device type, app version, launch count,
        // OS version. A template with fewer than four %s ignores the extra arguments, and one with
        // more throws MissingFormatArgumentException.
        faqSupportUrl = String.format(faqSupportUrl, "Android", version, AppProperties.getString("launchCount", "1"), Build.VERSION.RELEASE + " " + Build.MODEL);

        // JavaScript and DOM storage are enabled before loadUrl, so the page has them from its
        // first script.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(faqSupportUrl);

        return rootView;
    }

    public void setSource(String source) {
        this.source = source;
    }

    private View.OnClickListener createDoneListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.closeFragment(ProSalesDialogFragment.this);
            }
        };
    }
}
