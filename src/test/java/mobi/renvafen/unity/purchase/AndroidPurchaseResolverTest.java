/*
 * Exercises the old AndroidPurchaseResolver against the billing store from GameCoreHost: init
 * reporting owned items, product info, purchase outcomes and subscription replacement. It also
 * covers lookups, signature checks, the purchases-updated broadcast and init without a service.
 * launch runs before each test and builds the activity with the old resolver. Each test then sets
 * up store, owning items first where needed, since init reports only what the store owns when it
 * runs. Results come back on other threads and through the main looper, so every assert first
 * waits with idleUntil.
 */
package mobi.renvafen.unity.purchase;

import static mobi.renvafen.unity.gameCore.GameCoreHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mobi.renvafen.unity.gameCore.GameCoreActivity;
import mobi.renvafen.unity.gameCore.GameCoreHost;
import mobi.renvafen.unity.gameCore.GameCoreHost.Processor;
import mobi.renvafen.unity.gameCore.GameCoreHost.ShopItem;

@RunWith(RobolectricTestRunner.class)
public class AndroidPurchaseResolverTest {
    /**
     * gold is a subscription that the store's catalog lists only in the test that adds it.
     */
    private final ShopItem coins = new ShopItem("coins", 1);
    private final ShopItem vip = new ShopItem("vip", 2);
    private final ShopItem gold = new ShopItem("gold", 2);
    private final Processor processor = new Processor();
    private final List<String> outcomes = new ArrayList<>();
    private GameCoreActivity activity;
    private AndroidPurchaseResolver resolver;
    private BillingStore store;

    @Before
    public void launch() throws Exception {
        activity = GameCoreHost.launch(false);
        resolver = activity.getPurchaseResolver();
    }

    /**
     * store must be assigned before this. The first outcome must be ready, so a failed init stops
     * the test here.
     */
    private void init() throws Exception {
        resolver.init(new IShopItem[]{coins, vip, gold}, processor, store.getPublicKey(),
                () -> outcomes.add("ready"), () -> outcomes.add("failed"));
        assertTrue(idleUntil(() -> !outcomes.isEmpty()));
        assertEquals("ready", outcomes.get(0));
    }

    private void purchase(boolean paid) throws Exception {
        if (paid) {
            // Without payNextFlow the store answers the flow with a cancel, as
            // unpaidFlowIsCanceled shows.
            store.payNextFlow();
        }
        resolver.purchaseInApp(coins);
        GameCoreHost.answerPurchaseScreen(activity, store);
        assertTrue(idleUntil(() -> !processor.events.isEmpty()));
    }

    @Test
    public void initReportsOwnedItemsAgainAndUpdatesProducts() throws Exception {
        store = GameCoreHost.installStore();
        // vip is owned before init, so init passes it to the processor as a purchase.
        store.own("vip");
        init();
        assertTrue(resolver.isInitiated());
        assertEquals(List.of("purchased vip"), processor.events);

        // A null failure callback is accepted.
        resolver.getProductsInfo(() -> outcomes.add("info"), null);
        assertTrue(idleUntil(() -> outcomes.contains("info")));
        assertEquals("$0.99 USD", coins.price);
        assertEquals("VIP pass", vip.title);
    }

    @Test
    public void paidPurchaseIsProcessedAndConsumed() throws Exception {
        store = GameCoreHost.installStore();
        init();
        purchase(true);
        assertEquals(List.of("purchased coins"), processor.events);
        Product product = processor.purchases.get(0);
        // The original JSON and signature produced by the store pass validation against the public
        // key given to init.
        assertTrue(resolver.validatePurchase(product.getPurchase().getOriginalJson(), product.getPurchase().getSignature()));

        // Confirming consumes the in-app purchase in the store, and a second confirm of the same
        // purchase returns false.
        assertTrue(resolver.confirmPendingPurchase(product.getPurchase()));
        assertTrue(store.purchases("inapp").isEmpty());
        assertFalse(resolver.confirmPendingPurchase(product.getPurchase()));
    }

