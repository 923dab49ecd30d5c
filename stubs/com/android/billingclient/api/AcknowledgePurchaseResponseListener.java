// Stand-in for Google Play Billing Library (not served here), over the stand-in Play Store.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
