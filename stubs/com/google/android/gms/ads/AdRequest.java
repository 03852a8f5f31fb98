// Stand-in for com.google.android.gms.ads.AdRequest and its Builder (Google Mobile Ads SDK, not served here).
// Nothing is ever requested from a network, so a request keeps nothing of what the app adds to it.
package com.google.android.gms.ads;

public final class AdRequest {
	/** The id that stands for the emulator as a test device. */
	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	private AdRequest() {
	}

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public Builder addKeyword(String keyword) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
