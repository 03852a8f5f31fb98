// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not served here):
// only the two sizes the app's code picks from.
package com.google.android.gms.ads;

public final class AdSize {
	/** 320x50 dp banner. */
	public static final AdSize BANNER = new AdSize(320, 50);
	/** Full width of the screen, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Width in dp, or -1 for the full width. */
	int getWidthDp() {
		return width;
	}

	/**
	 * SMART_BANNER gets a fixed 50 here, while the SDK picks its height from the screen.
	 */
	int getHeightDp() {
		return height;
	}
}
