/*
 * Tests BillingHelper end to end against BillingClient's test hooks and a DepositServer on the
 * app's server host, which records each posted form. Init loads product details; StartBilling
 * opens a terms dialog whose positive button launches the purchase flow; a paid purchase is posted
 * to the server, consumed, and reported to the game as OnCompletePurchase. Results are checked
 * through shown dialogs, counts of exact game messages, and the server's recorded requests.
 * BillingClient state and the static product map are reset before each test so products or
 * purchases from one test do not appear in the next.
 */
package jp.valdefen.libs.billing;

import static jp.valdefen.casino.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;

import com.android.billingclient.api.BillingClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import jp.valdefen.casino.AppConsts;
import jp.valdefen.casino.R;
import jp.valdefen.casino.StartActivity;
import jp.valdefen.server.DepositServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

	/**
	 * PROMO and POINT carry SHOPITEM_PREFIX so the promotion check picks them up; DIA50 is a
	 * regular item it must skip.
	 */
	private static final String DIA50 = AppConsts.ITEM_ID_DIA50;
	private static final String PROMO = AppConsts.SHOPITEM_PREFIX + "promo.dia10";
	private static final String POINT = AppConsts.SHOPITEM_PREFIX + "point.p100";

	private StartActivity activity;
	private DepositServer server;

	@Before
	public void setUp() throws Exception {
		BillingClient.resetForTest();
		// mProductInfo is static and filled by Init, so it is cleared here;
		// unknownItemErrorsDependOnLoadedDetails relies on it starting empty.
		BillingController.mProductInfo.clear();
		activity = launch(null);
		server = new DepositServer(activity.getString(R.string.server_host));
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void init() throws Exception {
		BillingHelper.Init(activity);
		// Init's connection and detail queries complete through the main looper, so it is idled
		// before use.
		idle();
	}

	/** The game starts buying DIA50, which the store sells; the terms dialog opens. */
	private void startBuyingDia50() throws Exception {
		// DIA50 is registered before Init so its details are loaded; the purchase then stops at
		// the terms dialog.
		BillingClient.registerProductForTest(DIA50, "ダイヤ50個");
		init();
		BillingHelper.StartBilling(DIA50, "account");
		idle();
	}

	private static void keepSession() {
		// The sid in PlayerPrefs is sent to the server as mainToken; commit writes synchronously
		// so it is in place before any deposit.
		playerPrefs().edit().putString("sid", "S1").commit();
	}

	private static String dialogText() {
		// Returns "" when no dialog is showing, so contains checks fail plainly instead of
		// throwing.
		return shownDialog() == null ? "" : textOf(shownDialog());
	}

	private static long told(String message) {
		// Counts exact matches, so tests can demand a message was told once and not repeated.
		return unityMessages().stream().filter(message::equals).count();
	}

	@Test
	public void initLoadsDetailsOfTheAppItems() throws Exception {
		BillingClient.registerProductForTest(DIA50, "ダイヤ50個");
		BillingClient.registerProductForTest("jp.valdefen.other", "other");
		init();
		assertEquals("ダイヤ50個", BillingHelper.GetProductNameById(DIA50));
		// The other product is registered with the store but is not an app item, so no name is
		// returned for it.
		assertEquals("", BillingHelper.GetProductNameById("jp.valdefen.other"));
		assertEquals("googleStore", BillingHelper.GetPurchaseType());
		// The short id dia60 maps to a string resource name.
		assertEquals(activity.getString(R.string.item_name_201706_dia60), AppConsts.getProductNameById("dia60", activity));
	}

	@Test
	public void unpaidFlowEndsCancelled() throws Exception {
		startBuyingDia50();
		assertTrue(dialogText().contains("利用規約を確認"));
		// With no successful purchase armed, the flow ends as cancelled and the game gets
		// OnCompletePurchase with no item, once.
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogText().contains(activity.getString(R.string.payment_user_cancelled)));
		assertEquals(1, told("SingletonCluster.OnCompletePurchase()"));
	}

	@Test
	public void paidFlowDepositsThenConsumes() throws Exception {
		keepSession();
		// Arms the next purchase flow to succeed; it must be set before the positive click
		// launches the flow.
		BillingClient.succeedNextPurchaseFlowForTest();
		startBuyingDia50();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		// The deposit is HTTP on a background thread, so waitFor sleeps and idles until the result
		// is told.
		waitFor(() -> told("SingletonCluster.OnCompletePurchase(" + DIA50 + ")") == 1);

		Map<String, String> posted = server.getRequests().get(0);
		assertTrue(posted.get("signedData").contains(DIA50));
		assertFalse(posted.get("signature").isEmpty());
		assertEquals("S1", posted.get("mainToken"));
		// iabver and apv are fixed values the request must carry.
		assertEquals("3", posted.get("iabver"));
		assertEquals("120", posted.get("apv"));
		assertTrue(dialogText().contains("ダイヤ50個を購入しました"));
	}

	@Test
	public void depositRefusedShowsServerErrorAndKeepsThePurchase() throws Exception {
		BillingClient.succeedNextPurchaseFlowForTest();
		startBuyingDia50();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialogText().contains(activity.getString(R.string.payment_server_error_title)));
		// No sid is stored, so mainToken is empty and the deposit ends in the server error dialog
		// with no completion for DIA50.
		assertEquals("", server.getRequests().get(0).get("mainToken"));
		assertEquals(0, told("SingletonCluster.OnCompletePurchase(" + DIA50 + ")"));

		// The purchase was not consumed, so an inventory check finds it and offers recovery.
		BillingHelper.CheckInventory(false, false);
		idle();
		assertTrue(dialogText().contains(activity.getString(R.string.dialog_title_terms_recovery)));
	}

	@Test
	public void unknownItemErrorsDependOnLoadedDetails() throws Exception {
		init();
		BillingHelper.StartBilling("jp.valdefen.unknown", "account");
		idle();
		// With no details loaded, an unknown id shows the (-2) code.
		assertTrue(dialogText().contains("(-2)"));

		BillingClient.registerProductForTest(DIA50, "ダイヤ50個");
		init();
		BillingHelper.StartBilling("jp.valdefen.unknown", "account");
		idle();
		// Once details are loaded, the same unknown id shows a can't-buy message instead.
		assertTrue(dialogText().contains("アイテムを購入できません"));
	}

	@Test
	public void checkInventoryRestoresOwnedPurchases() throws Exception {
		keepSession();
		// An owned purchase that is not pending; the inventory check offers it for recovery and
		// the click posts it once.
		BillingClient.addOwnedPurchaseForTest(DIA50, false);
		init();
		BillingHelper.CheckInventory(false, false);
		idle();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> told("SingletonCluster.OnCompletePurchase()") == 2);
		assertTrue(dialogText().contains(activity.getString(R.string.notification_already_deposited)));
		assertEquals(1, server.getRequests().size());
	}

	@Test
	public void nothingOwnedEndsQuietlyOrSaysSo() throws Exception {
		init();
		BillingHelper.CheckInventory(false, false);
		idle();
		// With nothing owned the check shows no dialog and only tells the game OnCompletePurchase
		// with no item.
		assertNull(shownDialog());
		assertEquals(1, told("SingletonCluster.OnCompletePurchase()"));

		// An empty item id is taken as a request about owned items and reports that none are
		// there.
		BillingHelper.StartBilling("", "");
		idle();
		assertTrue(dialogText().contains(activity.getString(R.string.payment_no_purchased_item_message)));
	}

	@Test
	public void promotionCheckTakesOnlyPromoAndPointItems() throws Exception {
		keepSession();
		BillingClient.addOwnedPurchaseForTest(PROMO, false);
		BillingClient.addOwnedPurchaseForTest(POINT, false);
		BillingClient.addOwnedPurchaseForTest(DIA50, false);
		init();
		BillingHelper.CheckAndGivePromotionItems();
		idle();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		// Each owned promo or point purchase is posted separately; the set comparison ignores the
		// order the deposits finish in.
		waitFor(() -> server.getRequests().size() == 2);
		HashSet<String> posted = new HashSet<>();
		for (Map<String, String> request : server.getRequests()) {
			posted.add(new org.json.JSONObject(request.get("signedData")).getString("productId"));
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList(PROMO, POINT)), posted);
	}

	@Test
	public void savedUndepositedPurchaseIsRestoredFirstAndRemoved() throws Exception {
		keepSession();
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + DIA50 + "\",\"purchaseToken\":\"t1\"}";
		// The depohelper file stores an undeposited purchase keyed by orderId, with its signature
		// and the original purchase JSON.
		activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE).edit()
				.putString("GPA.1", new org.json.JSONObject().put("signature", "sig").put("orgjson", json).toString()).commit();
		init();
		BillingHelper.StartBilling(AppConsts.ITEM_ID_DIA250, "account");
		// The saved purchase is offered for recovery before the new DIA250 purchase starts.
		assertTrue(dialogText().contains(activity.getString(R.string.dialog_title_terms_recovery)));
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> told("SingletonCluster.OnCompletePurchase(" + DIA50 + ")") == 1);
		// The saved JSON is posted exactly as stored, and the entry is deleted once deposited.
		assertEquals(json, server.getRequests().get(0).get("signedData"));
		assertEquals(Collections.emptyMap(), activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE).getAll());
	}

	@Test
	public void checkPendingReportsPendingPurchasesAndQuerySuccess() throws Exception {
		BillingClient.addOwnedPurchaseForTest(DIA50, true);
		init();
		BillingHelper.CheckPending();
		idle();
		// A pending owned purchase makes CheckPending report 3; after a reset with nothing owned
		// it reports 1.
		assertEquals(1, told("SingletonCluster.OnCheckedPending(3)"));

		BillingClient.resetForTest();
		BillingHelper.CheckPending();
		idle();
		assertEquals(1, told("SingletonCluster.OnCheckedPending(1)"));
	}

	@Test
	public void secondFlowWhileOneRunsIsRefused() throws Exception {
		startBuyingDia50();
		// A second StartBilling while the first flow's terms dialog is still open is refused with
		// (-4).
		BillingHelper.StartBilling(DIA50, "account");
		idle();
		assertTrue(dialogText().contains("(-4)"));

		BillingHelper.CheckPending();
		idle();
		// While that flow is still open, CheckPending reports 0.
		assertEquals(1, told("SingletonCluster.OnCheckedPending(0)"));
	}

	@Test
	public void pendingOwnedPurchasesAreNotRestored() throws Exception {
		BillingClient.addOwnedPurchaseForTest(DIA50, true);
		init();
		BillingHelper.CheckInventory(false, false);
		idle();
		// Pending purchases are left alone: no recovery dialog and nothing posted.
		assertNull(shownDialog());
		assertEquals(0, server.getRequests().size());
	}

	@Test
	public void failedLaunchShowsTheResponseCode() throws Exception {
		startBuyingDia50();
		// Reset after the dialog opens but before the click, so the launch fails with
		// DEVELOPER_ERROR.
		BillingClient.resetForTest();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		String error = String.format(activity.getString(R.string.network_purchase_error), BillingClient.BillingResponseCode.DEVELOPER_ERROR);
		// Two dialogs show: one with the formatted network error, which may no longer be the
		// latest, and the latest with the (api:N) code.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> textOf(dialog).contains(error)));
		assertTrue(dialogText().contains("(api:" + BillingClient.BillingResponseCode.DEVELOPER_ERROR + ")"));
	}
}
