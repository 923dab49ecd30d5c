// Stand-in for Google Play Billing Library (not served here), over the stand-in Play Store.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
