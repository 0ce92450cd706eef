/*
 * Stand-in for the Play Billing Library's client (billing service; the real one binds to the Play
 * Store). It answers unpaid: no products, no owned purchases, and a launched purchase flow ends
 * USER_CANCELED. Only a test's own calls to the *ForTest methods change that. Results arrive on
 * the main thread, as the real client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	public @interface BillingResponseCode {
		int SERVICE_TIMEOUT = -3;
		int FEATURE_NOT_SUPPORTED = -2;
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface ProductType {
		String INAPP = "inapp";
	}

	/** The store's side: what a test registered. */
	private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
	private static final List<Purchase> owned = new ArrayList<>();
	private static boolean nextFlowSucceeds = false;
	private static int orderCount = 0;

	public static void registerProductForTest(String productId, String title) {
		products.put(productId, new ProductDetails(productId, title));
	}

	public static Purchase addOwnedPurchaseForTest(String productId, boolean pending) {
		Purchase purchase = makePurchase(productId, pending, "");
		owned.add(purchase);
		return purchase;
	}

	public static void succeedNextPurchaseFlowForTest() {
		nextFlowSucceeds = true;
	}

	public static void resetForTest() {
		products.clear();
		owned.clear();
		nextFlowSucceeds = false;
	}

	private static Purchase makePurchase(String productId, boolean pending, String accountId) {
		int n = ++orderCount;
		String json = "{\"orderId\":\"GPA.0000-" + n + "\",\"productId\":\"" + productId
				+ "\",\"purchaseToken\":\"token-" + n + "\",\"purchaseState\":" + (pending ? 2 : 0)
				+ ",\"obfuscatedAccountId\":\"" + accountId + "\"}";
		try {
			return new Purchase(json, "signature-" + n);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The context is ignored and nothing is bound here, unlike the library, whose client uses the
	 * context to connect to the Play Store's billing service.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		/**
		 * This build accepts a null listener and does not need enablePendingPurchases to have been
		 * called, whereas the library's build rejects a client that has no purchases-updated
		 * listener.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private boolean connected;

	private BillingClient(PurchasesUpdatedListener listener) {
		purchasesUpdatedListener = listener;
	}

	private static BillingResult result(int responseCode) {
		return new BillingResult(responseCode);
	}

	public void startConnection(final BillingClientStateListener listener) {
		connected = true;
		main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
	}

	public void endConnection() {
		connected = false;
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		final List<ProductDetails> found = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.getProductList()) {
			if (products.containsKey(product.getProductId())) {
				found.add(products.get(product.getProductId()));
			}
		}
		final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		main.post(() -> listener.onProductDetailsResponse(result(code), found));
	}

	/**
	 * The product type in the params is ignored here, so every owned purchase comes back whatever
	 * its type, while the library returns only purchases of the requested type.
	 */
	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		final List<Purchase> list = new ArrayList<>(owned);
		final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		main.post(() -> listener.onQueryPurchasesResponse(result(code), list));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		ProductDetails details = params.getProductDetailsParamsList().get(0).getProductDetails();
		if (!connected || details == null || !products.containsKey(details.getProductId())) {
			return result(BillingResponseCode.DEVELOPER_ERROR);
		}
		if (nextFlowSucceeds) {
			nextFlowSucceeds = false;
			final Purchase purchase = makePurchase(details.getProductId(), false, params.getObfuscatedAccountId());
			owned.add(purchase);
			main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), java.util.Collections.singletonList(purchase)));
		} else {
			main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
		}
		return result(BillingResponseCode.OK);
	}

	/**
	 * Consuming does not look at connected, so it still succeeds after endConnection, whereas the
	 * library answers SERVICE_DISCONNECTED when the client is not ready.
	 */
	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
		final String token = params.getPurchaseToken();
		boolean removed = owned.removeIf(p -> p.getPurchaseToken().equals(token));
		final int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
		main.post(() -> listener.onConsumeResponse(result(code), token));
	}
}
