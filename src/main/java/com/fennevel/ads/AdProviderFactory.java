/*
 * Builds and caches one AdProvider per screen orientation, choosing the provider type and the ad
 * size from AppProperties. getAdProvider is the entry point and fills each static cache on first
 * use. createProvider returns a SingletonPriorityOptimizer by default, a PriorityAdRefresher, or a
 * DefaultAdProvider. The first two are fed AdmobAdLoader units built from the priority unit id
 * list plus one fallback unit id. Property changes after an orientation's first call do not affect
 * that cached provider.
 */
package com.fennevel.ads;

import android.content.res.Configuration;

import com.google.android.gms.ads.AdSize;
import com.fennevel.MainActivity;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates logic of which ads to use.
 */
public class AdProviderFactory {
	public static AdProvider portraitAds = null;
	public static AdProvider landscapeAds = null;

	public static AdProvider getAdProvider() {
		// Any orientation other than landscape shares the portrait cache.
		if (AppContext.getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (landscapeAds == null) {
				landscapeAds = createProvider(getAdSize(), Configuration.ORIENTATION_LANDSCAPE);
			}
			return landscapeAds;
		} else {
			if (portraitAds == null)
				portraitAds = createProvider(getAdSize(), Configuration.ORIENTATION_PORTRAIT);
			return portraitAds;
		}
	}

	/**
	 * Phones read the base key, which defaults to true (BANNER); tablets read the ".tablet" key,
	 * which defaults to false (SMART_BANNER).
	 */
	public static AdSize getAdSize() {
		String prefix = "AdDisplayChooser";
		String suffix = ".tablet";
		MainActivity activity = (MainActivity)AppContext.getCurrentActivity();
		boolean isTablet = activity.isTablet();
		if (!isTablet) {
			suffix = "";
		}
		boolean bannerSizeOnly = isTablet ? 
				AppProperties.getBoolean(prefix + suffix + ".bannerSizeOnly", false) :
				AppProperties.getBoolean(prefix + ".bannerSizeOnly", true);

		AdSize smartSize = AdSize.SMART_BANNER; 

		return bannerSizeOnly ? AdSize.BANNER : smartSize;
	}

	/**
	 * orientation is used only by SingletonPriorityOptimizer, which skips refreshes while the
	 * activity is in another orientation.
	 */
	public static AdProvider createProvider(AdSize adSize, int orientation) {
		if (AppProperties.getBoolean("AdDisplayChooser.prioritySingletonEnabled", true)) {
			List<AdRequester> units = new ArrayList<AdRequester>();
			for (String id : getPriorityUnitIds()) {
				units.add(new AdmobAdLoader(AppContext.getCurrentActivity(), id, adSize));
			}
			// The fallback loader uses the same size as the priority units.
			AdmobAdLoader fallbackAds = new  AdmobAdLoader(AppContext.getCurrentActivity(), getFallbackUnitId(), adSize);

			return new SingleAdProvider(new SingletonPriorityOptimizer(units, fallbackAds, orientation));

		} else if (AppProperties.getBoolean("AdDisplayChooser.priorityEnabled", false)) {
			// This branch runs only when the singleton flag is false and priorityEnabled is true.
			return new SingleAdProvider(new PriorityAdRefresher(getPriorityAds(), createFallbackAd()));
		} else {
			return new DefaultAdProvider();
		}
	}
	
  public static AdmobAdLoader createFallbackAd() {
  	String fallbackId = getFallbackUnitId();
  	return new AdmobAdLoader(AppContext.getCurrentActivity(), fallbackId, getAdSize());
  }

  public static String getFallbackUnitId() {
	  return AppProperties.getString("AdmobPriorityAds.fallbackUnit", "YOUR_FALLBACK_AD_UNIT_ID");
  }
	
	public static List<AdRequester> getPriorityAds() {
		List<String> adUnits = getPriorityUnitIds();
		List<AdRequester> priorityAds = new ArrayList<AdRequester>();
		for (String adUnit : adUnits) {
			priorityAds.add(new AdmobAdLoader(AppContext.getCurrentActivity(), adUnit, getAdSize()));
		}
		return priorityAds;
	}

  public static List<String> getPriorityUnitIds() {
	  // The property is a list string decoded by ValueCodec and cast to a list of strings; each
	  // element is only checked as a String when callers iterate it.
	  List<String> adUnits = (List<String>)ValueCodec.parse(
				AppProperties.getString("AdmobPriorityAds.mopub.units", 
						"[" +
								"\"YOUR_PRIORITY_AD_UNIT_ID_1\"," +
								"\"YOUR_PRIORITY_AD_UNIT_ID_2\"," +
								"\"YOUR_PRIORITY_AD_UNIT_ID_3\"," +
								"\"YOUR_PRIORITY_AD_UNIT_ID_4\"," +
								"\"YOUR_PRIORITY_AD_UNIT_ID_5\"" +
							"]"));
	  return adUnits;
  }

}
