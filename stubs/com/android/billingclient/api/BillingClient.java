// Stand-in for Google Play Billing Library's client (not served here), over the stand-in Play
// Store of this device (BillingStore). Like the library's, its answers reach the listeners on
// the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import org.json.JSONException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int FEATURE_NOT_SUPPORTED = -2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingStore store;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        store = BillingStore.of(context);
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        store = null;
    }

    public boolean isReady() {
        return store != null;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        boolean supported = FeatureType.SUBSCRIPTIONS.equals(feature) && store.isSupported(SkuType.SUBS);
        return new BillingResult(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (String[] purchase : store.purchases(skuType)) {
                purchases.add(new Purchase(purchase[0], purchase[1]));
            }
        } catch (JSONException e) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.ERROR), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        if (!isReady()) {
            handler.post(() -> detailsListener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        int code = BillingResponseCode.OK;
        try {
            for (String json : store.skuDetails(params.type, params.skus)) {
                details.add(new SkuDetails(json));
            }
        } catch (JSONException e) {
            code = BillingResponseCode.ERROR;
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> detailsListener.onSkuDetailsResponse(result, details));
    }

    /**
     * Shows the store's purchase screen for the item; its outcome reaches the purchases listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        Intent buyIntent = store.buyIntent(params.skuDetails.getSku(), params.skuDetails.getType(), "", params.oldSkus);
        if (buyIntent == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        Intent answer = store.answer(buyIntent);
        int code = answer.getIntExtra("RESPONSE_CODE", BillingResponseCode.ERROR);
        List<Purchase> purchases = null;
        if (code == BillingResponseCode.OK) {
            try {
                purchases = Collections.singletonList(new Purchase(answer.getStringExtra("INAPP_PURCHASE_DATA"),
                        answer.getStringExtra("INAPP_DATA_SIGNATURE")));
            } catch (JSONException e) {
                code = BillingResponseCode.ERROR;
            }
        }
        BillingResult result = new BillingResult(code);
        List<Purchase> updated = purchases;
        handler.post(() -> listener.onPurchasesUpdated(result, updated));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result = new BillingResult(isReady() ? store.consume(params.purchaseToken)
                : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result = new BillingResult(isReady() ? store.acknowledge(params.purchaseToken)
                : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
