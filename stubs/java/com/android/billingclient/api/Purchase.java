// Stand-in for the Play Billing library, with only the members the app calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
  /**
   * Play Billing also has UNSPECIFIED_STATE, 0, which this stub leaves out.
   */
  public @interface PurchaseState {
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final List<String> products;
  private final int purchaseState;
  private final String purchaseToken;

  Purchase(String productId, int purchaseState, String purchaseToken) {
    this.products = Collections.singletonList(productId);
    this.purchaseState = purchaseState;
    this.purchaseToken = purchaseToken;
  }

  public List<String> getProducts() {
    return products;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }
}
