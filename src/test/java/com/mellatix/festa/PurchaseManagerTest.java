/*
 * Drives PurchaseManager through a real AppActivity under Robolectric. StandInBillingService is
 * bound in place of the Play Store's billing service, and ShadowAppActivity records what the
 * native callbacks would hand the game. setUp fills a two-product catalog, registers the store for
 * the bind intent and only then creates the activity. Helpers wait for background work to come
 * back to the main looper, open the purchase screen, or buy through the store. Each test checks
 * what the game received, what the store still owns, or what was logged.
 */
package com.mellatix.festa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/**
 * instrumentedPackages lets Robolectric rewrite the app's own package, so ShadowAppActivity can
 * replace AppActivity's JNI natives, which have no native library to load on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class, instrumentedPackages = "com.mellatix.festa")
public class PurchaseManagerTest {
    /**
     * The store is served only for an intent with this action and the com.android.vending package,
     * so it must match the intent the manager binds with.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private StandInBillingService store;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private ShadowAppActivity game;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        store = new StandInBillingService(application);
        store.addProduct("gem_100", "1.00");
        store.addProduct("gem_500", "4.50");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // Must come after the registration above, because the activity's onCreate starts the
        // manager, which binds there.
        start();
    }

    /**
     * Also called a second time by failedPurchasesReportTheirError. The new activity replaces the
     * static PurchaseManager and gets a new shadow whose lists start empty.
     */
    private void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Runs the bind's connection callback, which is posted to the main looper, so the manager
        // is connected before a test starts.
        shadowOf(getMainLooper()).idle();
        activity = controller.get();
        game = Shadow.extract(activity);
    }

    /** Idles the main looper until the background request has reached the game. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Allows up to 500 rounds of 10 ms, about 5 seconds. Sleeping lets the background thread
        // progress, and idling runs what it posted through runOnGLThread. The assert below fails
        // if time runs out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts a purchase as the game does; returns the store's purchase screen that it opened. */
    private Intent openPurchaseScreen(String productId) throws InterruptedException {
        AppActivity.getPurchaseManager().startPurchase(productId);
        idleUntil(() -> game.peekNextStartedActivity() != null);
        // The purchase screen must be launched for result with the billing request code, or
        // AppActivity.onActivityResult would not route its result to the manager.
        assertEquals(PurchaseManager.BILLING_REQUEST_CODE, game.getLastIntentSenderRequest().requestCode);
        return game.getNextStartedActivity();
    }

    /** Buys at the store as the user would; returns the purchase token. */
    private String buy(String productId) throws Exception {
        // Only records the purchase as owned at the store. The result data is never delivered to
        // the activity, so the game is not told about it.
        Intent data = store.pay(openPurchaseScreen(productId));
        return new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
    }

    private boolean logged(String message) {
        return ShadowLog.getLogsForTag("Festa").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void billingConnectsOnCreateAndUnbindsOnDestroy() {
        assertEquals("com.mellatix.festa", activity.getPackageName());
        assertTrue(AppActivity.getPurchaseManager().isEnable());
        controller.destroy();
        // Destroying the activity must unbind exactly the one connection that onCreate bound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void fetchProductInfoSendsTheKnownProducts() throws Exception {
        // gem_999 is not in the catalog, so the store drops it and two products come back in
        // request order.
        AppActivity.getPurchaseManager().startFetchProductInfo(new String[] { "gem_100", "gem_500", "gem_999" });
        idleUntil(() -> !game.productInfo.isEmpty());
        JSONArray products = new JSONArray(game.productInfo.get(0));
        assertEquals(2, products.length());
        assertEquals("gem_100", products.getJSONObject(0).getString("productId"));
        assertEquals("gem_500", products.getJSONObject(1).getString("productId"));
    }

    @Test
    public void purchaseOpensTheBuyScreenForResult() throws Exception {
        // The payload the manager attached travels inside the buy intent. Nothing reaches the game
        // until the activity result arrives.
        assertEquals("buy=gem_100", openPurchaseScreen("gem_100").getStringExtra("developerPayload"));
        assertTrue(game.purchaseResults.isEmpty());
    }

    @Test
    public void paidPurchaseIsSentForVerification() throws Exception {
        Intent data = store.pay(openPurchaseScreen("gem_500"));
        // Delivers the store screen's result by hand, as the system would after the user paid.
        activity.onActivityResult(PurchaseManager.BILLING_REQUEST_CODE, Activity.RESULT_OK, data);
        shadowOf(getMainLooper()).idle();
        // The flag is true for a new purchase, unlike recovery, which sends false.
        assertEquals(true, game.verificationIsPurchase.get(0));
        JSONObject purchase = new JSONArray(game.verifications.get(0)).getJSONObject(0);
        // The game gets a JSON array whose objects carry the store's signature and the raw order
        // JSON as a string.
        assertEquals(data.getStringExtra("INAPP_DATA_SIGNATURE"), purchase.getString("signature"));
        assertEquals("buy=gem_500", new JSONObject(purchase.getString("order")).getString("developerPayload"));
    }

    @Test
    public void consumeRemovesEveryTokenAndReportsSuccess() throws Exception {
        String[] tokens = { buy("gem_100"), buy("gem_500") };
        AppActivity.getPurchaseManager().consumePurchase(tokens, true, new String[] { "gem_100", "gem_500" });
        idleUntil(() -> !game.purchaseResults.isEmpty());
        assertEquals(PurchaseManager.BILLING_SUCCESS, (int) game.purchaseResults.get(0));
        // A null continuation token asks for the first page. Two purchases fit within PAGE_SIZE 2,
        // so an empty list means every token was consumed.
        assertTrue(store.getPurchases(3, "com.mellatix.festa", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void recoverSendsEveryOwnedPurchaseAcrossPages() throws Exception {
        // Buys PAGE_SIZE + 1 = 3 items, so the store answers in two pages, 2 and then 1. One
        // verification holding all 3 shows the manager follows the continuation token and sends a
        // single batch.
        for (int i = 0; i <= StandInBillingService.PAGE_SIZE; ++i) {
            buy("gem_100");
        }
        AppActivity.getPurchaseManager().startRecoverPurchase();
        // A single idle is enough here, so the recovery is expected to have posted its result
        // before startRecoverPurchase returns.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, game.verifications.size());
        assertFalse(game.verificationIsPurchase.get(0));
        assertEquals(StandInBillingService.PAGE_SIZE + 1, new JSONArray(game.verifications.get(0)).length());
    }

    @Test
    public void failedPurchasesReportTheirError() throws Exception {
        // A cancelled screen delivers null data, which must map to BILLING_ERROR_CANCEL.
        activity.onActivityResult(PurchaseManager.BILLING_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(PurchaseManager.BILLING_ERROR_CANCEL, (int) game.purchaseResults.get(0));

        // Makes bindService fail for the billing action. The rebuilt activity's manager cannot
        // connect, and a purchase then reports BILLING_ERROR_UNKNOWN.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND_ACTION);
        start();
        assertFalse(AppActivity.getPurchaseManager().isEnable());
        AppActivity.getPurchaseManager().startPurchase("gem_100");
        idleUntil(() -> !game.purchaseResults.isEmpty());
        assertEquals(PurchaseManager.BILLING_ERROR_UNKNOWN, (int) game.purchaseResults.get(0));
    }

    @Test
    public void quietRequestsSendNothingToTheGame() throws Exception {
        AppActivity.getPurchaseManager().consumePurchase(new String[] { buy("gem_100") }, false, new String[] { "gem_100" });
        // With reporting off there is no game callback to wait for, so the test waits on the
        // trackPurchaseEvent log line instead. Arrays.toString formats it as "purchase [gem_100]".
        idleUntil(() -> logged("purchase [gem_100]"));
        // Gives a late callback time to arrive, so the empty check below is meaningful.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        assertTrue(game.purchaseResults.isEmpty());

        AppActivity.getPurchaseManager().startRecoverPurchase();
        shadowOf(getMainLooper()).idle();
        // The consume above left the store with nothing owned, so recovery only logs and calls
        // nothing on the game.
        assertTrue(logged("PurchaseData to recover is empty"));
        assertTrue(game.verifications.isEmpty());
    }
}
