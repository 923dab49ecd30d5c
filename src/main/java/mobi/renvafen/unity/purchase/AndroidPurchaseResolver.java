/*
 * Connects a list of shop items to Android in-app billing through IabHelper, and reports prices,
 * owned products and purchase outcomes to an IPurchaseProcessor. init must run first. It stores
 * the items, the processor and the key, creates a Handler on the calling thread, and sets up the
 * helper with a bounded retry loop. After that it loads the inventory and replays owned purchases.
 * Most queries go through validateInventory, which reuses the cached Inventory or fetches a new
 * one. Starting a purchase clears that cache, and the shared purchase listener then reports
 * success, cancel or failure, mostly as posts to the handler.
 */
package mobi.renvafen.unity.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.renvafen.unity.purchase.util.IabBroadcastReceiver;
import mobi.renvafen.unity.purchase.util.IabException;
import mobi.renvafen.unity.purchase.util.IabHelper;
import mobi.renvafen.unity.purchase.util.IabResult;
import mobi.renvafen.unity.purchase.util.Inventory;
import mobi.renvafen.unity.purchase.util.Purchase;
import mobi.renvafen.billing.util.Security;
import mobi.renvafen.unity.purchase.util.SkuDetails;

/**
 * Implements IabBroadcastListener so the receiver registered in internalInit can call
 * receivedBroadcast.
 */
public class AndroidPurchaseResolver implements IabBroadcastReceiver.IabBroadcastListener {

	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult ignores any result whose request
	 * code differs.
	 */
	static final int RC_REQUEST = 10001;
	private static final String TAG = "AndroidPurchaseResolver";
	/**
	 * Retry proceeds while reconnectCounts is at most 3, so after four consecutive retries the
	 * count reaches 4 and onFail is posted instead.
	 */
	private static final int RETRY_MAX = 3;

	private static final boolean ENABLE_DEBUG_ALERTS = false;

	private IabHelper iabHelper;
	private IPurchaseProcessor purchaseProcessor;
	private Activity activity;
	private IShopItem[] shopItems;
	private String base64Key;
	private IabBroadcastReceiver broadcastReceiver;
	private IabHelper.OnIabPurchaseFinishedListener
			purchaseFinishedListener;
	/**
	 * Created in init on the calling thread's Looper; callbacks to outside code are posted through
	 * it, so init must run before the other public methods.
	 */
	private Handler handler;
	/**
	 * SKU of the last purchase flow launched, used to name the product when a failed result
	 * carries no purchase.
	 */
	private String lastProcessingSku;

	/**
	 * Consecutive setup retries; reset to 0 once a setup succeeds.
	 */
	private int reconnectCounts = 0;

	// cleared before every purchase flow so it gets queried again
	private Inventory inventory;

	/**
	 * The purchase listener is built once here, so the same instance serves every later purchase
	 * flow even after internalInit replaces iabHelper.
	 */
	public AndroidPurchaseResolver(Activity activity) {
		this.activity = activity;
		prepareIabListeners();
	}

	public boolean isInitiated() {
		return iabHelper != null && iabHelper.isSetupDone();
	}

	private String getBase64Key() {
		return base64Key;
	}

	public void init(IShopItem[] shopItems, IPurchaseProcessor purchaseProcessor, String base64Key, final Runnable onSuccess, final Runnable onFail) {
		handler = new Handler();
		this.purchaseProcessor = purchaseProcessor;
		this.shopItems = shopItems;
		this.base64Key = base64Key;
		internalInit(onSuccess, onFail);
	}

