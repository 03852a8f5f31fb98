// Stand-in for the Play in-app billing v3 helper the app was built with (not served here).
// It reaches no store and answers unpaid: setup succeeds, the inventory holds no purchase, and a
// purchase flow ends cancelled by the user. Its listeners are called at once, on the caller's thread.
// The only way to a purchase is a test's own call to setTestPurchase: nothing in the app, a setting
// or a start calls it.
package com.fennevel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class BillingHelper {

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryFinishedListener {
		void onInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	/** Set only by a test, to stand for a purchase the store completed; null otherwise. */
	private static Purchase testPurchase;

	private boolean disposed;

	/**
	 * The context and key are ignored, so no purchase signature is ever checked, while the v3
	 * helper verifies each purchase with this public key.
	 */
	public BillingHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the purchase the store completes and then reports as owned (null for none). */
	public static void setTestPurchase(Purchase purchase) {
		testPurchase = purchase;
	}

	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
	}

	/**
	 * Works here without startSetup and ignores both SKU arguments, while the v3 helper throws
	 * IllegalStateException when setup is not done.
	 */
	public void queryInventory(boolean querySkuDetails, List<String> moreSkus, InventoryFinishedListener listener) {
		checkNotDisposed();
		listener.onInventoryFinished(new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful."),
				new Inventory(testPurchase));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseFinishedListener listener, String developerPayload) {
		checkNotDisposed();
		Purchase purchase = testPurchase;
		if (purchase != null && purchase.getSku().equals(sku)) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_OK, "Success"), purchase);
		} else {
			Log.i("BillingHelper", "no store here: purchase of " + sku + " cancelled");
			listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_USER_CANCELED, "User canceled."), null);
		}
	}

	/** No purchase screen is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
		}
	}
}
