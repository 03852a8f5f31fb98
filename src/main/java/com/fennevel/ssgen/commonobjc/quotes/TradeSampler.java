/*
 * Decides whether a trade action may run. Trading is allowed when billing is not restricted or the
 * user is subscribed, and otherwise only while the stored sample count is below a configurable
 * maximum.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.purchases.BillingProvider;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

/**
 * Manages access to trading samples.
 *
 */
public class TradeSampler {
	private static TradeSampler instance;
	
	public boolean isTradeAllowed() {
		return !BillingProvider.getInstance().getHandler().isRestricted() || hasSubscription();
	}
	
	public boolean hasSubscription() {
		return BillingProvider.getInstance().getHandler().isSubscribed();
	}
	
	public void runIfAllowed(Runnable succeed, Runnable fail) {

		// With the default maximum of 15, counts 0 to 14 run succeed and a count of 15 runs fail.
		// This method does not increment the count.
		if ( isTradeAllowed() || getSampleTradeCount() < getMaxSampleTrades() ) {
			succeed.run();			
		} else {
			fail.run();
		}
		
	}
	
	public int getMaxSampleTrades() {
		return NumberUtils.toInt(AppProperties.getString("IAP.sampleTradeCount.MAX", "15"));
	}
	public int getSampleTradeCount() {
		return NumberUtils.toInt(AppProperties.getString("IAP.sampleTradeCount", "0"));
	}
	public void incrementSampleTradeCount() {
		// Counting happens only while billing is restricted, and the count is stored as a string
		// property.
		if (BillingProvider.getInstance().getHandler().isRestricted() ) {
			int n = getSampleTradeCount() + 1;
			AppProperties.storeProperty("IAP.sampleTradeCount", new Integer(n).toString());
		}
	}
	
	static public TradeSampler getInstance() {
		synchronized (TradeSampler.class) {
			if(instance==null) {
				instance = new TradeSampler();
			}
		}
		return instance;
	}
}
