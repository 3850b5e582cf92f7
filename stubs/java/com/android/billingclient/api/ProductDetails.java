// Stand-in for the Play Billing library, with only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
  /**
   * Unlike Play Billing, which also defines NON_RECURRING as 3, this stub has only the two
   * recurring modes.
   */
  public @interface RecurrenceMode {
    int INFINITE_RECURRING = 1;
    int FINITE_RECURRING = 2;
  }

  private final List<SubscriptionOfferDetails> offers;

  ProductDetails(List<SubscriptionOfferDetails> offers) {
    this.offers = offers;
  }

  /** Null for a product that is not a subscription. */
  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return offers;
  }

  public static final class SubscriptionOfferDetails {
    private final String basePlanId;
    private final String offerId;
    private final String offerToken;
    private final PricingPhases phases;

    SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, List<PricingPhase> phases) {
      this.basePlanId = basePlanId;
      this.offerId = offerId;
      this.offerToken = offerToken;
      this.phases = new PricingPhases(phases);
    }

    public String getBasePlanId() {
      return basePlanId;
    }

    /** Null for a base plan without an offer. */
    public String getOfferId() {
      return offerId;
    }

    public String getOfferToken() {
      return offerToken;
    }

    public PricingPhases getPricingPhases() {
      return phases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> list;

    PricingPhases(List<PricingPhase> list) {
      this.list = list;
    }

    public List<PricingPhase> getPricingPhaseList() {
      return list;
    }
  }

  public static final class PricingPhase {
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String billingPeriod;
    private final int recurrenceMode;
    private final int billingCycleCount;

    PricingPhase(long priceAmountMicros, String priceCurrencyCode, String billingPeriod, int recurrenceMode,
        int billingCycleCount) {
      this.priceAmountMicros = priceAmountMicros;
      this.priceCurrencyCode = priceCurrencyCode;
      this.billingPeriod = billingPeriod;
      this.recurrenceMode = recurrenceMode;
      this.billingCycleCount = billingCycleCount;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }

    public String getBillingPeriod() {
      return billingPeriod;
    }

    public int getRecurrenceMode() {
      return recurrenceMode;
    }

    public int getBillingCycleCount() {
      return billingCycleCount;
    }
  }
}
