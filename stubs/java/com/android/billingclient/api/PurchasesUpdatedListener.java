// Stand-in for the Play Billing library, with only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  /** purchases is null when the flow ended without one. */
  void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
