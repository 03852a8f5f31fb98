package com.fennevel.purchases;

import android.content.Intent;

public interface PurchaseHandler {
  public boolean isPremium();
  public boolean requirePro(String featureName);
  
  public void setup();
  public void dispose();

  /** Handle a Google Play activity result. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

  /**
   * Returns true if this build of the app can make purchases.
   *
   * @return whether this application can make purchases.
   */
  public boolean canPurchase();
}
