/*
 * Stand-in for the Play Billing Library (billing service; the real one binds to the Play Store).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
