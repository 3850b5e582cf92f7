// Stand-in for the Play Billing library, with only the members the app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult billingResult);

  void onBillingServiceDisconnected();
}
