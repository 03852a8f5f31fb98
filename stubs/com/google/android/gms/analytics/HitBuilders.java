// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics SDK, not served here;
// shortened in the app to com.google.android.gms.a.d): the event and screen-view builders the app uses,
// each building the map of parameters a hit carries.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		public EventBuilder(String category, String action) {
			hit.put("&t", "event");
			hit.put("&ec", category);
			hit.put("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			hit.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(hit);
		}
	}

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new LinkedHashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}
}
