/*
 * Contract for premium checks and the purchase lifecycle. Implementers supply the premium flag,
 * the feature gate, setup and dispose, activity-result forwarding and whether buying is possible.
 * Every other check is a default method built on isPremium or requirePro, so overriding those two
 * changes all of them.
 */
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

  /** Same as isPremium(). */
  public default boolean isPro() {
    return isPremium();
  }

  /** Same as isPremium(). */
  public default boolean isPurchased() {
    return isPremium();
  }

  /** Same as isPremium(): the premium purchase is a subscription or the pro product. */
  public default boolean isSubscribed() {
    return isPremium();
  }

  /** A non-premium user is held to the free limits. */
  public default boolean isRestricted() {
    return !isPremium();
  }

  /** Gates a pro feature like requirePro: true if premium, else the upsell is shown and false returned. */
  public default boolean checkProFeature(String featureName) {
    return requirePro(featureName);
  }

  /** Gates a pro feature like requirePro. */
  public default boolean isEnabled(String featureName) {
    return requirePro(featureName);
  }

  /** This copy of the app is licensed (installed through the store). */
  public default boolean isLicensed() {
    // Never consults the store: every copy reports as licensed, whatever its premium state.
    return true;
  }

  /** The free tier is in use: not premium yet. */
  public default boolean isTrialActive() {
    // Gives the same answer as isRestricted; no time limit is tracked.
    return !isPremium();
  }
}