    @Test
    public void subscriptionPurchaseReplacesTheOldOne() throws Exception {
        store = GameCoreHost.installStore();
        store.addSku("gold", "subs", "$9.99", "USD", "Gold pass");
        store.own("vip");
        init();
        store.payNextFlow();
        // Replaces the owned vip with gold; afterwards the store holds one subscription, and it is
        // gold.
        resolver.purchaseSubscription(new String[]{"vip"}, "gold");
        GameCoreHost.answerPurchaseScreen(activity, store);
        assertTrue(idleUntil(() -> processor.events.contains("purchased gold")));
        assertEquals(1, store.purchases("subs").size());
        // Each purchase the store returns is an array whose first element is the purchase JSON.
        assertTrue(store.purchases("subs").get(0)[0].contains("\"gold\""));
    }

    @Test
    public void unpaidFlowIsCanceled() throws Exception {
        store = GameCoreHost.installStore();
        init();
        purchase(false);
        assertEquals(List.of("canceled coins"), processor.events);
    }

    @Test
    public void unavailableServiceOnPurchaseScreenFailsThePurchase() throws Exception {
        store = GameCoreHost.installStore();
        init();
        resolver.purchaseInApp(coins);
        // RESULT_OK with a nonzero RESPONSE_CODE reports a failure, not a cancel, so the response
        // code decides over the result code.
        GameCoreHost.deliverResult(activity, 10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 2));
        assertTrue(idleUntil(() -> !processor.events.isEmpty()));
        assertEquals(List.of("failed coins"), processor.events);
    }

    @Test
    public void ownedSubscriptionIsActive() throws Exception {
        store = GameCoreHost.installStore();
        store.own("vip");
        init();
        List<Product> active = new ArrayList<>();
        List<Product> found = new ArrayList<>();
        resolver.getActiveSubscriptions(active::addAll);
        resolver.getProductForShopItem(vip, found::add);
        // coins is not owned, so its lookup gives null. Both lookups and the active list arrive
        // asynchronously and in no fixed order.
        resolver.getProductForShopItem(coins, found::add);
        assertTrue(idleUntil(() -> found.size() == 2 && !active.isEmpty()));

        assertEquals("vip", active.get(0).getPurchase().getSku());
        assertTrue(found.contains(null));
        assertTrue(found.stream().anyMatch(product -> product != null && product.getPurchase().getSku().equals("vip")));
    }

    @Test
    public void validatePurchaseRejectsTamperedAndEmptyData() throws Exception {
        store = GameCoreHost.installStore();
        store.own("coins");
        init();
        Product owned = processor.purchases.get(0);
        String data = owned.getPurchase().getOriginalJson();
        String signature = owned.getPurchase().getSignature();

        assertTrue(resolver.validatePurchase(data, signature));
        // Changing one word of the data breaks the signature, and empty data is rejected too.
        assertFalse(resolver.validatePurchase(data.replace("coins", "gems"), signature));
        assertFalse(resolver.validatePurchase("", signature));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgainAfterFlow() throws Exception {
        store = GameCoreHost.installStore();
        init();
        purchase(false);
        store.own("coins");
        // After the unpaid flow, owning coins and sending the broadcast makes the resolver query
        // purchases again. Waiting on false idles the full two seconds so that query can finish.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idleUntil(() -> false);
        // Gone from the store now: only the broadcast's query can have seen it.
        store.consume(new JSONObject(store.purchases("inapp").get(0)[0]).getString("purchaseToken"));

        List<Product> found = new ArrayList<>();
        resolver.getProductForShopItem(coins, found::add);
        assertTrue(idleUntil(() -> !found.isEmpty()));
        assertEquals("coins", found.get(0).getPurchase().getSku());
    }

    @Test
    public void initWithoutBillingServiceFailsAfterRetries() throws Exception {
        // This store has no registered bind service, so the resolver cannot connect. Init reports
        // failure within the two-second wait and leaves the resolver not initiated.
        store = BillingStore.of(activity);
        resolver.init(new IShopItem[]{coins}, processor, store.getPublicKey(),
                () -> outcomes.add("ready"), () -> outcomes.add("failed"));
        assertTrue(idleUntil(() -> !outcomes.isEmpty()));
        assertEquals(List.of("failed"), outcomes);
        assertFalse(resolver.isInitiated());
    }
}