	/**
	 * Tears down any previous receiver and helper, then builds a new helper and starts setup; this
	 * runs again on each retry and whenever response code 2 is seen.
	 */
	private void internalInit(final Runnable onSuccess, final Runnable onFail) {
		if (broadcastReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; catching it lets re-initialisation carry on.
				activity.unregisterReceiver(broadcastReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (iabHelper != null) {
			iabHelper.disposeWhenFinished();
		}
		// Explicit intent that binds the billing service of the com.android.vending package.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		iabHelper = new IabHelper(activity, getBase64Key(), serviceIntent);

		iabHelper.enableDebugLogging(ENABLE_DEBUG_ALERTS);
		// Shared by setup failure, a missing helper and a null inventory; each run increments
		// reconnectCounts and restarts internalInit with the same callbacks until the bound is
		// passed.
		final Runnable retry = () -> {
            if (reconnectCounts > RETRY_MAX) {
                if (onFail != null) {
                    handler.post(onFail);
                }
                return;
            }
            reconnectCounts++;
            internalInit(onSuccess, onFail);
        };
		// retry is also handed to startSetup as its second argument.
		iabHelper.startSetup(result -> {
			if (!result.isSuccess()) {
				complain("Problem setting up in-app billing: " + result);
				retry.run();
				return;
			}

			if (iabHelper == null) {
				retry.run();
				return;
			}

			// Registering for purchase updates lets receivedBroadcast fill an empty inventory
			// cache when purchases change.
			broadcastReceiver = new IabBroadcastReceiver(this);
			IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			activity.registerReceiver(broadcastReceiver, broadcastFilter);
			reconnectCounts = 0;
			// On success the owned purchases are replayed to the processor before onSuccess is
			// posted, and a null inventory sends control back through retry. The failure branch
			// also posts onSuccess.
			validateInventory(() -> handler.post(() -> {
                if (inventory == null) {
                    retry.run();
                } else {
                    processOldPurchases();
                    if (onSuccess != null) {
                        handler.post(onSuccess);
                    }
                }
            }), () -> {
                if (onSuccess != null) {
                    handler.post(onSuccess);
                }
            });
		}, retry);
	}

	/**
	 * Copies currency code, price and title from the inventory's SKU details into each shop item;
	 * items without details keep their values.
	 */
	public void getProductsInfo(final Runnable onSuccess, final Runnable onFail) {

		validateInventory(new Runnable() {
			@Override
			public void run() {
				for (IShopItem item : shopItems) {
					String sku = item.getInAppId();
					SkuDetails details = inventory.getSkuDetails(sku);
					if (details != null)
						item.update(details.getPriceCurrencyCode(), details.getPrice(), details.getTitle());
				}
				if (onSuccess != null) {
					handler.post(onSuccess);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (onFail != null) {
					handler.post(onFail);
				}
			}
		});

	}


	/**
	 * Collects a Product for each owned item of product type 2 and posts the list; if the
	 * inventory cannot be loaded, the empty list is posted.
	 */
	public void getActiveSubscriptions(final ProductsListBlock inOnComplete) {
		final List<Product> activeSubs = new ArrayList<>();
		final Runnable onComplete = new Runnable() {
			@Override
			public void run() {
				if (inOnComplete != null)
					inOnComplete.invoke(activeSubs);
			}
		};

		validateInventory(new Runnable() {
			@Override
			public void run() {
                for (IShopItem item : shopItems) {
                    if (item != null && item.getProductType() == 2) {
                        String sku = item.getInAppId();
                        if (inventory.hasPurchase(sku)) {
                            activeSubs.add(new Product(inventory.getPurchase(sku), item.getProductType()));
                        }
                    }
                }

				handler.post(onComplete);
			}
		},
		new Runnable() {
			@Override
			public void run() {
				handler.post(onComplete);
			}
		});
	}


	/**
	 * A null onComplete ends the call at once, and a null shopItem is answered with null
	 * synchronously on the calling thread.
	 */
	public void getProductForShopItem(final IShopItem shopItem, final ProductBlock onComplete) {
		if (onComplete == null) {
			return;
		}
		else
			if (shopItem == null) {
				onComplete.invoke(null);
				return;
			}

		final Runnable onValidSuccess = new Runnable() {
			@Override
			public void run() {
                // When the item is not owned, onComplete is invoked directly on the thread running
                // this callback rather than through the handler.
                boolean hasPurchase = inventory.hasPurchase(shopItem.getInAppId());
                if (!hasPurchase) {
                    onComplete.invoke(null);
                    return;
                }
                Purchase purchase = inventory.getPurchase(shopItem.getInAppId());
                final Product product = purchase != null ? new Product(purchase, shopItem.getProductType()) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.invoke(product);
                    }
                });
			}
		};

		validateInventory(onValidSuccess, new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onComplete.invoke(null);
					}
				});
			}
		});
	}

	/**
	 * Returns false when data, signature or key is empty; otherwise returns Security.verify with a
	 * key built from base64Key.
	 */
	public boolean validatePurchase(final String data, final String signature) {
		if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64Key)) {
			complain("Purchase verification failed: missing data.");
			return false;
		}

		PublicKey key = Security.generatePublicKey(base64Key);
		boolean result = Security.verify(key, signature, data);
		return result;
	}

	/**
	 * When an inventory is cached, runs onSuccess immediately on the current thread; otherwise
	 * starts an async query whose listener stores the result before running the callbacks.
	 */
	private void validateInventory(final Runnable onSuccess, final Runnable onFail) {

		if (inventory != null) {
			if (onSuccess != null) {
				onSuccess.run();
			}
			return;
		}

		List<String> skuInAppList = new ArrayList<>();
		List<String> skuSubList = new ArrayList<>();
        // Items of product type 2 are queried as subscriptions and all others as in-app products;
        // for example, items of types 1 and 2 put one SKU in each list.
        for (IShopItem item : shopItems) {
            if (item.getProductType() == 2) {
                skuSubList.add(item.getInAppId());
            }
            else {
                skuInAppList.add(item.getInAppId());
            }
        }

		try {
			iabHelper.queryInventoryAsync(true, skuInAppList, skuSubList, generateGotInventoryListener(onSuccess, onFail));
		}
		catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
			complain("Error on querying inventory.");
			if (onFail != null) {
				onFail.run();
			}
		}

	}


	public void purchaseInApp(IShopItem item) {
		processPurchase(item.getInAppId(), IabHelper.ITEM_TYPE_INAPP, null);
	}

    public void purchaseSubscription(String[] oldSkus, String sku) {
        List<String> oldSkuList = (oldSkus != null) ? Arrays.asList(oldSkus) : null;
        processPurchase(sku, IabHelper.ITEM_TYPE_SUBS, oldSkuList);
    }

	/**
	 * Returns true when consume completes without IabException, and false when it throws.
	 */
	public boolean confirmPendingPurchase(Purchase purchase) {
		try {
			iabHelper.consume(purchase);
            return true;
		}
		catch (IabException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Records the SKU and drops the cached inventory before launching, so the next
	 * validateInventory fetches ownership again. If launching throws, the failure is reported
	 * directly on the calling thread.
	 */
	private void processPurchase(final String sku, final String itemType, List<String> oldSkus) {
		try {
			lastProcessingSku = sku;
			inventory = null;
			iabHelper.launchPurchaseFlow(activity, sku, itemType, oldSkus, RC_REQUEST,
					purchaseFinishedListener, generatePayload());
		}
		catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
			failPurchase(sku, e.getMessage());
		}
	}

	@Override
	public void receivedBroadcast() {
		// With no callbacks this only fills the cache when it is empty; a cached inventory is left
		// unchanged.
		validateInventory(null, null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RC_REQUEST != requestCode) return;
		// When no helper exists or the helper does not handle the result, the processor gets a
		// cancel with a null SKU.
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						purchaseProcessor.purchaseCanceled(null);
					}
				});
			}
		}
	}

	// We're being destroyed. It's important to dispose of the helper here!
	public void onDestroy() {
		if (broadcastReceiver != null) {
			try {
				activity.unregisterReceiver(broadcastReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (iabHelper != null) iabHelper.disposeWhenFinished();
	}

	private void prepareIabListeners() {
		purchaseFinishedListener = generatePurchaseFinishedListener();
	}

	/**
	 * Shared by all purchase flows; it reads iabHelper, lastProcessingSku and shopItems when the
	 * callback fires, not when the listener was built.
	 */
	private IabHelper.OnIabPurchaseFinishedListener generatePurchaseFinishedListener() {
		return new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {

				// A null helper drops the result without reporting anything.
				if (iabHelper == null) {
					return;
				}

				if (result.isFailure()) {
					complain("Error purchasing: " + result);
					// lastProcessingSku is cleared after reporting, so each failed flow is
					// reported once. Response 1 is reported as a cancel. Response 2 is left to the
					// block below, which reports the flow's SKU as failures carry no purchase.
					final String failedSku = lastProcessingSku;
					if (lastProcessingSku != null) {
						final String sku = lastProcessingSku;
                        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    purchaseProcessor.purchaseCanceled(sku);
                                }
                            });
                        }
                        else if (result.getResponse() != 2) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    failPurchase(sku, result.getMessage());
                                }
                            });
                        }
						lastProcessingSku = null;
					}
					if (result.getResponse() == 2) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								failPurchase(failedSku, result.getMessage());
							}
						});
						// After reporting, the helper is rebuilt with no callbacks, so repeated
						// setup failures end silently once the retry bound is passed.
						internalInit(null, null);
					}
					return;
				}

				// A successful result is matched to a shop item by the purchase's SKU; a SKU not
				// found in shopItems is ignored.
				final IShopItem shopItem = getShopItemBySku(purchase.getSku());

				if (shopItem == null) {
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						purchaseProcessor.processPurchase(new Product(purchase, shopItem.getProductType()));
					}
				});
			}

		};

	}

	/**
	 * A null SKU or message reaches the processor as an empty string.
	 */
	private void failPurchase(final String sku, String message) {
		String callSku = sku == null ? "" : sku;
		String callMessage = message == null ? "" : message;
		purchaseProcessor.purchaseFailed(callSku, callMessage);
	}

	/**
	 * Linear scan that returns the first non-null item whose in-app id equals sku.
	 */
	private IShopItem getShopItemBySku(String sku) {
		if (sku == null) {
			return null;
		}

		for (IShopItem shopItem : shopItems) {
			if (shopItem != null) {
				if (sku.equals(shopItem.getInAppId())) {
					return shopItem;
				}
			}
		}

		return null;
	}

	private IabHelper.QueryInventoryFinishedListener generateGotInventoryListener(final Runnable onSuccess, final Runnable onFail) {
		return new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {

				// A missing helper counts as a failed query.
				if (iabHelper == null) {
					if (onFail != null) {
						onFail.run();
					}
					return;
				}

				if (result.isFailure()) {
					complain("Failed to query inventory: " + result);
					// Response code 2 rebuilds the helper and carries the same callbacks into the
					// new setup instead of failing.
					if (result.getResponse() == 2) {
						internalInit(onSuccess, onFail);
					}
					else {
						if (onFail != null) {
							onFail.run();
						}
					}
					return;
				}

				// The cache is set only on success, so after a failed query it stays null and the
				// next call queries again.
				inventory = inv;

				if (onSuccess != null) {
					onSuccess.run();
				}
			}
		};
	}

	/**
	 * Runs on the handler thread after setup and calls processPurchase directly for each item the
	 * inventory shows as owned.
	 */
	private void processOldPurchases() {
		for (IShopItem shopItem : shopItems) {
			String sku = shopItem.getInAppId();
            if (inventory.hasPurchase(sku)) {
                Purchase purchase = inventory.getPurchase(sku);
                purchaseProcessor.processPurchase(new Product(purchase, shopItem.getProductType()));
            }
		}
	}

	/**
	 * The app's package name is sent as the developer payload of every purchase flow.
	 */
	private String generatePayload() {
		return activity.getPackageName();
	}

	/**
	 * Errors are prefixed and passed to alert, whose body is empty, so they produce no output.
	 */
	private void complain(String message) {
		alert("Error: " + message);
	}

	private void alert(String message) {
	}

}
