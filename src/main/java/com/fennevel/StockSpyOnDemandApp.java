/*
 * Variant of the application that reads its analytics tracking ID from its own property key and
 * installs the pro-upgrade purchase handler instead of the default one.
 */
package com.fennevel;

import com.fennevel.purchases.ProUpgradeManager;
import com.fennevel.purchases.PurchaseHandler;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

public class StockSpyOnDemandApp extends StockSpyApp {

	@Override
	protected String getTrackingId() {
		
		return AppProperties.getString("StockSpyOnDemandApp.gaTrackingId", "UA-XXXXXXXX-2");
	}
	
	@Override
	protected PurchaseHandler createPurchaseHandler() {
		return new ProUpgradeManager();
	}
}
