/*
 * Wraps a BillingManager for one Activity and reports each billing outcome to a
 * BillingResultListener as ResultType codes. Product details are cached in a static map that
 * startBilling depends on. A purchase run is checkInventory, then a restore dialog when owned
 * purchases exist or CAN_START_BILLING otherwise. The caller then invokes startBilling, which
 * shows a confirmation dialog, starts the purchase flow and ends in onPurchasesUpdated.
 * mBillingRunning blocks overlapping runs, and finishBillingRunning clears it and fires onFinished
 * when a run ends.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.casino.R;
import jp.valdefen.libs.billing.gpbl.BillingManager;

public class BillingController implements BillingManager.BillingUpdatesListener {
    private static final String TAG = "BillingController";

    /**
     * Static and public, so the cache is shared by every instance and outlives destroy(). It is
     * cleared and refilled only after a successful query, so a failed query keeps the previous
     * entries.
     */
    public static HashMap<String, ProductDetails> mProductInfo = new HashMap<>();

    // Billing Manager
    private BillingManager mBillingManager;

    /**
     * The dialog references are kept so resetRunning can dismiss any dialog still open; each
     * dialog's own handlers null its reference when it closes.
     */
    private AlertDialog mNewPurchaseAlertDialog = null;
    private AlertDialog mInventoryFoundAlertDialog = null;
    private Activity mActivity;
    /**
     * Set by a checkInventory call that is not check-only, and cleared only in
     * finishBillingRunning.
     */
    private boolean mBillingRunning;

    // 結果通知先
    private BillingResultListener mBillingResultListener;

    /**
     * The BillingManager gets this object as its update listener, so setup, purchase and consume
     * results come back through the overrides below.
     */
    public BillingController(Activity activity, BillingResultListener listener) throws Exception {
        if (listener == null) {
            throw new Exception("listener must not be null.");
        }

        mActivity = activity;
        mBillingResultListener = listener;
        mBillingManager = new BillingManager(activity, this, null);
        mBillingRunning = false;
    }

    public void destroy() {
        Log.e(TAG, "destroy");
        mBillingManager.destroy();
    }

    /**
     * Does nothing unless a run is active. dismiss() does not fire the dialogs' OnCancelListener,
     * so the listener receives no USER_CANCELLED here, only onFinished.
     */
    public void resetRunning() {
        if (mBillingRunning) {
            Log.e(TAG, "resetRunning");

            if (mNewPurchaseAlertDialog != null) {
                mNewPurchaseAlertDialog.dismiss();
                mNewPurchaseAlertDialog = null;
            }

            if (mInventoryFoundAlertDialog != null) {
                mInventoryFoundAlertDialog.dismiss();
                mInventoryFoundAlertDialog = null;
            }

            mBillingRunning = false;

            finishBillingRunning();
        }
    }

    public ProductDetails getProductDetails(final String productId) {
        return mProductInfo.get(productId);
    }

    /**
     * On OK with a non-null list, the cache is replaced wholesale, keyed by product id. An error
     * code or a null list leaves the cache untouched. Either way the listener gets the raw list,
     * which may be null, and the response code.
     */
    public void queryProductDetails(List<String> productIdList) {
        mBillingManager.queryProductDetailsAsync(productIdList, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                int responseCode = billingResult.getResponseCode();

                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Unsuccessful query. Error code: " + responseCode);
                } else if (productDetailsList == null) {
                    Log.e(TAG, "ProductDetails is null");
                } else {
                    mProductInfo.clear();
                    StringBuilder sb = new StringBuilder();
                    for (ProductDetails product : productDetailsList) {
                        mProductInfo.put(product.getProductId(), product);
                        sb.append(product.toString()).append(", ");
                    }
                    Log.e(TAG, "GetProductDetails result=" + sb);
                }
                mBillingResultListener.onProductDataReceived(productDetailsList, responseCode);
            }
        });
    }

    /**
     * A call made while a run is active is rejected with ALREADY_RUNNING, raw code 4 and empty
     * strings, and the running run is left intact. Check-only calls are rejected too but never set
     * the flag themselves.
     */
    public void checkInventory(final boolean isCheckOnly, final String productId, final String obfuscatedUserId, final boolean isConsume) {
        if (mBillingRunning) {
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.ALREADY_RUNNING, 4, isCheckOnly, "", "");
            return;
        }

        if (!isCheckOnly) mBillingRunning = true;
        Log.d(TAG, "[IABV3] checkInventory start querying inventory");
        mBillingManager.queryPurchases(new BillingManager.QueryPurchasesResponseListener() {
            @Override
            public void onQueryPurchaseFinished(final BillingManager.ValdefenPurchaseResult result) {
                if (!BillingManager.isOkResponse(result)) {
                    Log.e(TAG, "[IABV3] onQueryPurchaseFinished problem : " + result.getResponseCode());
                    mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.API_ERROR, result.getResponseCode(), isCheckOnly, "", "");
                    // Only a run that set the flag clears it, so a failed check-only query leaves
                    // any other state as it was.
                    if (!isCheckOnly) finishBillingRunning();
                } else {
                    Log.d(TAG, "[IABV3] onQueryPurchaseFinished success");
                    processCheckInventoryResult(result, isCheckOnly, productId, obfuscatedUserId);
                }
            }
        }, isConsume);
    }

    /**
     * Only PURCHASED entries are kept; pending or other states are skipped. Check-only returns OK
     * with the filtered list. An empty list returns CAN_START_BILLING and echoes back productId
     * and the user id so the caller can go on to startBilling, with the flag still set. Otherwise
     * the restore dialog decides the outcome.
     */
    private void processCheckInventoryResult(final BillingManager.ValdefenPurchaseResult result, final boolean isCheckOnly, final String productId, final String obfuscatedUserId) {
        final ArrayList<Purchase> purchases = new ArrayList<Purchase>();

        if (result.getPurchasesList() != null) {
            Log.d(TAG, "[IABV3] processCheckInventoryResult " + result.getPurchasesList().size());
            if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
                for (Purchase p : result.getPurchasesList()) {
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchases.add(p);
                    } else {
                        Log.d(TAG, "[IABV3] skip purchase Purchase = " + p);
                    }
                }
            }
        }

        if (isCheckOnly) {
            // checkInventory to check product data.
            mBillingResultListener.onInventoryChecked(purchases, ResultType.OK, result.getResponseCode(), true, "", "");
            return;
        }

        if (purchases.size() == 0) {
            // It was not Restore data.
            mBillingResultListener.onInventoryChecked(purchases, ResultType.CAN_START_BILLING, result.getResponseCode(), false, productId, obfuscatedUserId);
            return;
        }

        // AlertDialog has to be created and shown on the UI thread; runOnUiThread runs the block
        // at once if already there, or posts it otherwise.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String recoveryMsg = mActivity.getString(R.string.dialog_message_terms_recovery2);

                // リストア確認ダイアログ
                mInventoryFoundAlertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.dialog_title_terms_recovery)
                    .setMessage(recoveryMsg)
                    .setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mInventoryFoundAlertDialog = null;
                            mBillingResultListener.onInventoryChecked(purchases, ResultType.RESTORE, result.getResponseCode(), false, "", "");

                            // The run is ended before the restore flag is raised, so onFinished
                            // runs while that flag is still unset.
                            finishBillingRunning();

                            // リストアフラグを立てる
                            BillingHelper.enableIsRestore();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mInventoryFoundAlertDialog = null;
                            mBillingResultListener.onInventoryChecked(purchases, ResultType.USER_CANCELLED, result.getResponseCode(), false, "", "");

                            finishBillingRunning();
                        }
                    })
                    .create();
                mInventoryFoundAlertDialog.show();
            }
        });
    }

    /**
     * This method does not check the running flag itself. An unknown product ends the run with
     * ITEM_UNAVAILABLE: an empty cache reports CALL_QUERY_PRODUCT_DETAILS, telling the caller to
     * query first, while a filled cache without this id reports ITEM_NOT_FOUND.
     */
    public void startBilling(String productId, String eid) {
        ProductDetails productDetails = mProductInfo.get(productId);
        if (productDetails == null) {
            final int resultId = mProductInfo.size() == 0 ?
                ResultType.CALL_QUERY_PRODUCT_DETAILS :
                ResultType.ITEM_NOT_FOUND;
            mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), resultId, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            finishBillingRunning();
        } else {
            // 購入確認ダイアログを開く.
            showPurchaseDialog(productId, eid);
        }
    }

    /**
     * Cancel, terms and back each report USER_CANCELLED with code 0 and end the run. Continue
     * leaves the run open until onPurchasesUpdated arrives from the purchase flow.
     */
    private void showPurchaseDialog(final String productId, final String eid) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.dialog_title_terms_conditions)
                    .setMessage(R.string.dialog_message_terms_conditions2)
                    .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, 0);
                            mNewPurchaseAlertDialog = null;

                            finishBillingRunning();
                        }
                    })
                    .setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 利用規約確認
                            mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, 0);

                            // The run ends before the browser opens, so returning from the terms
                            // page needs a new checkInventory.
                            finishBillingRunning();

                            // 外部のブラウザにて表示する
                            mNewPurchaseAlertDialog = null;
                            Uri uri = Uri.parse(mActivity.getString(R.string.url_terms));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                        }
                    })
                    .setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
                        // 契約開始ボタンタップ時は購入処理を実行
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Handler binds to the UI thread's looper because onClick runs
                            // there. Posting delays the purchase flow until the click has been
                            // handled, and the product is looked up again from the cache at that
                            // moment.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    mNewPurchaseAlertDialog = null;

                                    mBillingManager.initiatePurchaseFlow(mProductInfo.get(productId), eid);
                                }
                            });
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mNewPurchaseAlertDialog = null;
                            mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, 0);

                            finishBillingRunning();
                        }
                    });

                // Stored before show() so that resetRunning can dismiss the dialog while it is
                // open.
                mNewPurchaseAlertDialog = builder.create();
                mNewPurchaseAlertDialog.show();
            }
        });
    }

    // 初期化完了
    @Override
    public void onBillingClientSetupFinished() {
        mBillingResultListener.onSetupFinished();
    }

    /**
     * 決済完了.
     *
     * @param responseCode エラーコード(int)
     * @param purchases    購入リスト
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.d(TAG, "[IABV3] onPurchasesUpdated: " + responseCode + ", purchase: " + purchases);
        // On failure a dialog is shown: user cancel shows a cancel title and message, and any
        // other code shows a network error with the code formatted in. The listener then gets -1
        // for a cancel or API_ERROR otherwise, and the run ends.
        if (!BillingManager.isOkResponse(responseCode)) {
            Log.e(TAG, "[IABV3] onPurchasesUpdated : " + responseCode);
            showSimpleDialog(
                BillingManager.isUserCancelled(responseCode) ? android.R.string.cancel : R.string.network_error,
                BillingManager.isUserCancelled(responseCode) ? mActivity.getString(R.string.payment_user_cancelled) : String.format(mActivity.getString(R.string.network_purchase_error), responseCode),
                R.string.dialog_button_ok
            );

            mBillingResultListener.onPurchasesUpdated(purchases, BillingManager.isUserCancelled(responseCode) ? -1 : ResultType.API_ERROR, responseCode);
            finishBillingRunning();
        } else {
            // 有効なpurchaseのみリストに追加
            ArrayList<Purchase> validPurchases = new ArrayList<>();
            // Only PURCHASED entries pass, so a purely pending purchase still reports NEW_PURCHASE
            // but with an empty list.
            if (purchases != null && purchases.size() > 0) {
                for (Purchase p : purchases) {
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        validPurchases.add(p);
                    } else {
                        Log.d(TAG, "[IABV3] onPurchasesUpdated skip purchase Purchase = " + p);
                    }
                }
            }
            Log.d(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");
            mBillingResultListener.onPurchasesUpdated(validPurchases, ResultType.NEW_PURCHASE, responseCode);
            finishBillingRunning();
        }
    }

    /**
     * Forwards to BillingManager. The result comes back through onConsumeFinished, which passes it
     * to the listener with the result code moved to the last argument.
     */
    public void consumePurchase(String pt, String signature) {
        mBillingManager.consumeAsync(pt, signature);
    }

    @Override
    public void onConsumeFinished(String pt, int resultcode, String signature) {
        mBillingResultListener.onConsumeFinished(pt, signature, resultcode);
    }

    /**
     * シンプルなダイアログ表示.
     * ライフサイクル考慮してない単純表示
     */
    private void showSimpleDialog(int titleResource, String msg, int buttonResource) {
        // Passing a null listener to the button simply dismisses the dialog; nothing is reported
        // back.
        AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(titleResource)
            .setMessage(msg)
            .setPositiveButton(buttonResource, null)
            .create();
        dialog.show();
    }

    /**
     * Billing処理を終了する.実行中フラグを下ろす.
     */
    private void finishBillingRunning() {
        // The listener is notified before the flag clears, so a checkInventory started from inside
        // onFinished still sees the run active and gets ALREADY_RUNNING.
        mBillingResultListener.onFinished();
        mBillingRunning = false;
    }

    /**
     * The result codes passed to the listener: zero and positive values mean a step to continue
     * from, negative values mean the run stopped.
     */
    public @interface ResultType {
        int OK = 0;
        int NEW_PURCHASE = 1;
        int RESTORE = 2;
        int CAN_START_BILLING = 3;
        int USER_CANCELLED = -1;
        int API_ERROR = -3;
        int CALL_QUERY_PRODUCT_DETAILS = -2;
        int ALREADY_RUNNING = -4;
        int ITEM_NOT_FOUND = -5;
        int NW_NOT_REACHABLE = -6;
        int NO_PERMITTED = -7;
        int ANOTHER_ERROR = -8;
    }

    /**
     * While a run is active, this reports (false, false), where the second false means no query
     * ran, and calls finishBillingRunning.
     */
    public void checkPending() {
        if (mBillingRunning) {
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onCheckedPending(false, false);
            finishBillingRunning();
            return;
        }
        Log.d(TAG, "[IABV3] checkPending start querying inventory");
        mBillingManager.queryPurchases(mGotCheckPendingInventoryListener, false);
    }

    /**
     * The first argument to onCheckedPending is true if any purchase is PENDING; the second is
     * true when the query succeeded. Both paths end with finishBillingRunning, so onFinished
     * always follows onCheckedPending.
     */
    BillingManager.QueryPurchasesResponseListener mGotCheckPendingInventoryListener = new BillingManager.QueryPurchasesResponseListener() {
        @Override
        public void onQueryPurchaseFinished(final BillingManager.ValdefenPurchaseResult result) {
            if (!BillingManager.isOkResponse(result)) {
                Log.e(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) problem : " + result.getResponseCode());
                mBillingResultListener.onCheckedPending(false, false);
                finishBillingRunning();
                return;
            }

            Log.d(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) success ");

            boolean hasPending = false;
            List<Purchase> purchases = result.getPurchasesList();
            if (purchases != null && purchases.size() > 0) {
                for (Purchase p : purchases) {
                    if (p.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                        Log.e(TAG, "(checkPending) Skip Purchase p = " + p);
                        continue;
                    }
                    hasPending = true;
                }
            }

            if (mBillingResultListener != null) {
                mBillingResultListener.onCheckedPending(hasPending, true);
            }
            finishBillingRunning();
        }
    };
}
