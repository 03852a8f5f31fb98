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

public class ProSalesDialogFragment extends android.support.v4.app.i {
    private View rootView;
    private WebView webView;
    private Button doneButton;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.LayoutRes.pro_sales_dialog, container, false);
        webView = (WebView) rootView.findViewById(R.IdRes.webview);

        doneButton = (Button) rootView.findViewById(R.IdRes.done);
        doneButton.setOnClickListener(createDoneListener());

        // The template takes four %s values in order: device type, app version, launch count, and
        // OS release plus model.
        String faqSupportUrl = AppProperties.getString("FaqSupportFragment.url",
                "http://faq.example/pages/faq.php?deviceType=%s&appVersion=%s&launchCount=%s&osVersion=%s");
        // Stays "0" if the package info can't be found.
        String version = "0";
        try {
            version = AppContext.getInstance().getPackageManager().getPackageInfo(AppContext.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        faqSupportUrl = String.format(faqSupportUrl, "Android", version, AppProperties.getString("launchCount", "1"), Build.VERSION.RELEASE + " " + Build.MODEL);

        // The loaded page depends on JavaScript and DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(faqSupportUrl);

        return rootView;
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
