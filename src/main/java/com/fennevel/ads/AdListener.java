package com.fennevel.ads;

/**
 * Listener interface for ad requests.
 */
public interface AdListener {
	/**
	 * Invoked when an ad is filled successfully.
	 * 
	 * @param ad
	 *            The AdDisplay with the filled ad.
	 */
	public void onAdFilled(AdDisplay ad);

	/**
	 * Invoked when an ad failed to fill.
	 */
	public void onAdFailed();

	/**
	 * Invoked when an ad is opened.
	 */
	public void onAdOpened();
	
	/**
	 * Invoked when an opened ad is closed or the user left the app.
	 */
	public void onAdClosed();
}
