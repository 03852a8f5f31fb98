/*
 * Builds a properties-request URL from install and device details and starts the inherited reload
 * with it. Each reload also advances the stored launch count, so every call both reports and bumps
 * it. The license field is always the literal PAID, while the pro source is added only for
 * licensed users in an active trial. onPropsApplied does nothing.
 */
package com.fennevel;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.fennevel.purchases.BillingProvider;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Capabilities;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.StringSanitizer;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.quotes.ServerPropsLoader;
import com.fennevel.util.StringUtils;

import java.util.Locale;

public class CallHomeTask extends ServerPropsLoader  {

    @Override
    public void reload() {

        String proString = "";
        // Both checks must pass; otherwise proString stays empty and adds nothing to the query.
        if (BillingProvider.getInstance().getHandler().isLicensed() && BillingProvider.getInstance().getHandler().isTrialActive()) {
            String pro = AppProperties.getString("proSource", null);
            if (!StringUtils.isEmpty(pro)) {
                proString = "&proSource=" + pro;
            }
        }

        // If the package lookup throws, the request reports version 0.
        String version = "0";
        try {
            PackageInfo pInfo = AppContext.getInstance().getPackageManager().getPackageInfo(AppContext.getInstance().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {

        }

	    // The count sent is the stored value before the increment: a stored 3 is reported as 3 and
	    // saved back as 4.
	    int launchCount = NumberUtils.toInt(AppProperties.getString("launchCount", "1"));
        int starRating = NumberUtils.toInt(AppProperties.getString("starRating", "0"));
        AppProperties.storeProperty("launchCount", String.format("%d", launchCount + 1));

        String androidId = Settings.System.getString(AppContext.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String messageID = AppProperties.getString("messageID", "noID");
        String locale = Locale.getDefault().toString();
	    String rel = Build.VERSION.RELEASE;
	    int sdk = Build.VERSION.SDK_INT;

	    String model = "";
	    String manufacturer = "";
	    try {
            manufacturer = StringSanitizer.sanitize(Build.MANUFACTURER);
		    model = StringSanitizer.sanitize(Build.MODEL);
	    } catch(Exception ex) {
		    ex.printStackTrace();
	    }

        // proString carries its own leading ampersand, so it sits directly after starRating
        // whether or not it is empty.
        String params = String.format("?messageID=%s&UDID=%s&license=%s&locale=%s&launchCount=%d&starRating=%d%s&version=%s&rel=%s&sdk=%d&model=%s&manufacturer=%s",
                messageID, androidId, "PAID", locale, launchCount, starRating, proString, version, rel, sdk, model, manufacturer);


        // A stored callHomeUrl wins; without it, the capability check picks the first built-in
        // address or the stored androidPropertiesUrl, which has its own default.
        String url = AppProperties.getString("callHomeUrl", Capabilities.getInstance().isSupported()
                ? "http://www.quotesapp.example/gsAndroidProperties.php"
                : AppProperties.getString("androidPropertiesUrl", "http://www.quotesapp.example/ssAndroidProperties.php"));
        url += params;

        // The URL is assigned before the inherited reload is invoked.
        setUrl(String.format("%s", url));

        super.reload();
    }

    @Override
    public void onPropsApplied() {
    }



}
