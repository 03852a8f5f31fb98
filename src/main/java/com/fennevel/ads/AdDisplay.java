package com.fennevel.ads;

import android.view.View;

/**
 * Interface for a displayable ad.
 */
public interface AdDisplay {
	/**
	 * Shows this ad by adding the necessary views to the passed in container.
	 * 
	 * @param container The container to whose views the ad representation will be added.
	 */
	public void showIn(View container);
}
