/*
 * Stand-in for the Play Billing Library (billing service; the real one binds to the Play Store).
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
