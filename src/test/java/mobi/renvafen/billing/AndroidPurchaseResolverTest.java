/*
 * Robolectric tests that run the resolver inside a launched game activity against an in-process
 * store. Each test first sets the store's state (owned items, extra SKUs, whether the next flow is
 * paid), then calls init and waits for the ready callback. It then drives the resolver and checks
 * what the Game fake recorded and what purchases the store still holds. Asynchronous results are
 * awaited with idleUntil and by draining the main looper.
 */
package mobi.renvafen.billing;

import static mobi.renvafen.unity.gameCore.GameCoreHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.android.vending.billing.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.renvafen.billing.product.Product;
import mobi.renvafen.billing.purchase.IPurchaseResolverDataSupplier;
import mobi.renvafen.billing.shop.IShopItem;
import mobi.renvafen.unity.gameCore.GameCoreActivity;
import mobi.renvafen.unity.gameCore.GameCoreHost;
import mobi.renvafen.unity.gameCore.GameCoreHost.Processor;
import mobi.renvafen.unity.gameCore.GameCoreHost.ShopItem;

@RunWith(RobolectricTestRunner.class)
public class AndroidPurchaseResolverTest {
    /**
     * coins is an in-app item, while vip and gold are both expected to behave as subscriptions in
     * the tests below.
     */
    private final ShopItem coins = new ShopItem("coins", 1);
    private final ShopItem vip = new ShopItem("vip", 2);
    private final ShopItem gold = new ShopItem("gold", 2);
    private final Game game = new Game();
    /**
     * Records the resolver's setup-done and canceled callbacks, plus markers added by individual
     * tests.
     */
    private final List<String> outcomes = new ArrayList<>();
    private GameCoreActivity activity;
    private AndroidPurchaseResolver resolver;
    private BillingStore store;

    @Before
    public void launch() throws Exception {
        // The store is installed before the activity launches, so the resolver created from the
        // activity talks to it.
        store = GameCoreHost.installStore();
        activity = GameCoreHost.launch(true);
        resolver = activity.getNewPurchaseResolver();
    }

    /**
     * Passing the store's key makes signatures verify; a different key lets a test see
     * verification fail.
     */
    private void init(String key) throws Exception {
        resolver.init(game, game, key, () -> outcomes.add("ready"), () -> outcomes.add("canceled"));
        assertTrue(idleUntil(() -> outcomes.contains("ready")));
        // Draining the main looper delivers any purchases found during setup before a test makes
        // its assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // validateInventory runs the setup-done action once per query and once more when purchases are known.
        assertTrue(outcomes.stream().filter("ready"::equals).count() <= 3);
    }

    @Test
    public void initReportsOwnedItemsAndUpdatesProducts() throws Exception {
        // Owning vip before init means setup itself is expected to report it to the processor.
        store.own("vip");
        init(store.getPublicKey());
        assertTrue(resolver.isInitiated());
        assertTrue(game.events.contains("purchased vip"));
        assertFalse(outcomes.contains("canceled"));

        resolver.getProductsInfo(() -> outcomes.add("info"), null);
        assertTrue(idleUntil(() -> outcomes.contains("info")));
        // getProductsInfo is expected to copy the store's price text and title into the shop
        // items.
        assertEquals("$0.99 USD", coins.price);
        assertEquals("VIP pass", vip.title);
    }

    @Test
    public void paidInAppPurchaseIsProcessedOnceAndConsumed() throws Exception {
        init(store.getPublicKey());
        // Without this call the next purchase screen finishes unpaid, as in unpaidFlowIsCanceled.
        store.payNextFlow();
        resolver.requestPurchase(coins);
        assertTrue(idleUntil(() -> !game.events.isEmpty()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("purchased coins"), game.events);
        // An empty in-app list shows the paid coins were consumed after being processed.
        assertTrue(store.purchases("inapp").isEmpty());

        // A second coins purchase is owned directly, so confirmPendingPurchase is tested apart
        // from the purchase flow.
        store.own("coins");
        String[] pending = store.purchases("inapp").get(0);
        assertTrue(resolver.confirmPendingPurchase(new Purchase(pending[0], pending[1])));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.purchases("inapp").isEmpty());
    }

