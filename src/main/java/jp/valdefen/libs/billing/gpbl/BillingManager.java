/*
 * Wraps one Play Billing client for in-app products and sends its asynchronous results to a single
 * BillingUpdatesListener. The constructor starts the connection, and the setup callbacks run only
 * on an OK response, so queries, the purchase flow and consumption are meant to follow them.
 * Results of the store's purchase flow arrive in onPurchasesUpdated and are forwarded with just
 * their response code. Launch failures take the same path, so the listener handles both in one
 * place. Consume results come back together with the caller's extra string.
 */
package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the Play Billing client for in-app products: connects on construction, queries product
 * details and owned purchases, launches the purchase flow and consumes purchases.
 */
public class BillingManager implements PurchasesUpdatedListener {
	private static final String TAG = "BillingManager";

	/**
	 * Receives setup success, purchase results (including immediate launch failures, given with a
	 * null list) and consume results tagged with the caller's extra.
	 */
	public interface BillingUpdatesListener {
		void onBillingClientSetupFinished();
		void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
		void onConsumeFinished(String token, int responseCode, String extra);
	}

	public interface QueryPurchasesResponseListener {
		void onQueryPurchaseFinished(ValdefenPurchaseResult result);
	}

	/** Response code and purchases of an owned-purchases query. */
	public static class ValdefenPurchaseResult {
		/**
		 * Response code of the query's BillingResult, tested through
		 * isOkResponse(ValdefenPurchaseResult).
		 */
		private final int responseCode;
		private final List<Purchase> purchasesList;

		ValdefenPurchaseResult(int responseCode, List<Purchase> purchasesList) {
			this.responseCode = responseCode;
			this.purchasesList = purchasesList;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}

	private final Activity mActivity;
	private final BillingUpdatesListener mBillingUpdatesListener;
	/**
	 * Not final because destroy sets it to null after ending the connection.
	 */
	private BillingClient mBillingClient;

	/**
	 * @param onSetupFinished run after a successful setup, when not null.
	 */
	public BillingManager(Activity activity, BillingUpdatesListener updatesListener, final Runnable onSetupFinished) {
		mActivity = activity;
		mBillingUpdatesListener = updatesListener;
		// setListener(this) routes every purchase-flow result to onPurchasesUpdated in this class;
		// the builder also enables pending purchases.
		mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
				// Any other code is only logged, so neither the listener nor onSetupFinished runs
				// when setup fails.
				if (isOkResponse(billingResult.getResponseCode())) {
					mBillingUpdatesListener.onBillingClientSetupFinished();
					if (onSetupFinished != null) {
						onSetupFinished.run();
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logged; this class does not start the connection again.
				Log.w(TAG, "Billing service disconnected.");
			}
		});
	}

	public void destroy() {
		// A second destroy call does nothing once the client is null.
		if (mBillingClient != null) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}

	public void queryProductDetailsAsync(List<String> productIdList, ProductDetailsResponseListener listener) {
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		// Each id becomes one INAPP product in a single query, so two ids give two products; the
		// result goes straight to the caller's listener.
		for (String productId : productIdList) {
			products.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(BillingClient.ProductType.INAPP)
					.build());
		}
		mBillingClient.queryProductDetailsAsync(
				QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
	}

	/**
	 * Queries the owned in-app purchases. isConsume is the caller's restore flag; purchases are
	 * consumed only after their deposit, through consumeAsync.
	 */
	public void queryPurchases(final QueryPurchasesResponseListener listener, boolean isConsume) {
		mBillingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						// Wraps the raw code and list so callers can test them with the null-safe
						// isOkResponse overload.
						listener.onQueryPurchaseFinished(new ValdefenPurchaseResult(billingResult.getResponseCode(), purchases));
					}
				});
	}

	public void initiatePurchaseFlow(ProductDetails productDetails, String obfuscatedAccountId) {
		// Builds a flow for exactly one product and attaches the given account id to the purchase.
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
				.setObfuscatedAccountId(obfuscatedAccountId)
				.build();
		BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
		// An OK launch only means the purchase screen opened, and its outcome arrives later
		// through onPurchasesUpdated. A failed launch is reported at once, with a null purchase
		// list.
		if (!isOkResponse(result.getResponseCode())) {
			mBillingUpdatesListener.onPurchasesUpdated(result.getResponseCode(), null);
		}
	}

	/**
	 * Consumes the purchase with this token; extra is handed back with the result.
	 */
	public void consumeAsync(String purchaseToken, final String extra) {
		mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
				new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String token) {
						// The callback captures extra and hands it back unchanged, so the caller
						// can match each consume result to its own request.
						mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode(), extra);
					}
				});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		mBillingUpdatesListener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
	}

	/**
	 * Null-safe: a missing result counts as not OK.
	 */
	public static boolean isOkResponse(ValdefenPurchaseResult result) {
		return result != null && isOkResponse(result.getResponseCode());
	}

	public static boolean isOkResponse(int responseCode) {
		return responseCode == BillingResponseCode.OK;
	}

	/**
	 * Lets callers tell a user cancel apart from other failures.
	 */
	public static boolean isUserCancelled(int responseCode) {
		return responseCode == BillingResponseCode.USER_CANCELED;
	}
}
