/*
 * Makes every kind of ad the same way. Each display owns a fresh fallback loader and requests a
 * banner each time showIn is called. A filled banner is shown in the same container, and a failed
 * request runs the given runnable if there is one.
 */
package com.fennevel.ads;

import android.view.View;

/**
 * The plain provider, used when the priority schemes are switched off: each ad is one banner of
 * the fallback unit, requested when it is shown. When it does not fill, the caller's runnable
 * runs instead (the callers show the pro upgrade button there).
 */
public class DefaultAdProvider implements AdProvider {

	@Override
	public AdDisplay createAd(Runnable onCellTapped) {
		return createBannerAd(onCellTapped);
	}

	@Override
	public AdDisplay createNamedAd(String namespace, Runnable onCellTapped) {
		return createBannerAd(onCellTapped);
	}

	@Override
	public AdDisplay createRequestAd(Runnable onCellTapped) {
		return createBannerAd(onCellTapped);
	}

	@Override
	public AdDisplay createFallbackListenerAd(Runnable onCellTapped) {
		return createBannerAd(onCellTapped);
	}

	@Override
	public void reset() {
		// Nothing is shared between ads, so there is nothing to reset.
	}

	private AdDisplay createBannerAd(final Runnable onNoFill) {
		// One loader per display, made when the display is created rather than when it is shown.
		final AdmobAdLoader loader = AdProviderFactory.createFallbackAd();
		return new AdDisplay() {
			@Override
			public void showIn(final View container) {
				// Every call to showIn makes a new request, so showing one display twice asks for
				// two ads.
				loader.requestAd(new AdListener() {
					@Override
					public void onAdFilled(AdDisplay ad) {
						ad.showIn(container);
					}

					@Override
					public void onAdFailed() {
						// A null runnable is allowed, and then an unfilled request shows nothing.
						if (onNoFill != null) {
							onNoFill.run();
						}
					}

					@Override
					public void onAdOpened() {
					}

					@Override
					public void onAdClosed() {
					}
				});
			}
		};
	}
}
