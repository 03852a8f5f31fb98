/*
 * Covers both upsell dialogs in one launch. A stored launch count of 39 with the web dialog
 * selected makes the start show the web upsell. Its URL carries the incremented count and must
 * load from the local server. After Done closes it, the test switches to the native dialog and
 * taps the list's Get Pro button. Upgrade must then close the dialog without marking the account
 * as premium.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.fennevel.purchases.BillingProvider;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The upsell: the launch prompt opens the web dialog, Get Pro the native one, whose Upgrade leaves the user unpaid. */
public class DetailsProUpgradeTest extends DetailsTestSupport {

	@Test
	public void launchPromptAndGetProOpenTheUpsellAndUpgradeLeavesTheUserUnpaid() throws Exception {
		// 39 stored launches become 40 at this start, which the URL must carry. useTextProDialog
		// false selects the web dialog.
		launch("launchCount", "39", "useTextProDialog", "false", "showSymbolListGetProButton", "true");
		waitUntil("launch prompt", () -> activity.getSupportFragmentManager().findFragmentByTag("ProSalesDialogFragment") != null);
		ProSalesDialogFragment2 web = (ProSalesDialogFragment2) activity.getSupportFragmentManager().findFragmentByTag("ProSalesDialogFragment");
		// Each way into the upsell records its source under proSource, first launchPrompt and then
		// getProSymbolList.
		assertEquals("launchPrompt", AppProperties.getString("proSource", null));
		String url = shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.getBaseUrl() + "/pro?deviceType=Android") && url.contains("launchCount=40"));
		// Spaces are replaced before opening because the loaded URL may contain them unescaped.
		assertEquals(200, ((HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection()).getResponseCode());
		web.getView().findViewById(R.id.done).performClick();
		idle();
		assertTrue(web.isRemoving() || !web.isAdded());

		// Changed after launch, so it affects only the dialog that Get Pro opens.
		AppProperties.setBoolean("useTextProDialog", true);
		activity.findViewById(R.id.get_stockspy_pro).performClick();
		waitUntil("native upsell", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.subscribe_button) != null);
		Dialog upsell = ShadowDialog.getLatestDialog();
		assertEquals("getProSymbolList", AppProperties.getString("proSource", null));
		// Upgrade must close the dialog without unlocking premium, both in the billing handler and
		// in the stored property.
		upsell.findViewById(R.id.subscribe_button).performClick();
		idle();
		assertFalse(upsell.isShowing());
		assertFalse(BillingProvider.getInstance().getHandler().isPremium());
		assertFalse(AppProperties.getBoolean("premium.account", false));
	}
}
