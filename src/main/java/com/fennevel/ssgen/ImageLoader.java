/*
 * Finds a bundled flag image by building its resource name at run time, and decodes it into a
 * drawable. Resources and the package name both come from the app singleton.
 */
package com.fennevel.ssgen;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fennevel.R;
import com.fennevel.StockSpyApp;

/**
 * Bundled images: the flag of a country, by its two-letter code.
 */
public class ImageLoader {

	/**
	 * The flag drawable "flag_<code>" (lower case) as a BitmapDrawable; where the app bundles no
	 * flag for the code, the placeholder flag.
	 */
	public static Drawable load(String countryCode) {
		Resources res = StockSpyApp.getInstance().getResources();
		int id = res.getIdentifier("flag_" + countryCode.toLowerCase(), "drawable", StockSpyApp.getInstance().getPackageName());
		// getIdentifier returns 0 when no drawable has that name. For example, a code with no
		// matching flag_ image falls back to the placeholder.
		if (id == 0) {
			id = R.drawable.flag_placeholder;
		}
		return new BitmapDrawable(res, BitmapFactory.decodeResource(res, id));
	}

}
