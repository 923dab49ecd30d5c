/*
 * The contract the game uses to drive store billing. It calls init first, with its item supplier,
 * its purchase processor, the base64 public key and two callbacks; isInitiated reports whether
 * setup has finished. After that it can query prices and owned items, start purchases, check
 * signatures and developer payloads, and pass on activity results. onDestroy ends the resolver,
 * and the tests expect isInitiated to be false afterwards. Results come back through the Runnable,
 * ProductBlock and ProductsListBlock callbacks or through the processor, not as return values.
 */
package mobi.renvafen.billing;

import android.content.Intent;

import com.android.billingclient.api.Purchase;

import java.util.List;

import mobi.renvafen.billing.delegates.Action;
import mobi.renvafen.billing.product.ProductBlock;
import mobi.renvafen.billing.product.ProductsListBlock;
import mobi.renvafen.billing.purchase.IPurchaseResolverDataSupplier;
import mobi.renvafen.billing.shop.IPurchaseProcessor;
import mobi.renvafen.billing.shop.IShopItem;

/**
 * What the game calls on a purchase resolver.
 */
public interface PurchaseResolver {
    boolean isInitiated();

    void init(IPurchaseResolverDataSupplier supplier, IPurchaseProcessor processor, String base64Key,
              Runnable isSetupDoneAction, Runnable canceledRunnable);

    void getProductsInfo(Runnable onSuccess, Runnable onError);

    void getActiveSubscriptions(ProductsListBlock listener);

    void getProductForShopItem(IShopItem item, ProductBlock listener);

    boolean validatePurchase(String signedData, String signature);

    void validateInventory(Runnable onSuccessRunnable, Runnable onFailureRunnable);

    void requestPurchase(IShopItem shopItem);

    void purchaseInApp(IShopItem shopItem);

    void purchaseSubscription(String[] oldSubscription, String subscriptionId);

    boolean confirmPendingPurchase(Purchase purchase);

    void processPurchase(String sku, String itemType, List<String> oldSkus);

    void checkForSubscription();

    void restoreIAP(Runnable callback);

    void receivedBroadcast();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isLastPurchaseIntentExists();

    Intent getLastPurchaseIntent();

    boolean verifyDeveloperPayload(Purchase purchase);

    String getBase64Key();

    void onDestroy();

    void enableDebugLogging(boolean enable);

    void subscribeToGeneration(Action<String> listener);

    Action<String> getOnGenerate();
}
