/*
 * Runs the game flow once, in order, each step waiting on the one before: purchase resolver init,
 * product info, a coins purchase, cloud sign-in, a save and load, and the emulator check. All
 * resolver and connector callbacks append to the shared done list. Each step waits for the list to
 * reach its next size and prints that entry: index 0 for init, 1 for products, 2 for sign-in and 3
 * for the load.
 */
package mobi.renvafen.unity.gameCore;

import static mobi.renvafen.unity.gameCore.GameCoreHost.idleUntil;

import android.app.Activity;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mobi.renvafen.unity.gameCore.GameCoreHost.Processor;
import mobi.renvafen.unity.gameCore.GameCoreHost.ShopItem;
import mobi.renvafen.unity.purchase.AndroidPurchaseResolver;
import mobi.renvafen.unity.purchase.IShopItem;

/**
 * The start: launches GameCoreActivity as Unity does, then calls what a game script would and
 * prints each result on one line. Run it with: mvn -q test -Dtest=GameCoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameCoreExample {
    @Test
    public void run() throws Exception {
        BillingStore store = GameCoreHost.installStore();
        GameCoreActivity activity = Robolectric.buildActivity(GameCoreActivity.class).setup().get();
        List<String> done = new ArrayList<>();

        ShopItem coins = new ShopItem("coins", 1);
        ShopItem vip = new ShopItem("vip", 2);
        Processor processor = new Processor();
        AndroidPurchaseResolver resolver = activity.getPurchaseResolver();
        resolver.init(new IShopItem[]{coins, vip}, processor, store.getPublicKey(),
                () -> done.add("ready"), () -> done.add("failed"));
        // The results of the waits are not checked; if a callback never came, the following get
        // throws IndexOutOfBoundsException.
        idleUntil(() -> !done.isEmpty());
        System.out.println("purchase resolver init: " + done.get(0) + ", initiated " + resolver.isInitiated());

        resolver.getProductsInfo(() -> done.add("updated"), () -> done.add("not updated"));
        idleUntil(() -> done.size() == 2);
        System.out.println("products " + done.get(1) + ": " + coins.title + " " + coins.price + ", " + vip.title + " " + vip.price);

        resolver.purchaseInApp(coins);
        // No payNextFlow call comes first, so, as in AndroidPurchaseResolverTest's unpaid case,
        // the store answers the flow with a cancel.
        GameCoreHost.answerPurchaseScreen(activity, store);
        idleUntil(() -> !processor.events.isEmpty());
        System.out.println("purchase of coins: " + processor.events);

        AndroidCloudConnector connector = activity.getCloudConnector();
        connector.init();
        connector.signIn(() -> done.add("signed in"), () -> done.add("sign-in failed"));
        // Idles the looper once so the sign-in screen has been started before its result is
        // delivered.
        idleUntil(() -> true);
        GameCoreHost.deliverResult(activity, 49952, Activity.RESULT_OK, GoogleSignIn.answerSignInScreen(activity, "player-1"));
        idleUntil(() -> done.size() == 3);
        System.out.println("cloud " + done.get(2) + ": player " + connector.getPlayerId());

        connector.save("progress", "level 3, 120 coins");
        // Lets the save's posted work run before the load asks for the same name.
        idleUntil(() -> true);
        connector.load("progress", value -> done.add(value), () -> done.add("load failed"));
        idleUntil(() -> done.size() == 4);
        System.out.println("cloud load of progress: " + done.get(3));

        // detectEmulator calls back at once, so no idling follows.
        activity.detectEmulator(() -> System.out.println("emulator: detected"),
                () -> System.out.println("emulator: not detected"));
    }
}
