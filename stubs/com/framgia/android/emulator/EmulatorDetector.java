// Small working replacement of the emulator detector library (not served here): the device's
// Build values against common emulator markers, telephony when enabled, and listed packages.
package com.framgia.android.emulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class EmulatorDetector {
    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private static final String[] MODEL_MARKERS = {"google_sdk", "Emulator", "Android SDK built for", "sdk_gphone"};
    private static final String[] HARDWARE_MARKERS = {"goldfish", "ranchu", "vbox86"};
    private static final String[] PRODUCT_MARKERS = {"sdk", "google_sdk", "sdk_x86", "sdk_google", "vbox86p", "emulator", "simulator"};

    private final Context context;
    private final List<String> packageNames = new ArrayList<>();
    private boolean checkTelephony = false;

    private EmulatorDetector(Context context) {
        this.context = context;
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public EmulatorDetector setCheckTelephony(boolean checkTelephony) {
        this.checkTelephony = checkTelephony;
        return this;
    }

    public EmulatorDetector addPackageName(String packageName) {
        packageNames.add(packageName);
        return this;
    }

    public void detect(OnEmulatorDetectorListener listener) {
        boolean emulator = checkBuild() || (checkTelephony && checkTelephony()) || checkPackages();
        if (listener != null) {
            listener.onResult(emulator);
        }
    }

    private boolean checkBuild() {
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))) {
            return true;
        }
        return containsAny(Build.MODEL, MODEL_MARKERS) || containsAny(Build.HARDWARE, HARDWARE_MARKERS)
                || equalsAny(Build.PRODUCT, PRODUCT_MARKERS);
    }

    private boolean checkTelephony() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && "android".equalsIgnoreCase(telephony.getNetworkOperatorName());
    }

    private boolean checkPackages() {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed: no marker.
            }
        }
        return false;
    }

    private static boolean containsAny(String value, String[] markers) {
        for (String marker : markers) {
            if (value != null && value.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equalsAny(String value, String[] markers) {
        for (String marker : markers) {
            if (marker.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
