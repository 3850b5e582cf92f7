// Stand-in for the Play Billing library, with only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
  final List<Product> products;

  private QueryProductDetailsParams(List<Product> products) {
    this.products = products;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private List<Product> products = List.of();

    private Builder() {}

    public Builder setProductList(List<Product> productList) {
      this.products = List.copyOf(productList);
      return this;
    }

    public QueryProductDetailsParams build() {
      return new QueryProductDetailsParams(products);
    }
  }

  public static final class Product {
    final String productType;

    private Product(String productType) {
      this.productType = productType;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private String productType;

      private Builder() {}

      /**
       * The id is dropped here, unlike the library, so returned details cannot be matched back to
       * the product id that was queried.
       */
      public Builder setProductId(String productId) {
        return this;
      }

      public Builder setProductType(String productType) {
        this.productType = productType;
        return this;
      }

      public Product build() {
        return new Product(productType);
      }
    }
  }
}
