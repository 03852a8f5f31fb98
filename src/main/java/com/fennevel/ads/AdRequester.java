package com.fennevel.ads;

/**
 * A thing which is able to request an advertisement.
 */
public interface AdRequester {
	/**
	 * Requests an ad and routes the result to the passed in listener.
	 *
	 * @param listener Listener for results.
	 */
	public void requestAd(AdListener listener);
}
