// Stand-in for the outside ad network SDK's listener (not served here), which the app names
// com.external.ads.AdEventListener (and, shortened, com.c.a.d).
package com.external.ads;

public interface AdEventListener {
	void onError(AdUnit ad, AdError error);

	void onAdLoaded(AdUnit ad);

	void onAdClicked(AdUnit ad);
}
