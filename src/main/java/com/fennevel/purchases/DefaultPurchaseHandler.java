/*
 * Fallback handler that treats every user as premium and cannot buy: feature gates always pass, no
 * upsell is shown, and setup, disposal and activity results do nothing.
 */
package com.fennevel.purchases;

import android.content.Intent;

public class DefaultPurchaseHandler implements PurchaseHandler {

  @Override
  public boolean requirePro(String featureName) {
    return true;
  }

  @Override
  public boolean isPremium() {
    return true;
  }

  @Override
  public void setup() {
  }

  @Override
  public void dispose() {
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  @Override
  public boolean canPurchase() {
    return false;
  }

}
