// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not served here):
// the callbacks an AdView makes; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
