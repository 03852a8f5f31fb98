/*
 * Returns the same display for every create call, switching it on if it is Toggleable. Reset
 * switches it off. A display that is not Toggleable is only handed back, and reset does nothing to
 * it.
 */
package com.fennevel.ads;

/**
 * Hands out one shared ad display (such as the priority optimizer) for every request, so the
 * same ad moves into whichever container shows it. Creating an ad switches a toggleable display
 * on; reset switches it off until an ad is created again.
 */
public class SingleAdProvider implements AdProvider {
	private final AdDisplay display;

	public SingleAdProvider(AdDisplay display) {
		this.display = display;
	}

	@Override
	public AdDisplay createAd(Runnable onCellTapped) {
		return enabledDisplay();
	}

	@Override
	public AdDisplay createNamedAd(String namespace, Runnable onCellTapped) {
		return enabledDisplay();
	}

	@Override
	public AdDisplay createRequestAd(Runnable onCellTapped) {
		return enabledDisplay();
	}

	@Override
	public AdDisplay createFallbackListenerAd(Runnable onCellTapped) {
		return enabledDisplay();
	}

	@Override
	public void reset() {
		if (display instanceof Toggleable) {
			((Toggleable) display).setEnabled(false);
		}
	}

	/**
	 * Switching on happens on every request, so the first ad created after a reset turns the
	 * display back on.
	 */
	private AdDisplay enabledDisplay() {
		if (display instanceof Toggleable) {
			((Toggleable) display).setEnabled(true);
		}
		return display;
	}
}
