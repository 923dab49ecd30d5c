/*
 * Unity host activity that reads two manifest meta-data flags in onCreate to decide which helpers
 * to create, then passes activity results and destruction on to them. The cloud connector is
 * created unless enable_cloud_connector is false. Exactly one of the two purchase resolvers is
 * created, chosen by use_new_android_resolver, and that same flag later picks which one receives
 * calls. The getters hand these objects to callers and return null for any that were not created.
 */
package mobi.renvafen.unity.gameCore;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.framgia.android.emulator.EmulatorDetector;
import com.unity3d.player.UnityPlayerActivity;

import mobi.renvafen.billing.AndroidPurchaseResolver;
import mobi.renvafen.unity.localNotification.LocalNotificationProcessor;

public class GameCoreActivity extends UnityPlayerActivity {
    private boolean useNewAndroidResolver = false;

    private AndroidPurchaseResolver newPurchaseResolver;
    private mobi.renvafen.unity.purchase.AndroidPurchaseResolver purchaseResolver;

    private LocalNotificationProcessor localNotificationProcessor;

    private AndroidCloudConnector cloudConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Defaults to true: a missing meta-data bundle, a missing key or a failed package lookup
        // all leave the connector enabled.
        boolean enableCloudConnector = true;

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            enableCloudConnector = appInfo.metaData == null || appInfo.metaData.getBoolean("enable_cloud_connector", true);
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The opposite default: only an explicit true value selects the new resolver.
            this.useNewAndroidResolver = appInfo.metaData != null && appInfo.metaData.getBoolean("use_new_android_resolver", false);
        } catch (PackageManager.NameNotFoundException e) {
            useNewAndroidResolver = false;
        }

        if (enableCloudConnector) {
            cloudConnector = new AndroidCloudConnector(this);
        }

        if (this.useNewAndroidResolver) {
            this.newPurchaseResolver = new AndroidPurchaseResolver(this);
        }
        else {
            this.purchaseResolver = new mobi.renvafen.unity.purchase.AndroidPurchaseResolver(this);
        }

        localNotificationProcessor = new LocalNotificationProcessor(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Skipped when the connector is disabled; the connector itself ignores request codes other
        // than its own sign-in code.
        if (cloudConnector != null) {
            cloudConnector.onActivityResult(requestCode, resultCode, data);
        }

        // Only the resolver created in onCreate is non-null, so the same flag must decide which
        // one gets the result.
        if (this.useNewAndroidResolver) {
            this.newPurchaseResolver.onActivityResult(requestCode, resultCode, data);
        }
        else {
            this.purchaseResolver.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.useNewAndroidResolver) {
            this.newPurchaseResolver.onDestroy();
        }
        else {
            this.purchaseResolver.onDestroy();
        }
    }

    /**
     * Telephony checks are turned off, and the listed package names are added as extra signs of an
     * emulator. The listener runs whichever runnable matches the result and skips it when that
     * runnable is null.
     */
    public void detectEmulator(final Runnable onDetected, final Runnable onNotDetected) {
        EmulatorDetector.with(this)
                .setCheckTelephony(false)
                .addPackageName("com.google.android.launcher.layouts.genymotion")
                .addPackageName("com.bluestacks")
                .addPackageName("com.bignox.app")
                .addPackageName("com.bluestacks.appmart")
                .addPackageName("com.vphone.launcher")
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        Runnable action = isEmulator ? onDetected : onNotDetected;
                        if (action != null) {
                            action.run();
                        }
                    }
                });
    }


    /**
     * Null when the manifest sets enable_cloud_connector to false.
     */
    public AndroidCloudConnector getCloudConnector() {
        return cloudConnector;
    }

    public mobi.renvafen.unity.purchase.AndroidPurchaseResolver getPurchaseResolver() {
        return purchaseResolver;
    }

    public AndroidPurchaseResolver getNewPurchaseResolver() {
        return newPurchaseResolver;
    }

    public LocalNotificationProcessor getLocalNotificationProcessor() {
        return localNotificationProcessor;
    }
}
