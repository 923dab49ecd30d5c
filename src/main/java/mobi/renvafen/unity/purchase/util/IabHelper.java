/*
 * The required order is construct, startSetup, then wait for the setup listener.
 * checkBillingSupport sets setupDone and subscriptionsSupported, which every later call checks.
 * queryInventoryAsync runs queryInventory on a new thread, which fills one Inventory through
 * queryPurchases and querySkuDetails. launchPurchaseFlow records the request code, listener and
 * item type, and handleActivityResult completes the flow from them. consume is synchronous.
 * asyncOperation is the single busy flag: flagStartAsync claims it, and flagEndAsync releases it
 * and runs a dispose that disposeWhenFinished deferred.
 */
package mobi.renvafen.unity.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import mobi.renvafen.billing.util.Security;

/**
 * Talks to the Play Store's billing service (API version 3, and 5 to replace subscriptions) for
 * one app: setup, inventory queries off the UI thread, purchase flows and consumption. One
 * asynchronous operation (a query or a purchase flow) runs at a time; results reach the
 * listeners on the main thread.
 */
public class IabHelper {
	/**
	 * Non-negative codes come from the store; the negative ones are produced by this helper and
	 * reach callers inside IabResult or IabException.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String TAG = "IabHelper";
	/**
	 * These bundle keys must match the names the billing service uses, because every response is
	 * read through them.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * flagStartAsync throws this when a query or purchase flow is already running.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context context;
	private final String signatureBase64;
	private final Intent serviceIntent;
	/**
	 * Bound to the main looper, so inventory results produced on the worker thread are delivered
	 * on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private boolean debugLogging;
	private boolean setupDone;
	private boolean disposed;
	private boolean disposeAfterAsync;
	private boolean subscriptionsSupported;
	/**
	 * The name of the running asynchronous operation, or null when idle. It is only written under
	 * the object lock, in flagStartAsync and flagEndAsync.
	 */
	private String asyncOperation;

	private IInAppBillingService service;
	private ServiceConnection serviceConnection;

