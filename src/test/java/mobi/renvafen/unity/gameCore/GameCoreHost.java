/*
 * Static helpers the tests share to build the activity, register the billing service, answer
 * screens and wait for asynchronous callbacks. A typical test calls installStore and builds or
 * launches the activity. It then drives the resolver or connector, answers the started screen with
 * answerPurchaseScreen or deliverResult, and waits with idleUntil. The class keeps no state of its
 * own; what it changes lives in Robolectric's shadow application and package manager.
 */
package mobi.renvafen.unity.gameCore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.renvafen.unity.purchase.IPurchaseProcessor;
import mobi.renvafen.unity.purchase.IShopItem;
import mobi.renvafen.unity.purchase.Product;

/**
 * The host's part under Robolectric, as Unity, the device and the user play it: the launch,
 * the Play Store's billing service, its purchase screen and the main looper.
 */
public final class GameCoreHost {
    /**
     * Only static members are used; no instance is made.
     */
    private GameCoreHost() {
    }

    /**
     * Launches GameCoreActivity with the manifest's meta-data, or with the new resolver.
     */
    public static GameCoreActivity launch(boolean useNewResolver) throws PackageManager.NameNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        // Puts the flag into the meta-data before the activity is built, so the activity sees it
        // on creation. This throws NullPointerException if metaData has been set to null.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putBoolean("use_new_android_resolver", useNewResolver);
        return Robolectric.buildActivity(GameCoreActivity.class).setup().get();
    }

    /**
     * Registers the store's billing service for its bind intent, as the Play Store does, and
     * fills the catalog with an in-app item and a subscription.
     */
    public static BillingStore installStore() {
        Application application = RuntimeEnvironment.getApplication();
        BillingStore store = BillingStore.of(application);
        // The shadow maps exactly this action and package to the store's binder, so a bindService
        // with that intent connects to the store. This has to run before resolver init binds.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store.getBinder());
        // Tests read these values back: coins.price becomes "$0.99 USD" through ShopItem.update.
        store.addSku("coins", "inapp", "$0.99", "USD", "100 coins");
        store.addSku("vip", "subs", "$4.99", "USD", "VIP pass");
        return store;
    }

    /**
     * Answers the purchase screen that the activity started, as the store decides.
     */
    public static void answerPurchaseScreen(GameCoreActivity activity, BillingStore store) {
        // Takes the next unread intent the activity started, the purchase screen, and lets the
        // store decide the result data.
        Intent result = store.answer(shadowOf(activity).getNextStartedActivity());
        // A response code of 0, or none at all because the default is 0, gives RESULT_OK; any
        // other value gives RESULT_CANCELED.
        int resultCode = result.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        deliverResult(activity, 10001, resultCode, result);
    }

    /**
     * Hands an activity result to the activity, as Android does.
     */
    public static void deliverResult(GameCoreActivity activity, int requestCode, int resultCode, Intent data) {
        activity.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the main looper until the condition holds or two seconds pass, while work on other
     * threads goes on.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 passes of about 10 ms give the two seconds. The condition is checked after each
        // idle, so idleUntil(() -> true) idles exactly once, and idleUntil(() -> false) always
        // waits the whole time and returns false.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Sleeping lets billing work on other threads post its results before the next idle.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * A shop item of the game, for either resolver; product type 2 is a subscription.
     */
    public static class ShopItem implements IShopItem, mobi.renvafen.billing.shop.IShopItem {
        /**
         * One object serves both resolvers because it implements both IShopItem interfaces; id and
         * type are fixed at construction.
         */
        final String id;
        final int type;
        public String price;
        public String title;

        public ShopItem(String id, int type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public String getInAppId() {
            return id;
        }

        @Override
        public boolean isSubscription() {
            return type == 2;
        }

        @Override
        public int getProductType() {
            return type;
        }

        @Override
        public void update(String currencyCode, String price, String title) {
            // Joins the two values, so "$0.99" and "USD" give "$0.99 USD"; the title is kept as
            // given.
            this.price = price + " " + currencyCode;
            this.title = title;
        }
    }

    /**
     * The game's purchase processor, for either resolver: records what it is told.
     */
    public static class Processor implements IPurchaseProcessor, mobi.renvafen.billing.shop.IPurchaseProcessor {
        /**
         * Only products from the old resolver land in purchases; the new resolver's products are
         * recorded as events alone.
         */
        public final List<Product> purchases = new ArrayList<>();
        public final List<String> events = new ArrayList<>();

        @Override
        public void processPurchase(Product product) {
            purchases.add(product);
            events.add("purchased " + product.getPurchase().getSku());
        }

        @Override
        public void processPurchase(mobi.renvafen.billing.product.Product product) {
            events.add("purchased " + product.getPurchase().getSku());
        }

        @Override
        public void purchaseCanceled(String sku) {
            events.add("canceled " + sku);
        }

        @Override
        public void purchaseFailed(String sku, String error) {
            // The error text is dropped, so tests can compare events as plain strings such as
            // "failed coins".
            events.add("failed " + sku);
        }
    }
}
