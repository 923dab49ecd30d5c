// Stand-in for Google Play Billing Library (not served here), over the stand-in Play Store.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject details;

    public SkuDetails(String originalJson) throws JSONException {
        this.details = new JSONObject(originalJson);
    }

    public String getSku() {
        return details.optString("productId");
    }

    public String getType() {
        return details.optString("type");
    }

    public String getPrice() {
        return details.optString("price");
    }

    public String getPriceCurrencyCode() {
        return details.optString("price_currency_code");
    }

    public String getTitle() {
        return details.optString("title");
    }
}
