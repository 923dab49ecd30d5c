// Stand-in for Google Play Billing Library (not served here), over the stand-in Play Store.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response code: " + responseCode;
    }
}
