/*
 * Checks what GameCoreActivity builds from the manifest's meta-data, that activity results and
 * destroy reach the old purchase resolver, and which action its emulator check runs. Tests that
 * vary the setup edit the mutable package info through Robolectric's shadow package manager before
 * building the activity, since the components are chosen as it is created.
 */
package mobi.renvafen.unity.gameCore;

import static mobi.renvafen.unity.gameCore.GameCoreHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.android.vending.billing.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import mobi.renvafen.unity.gameCore.GameCoreHost.Processor;
import mobi.renvafen.unity.gameCore.GameCoreHost.ShopItem;
import mobi.renvafen.unity.purchase.IShopItem;

@RunWith(RobolectricTestRunner.class)
public class GameCoreActivityTest {
    @Test
    public void launchWithManifestCreatesConnectorAndOldResolver() {
        GameCoreActivity activity = Robolectric.buildActivity(GameCoreActivity.class).setup().get();

        assertNotNull(activity.getCloudConnector());
        assertNotNull(activity.getPurchaseResolver());
        // With the manifest as it is, the old resolver exists and the new one does not.
        assertNull(activity.getNewPurchaseResolver());
        assertNotNull(activity.getLocalNotificationProcessor());

        // A manifest without meta-data falls back to the same defaults.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData = null;
        // metaData set to null must give the same defaults, so the activity has to cope with a
        // missing bundle.
        activity = Robolectric.buildActivity(GameCoreActivity.class).setup().get();
        assertNotNull(activity.getCloudConnector());
        assertNotNull(activity.getPurchaseResolver());
    }

    @Test
    public void metaDataSwitchesToNewResolverWithoutConnector() throws Exception {
        // enable_cloud_connector false, together with launch(true), which sets
        // use_new_android_resolver, gives the new resolver only: no connector and no old resolver.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putBoolean("enable_cloud_connector", false);
        GameCoreActivity activity = GameCoreHost.launch(true);

        assertNull(activity.getCloudConnector());
        assertNull(activity.getPurchaseResolver());
        assertNotNull(activity.getNewPurchaseResolver());
    }

    @Test
    public void activityResultsAndDestroyReachOldResolverInUse() throws Exception {
        // The store must be registered before the activity is built and init binds. Otherwise the
        // bind finds no service and init fails, as in initWithoutBillingServiceFailsAfterRetries.
        BillingStore store = GameCoreHost.installStore();
        ActivityController<GameCoreActivity> controller = Robolectric.buildActivity(GameCoreActivity.class).setup();
        GameCoreActivity activity = controller.get();
        Processor processor = new Processor();
        List<String> ready = new ArrayList<>();
        activity.getPurchaseResolver().init(new IShopItem[]{new ShopItem("coins", 1)}, processor,
                store.getPublicKey(), () -> ready.add("ready"), null);
        assertTrue(idleUntil(() -> !ready.isEmpty()));

        // A canceled result with no data on the purchase request code reaches the processor as a
        // cancel with a null sku.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertTrue(idleUntil(() -> !processor.events.isEmpty()));
        assertEquals("canceled null", processor.events.get(0));

        // Destroying the activity leaves the resolver no longer initiated.
        controller.destroy();
        assertFalse(activity.getPurchaseResolver().isInitiated());
    }

    @Test
    public void detectEmulatorRunsTheActionThatFits() {
        GameCoreActivity activity = Robolectric.buildActivity(GameCoreActivity.class).setup().get();
        List<String> results = new ArrayList<>();
        // No emulator package is installed yet, so the device action runs.
        activity.detectEmulator(() -> results.add("emulator"), () -> results.add("device"));

        PackageInfo bluestacks = new PackageInfo();
        bluestacks.packageName = "com.bluestacks";
        // Installing a package named com.bluestacks is enough for the check to report an emulator.
        shadowOf(activity.getPackageManager()).installPackage(bluestacks);
        activity.detectEmulator(() -> results.add("emulator"), () -> results.add("device"));
        // With a null emulator action nothing runs, not even the device action, so the list ends
        // with only two entries.
        activity.detectEmulator(null, () -> results.add("device"));

        assertEquals(List.of("device", "emulator"), results);
    }
}
