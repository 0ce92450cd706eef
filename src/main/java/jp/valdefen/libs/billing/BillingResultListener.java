/*
 * Callbacks through which the billing controller reports setup, product details, inventory,
 * purchase updates, consumption, completion and pending state; BillingHelper.Init implements them
 * as deposit requests, dialogs and Unity messages.
 */
package jp.valdefen.libs.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingResultListener {
	void onSetupFinished();
	void onProductDataReceived(List<ProductDetails> details, int responseCode);
	void onInventoryChecked(List<Purchase> purchases, int nextAction, int responseCode, boolean isRetry, String productId, String subId);
	void onPurchasesUpdated(List<Purchase> purchases, int nextAction, int responseCode);
	void onConsumeFinished(String purchaseToken, String productId, int responseCode);
	void onFinished();
	void onCheckedPending(boolean hasPendingDeposits, boolean hasPendingPurchases);
}
