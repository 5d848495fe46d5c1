// Stand-in for the billing service (in-app billing helper): the receiver for the store's "purchases updated" broadcast.
package com.ixtafen.guoj.canvas.utils.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Register it with an IntentFilter on {@link #ACTION}; each broadcast received calls the listener.
 * There is no store here, so nothing sends that broadcast on its own.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface IabBroadcastListener {
        void onBroadcastReceived();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }
}