    @Test
    public void paidSubscriptionReplacesTheOwnedOneAndIsAcknowledged() throws Exception {
        store.addSku("gold", "subs", "$9.99", "USD", "Gold pass");
        store.own("vip");
        init(store.getPublicKey());
        // The existing subscription is set only after init, so it matters only to the purchase
        // flow that follows.
        game.existing = vip;
        store.payNextFlow();
        resolver.requestPurchase(gold);
        assertTrue(idleUntil(() -> game.events.contains("purchased gold")));

        List<String[]> subscriptions = store.purchases("subs");
        // One remaining subscription means vip was replaced instead of kept alongside gold.
        assertEquals(1, subscriptions.size());
        Purchase purchase = new Purchase(subscriptions.get(0)[0], "");
        assertEquals("gold", purchase.getSku());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void ownedSubscriptionIsActive() throws Exception {
        store.own("vip");
        init(store.getPublicKey());
        List<Product> active = new ArrayList<>();
        List<Product> found = new ArrayList<>();
        resolver.getActiveSubscriptions(list -> {
            active.clear();
            active.addAll(list);
        });
        // The two lookups may answer in either order, so the checks use contains and anyMatch
        // rather than positions.
        resolver.getProductForShopItem(vip, found::add);
        resolver.getProductForShopItem(coins, found::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, active.size());
        assertEquals("vip", active.get(0).getPurchase().getSku());
        // null is the answer for coins, which is not owned.
        assertTrue(found.contains(null));
        assertTrue(found.stream().anyMatch(product -> product != null && product.getPurchase().getSku().equals("vip")));
    }

    @Test
    public void unpaidFlowIsCanceled() throws Exception {
        init(store.getPublicKey());
        resolver.requestPurchase(coins);
        assertTrue(idleUntil(() -> !game.events.isEmpty()));
        assertEquals(List.of("canceled coins"), game.events);
    }

    @Test
    public void purchaseWithBadSignatureIsDropped() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        store.own("vip");
        // A freshly generated key cannot verify the store's signatures, so the owned vip must be
        // dropped.
        init(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));

        List<Product> found = new ArrayList<>();
        resolver.getProductForShopItem(vip, found::add);
        assertTrue(idleUntil(() -> !found.isEmpty()));
        assertNull(found.get(0));
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void validatePurchaseAndDeveloperPayload() throws Exception {
        store.own("coins");
        String[] owned = store.purchases("inapp").get(0);
        init(store.getPublicKey());
        assertTrue(resolver.validatePurchase(owned[0], owned[1]));
        // Changing the signed text, even one product id, must fail verification; null data fails
        // too.
        assertFalse(resolver.validatePurchase(owned[0].replace("coins", "gems"), owned[1]));
        assertFalse(resolver.validatePurchase(null, owned[1]));

        String json = "{\"productId\":\"coins\",\"developerPayload\":\"%s\"}";
        assertTrue(resolver.verifyDeveloperPayload(new Purchase(String.format(json, activity.getPackageName()), "")));
        // After a generation listener is subscribed, the expected payload changes: "GENERATED"
        // passes and the package name no longer does.
        resolver.subscribeToGeneration(value -> resolver.getOnGenerate().invoke("generated"));
        assertTrue(resolver.verifyDeveloperPayload(new Purchase(String.format(json, "GENERATED"), "")));
        assertFalse(resolver.verifyDeveloperPayload(new Purchase(String.format(json, activity.getPackageName()), "")));
        // A purchase with no developerPayload field is rejected.
        assertFalse(resolver.verifyDeveloperPayload(new Purchase("{\"productId\":\"coins\"}", "")));
    }

    @Test
    public void debugLoggingShowsErrorAlert() throws Exception {
        init(store.getPublicKey());
        resolver.enableDebugLogging(true);
        try {
            // Empty data fails validation; with debug logging on, the test expects an alert dialog
            // to appear.
            resolver.validatePurchase("", "");
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Logging is turned off in finally so it stays off even when the assertion fails.
            resolver.enableDebugLogging(false);
        }
    }

    @Test
    public void activityResultIsKeptAndDestroyEndsClient() throws Exception {
        init(store.getPublicKey());
        Intent data = new Intent("result");
        // The result is delivered to the activity rather than to the resolver; the test expects
        // the resolver to keep the same Intent object.
        GameCoreHost.deliverResult(activity, 10001, Activity.RESULT_OK, data);
        idleUntil(resolver::isLastPurchaseIntentExists);
        assertSame(data, resolver.getLastPurchaseIntent());

        resolver.onDestroy();
        assertFalse(resolver.isInitiated());
    }

    /**
     * Acts as both the purchase processor, whose events the tests read, and the item supplier. It
     * serves the fields' three items, null for an unknown sku, and whichever subscription a test
     * set in existing.
     */
    class Game extends Processor implements IPurchaseResolverDataSupplier {
        ShopItem existing;

        @Override
        public IShopItem[] getShopItems() {
            return new IShopItem[]{coins, vip, gold};
        }

        @Override
        public IShopItem getShopItemBySku(String sku) {
            return Arrays.stream(getShopItems()).filter(item -> item.getInAppId().equals(sku)).findFirst().orElse(null);
        }

        @Override
        public IShopItem getExistingSubscription() {
            return existing;
        }
    }
}
