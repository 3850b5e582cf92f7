// Stand-in for the Play Billing library, with only the members the app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A store account with nothing paid: connecting succeeds, each queried subscription is listed with
 * one base plan ("monthly", 9.90 BRL every month, renewing), no purchases are owned, and a launched
 * purchase flow ends cancelled without a purchase. Callbacks are posted to the main looper.
 */
public class BillingClient {
  public @interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_ALREADY_OWNED = 7;
  }

  public @interface ProductType {
    String SUBS = "subs";
  }

  /** Purchases the store account owns; empty unless a test sets one with testPurchase. */
  private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());

  /**
   * For tests only: makes the store account own one purchase (replacing any earlier one), or own
   * nothing again when productId is null. The state stays for the rest of the process, so a test
   * that sets it should clear it afterwards.
   */
  public static void testPurchase(String productId, int purchaseState, String purchaseToken) {
    owned.clear();
    if (productId != null) owned.add(new Purchase(productId, purchaseState, purchaseToken));
  }

  private final PurchasesUpdatedListener listener;
  private final Handler main = new Handler(Looper.getMainLooper());

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    private Builder() {}

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    public BillingClient build() {
      if (listener == null) throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
      return new BillingClient(listener);
    }
  }

  /**
   * Setup always reports OK and onBillingServiceDisconnected is never called here, unlike the
   * library, whose connection can fail or drop.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
    List<ProductDetails> found = new ArrayList<>();
    // Each queried product gets details whatever its id, unlike the library, which returns only
    // products set up in the store.
    for (QueryProductDetailsParams.Product product : params.products) {
      List<ProductDetails.SubscriptionOfferDetails> offers = null;
      if (ProductType.SUBS.equals(product.productType)) {
        offers = Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("monthly", null,
            "standin-offer-token", Collections.singletonList(new ProductDetails.PricingPhase(
                9_900_000L, "BRL", "P1M", ProductDetails.RecurrenceMode.INFINITE_RECURRING, 0))));
      }
      found.add(new ProductDetails(offers));
    }
    main.post(() -> detailsListener.onProductDetailsResponse(
        new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
    List<Purchase> copy;
    synchronized (owned) {
      copy = new ArrayList<>(owned);
    }
    main.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), copy));
  }

  /** Opens nothing: the flow is reported to the listener as cancelled by the user, with no purchase. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
    return new BillingResult(BillingResponseCode.OK);
  }

  /**
   * Nothing is closed here, so the client keeps answering calls afterwards, unlike the library,
   * where an ended client no longer serves requests.
   */
  public void endConnection() {}
}
