/*
 * Forwards each broadcast it receives to its listener and ignores the intent's contents.
 * Registering it for the purchases-updated action is up to whoever creates it.
 */
package mobi.renvafen.unity.purchase.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's com.android.vending.billing.PURCHASES_UPDATED broadcast, sent when the
 * purchases change outside the app, and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener listener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null listener is allowed; the broadcast is then dropped.
		if (listener != null) {
			listener.receivedBroadcast();
		}
	}
}
