// Stand-in for the outside ad network SDK's banner size (not served here), shortened in the app to com.c.a.f:
// only the 50 dp high banner the app uses.
package com.external.ads;

public final class AdSize {
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	int getHeightDp() {
		return height;
	}
}
