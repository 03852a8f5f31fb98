package com.fennevel;

import android.view.View;

/**
 * Page shown inside a TabPagerAdapter; createView and destroy may run repeatedly as the pager
 * scrolls.
 */
public interface TabPage {

	public View createView();
	
	/**
	 * Called when the view needs to be destroyed
	 */
	public void destroy();

	public boolean isAttached();
}
