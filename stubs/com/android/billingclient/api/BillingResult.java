/*
 * Stand-in for the Play Billing Library (billing service; the real one binds to the Play Store).
 */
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
