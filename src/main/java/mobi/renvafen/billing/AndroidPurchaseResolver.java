package mobi.renvafen.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.renvafen.billing.delegates.Action;
import mobi.renvafen.billing.product.Product;
import mobi.renvafen.billing.product.ProductBlock;
import mobi.renvafen.billing.product.ProductsListBlock;
import mobi.renvafen.billing.purchase.IPurchaseResolverDataSupplier;
import mobi.renvafen.billing.shop.IPurchaseProcessor;
import mobi.renvafen.billing.shop.IShopItem;
import mobi.renvafen.billing.util.Security;

public class AndroidPurchaseResolver implements PurchaseResolver {
    static final int RC_REQUEST = 10001;
    static final String TAG = AndroidPurchaseResolver.class.getSimpleName();
    private static final int RETRY_MAX = 3;
    private static boolean enableDebugAlerts = false;
    private final Activity activity;
    private IPurchaseResolverDataSupplier supplier;
    private IPurchaseProcessor purchaseProcessor;
    Handler handler;
    private BillingClient billingClient;
    boolean isServiceConnected;
    BillingUpdatesListener billingUpdatesListener;
    int reconnectCounts = 0;
    private String b64k;
    private IShopItem currentShopItem;
    private Set<String> tokensToBeConsumed;
    private String payload = "";
    private Action<String> startGenerate;

    private Action<String> onGenerate = (value) -> payload = value;

    private Intent lastPurchaseIntent;

    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private final List<Purchase> purchases = new ArrayList<>();

    private Map<String, String> tokenToSku = new HashMap<>();

    public AndroidPurchaseResolver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isInitiated() {
        return billingClient != null && isServiceConnected;
    }

    @Override
    public void init(IPurchaseResolverDataSupplier dataSupplier,
                     IPurchaseProcessor processor,
                     String base64Key,
                     Runnable isSetupDoneAction,
                     Runnable canceledRunnable) {
        // Handler() binds to the calling thread's Looper, so init must run on a thread that has
        // one; every callback posted later runs there.
        handler = new Handler();
        supplier = dataSupplier;
        purchaseProcessor = processor;
        b64k = base64Key;
        internalInit(isSetupDoneAction, canceledRunnable);
    }

