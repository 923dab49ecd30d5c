// Stand-in for Google Play Billing Library (not served here), over the stand-in Play Store.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
