/*
 * Stand-in for the Play Billing Library (billing service; the real one binds to the Play Store).
 */
package com.android.billingclient.api;

public final class ProductDetails {

	private final String productId;
	private final String title;

	ProductDetails(String productId, String title) {
		this.productId = productId;
		this.title = title;
	}

	public String getProductId() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "ProductDetails{productId=" + productId + ", title=" + title + "}";
	}
}
