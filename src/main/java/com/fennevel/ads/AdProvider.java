package com.fennevel.ads;

/**
 * Interface for a utility for managing advertisements.
 */
public interface AdProvider {
	/**
	 * Each create method takes a runnable that the caller supplies for when the ad cell is tapped.
	 */
	public AdDisplay createAd(final Runnable onCellTapped);

	public AdDisplay createNamedAd(String namespace, final Runnable onCellTapped);

	public AdDisplay createRequestAd(final Runnable onCellTapped);

	public AdDisplay createFallbackListenerAd(final Runnable onCellTapped);

	/**
	 * Resets the ad provider.
	 */
	public void reset();
}
