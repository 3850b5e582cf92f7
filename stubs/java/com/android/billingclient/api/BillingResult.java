// Stand-in for the Play Billing library, with only the members the app calls.
package com.android.billingclient.api;

public final class BillingResult {
  private final int responseCode;

  BillingResult(int responseCode) {
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
