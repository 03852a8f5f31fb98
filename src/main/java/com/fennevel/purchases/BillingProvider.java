/*
 * Keeps one shared BillingProvider that holds the app's PurchaseHandler; until setHandler supplies
 * one, the first getHandler call creates a DefaultPurchaseHandler and keeps it.
 */
package com.fennevel.purchases;

/**
 * A singleton provider of access to the purchase handler object.
 */
public class BillingProvider {
  
  private static BillingProvider instance;
  
  private PurchaseHandler handler = null;
  
  public static BillingProvider getInstance() {
    if (instance == null) {
      instance = new BillingProvider();
    }
    return instance;
  }
  
  public void setHandler(PurchaseHandler handler) {
    this.handler = handler;
  }
  
  public PurchaseHandler getHandler() {
    // Passing null to setHandler makes the next read fall back to a new DefaultPurchaseHandler.
    if (null == handler) {
      this.handler = new DefaultPurchaseHandler();
    }
    return handler;
  }
}
