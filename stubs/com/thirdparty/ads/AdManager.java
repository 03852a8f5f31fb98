// Stand-in for com.thirdparty.ads.AdManager (an outside ad SDK's session manager, not served here):
// MainActivity makes one per start and switches it on from a background thread. It only logs.
package com.thirdparty.ads;

import android.app.Activity;
import android.util.Log;

public class AdManager {
	public AdManager(Activity activity) {
	}

	public void setEnabled(boolean enabled) {
		Log.i("AdManager", "ad session " + (enabled ? "enabled" : "disabled"));
	}
}
