// Stand-in for the Play Store's billing side on this device (a billing service is not rebuilt):
// one store per application, shared by the billing service binder (old resolver) and the
// Billing Library stand-in (new resolver). The host part fills the catalog; the store makes its
// own RSA key pair, hands out the public half base64 as Play Console does and signs every
// purchase it records. It answers unpaid: nothing is owned and every purchase flow ends as
// cancelled by the user, unless a test's own call (own, payNextFlow) says otherwise.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingStore {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private static final Map<Context, BillingStore> STORES = new WeakHashMap<>();

    private final Context context;
    private final KeyPair keyPair;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private boolean payNextFlow;
    private int orders;

    private BillingStore(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store of the device the context runs on.
     */
    public static synchronized BillingStore of(Context context) {
        Context application = context.getApplicationContext();
        BillingStore store = STORES.get(application);
        if (store == null) {
            store = new BillingStore(application);
            STORES.put(application, store);
        }
        return store;
    }

    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public synchronized void addSku(String sku, String type, String price, String currencyCode, String title) {
        try {
            catalog.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                    .put("price_currency_code", currencyCode).put("title", title));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Test only: the item is owned, as if bought before.
     */
    public synchronized void own(String sku) {
        record(sku, "");
    }

    /**
     * Test only: the next purchase flow is paid instead of cancelled.
     */
    public synchronized void payNextFlow() {
        payNextFlow = true;
    }

    public synchronized boolean isSupported(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    public synchronized ArrayList<String> skuDetails(String type, List<String> skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject item = catalog.get(sku);
            if (item != null && type.equals(item.optString("type"))) {
                details.add(item.toString());
            }
        }
        return details;
    }

    /**
     * The owned purchases of a type, each its JSON data and signature.
     */
    public synchronized List<String[]> purchases(String type) {
        List<String[]> purchases = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(typeOf(purchase))) {
                String data = purchase.toString();
                purchases.add(new String[]{data, sign(data)});
            }
        }
        return purchases;
    }

    /**
     * The purchase screen's intent, or null for an item that the catalog doesn't sell.
     */
    public synchronized Intent buyIntent(String sku, String type, String payload, List<String> oldSkus) {
        JSONObject item = catalog.get(sku);
        if (item == null || !type.equals(item.optString("type"))) {
            return null;
        }
        Intent intent = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("payload", payload);
        if (oldSkus != null) {
            intent.putStringArrayListExtra("oldSkus", new ArrayList<>(oldSkus));
        }
        return intent;
    }

    /**
     * The purchase screen's result for its intent: the signed purchase when the flow is paid,
     * else response 1, cancelled by the user.
     */
    public synchronized Intent answer(Intent buyIntent) {
        String sku = buyIntent.getStringExtra("sku");
        Intent result = new Intent();
        if (!payNextFlow) {
            return result.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        payNextFlow = false;
        if (findOwned(sku) != null) {
            return result.putExtra("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        }
        List<String> oldSkus = buyIntent.getStringArrayListExtra("oldSkus");
        if (oldSkus != null) {
            owned.values().removeIf(purchase -> oldSkus.contains(purchase.optString("productId")));
        }
        String data = record(sku, buyIntent.getStringExtra("payload")).toString();
        return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    /**
     * Removes an owned in-app item; subscriptions can't be consumed.
     */
    public synchronized int consume(String token) {
        JSONObject purchase = owned.get(token);
        if (purchase == null) {
            return ITEM_NOT_OWNED;
        }
        if (!"inapp".equals(typeOf(purchase))) {
            return DEVELOPER_ERROR;
        }
        owned.remove(token);
        return OK;
    }

    public synchronized int acknowledge(String token) {
        JSONObject purchase = owned.get(token);
        if (purchase == null) {
            return ITEM_NOT_OWNED;
        }
        put(purchase, "acknowledged", true);
        return OK;
    }

    /**
     * The billing service binder that the Play Store hands out for its bind intent.
     */
    public IBinder getBinder() {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return isSupported(type) ? OK : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle bundle = response(OK);
                bundle.putStringArrayList("DETAILS_LIST", skuDetails(type, skusBundle.getStringArrayList("ITEM_ID_LIST")));
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, payload);
            }

            @Override
            public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                                    String newSku, String type, String payload) {
                Intent intent = buyIntent(newSku, type, payload, oldSkus);
                if (intent == null) {
                    return response(ITEM_UNAVAILABLE);
                }
                Bundle bundle = response(OK);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (String[] purchase : purchases(type)) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
                Bundle bundle = response(OK);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return consume(purchaseToken);
            }
        };
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private JSONObject record(String sku, String payload) {
        orders++;
        String token = "token." + sku + "." + orders;
        JSONObject purchase = new JSONObject();
        put(purchase, "orderId", "GPA.0000-" + orders);
        put(purchase, "packageName", context.getPackageName());
        put(purchase, "productId", sku);
        put(purchase, "purchaseTime", System.currentTimeMillis());
        put(purchase, "purchaseState", 0);
        put(purchase, "developerPayload", payload);
        put(purchase, "purchaseToken", token);
        put(purchase, "acknowledged", false);
        owned.put(token, purchase);
        return purchase;
    }

    private JSONObject findOwned(String sku) {
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return purchase;
            }
        }
        return null;
    }

    private String typeOf(JSONObject purchase) {
        JSONObject item = catalog.get(purchase.optString("productId"));
        return item == null ? null : item.optString("type");
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