    /**
     * Each call ends any previous client before building a new one, so a retry or reinit never
     * leaves two connections open.
     */
    private void internalInit(final Runnable isSetupDoneAction, Runnable canceledRunnable) {
        if (billingClient != null) {
            billingClient.endConnection();
        }

        if (activity == null) {
            if (canceledRunnable != null) {
                canceledRunnable.run();
            }
            Log.e(TAG, "Null activity on iab helper initialization");
            return;
        }

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // Retries run while reconnectCounts is 0 to 3, so four reinits are tried. A fifth
        // disconnect posts canceledRunnable instead. Any successful setup resets the count to 0.
        final Runnable recall = () -> {
            if (reconnectCounts > RETRY_MAX) {
                if (canceledRunnable != null) {
                    handler.post(canceledRunnable);
                }
                return;
            }
            reconnectCounts++;
            internalInit(isSetupDoneAction, canceledRunnable);
        };

        PurchasesUpdatedListener purchasesUpdatedListener = this::onPurchasesUpdated;

        billingUpdatesListener = new BillingUpdatesListener() {

            @Override
            public void onBillingClientSetupFinished() {
                Log.i(TAG, "Billing client setup finished");
            }

            @Override
            public void onConsumeFinished(String token, @BillingClient.BillingResponseCode int result) {
                if (result == BillingClient.BillingResponseCode.OK) {
                    // Only non-subscription purchases are reported here. Subscriptions are
                    // reported from the acknowledge callback in acknowledgePurchase.
                    if (getPurchaseByToken(token) != null &&
                            !supplier.getShopItemBySku(getPurchaseByToken(token).getSku()).isSubscription()) {
                        purchaseProcessor.processPurchase(
                                new Product(getPurchaseByToken(token),
                                            supplier.getShopItemBySku(getPurchaseByToken(token).getSku()).getProductType()));
                    }
                    // The token stays in tokensToBeConsumed when consumption does not return OK.
                    tokensToBeConsumed.remove(token);
                }
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // Every token in the given list is consumed. The token-to-SKU mapping is recorded
                // first.
                for (Purchase purchase : purchases) {
                    tokenToSku.put(purchase.getPurchaseToken(), purchase.getSku());
                    consumeAsync(purchase.getPurchaseToken());
                }
            }
        };

        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    billingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                    // Success and failure of the inventory query both end in isSetupDoneAction.
                    // Only success also reports already owned purchases.
                    validateInventory(() -> handler.post(() -> {
                        processOldPurchases();
                        if (isSetupDoneAction != null)
                            handler.post(isSetupDoneAction);
                    }), () -> {
                        if (isSetupDoneAction != null)
                            handler.post(isSetupDoneAction);
                    });
                    reconnectCounts = 0;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
                recall.run();
            }
        });
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener.
     */
    final void queryPurchases() {
        // Subscription purchases are appended to the in-app list, so one result carries both
        // types. If the subscription query fails, only in-app purchases are passed on.
        executeServiceRequest(() -> {
            long time = System.currentTimeMillis();
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                    + "ms");
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported()) {
                Purchase.PurchasesResult subscriptionResult
                        = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                        + (System.currentTimeMillis() - time) + "ms");
                Log.i(TAG, "Querying subscriptions result code: "
                        + subscriptionResult.getResponseCode()
                        + " res: " + (subscriptionResult.getPurchasesList() != null ?
                        subscriptionResult.getPurchasesList().size() : 0));

                if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchasesResult.getPurchasesList()
                            .addAll(subscriptionResult.getPurchasesList());
                } else {
                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                }
            } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Skipped subscription purchases query since they are not supported");
            } else {
                Log.w(TAG, "queryPurchases() got an error response code: "
                        + purchasesResult.getResponseCode());
            }

            onQueryPurchasesFinished(purchasesResult);
        });
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     */
    private boolean areSubscriptionsSupported() {
        // Any response other than OK, including a disconnect, is treated as unsupported.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }

        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        // Cleared before refilling, so the list mirrors this query instead of piling up earlier
        // entries.
        purchases.clear();
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    @Override
    public void getProductsInfo(Runnable onSuccess, Runnable onError) {
        validateInventory(() -> {
            for (IShopItem s : supplier.getShopItems()) {
                String id = s.getInAppId();
                SkuDetails detail = skuDetailsMap.get(id);
                if (detail != null) {
                    s.update(detail.getPriceCurrencyCode(), detail.getPrice(), detail.getTitle());
                }
            }
            if (onSuccess != null)
                handler.post(onSuccess);
        }, () -> {
            if (onError != null)
                handler.post(onError);
        });
    }

    @Override
    public void getActiveSubscriptions(ProductsListBlock listener) {
        List<Product> subscriptions = new ArrayList<>();
        Runnable onSuccess = () -> {
            if (listener != null) {
                listener.invoke(subscriptions);
            }
        };
        validateInventory(() -> {
            // This can run several times (see validateInventory): each run lists them anew.
            subscriptions.clear();
            for (IShopItem s : supplier.getShopItems()) {
                // Product type 2 is the only type collected here. If the inventory query fails,
                // the listener still gets the list, empty.
                if (s != null && s.getProductType() == 2) {
                    String id = s.getInAppId();
                    if (getPurchase(id) != null)
                        subscriptions.add(new Product(getPurchase(id), s.getProductType()));
                }
            }
            handler.post(onSuccess);
        }, () -> handler.post(onSuccess));
    }

    @Override
    public void getProductForShopItem(IShopItem item, ProductBlock listener) {
        // A null listener means nothing is queried at all.
        if (listener == null)
            return;

        if (item == null) {
            listener.invoke(null);
            return;
        }

        validateInventory(() -> {
            // Here null is delivered on the callback's thread directly. The other outcomes go
            // through the handler.
            if (getPurchase(item.getInAppId()) == null) {
                listener.invoke(null);
                return;
            }
            Product product = null;
            if (getPurchase(item.getInAppId()) != null) {
                product = new Product(getPurchase(item.getInAppId()), item.getProductType());
            }
            Product finalProduct = product;
            handler.post(() -> listener.invoke(finalProduct));
        }, () -> handler.post(() -> listener.invoke(null)));
    }

    /**
     * Verifies the signature of signed purchase data with the base64 public key.
     */
    @Override
    public boolean validatePurchase(@Nullable String signedData, @Nullable String signature) {
        // Empty data, signature or key gives false before any key is built.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(b64k)) {
            complain("Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = Security.generatePublicKey(b64k);
        return Security.verify(key, signature, signedData);
    }

    /**
     * Queries sku details for all shop items, split into subscriptions and in-app products,
     * and runs the given callbacks with the result.
     */
    @Override
    public void validateInventory(final Runnable onSuccessRunnable, final Runnable onFailureRunnable) {
        // onSuccessRunnable can run up to three times: once here when purchases are already
        // recorded, and once from each of the two SKU detail queries.
        if (!purchases.isEmpty() && onSuccessRunnable != null) {
            onSuccessRunnable.run();
        }

        List<String> inAppSkus = new ArrayList<>();
        List<String> subsSkus = new ArrayList<>();

        for (IShopItem shopItem : supplier.getShopItems()) {
            if (shopItem.isSubscription())
                subsSkus.add(shopItem.getInAppId());
            else
                inAppSkus.add(shopItem.getInAppId());
        }

        /** Execute querySkuDetails to get information about those skuDetailsList. */
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, subsSkus,
                             generateSkuDetailsListener(onSuccessRunnable, onFailureRunnable));
        // The SUBS and INAPP queries are independent. Each one fills skuDetailsMap and runs the
        // callbacks on its own.
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, inAppSkus,
                             generateSkuDetailsListener(onSuccessRunnable, onFailureRunnable));

    }

    private SkuDetailsResponseListener generateSkuDetailsListener(Runnable onSuccessRunnable, Runnable onFailureRunnable) {
        return (billingResult, skuDetailsList) -> {
            // A client nulled by onDestroy ends in the failure callback.
            if (billingClient == null) {
                if (onFailureRunnable != null)
                    onFailureRunnable.run();
                return;
            }

            // An ERROR response ends in the failure callback.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                complain("Failed to query inventory: " + billingResult);
                if (onFailureRunnable != null)
                    onFailureRunnable.run();
                return;
            }

            // Response code 2 restarts the whole client. The success and failure runnables are
            // passed as its setup-done and canceled actions.
            if (billingResult.getResponseCode() == 2) {
                complain("Failed to query inventory: " + billingResult);
                internalInit(onSuccessRunnable, onFailureRunnable);
                return;
            }

            // Details are only added or replaced, never removed. A SKU missing from a later
            // response keeps its earlier details.
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }

            if (onSuccessRunnable != null)
                onSuccessRunnable.run();
        };
    }

    /**
     * Calls the billing client functions to query sku details for the given item type.
     * SKU details are useful for displaying item names and price lists to the user, and are
     * required to make a purchase.
     */
    private void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                      final List<String> skuList,
                                      final SkuDetailsResponseListener listener) {
        executeServiceRequest(() -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(itemType);
            billingClient.querySkuDetailsAsync(params.build(), listener);
        });
    }

    /**
     * Start a purchase or subscription replace flow
     */
    @Override
    public void requestPurchase(IShopItem shopItem) {
        // Every recorded purchase is passed to consume before a new flow starts.
        billingUpdatesListener.onPurchasesUpdated(purchases);
        // Remembered so a cancel can be reported against this item's id.
        currentShopItem = shopItem;
        if (shopItem.isSubscription()) {
            IShopItem oldSubscription = this.supplier.getExistingSubscription();
            String[] oldSubscriptions = null;
            if (oldSubscription != null) {
                // An existing subscription is passed as the old SKU, so the flow replaces it
                // instead of adding a second one.
                oldSubscriptions = Collections.singletonList(oldSubscription.getInAppId()).toArray(new String[0]);
            }
            purchaseSubscription(oldSubscriptions, shopItem.getInAppId());
        } else {
            this.purchaseInApp(shopItem);
        }
    }

    @Override
    public void purchaseInApp(IShopItem shopItem) {
        processPurchase(shopItem.getInAppId(), BillingClient.SkuType.INAPP, null);
    }

    @Override
    public void purchaseSubscription(String[] oldSubscription, String subscriptionId) {
        processPurchase(subscriptionId, BillingClient.SkuType.SUBS,
                        oldSubscription != null ? Arrays.asList(oldSubscription) : null);
    }

    @Override
    public boolean confirmPendingPurchase(Purchase purchase) {
        tokenToSku.put(purchase.getPurchaseToken(), purchase.getSku());
        consumeAsync(purchase.getPurchaseToken());
        return true;
    }

    /**
     * Launches the Google Play purchase flow for the given SKU, optionally replacing old SKUs.
     */
    @Override
    public void processPurchase(final String sku, final String itemType, final List<String> oldSkus) {
        executeServiceRequest(() -> {
            Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
            // Details come only from skuDetailsMap, so validateInventory must have returned this
            // SKU before a flow can be built for it.
            SkuDetails skuDetails = skuDetailsMap.get(sku);
            ArrayList<String> skus = oldSkus != null ? new ArrayList<>(oldSkus) : null;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setOldSkus(skus)
                    .build();
            billingClient.launchBillingFlow(activity, flowParams);
        });
    }

    @Override
    public void checkForSubscription() {
        getActiveSubscriptions((list) -> {
            for (Product s : list) {
                purchaseProcessor.processPurchase(s);
            }
        });
    }

    @Override
    public void restoreIAP(Runnable callback) {
        if (callback != null)
            callback.run();
    }

    @Override
    public void receivedBroadcast() {
        validateInventory(null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to other handlers.
        if (requestCode != RC_REQUEST)
            return;
        if (handler != null)
            handler.post(() -> {
                lastPurchaseIntent = data;
                // Any result for RC_REQUEST reports the current item as canceled. Clearing it
                // stops a later USER_CANCELED update from reporting the same item twice.
                if (currentShopItem != null) {
                    purchaseProcessor.purchaseCanceled(currentShopItem.getInAppId());
                    currentShopItem = null;
                }
            });
    }

    @Override
    public boolean isLastPurchaseIntentExists() {
        return lastPurchaseIntent != null;
    }

    @Override
    public Intent getLastPurchaseIntent() {
        return lastPurchaseIntent;
    }

    @Override
    public boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // A purchase without a payload never verifies. The comparison ignores case.
        if (payload != null)
            return payload.equalsIgnoreCase(generatePayload());
        else
            return false;
    }

    private void failPurchase(String sku, Throwable e) {
        String message = e.getMessage();
        // Nulls become empty strings, so purchaseFailed never receives null.
        String callSku = sku == null ? "" : sku;
        String error = message == null ? "" : message;
        purchaseProcessor.purchaseFailed(callSku, error);
        currentShopItem = null;
    }

    /**
     * Processes the already owned purchase of every shop item.
     */
    final void processOldPurchases() {
        for (IShopItem i : supplier.getShopItems()) {
            String id = i.getInAppId();
            if (getPurchase(id) != null) {
                // getPurchase returns the last recorded match, so only one purchase per SKU is
                // reported.
                Purchase existingPurchase = getPurchase(id);
                purchaseProcessor.processPurchase(
                        new Product(existingPurchase, i.getProductType()));
            }
        }
    }

    /**
     * Consumes the purchase with the given token. This will result in this item being removed
     * from all subsequent responses to getPurchases() and allow re-purchase of this item.
     */
    private void consumeAsync(final String purchaseToken) {
        // A token that is already scheduled to be consumed is only logged and still consumed again
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
        }
        tokensToBeConsumed.add(purchaseToken);

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = () -> {
            // Consume the purchase async
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.consumeAsync(consumeParams, (billingResult, token) -> {
                billingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode());
            });
        };

        executeServiceRequest(consumeRequest);
    }

    @Override
    public String getBase64Key() {
        return b64k;
    }

    @Override
    public void onDestroy() {
        // The client is ended and nulled only when it is ready. Otherwise the reference is kept.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    private void complain(String message) {
        Log.e(TAG, "Error: " + message);
        alert("Error: " + message);
    }

    private void alert(String message) {
        // enableDebugAlerts is static, so enableDebugLogging affects every instance. With it off,
        // complain only logs.
        if (!enableDebugAlerts)
            return;
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.i(TAG, "Showing alert dialog: " + message);
        // The dialog is shown on the UI thread, whichever thread complain was called from.
        activity.runOnUiThread(() -> bld.create().show());
    }

    @Override
    public void enableDebugLogging(boolean enable) {
        enableDebugAlerts = enable;
    }

    private String generatePayload() {
        // Reset so a generator that does not answer through getOnGenerate() yields null, and
        // verifyDeveloperPayload then returns false.
        payload = null;
        if (startGenerate != null) {
            // The listener has to call the onGenerate action before returning. The value is read
            // right after this call.
            startGenerate.invoke(null);
        } else {
            // With no generator subscribed, the payload is the app's package name.
            return activity.getPackageName();
        }
        return payload;
    }

    @Override
    public void subscribeToGeneration(Action<String> listener) {
        startGenerate = listener;
    }

    @Override
    public Action<String> getOnGenerate() {
        return onGenerate;
    }

    /**
     * Called both by the client's purchase listener and after queryPurchases. Purchases from the
     * listener are appended to the existing list.
     */
    private void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchaseList != null) {
                for (Purchase purchase : purchaseList) {
                    handlePurchase(purchase);
                }
                // Reached only for OK with a non-null list. The whole recorded list is then passed
                // on for consumption, not just the new purchases.
                billingUpdatesListener.onPurchasesUpdated(purchases);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            if (currentShopItem != null) {
                // Cleared after reporting, so a cancel is reported at most once per flow.
                purchaseProcessor.purchaseCanceled(currentShopItem.getInAppId());
                currentShopItem = null;
            }
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    private void handlePurchase(Purchase purchase) {
        // A purchase that fails the signature check is not recorded, so it is never acknowledged,
        // consumed or reported.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        acknowledgePurchase(purchase);
        Log.d(TAG, "Got a verified purchase: " + purchase);

        // Record ownership and token
        purchases.add(purchase);
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Pending purchases and those already acknowledged are skipped.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged())
            return;

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseResult -> {
            if (acknowledgePurchaseResponseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Only subscriptions are reported on acknowledge. Other items are reported once
                // consumption succeeds.
                if (supplier.getShopItemBySku(purchase.getSku()).isSubscription())
                    purchaseProcessor.processPurchase(
                            new Product(purchase, supplier.getShopItemBySku(purchase.getSku()).getProductType()));
            }
        });

    }

    private boolean verifyValidSignature(String signedData, String signature) {
        return Security.verifyPurchase(getBase64Key(), signedData, signature);
    }


    /**
     * If a service request is made prior to the client receiving the startConnection() callback
     * it will notify the client that it is not ready and fail. To avoid this, the request is run
     * once the service connection has been set up.
     *
     * @param runnable The request we attempted to run before the service became available.
     */
    private void executeServiceRequest(Runnable runnable) {
        // isServiceConnected is set when a connection is set up and cleared when it drops.
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // On OK the request runs at once. It is posted again after the inventory query
                // finishes, whether that query succeeds or fails.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null)
                        executeOnSuccess.run();
                    validateInventory(() -> {
                        handler.post(() -> {
                            processOldPurchases();
                            if (executeOnSuccess != null)
                                handler.post(executeOnSuccess);
                        });
                    }, () -> {
                        if (executeOnSuccess != null)
                            handler.post(executeOnSuccess);
                    });
                    reconnectCounts = 0;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    public interface BillingUpdatesListener {

        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private Purchase getPurchase(String sku) {
        Purchase result = null;
        // No early break, so with several purchases for one SKU the last one in the list wins.
        for (Purchase p : purchases) {
            if (p.getSku().equals(sku))
                result = p;
        }
        return result;
    }

    private Purchase getPurchaseByToken(String token) {
        Purchase result = null;
        // As in getPurchase, the last purchase with a matching token is returned.
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().equals(token))
                result = p;
        }
        return result;
    }
}