	/**
	 * The state of the one pending purchase flow. It is set just before the buy intent is
	 * launched, and handleActivityResult reads it; a null purchaseListener means no flow is
	 * pending.
	 */
	private int requestCode;
	private String purchasingItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey, Intent serviceIntent) {
		// The application context keeps the helper from holding an activity; the same context
		// binds and unbinds the service.
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
		this.serviceIntent = serviceIntent;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items (and whether it supports
	 * subscriptions). onDisconnected runs when the service drops its connection later.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener, final Runnable onDisconnected) {
		// Preconditions: not disposed, and setup not already done. Calling this twice after
		// success throws IllegalStateException.
		checkNotDisposed();
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, so a disposed helper never
				// becomes set up again.
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				// Runs on the main thread, where Android delivers ServiceConnection callbacks; the
				// listener gets whatever checkBillingSupport decided.
				listener.onIabSetupFinished(checkBillingSupport());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binder is dropped at once. The caller's onDisconnected runs only while the
				// helper is still in use.
				service = null;
				if (!disposed && onDisconnected != null) {
					onDisconnected.run();
				}
			}
		};
		// bindService returning false and a SecurityException both lead to the same "unavailable"
		// result below.
		boolean bound = false;
		try {
			bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "Not allowed to bind the billing service", e);
		}
		// In this case the listener is called synchronously, inside startSetup. serviceConnection
		// is cleared so that dispose does not try to unbind a connection that never bound.
		if (!bound) {
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * In-app support is required and subscription support is optional. For example, if the in-app
	 * check returns 3, the result is IabResult(3, ...), setupDone stays false, and every later
	 * call fails checkSetupDone.
	 */
	private IabResult checkBillingSupport() {
		if (service == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			String packageName = context.getPackageName();
			int response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error checking for billing v3 support.");
			}
			// Unsupported subscriptions still give a successful setup; queryInventory and
			// launchPurchaseFlow then skip or reject subscription work.
			subscriptionsSupported = service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
			setupDone = true;
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
		}
	}

	/**
	 * Queries the owned purchases (only those whose signature verifies) and, when asked, the
	 * details of the given items, on a background thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
									final List<String> subsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		// The disposed and setup checks throw before the busy flag is taken, so a rejected call
		// leaves the flag unchanged.
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(() -> {
			// The result starts as success and is replaced only by a thrown IabException; on
			// failure the inventory stays null.
			IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			Inventory inventory = null;
			try {
				inventory = queryInventory(querySkuDetails, itemSkus, subsSkus);
			} catch (IabException e) {
				result = e.getResult();
			}
			// The flag is released before the listener is posted, so the listener may start a new
			// operation. If disposeWhenFinished was waiting, dispose runs here on the worker
			// thread, and the check below then suppresses the callback.
			flagEndAsync();
			final IabResult finalResult = result;
			final Inventory finalInventory = inventory;
			if (!disposed && listener != null) {
				handler.post(() -> listener.onQueryInventoryFinished(finalResult, finalInventory));
			}
		}).start();
	}

	/**
	 * The order is in-app purchases, in-app details, then subscriptions only when supported.
	 * Remote and JSON errors map to helper codes; an IabException from the steps passes through
	 * with the store's own code.
	 */
	private Inventory queryInventory(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus)
			throws IabException {
		Inventory inventory = new Inventory();
		try {
			queryPurchases(inventory, ITEM_TYPE_INAPP);
			if (querySkuDetails) {
				querySkuDetails(inventory, ITEM_TYPE_INAPP, itemSkus);
			}
			if (subscriptionsSupported) {
				queryPurchases(inventory, ITEM_TYPE_SUBS);
				if (querySkuDetails) {
					querySkuDetails(inventory, ITEM_TYPE_SUBS, subsSkus);
				}
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return inventory;
	}

	private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
		Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, null);
		int response = getResponseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
		// A response that reports OK but lacks either list is treated as malformed (-1002) rather
		// than as "nothing owned".
		if (data == null || signatures == null) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
		}
		// The data and signature lists are parallel: entry i of each belongs to the same purchase.
		for (int i = 0; i < data.size(); i++) {
			// A purchase that fails verification is logged and left out. With a wrong key, owned
			// items therefore look unowned instead of making the query fail. A malformed JSON
			// entry throws and fails the whole query.
			if (Security.verifyPurchase(signatureBase64, data.get(i), signatures.get(i))) {
				inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification failed, not adding item: " + data.get(i));
			}
		}
	}

	private void querySkuDetails(Inventory inventory, String itemType, List<String> skus)
			throws RemoteException, JSONException, IabException {
		// A null or empty list skips the remote call, so no details are added for that item type.
		if (skus == null || skus.isEmpty()) {
			return;
		}
		Bundle query = new Bundle();
		// Bundle stores only ArrayList, so the list is copied.
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
		Bundle details = service.getSkuDetails(3, context.getPackageName(), itemType, query);
		int response = getResponseCode(details);
		ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		// For example, response 5 reports 5, while response 0 with no details list reports -1002.
		if (response != BILLING_RESPONSE_RESULT_OK || detailsList == null) {
			throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
					"Error querying item details.");
		}
		for (String json : detailsList) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
	}

	/**
	 * Starts the store's purchase screen for the item (replacing oldSkus when given); its result
	 * comes back through handleActivityResult with the request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
								   int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		// Once the busy flag is taken here, every exit must release it, which is why each early
		// return goes through endPurchaseFlow.
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
			endPurchaseFlow(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."));
			return;
		}
		try {
			String packageName = context.getPackageName();
			// With no old SKUs this uses the v3 buy intent; otherwise it uses the API 5 call that
			// replaces those SKUs.
			Bundle buyIntentBundle = oldSkus == null || oldSkus.isEmpty()
					? service.getBuyIntent(3, packageName, sku, itemType, extraData)
					: service.getBuyIntentToReplaceSkus(5, packageName, oldSkus, sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				endPurchaseFlow(listener, new IabResult(response, "Unable to buy item"));
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// These are stored before the screen starts, because handleActivityResult matches and
			// completes the flow from them.
			this.requestCode = requestCode;
			this.purchaseListener = listener;
			this.purchasingItemType = itemType;
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// The busy flag stays set until handleActivityResult ends the flow.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The listener was already stored, so it is cleared to keep a later activity result
			// from reporting this flow a second time.
			purchaseListener = null;
			endPurchaseFlow(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."));
		} catch (RemoteException e) {
			endPurchaseFlow(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"));
		}
	}

	/**
	 * Releases the flag, then reports a failure with no purchase; the listener may be null.
	 */
	private void endPurchaseFlow(OnIabPurchaseFinishedListener listener, IabResult result) {
		flagEndAsync();
		if (listener != null) {
			listener.onIabPurchaseFinished(result, null);
		}
	}

	/**
	 * Handles the purchase screen's result. Returns false when the request code is not the one
	 * of the pending purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or arriving when no flow is pending, return false so
		// the caller can handle them elsewhere.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		// Clearing the listener first means a repeated result with the same code is ignored.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// With no data, RESULT_OK counts as a bad response (-1002); any other result code counts
		// as cancelled by the user (1).
		if (data == null) {
			endPurchaseFlow(listener, new IabResult(resultCode == Activity.RESULT_OK
					? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_USER_CANCELED, "Null data in IAB result"));
			return true;
		}
		// A missing response code in the extras counts as OK.
		int response = getResponseCode(data.getExtras());
		// For example, the extras say 0 but the activity returned RESULT_CANCELED, so the flow is
		// reported as 1, cancelled.
		if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			endPurchaseFlow(listener, new IabResult(response, "Purchase not completed."));
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (purchaseData == null || signature == null) {
			endPurchaseFlow(listener, new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature."));
			return true;
		}
		// The flag is released before the callback so the listener can start another flow. The
		// listener is called directly here, not through endPurchaseFlow, because it receives the
		// purchase.
		flagEndAsync();
		try {
			// The purchase is parsed before verification, so a failed check still reports the
			// purchase and its sku to the listener.
			Purchase purchase = new Purchase(purchasingItemType, purchaseData, signature);
			if (!Security.verifyPurchase(signatureBase64, purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * Consumes an owned in-app item, so it can be bought again. Runs on the calling thread.
	 */
	public void consume(Purchase purchase) throws IabException {
		checkNotDisposed();
		checkSetupDone("consume");
		// Only in-app items can be consumed; for example, a subs purchase throws -1010 before any
		// remote call.
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
		}
		// Purchase stores "" for a missing token, so this also catches JSON that has no
		// purchaseToken field.
		if (TextUtils.isEmpty(purchase.getToken())) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku: " + purchase.getSku());
		}
		try {
			// A blocking call to the service. It takes no busy flag, so it can run while a query
			// or flow is pending.
			int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + purchase.getSku());
			}
			logDebug("Successfully consumed sku: " + purchase.getSku());
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
		}
	}

	/**
	 * Unbinds the service now, or once the running asynchronous operation ends.
	 */
	public synchronized void disposeWhenFinished() {
		// Synchronized with flagEndAsync, so a flag being released cannot slip between this check
		// and setting disposeAfterAsync.
		if (asyncOperation == null) {
			dispose();
		} else {
			disposeAfterAsync = true;
		}
	}

	private void dispose() {
		// setupDone and disposed are set first, so a late service connection or a pending query
		// callback sees the disposed state and stops.
		setupDone = false;
		disposed = true;
		// An unbind of a connection that is no longer bound is only logged.
		if (serviceConnection != null) {
			try {
				context.unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Billing service was not bound", e);
			}
		}
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// The check and set happen under one lock, so two threads cannot both start an operation.
		if (asyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
	}

	private synchronized void flagEndAsync() {
		asyncOperation = null;
		if (disposeAfterAsync) {
			dispose();
		}
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * The store leaves the response code out when it is OK, and may send it as an int or a long.
	 */
	private static int getResponseCode(Bundle bundle) {
		// For example, Integer 7 gives 7, Long 1L gives 1, and an absent key, a null bundle or a
		// non-number value gives 0, which is OK.
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}
}
