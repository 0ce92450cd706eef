/*
 * Connects a Unity game to in-app purchasing. Calls from Unity start a purchase, a restore or a
 * promotion check. Each of these first looks for purchases saved in local preferences as not yet
 * deposited; if there are none, it asks the billing controller to check the inventory. The
 * controller answers through the BillingResultListener built in Init, which posts each unconsumed
 * purchase to the deposit server, consumes it after an accepted reply and reports to Unity by
 * UnitySendMessage on "SingletonCluster". Static flags set by the entry points decide which
 * purchases are restored and which dialogs appear. The entry points rely on the controller,
 * activity and handler that Init stores, so Init must run first.
 */
package jp.valdefen.libs.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.casino.AppConsts;
import jp.valdefen.casino.NetworkHelper;
import jp.valdefen.casino.R;
import jp.valdefen.casino.StartActivity;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

	//=============================
    // init settings
	//=============================
	private static final boolean isShowNativeErrorDialog = true;	// エラーダイアログをネイティブ側で表示する
	private static final boolean isShowNativeCompleteDialog = true;	// 決済完了ダイアログをネイティブ側で表示する

	//=============================
	// Class variables
	//=============================
	private static final String TAG = "BillingHelper";
	/**
	 * Created in Init and shared by every callback and entry point; only destroy and resetRunning
	 * check it for null.
	 */
	private static BillingController billingController = null;

	/**
	 * Decides which unconsumed purchases getRestorePurchases keeps: true keeps only product ids
	 * containing the promo or point tag, false keeps only the others.
	 */
	private static boolean isPromoAndPoint = false;
	/**
	 * When true, consume and local-restore results send an empty id to Unity, and
	 * showCompleteDialog shows restore wording instead of the item name.
	 */
	private static boolean isRestore = false;
	/**
	 * Set true only by CheckInventory; like isPromoAndPoint, it makes showNoRestoredDialog reset
	 * silently instead of showing a dialog.
	 */
	private static boolean isCheckInventoryAtAnyTiming = false;

    private static StartActivity mActivity = null;
    /**
     * Created in Init with no looper argument, so it is bound to the thread that called Init, and
     * every runnable posted here runs on that thread.
     */
    private static Handler mUiHandler = null;

	/**
	 * Preferences of purchases not yet deposited, keyed by order id; each value is a JSON object
	 * with the signature and orgjson keys below, and entries are only read and removed here.
	 */
	private final static String DEPO_PREF_NAME = "depohelper";
	private final static String PURCHASE_JSON_KEY_SIGNATURE = "signature";
	private final static String PURCHASE_JSON_KEY_ORGJSON = "orgjson";

	private static final int RESPONSE_CODE_OK = 0;
    private static final int RESPONSE_CODE_USER_CANCELED = 1;
    private static final int RESPONSE_CODE_SERVICE_UNAVAILABLE = 2;
    private static final int RESPONSE_CODE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_CODE_ITEM_UNAVAILABLE = 4;
    private static final int RESPONSE_CODE_DEVELOPER_ERROR = 5;
    private static final int RESPONSE_CODE_ERROR = 6;
    private static final int RESPONSE_CODE_ITEM_ALREADY_OWNED = 7;
    private static final int RESPONSE_CODE_ITEM_NOT_OWNED = 8;
    private static final int RESPONSE_CODE_SERVICE_DISCONNECTED = -1;
    private static final int RESPONSE_CODE_FEATURE_NOT_SUPPORTED = -2;
    private static final int RESPONSE_CODE_SERVICE_TIMEOUT = -3;

	/**
	 * These arrive as nextAction from the controller: non-negative values let the flow continue,
	 * and negative ones are errors that GetErrorMessage turns into dialog text.
	 */
	private static final int RESULT_TYPE_OK = 0;
	private static final int RESULT_TYPE_NEW_PURCHASE = 1;
    private static final int RESULT_TYPE_RESTORE = 2;
    private static final int RESULT_TYPE_CAN_START_BILLING = 3;
	private static final int RESULT_TYPE_USER_CANCELLED = -1;
    private static final int RESULT_TYPE_CALL_QUERY_PRODUCT_DETAILS = -2;
    private static final int RESULT_TYPE_API_ERROR = -3;
    private static final int RESULT_TYPE_ALREADY_RUNNING = -4;
    private static final int RESULT_TYPE_ITEM_NOT_FOUND = -5;
    private static final int RESULT_TYPE_NW_NOT_REACHABLE = -6;
    private static final int RESULT_TYPE_NO_PERMITTED = -7;
    private static final int RESULT_TYPE_ANOTHER_ERROR = -8;

    /**
     * Deposit reply code for success; both deposit listeners also accept 300, 203 and 401 in the
     * same way.
     */
    private static final int DEPOSIT_RESPONSE_CODE_OK = 100;

    /**
     * Does nothing if Init has not created the controller.
     */
    public static void destroy(){
		if(billingController != null) {
			billingController.destroy();
		}
	}

	/**
	 * Clears the controller's running state; dismissing an error or no-restore dialog calls this
	 * so a new flow can start.
	 */
	public static void resetRunning(){
        if(billingController != null) {
			billingController.resetRunning();
		}
    }

    /**
     * Turns restore mode on; StartBilling turns it off again.
     */
    public static void enableIsRestore() {
		isRestore = true;
	}

	/**
	 * Once the controller reports setup finished, product details for AppConsts.itemCodeId are
	 * queried, so GetProductNameById can return titles.
	 */
	public static void Init(final StartActivity activity) throws Exception
	{
		Log.d(TAG, "init start.");
		
        mActivity = activity;
        mUiHandler = new Handler();

		// Create billing controller
		billingController = new BillingController(activity, new BillingResultListener() {
			@Override
			public void onSetupFinished() {
				Log.d(TAG, "on Setup Finished.");
                billingController.queryProductDetails( Arrays.asList(AppConsts.itemCodeId) );
			}

			@Override
			public void onProductDataReceived(List<ProductDetails> products, int responseCode) {
				Log.d(TAG, "on Product Data Received.");
			}

			@Override
			public void onInventoryChecked(List<Purchase> purchases, int nextAction, int responseCode, boolean isRetry, String productId, String subId) {
				Log.d(TAG, "on Inventory Checked.");
				// CheckInventory and CheckAndGivePromotionItems pass empty product and sub ids, so
				// in those flows finding nothing to restore leads to showNoRestoredDialog, and no
				// purchase is started.
				if ( nextAction == RESULT_TYPE_CAN_START_BILLING ) {
					// 消費されていない商品なし→そのまま決済へ
                    if(productId.isEmpty() && subId.isEmpty()){
                        showNoRestoredDialog();
                    } else {
                        billingController.startBilling(productId, subId);
                    }
					return;
				} else if ( nextAction == RESULT_TYPE_RESTORE && !isRetry ) {
                    // 消費されていない商品あり→リストアへ
					ArrayList<Purchase> restorePurchases = getRestorePurchases(purchases);
					// If filtering leaves nothing, for example in promotion mode when every
					// unconsumed purchase is a normal item, Unity gets an empty completion and the
					// running state is reset. Otherwise each kept purchase is deposited and
					// consumed independently. A RESTORE that arrives as a retry falls through to
					// the error dialog below.
					if(restorePurchases.isEmpty()){
						UnityPlayer.UnitySendMessage("SingletonCluster", "OnCompletePurchase", "");
                        resetRunning();
                        return;
					}
					for(Purchase restorePurchase : restorePurchases){
                    	depositRequest(activity, restorePurchase);
					}
					return;
				}
				// Every other non-OK action shows an error dialog that resets on OK; for
				// USER_CANCELLED, GetErrorMessage returns null, so the generic server-error text
				// is used.
				if (nextAction != RESULT_TYPE_OK) {
					showErrorDialog(GetErrorMessage(nextAction, responseCode), true);
				}
			}

			@Override
			public void onPurchasesUpdated(List<Purchase> purchases, int nextAction, int responseCode) {
				Log.d(TAG, "on Purchases Updated.");
				// New purchases and restores are handled alike: every purchase in the list is
				// deposited. Cancellation does nothing here.
				if ( nextAction == RESULT_TYPE_NEW_PURCHASE || nextAction == RESULT_TYPE_RESTORE ) {

					// 消費されていない商品あり→それぞれ入金処理
					for (Purchase purchase : purchases) {
	                    depositRequest(activity, purchase);
					}
				} else if ( nextAction == RESULT_TYPE_USER_CANCELLED ) {
					// do nothing
				} else {
                    Log.e(TAG,"OnPurchasesUpdated GetErrorMessage: type{"+nextAction+"}, responseCode={"+responseCode+"}");
                    showErrorDialog(GetErrorMessage(nextAction, responseCode), true);
				}

			}

			@Override
			public void onConsumeFinished(String token, String productId, int responseCode) {
				Log.d(TAG, "on Consume Finished.");
				// A successful consume shows the completion dialog and notifies Unity; any other
				// code shows the generic error dialog with reset.
				if ( responseCode == RESPONSE_CODE_OK ) {		// check response code
					showCompleteDialog(productId);
                    String completedItemId = isRestore ? "" : productId;	// リストアの場合は商品IDを通知しない
					UnityPlayer.UnitySendMessage("SingletonCluster", "OnCompletePurchase", completedItemId);
				} else {
					showErrorDialog(null, true);
				}
			}

			@Override
			public void onFinished() {
				Log.d(TAG, "on Finished.");
				// Unity gets an empty id, the same signal used for "nothing completed".
				UnityPlayer.UnitySendMessage("SingletonCluster", "OnCompletePurchase", "");
			}
			
			@Override
			public void onCheckedPending(boolean hasPendingDeposits, boolean hasPendingPurchases) {
				// 処理中または復帰が必要なトランザクション前後確認
				int ret = 0;
 				ret |= hasPendingPurchases ? 0x1 << 0 : 0x0;	// bit0 = 2番目の引数
 				ret |= hasPendingDeposits  ? 0x1 << 1 : 0x0;	// bit1 = 1番目の引数
				// Example: pending deposits only gives 0x2, sent as "2"; both pending gives 0x3,
				// sent as "3"; neither gives "0".
				UnityPlayer.UnitySendMessage("SingletonCluster", "OnCheckedPending", Integer.valueOf(ret).toString());
			}
		});

	}

	/**
	 * The static isRestore is set true here whatever the argument; the parameter of the same name
	 * is only passed on to the controller.
	 */
	public static void CheckInventory(boolean isForce, boolean isRestore) {
		Log.d(TAG, "CheckInventory");
		isPromoAndPoint = false;
		BillingHelper.isRestore = true;	// リストアモード
        isCheckInventoryAtAnyTiming = true;
		List<Purchase> purchases = getUnDepositedPurchase();
        // Saved undeposited purchases take priority: if any exist, only they are restored, after
        // the user confirms, and no inventory check runs.
        if( purchases.isEmpty() ){
            billingController.checkInventory(false, "", "", isRestore);
        }else{
            restoreUnDepositPurchase(purchases);
        }
    }

	/**
	 * Promotion mode: only promo- or point-tagged purchases are restored, and with no product id
	 * an empty result resets silently through showNoRestoredDialog.
	 */
	public static void CheckAndGivePromotionItems()
	{
		Log.d(TAG, "CheckAndGivePromotionItems");
		isPromoAndPoint = true;
		isRestore = true;
        isCheckInventoryAtAnyTiming = false;
		billingController.checkInventory(false, "", "", false);
	}

	/**
	 * itemId and promoitemId become productId and subId in the inventory check; when nothing is
	 * left unconsumed, onInventoryChecked starts billing with them.
	 */
	public static void StartBilling(String itemId, String promoitemId) {
		Log.d(TAG, "StartBilling productId: " + itemId);
		isRestore = false;	// 通常購買モード
		isPromoAndPoint = false;
        isCheckInventoryAtAnyTiming = false;
		List<Purchase> purchases = getUnDepositedPurchase();
        if( purchases.isEmpty() ){
            // 復元するものがない場合は在庫状況取得＋決済へ
            billingController.checkInventory(false, itemId, promoitemId, false);
        }else{
            // 復元すべき商品がある場合は復元のみ
            restoreUnDepositPurchase(purchases);
        }
	}

	//=============================
	// consume purchase
    //=============================
	private static void ConsumePurchase(String token, String productId) {
		billingController.consumePurchase(token, productId);
	}

	//=============================
	// Product information
    //=============================
    public static String GetProductNameById(String productId) {
		// Title from the details the controller has cached; "" when they are not loaded or the id
		// is unknown, which makes showCompleteDialog use its default message.
		ProductDetails product = billingController.getProductDetails(productId);
		if ( product != null ) {
			return product.getTitle();
		}
		return "";
	}

	//=============================
	// Get restore Purchase
    //=============================
	private static ArrayList<Purchase> getRestorePurchases(List<Purchase> _purchases){
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();

		String str_promo_tag = mActivity.getString(R.string.promo_tag);
		String str_point_tag = mActivity.getString(R.string.point_tag);

		for (Purchase purchase : _purchases) {
			// Only the first product id is classified, and contains is a substring match, so any
			// id that includes a tag anywhere counts as promotion.
			String promoItemId = purchase.getProducts().get(0);
			if(promoItemId.contains(str_promo_tag) || promoItemId.contains(str_point_tag)){
				// promotionパック
				if(isPromoAndPoint){
					purchases.add(purchase);
				}
			} else {
				// 一般アイテム
				if(!isPromoAndPoint){
					purchases.add(purchase);
				}
			}
		}
		return purchases;
	}
	
	private static void PostRequest(StartActivity activity, Purchase purchase, HttpRequestListener httpAsyncListener) {
		//　ポイントと無料判別用タグ
		String iPointTag = activity.getString(R.string.promo_tag);
		String iPointTagForFreeWin = activity.getString(R.string.point_tag);
		String productID = purchase.getProducts().get(0);

		String url = NetworkHelper.getUrlForDepositWithAck();

		Map<String, String> params = new HashMap<String, String>();
		// The server receives the raw purchase JSON and signature, the session id, a fixed "3" as
		// iabver and the app version code.
		params.put("signedData", purchase.getOriginalJson());
		params.put("signature", purchase.getSignature());
		params.put("mainToken", activity.getConfig().getSession().getSid());
		params.put("iabver", "3");
		params.put("apv", String.valueOf(activity.getConfig().getVersionCode()));
		Logger.dLog(TAG, "[IABV3] " + purchase + "  signature="
				+ purchase.getSignature() + " signedData=" + purchase.getOriginalJson() + " apv="
				+ String.valueOf(activity.getConfig().getVersionCode()));
		
		// The request runs asynchronously; the listener receives either the response body or the
		// exception later.
		HttpPostAsyncTask httpAsync = new HttpPostAsyncTask(url, params, activity.getConfig());
		httpAsync.setListener(httpAsyncListener);
		httpAsync.execute();
	}
	
	//=============================
	// depositRequest
	//=============================
	private static void depositRequest(StartActivity activity, Purchase purchase) {
		// Used by the billing callbacks; unlike restoreUnDepositPurchase, this path never reads or
		// removes the saved preference entries.
		PostRequest(activity, purchase, new depositRequestListener(purchase));
	}

	/**
	 * Keeps the purchase so that an accepted reply can consume that purchase's token.
	 */
	private static class depositRequestListener implements HttpRequestListener{
		private Purchase mPurchase;

		depositRequestListener(Purchase purchase){
			mPurchase = purchase;
		}

		@Override
		public void onReceiveResponse(HttpPostAsyncTask httpAsync, String resp) {
			try {
				JSONObject respJsonObj = new JSONObject(resp);
				int code = respJsonObj.getInt("code");
				
				// An accepted code leads to consumption, and onConsumeFinished then shows the
				// dialog and notifies Unity. Any other code, or a body without an integer "code",
				// shows the error dialog with reset and leaves the purchase unconsumed.
				if(code == DEPOSIT_RESPONSE_CODE_OK || code == 300 || code == 203 || code == 401){
					String purchaseItemId = mPurchase.getProducts().get(0);
					
					billingController.consumePurchase(mPurchase.getPurchaseToken(), purchaseItemId);
				} else {
					showErrorDialog(null, true);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				showErrorDialog(null, true);
			}
		}

		@Override
		public void onReceiveError(HttpPostAsyncTask httpAsync, Exception e) {
			// A network failure is handled exactly like a refused deposit.
			Log.e(TAG, "[IABV3] postDepositAsync.onReceiveError : " + e.getMessage());
			showErrorDialog(null, true);
		}
	}

	//=============================
	// dialog
	//=============================
	private static void showCompleteDialog(final String productId) {
        // isRestore is read when the runnable runs, not when it is posted.
        mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				final String title;
				final String msg;
				if ( isRestore ) {
					// 復元結果のメッセージ
					final String str_promo_tag = mActivity.getString(R.string.promo_tag);
					// Only the promo tag is checked here, so a restored point item gets the normal
					// restore wording.
					if ( productId.contains(str_promo_tag) ) {
						// Promotionパックの復元
						title = mActivity.getString(R.string.notification_promotion_title);
						msg = mActivity.getString(R.string.notification_promotion_message);
					} else {
						// 通常商品の復元完了時の表記
						title = mActivity.getString(R.string.payment_no_purchased_item_title);
						msg = mActivity.getString(R.string.notification_already_deposited);
					}
				} else {
					final String item_name = GetProductNameById(productId);
					title = mActivity.getString(R.string.payment_purchased_item_title);
					// String.replace changes every "%s" in the template to the product title; an
					// empty title selects the default message instead.
					msg = ( item_name.isEmpty() ) ? mActivity.getString(R.string.notification_purchase_item_default) :
							mActivity.getString(R.string.notification_purchase_item).replace("%s", item_name);		// %sを商品名に置換
				}
				if (isShowNativeCompleteDialog ) {
					final AlertDialog complete = new AlertDialog.Builder(mActivity)
							.setTitle(title)
							.setMessage(msg)
							.setPositiveButton(R.string.dialog_button_ok, null)
							.create();
					complete.show();
				}
			}
        });
	}

    private static void showNoRestoredDialog() {
        // In promotion or CheckInventory mode nothing is shown and the state resets at once; in
        // any other restore the dialog resets the state when OK is pressed.
        if (isPromoAndPoint || isCheckInventoryAtAnyTiming) {
			resetRunning();
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // リストアだけ実行したが復元するものはない場合
                    if (isShowNativeCompleteDialog) {
                        final String title = mActivity.getString(R.string.payment_no_purchased_item_title);
                        final String msg = mActivity.getString(R.string.payment_no_purchased_item_message);
                        final AlertDialog complete = (new AlertDialog.Builder(mActivity)
                                .setTitle(title)
                                .setMessage(msg)
                                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetRunning();
                                    }
                                }))
                                .create();
                        complete.show();
                    }
                }
            });
        }
    }

    /// エラーダイアログに表示するタイトルとメッセージ

    static class ErrorMessage {
        /**
         * A null ErrorMessage makes showErrorDialog fall back to the generic server-error strings.
         */
        ErrorMessage(String t, String m) {
            title = t;
            message = m;
        }
        String title;
        String message;
    }


    /**
     * isReset decides whether OK clears the controller's running state: the billing callbacks pass
     * true, and restoreUnDepositPurchase passes false.
     */
    private static void showErrorDialog(final ErrorMessage msgObj, final boolean isReset) {
		mUiHandler.post(new Runnable() {
			@Override
            public void run() {
                if ( isShowNativeErrorDialog ) {
                    final String title;
                    final String msg;
                    if (msgObj != null) {
                        title = msgObj.title;
                        msg = msgObj.message;
                    } else {
                        title = mActivity.getString(R.string.payment_server_error_title);
                        msg = mActivity.getString(R.string.payment_server_error_message);
                    }
                    final AlertDialog error = new AlertDialog.Builder(mActivity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isReset) {
									resetRunning();
                                    }
                                }
                            })
                            .create();

                    error.show();
                }
            }
        });
	}

	//=============================
	// checkProductResult
	//=============================
	private static ErrorMessage GetErrorMessage(int result, int apiError) {

		String title = "エラー";
		String msg = null;
		
		// Examples: ITEM_NOT_FOUND (-5) gets its own title and text; ANOTHER_ERROR,
		// ALREADY_RUNNING and CALL_QUERY_PRODUCT_DETAILS show their own result value, such as
		// (-8); API_ERROR (-3) and any other value fall to the default, which shows apiError, so a
		// response code of 6 gives (api:6); USER_CANCELLED yields null.
		switch(result) {
		case RESULT_TYPE_ITEM_NOT_FOUND:
			title = "アイテムを購入できません";
			msg = "選択されたアイテムは無効です。\n別の種類のアイテムを選択してください。";
			break;
        case RESULT_TYPE_ANOTHER_ERROR:
        case RESULT_TYPE_ALREADY_RUNNING:
        case RESULT_TYPE_CALL_QUERY_PRODUCT_DETAILS:
            msg = "エラーが発生しました(" + result + ")";
            break;
        case RESULT_TYPE_USER_CANCELLED:
            title = null;
            msg = null;
            break;
        default:
            msg = "エラーが発生しました(api:" + apiError + ")";
		}
		if ( msg != null ) {
			return new ErrorMessage(title, msg);
		}
		
		return null;
	}

	//=============================
	// getUnDepositedPurchase
	//=============================
	private static ArrayList<Purchase> getUnDepositedPurchase() {
		// Every entry is read and its value cast to String. An entry that fails to parse is
		// deleted at once, so it cannot keep StartBilling stuck in restore-only mode.
		SharedPreferences SPref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Context.MODE_PRIVATE);
		Map<String, ?> deposits = SPref.getAll();
		ArrayList<Purchase> restorePurchases = new ArrayList<Purchase>();
		for(Map.Entry<String, ?> entry : deposits.entrySet()) {
			String depoStr = (String)entry.getValue();
			Purchase depodata = getPurchaseFromJsonString(depoStr);
			if ( depodata == null ) {
				removeUnDepositedPurchaseByOrderId(entry.getKey());		// エラーになった場合は消す
			} else {
				restorePurchases.add(depodata);
			}
		}
		return restorePurchases;
	}
	
	//=============================
	// removeUnDepositedPurchaseByOrderId
	//=============================
	private static boolean removeUnDepositedPurchaseByOrderId(String orderId) {
		boolean ret = false;
		// A null or empty key removes nothing and returns false; commit writes synchronously and
		// returns whether the write succeeded.
		if ( orderId == null || orderId.isEmpty() ) {
			// do nothing
		} else {
			SharedPreferences SPref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Context.MODE_PRIVATE);		
			SharedPreferences.Editor prefEdit = SPref.edit();
			prefEdit.remove(orderId);
			ret = prefEdit.commit();
        }
		return ret;
	}
	
	//=============================
	// removeUnDepositedPurchase
	//=============================
	private static boolean removeUnDepositedPurchase(Purchase purchase) {
		boolean ret = false;
		if ( purchase == null ) {
			return ret;
		}
		
		String orderId = purchase.getOrderId();
		// An empty order id removes nothing and returns false, so the restore listener treats that
		// deposit as failed.
		if ( orderId.isEmpty() ) {
			return ret;
		} else {
			SharedPreferences SPref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Context.MODE_PRIVATE);	
			ret = removeUnDepositedPurchaseByOrderId(orderId);		
		}
		return ret;
	}
	
	//=============================
	// getPurchaseFromJsonString
	//=============================
	private static Purchase getPurchaseFromJsonString(String json) {

		String signature = null;
		String orgjson = null;
		Purchase purchase = null;
		try {
			// Both keys must be present. A missing key, malformed JSON or invalid purchase JSON
			// raises JSONException, and the method returns null, which makes the caller delete the
			// entry.
			JSONObject purchaseData = new JSONObject(json); 
			signature = purchaseData.getString(PURCHASE_JSON_KEY_SIGNATURE);
			orgjson = purchaseData.getString(PURCHASE_JSON_KEY_ORGJSON);
			purchase = new Purchase(orgjson, signature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return purchase;
	}

	//=============================
	// restoreUnDepositPurchase
	//=============================
	private static void restoreUnDepositPurchase(final List<Purchase> unDepositPurcases) {
		// This confirmation dialog is built and shown directly on the caller's thread, unlike the
		// other dialogs, which are posted through mUiHandler.
		final android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(mActivity);
		dialog.setTitle(R.string.dialog_title_terms_recovery)
			  .setMessage(mActivity.getString(R.string.dialog_message_terms_recovery2))
			  .setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  
					  // Each saved purchase is posted separately and each reply notifies Unity on
					  // its own, so Unity can receive one OnCompletePurchase per purchase;
					  // cancelling the dialog sends a single empty one.
					  for(final Purchase purcase : unDepositPurcases) {
						  PostRequest(mActivity, purcase, new HttpRequestListener() {
							@Override
							public void onReceiveResponse(HttpPostAsyncTask httpAsync, String resp) {
								int code = -1;
								try {
									JSONObject respJsonObj = new JSONObject(resp);
									code = respJsonObj.getInt("code");
									// Success needs an accepted code and the saved entry to be
									// removed; nothing is consumed here. On failure the entry is
									// kept, an error dialog without reset is shown, and Unity gets
									// an empty id.
									if((code == DEPOSIT_RESPONSE_CODE_OK || code == 300 || code == 203 || code == 401)
											&& removeUnDepositedPurchase(purcase)){
										// 復元成功ダイアログの表示 //
										String purchaseItemId = purcase.getProducts().get(0);
										showCompleteDialog(purchaseItemId);
										// After CheckInventory isRestore is true, so "" is sent;
										// after StartBilling it is false, so the product id is
										// sent.
										String completedItemId = isRestore ? "" : purchaseItemId;
										UnityPlayer.UnitySendMessage("SingletonCluster", "OnCompletePurchase", completedItemId);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								showErrorDialog(null, false);
								UnityPlayer.UnitySendMessage("SingletonCluster", "OnCompletePurchase", "");
							}
							  
							@Override
							public void onReceiveError(HttpPostAsyncTask httpAsync, Exception e) {
								showErrorDialog(null, false);
								UnityPlayer.UnitySendMessage("SingletonCluster", "OnCompletePurchase", "");
							}
						  });
					  }

				  }
			  })
			  .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					UnityPlayer.UnitySendMessage("SingletonCluster", "OnCompletePurchase", "");
				}
			  })
			  .create().show();
		return;
	}
	
	public static void logWarn(String t, String s)
	{
            // Only s is written, at debug level under this class's tag.
            Log.d(TAG, s);
	}

	public static String GetPurchaseType()
	{
        // Always the same store identifier, logged before it is returned.
        String ret = "googleStore";
        Log.d(TAG, "GetPurchaseType : type = " + ret);
		return ret;
	}

	public static void CheckPending() {
		// The answer comes back later through onCheckedPending as a bit mask sent to Unity.
		billingController.checkPending();
		
	}

}
