/*
 * Sets up the application: it installs the purchase handler in onCreate, before any activity runs,
 * and lazily builds a single Google Analytics tracker. Subclasses change the product variant by
 * overriding the tracking ID and purchase handler hooks.
 */
package com.fennevel;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.fennevel.purchases.BillingProvider;
import com.fennevel.purchases.DefaultPurchaseHandler;
import com.fennevel.purchases.PurchaseHandler;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

public class StockSpyApp extends Application {

	/**
	 * Set in the constructor, so it is available once the framework has created the application
	 * object.
	 */
	private static StockSpyApp instance;

	public StockSpyApp() {
		instance = this;
	}

	private Tracker tracker;
	  
	  /**
	   * Synchronized so that concurrent first calls build only one tracker; advertising ID
	   * collection is on unless the property disables it.
	   */
	  synchronized public Tracker getTracker() {
	    if (tracker == null) {
	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      tracker = analytics.newTracker(getTrackingId());
	      
	      if(AppProperties.getBoolean("enableAdvertisingIdCollection", true)){
	    	  tracker.enableAdvertisingIdCollection(true);
	      }
	    }
	    return tracker;
	}

	protected String getTrackingId() {
		return AppProperties.getString("StockSpyPaidAndroid.gaTrackingId", "UA-XXXXXXXX-3");
	}

	@Override
	public void onCreate() {	
		super.onCreate();		

		BillingProvider.getInstance().setHandler(createPurchaseHandler());
	}
	
	/**
	 * Hook that onCreate calls once at startup.
	 */
	protected PurchaseHandler createPurchaseHandler() {
		return new DefaultPurchaseHandler();
	}
	
	public static StockSpyApp getInstance() {
		return instance;
	}	
}
