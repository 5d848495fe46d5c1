// Stand-in for the billing service (in-app billing helper): there is no store here; nothing is ever paid, so queries find nothing owned and a purchase fails.
package com.ixtafen.guoj.canvas.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The billing helper, as the app calls it, with no store behind it.
 *
 * <ul>
 * <li>Setup succeeds (response 0).</li>
 * <li>The owned items are {@link #ownedSkus}, which starts empty. Main code never adds to it and
 * no setting does; only test code in this package may add an item to mark it as paid.</li>
 * <li>Inventory queries succeed with a {@link Purchase} for each owned item asked for (all owned
 * items for {@link #queryAllInventoryAsync}).</li>
 * <li>{@link #launchPurchaseFlow} fails: 7 (already owned) when the item is owned, else 6 (error:
 * no store to pay through). No purchase screen is started, so
 * {@link #handleActivityResult} handles nothing.</li>
 * <li>Every callback is posted to the main looper. A second async call while one is in flight
 * throws {@link IabAsyncInProgressException}. After {@link #dispose()} no callback is delivered.</li>
 * </ul>
 */
public class IabHelper {
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_ERROR = 6;
    static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    private static final String TAG = "IabHelper";

    /** The paid items. Empty unless a test in this package adds to it. */
    static final Set<String> ownedSkus = Collections.synchronizedSet(new HashSet<String>());

    public interface OnSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnInventoryQueryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        private static final long serialVersionUID = 1L;

        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean debugLogging;
    private volatile boolean setupDone;
    private volatile boolean disposed;
    private volatile String asyncOperation;

    /** The key would check the store's signatures; with no store there is nothing to check. */
    public IabHelper(Context context, String base64PublicKey) {
        Log.i(TAG, "created for " + context.getPackageName() + ": no store here, nothing is paid");
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        if (disposed) {
            Log.w(TAG, "startSetup after dispose: ignored");
            return;
        }
        logDebug("startSetup");
        deliver(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful (no store here, nothing is paid)"));
                }
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final OnInventoryQueryListener listener) throws IabAsyncInProgressException {
        if (!startAsync("queryInventory")) {
            return;
        }
        List<String> asked = new ArrayList<String>();
        if (moreItemSkus != null) {
            asked.addAll(moreItemSkus);
        }
        if (moreSubsSkus != null) {
            asked.addAll(moreSubsSkus);
        }
        logDebug("queryInventory " + asked + " (sku details " + querySkuDetails + ": none here)");
        finishQuery(ownedAmong(asked), listener);
    }

    public void queryAllInventoryAsync(OnInventoryQueryListener listener) throws IabAsyncInProgressException {
        if (!startAsync("queryAllInventory")) {
            return;
        }
        List<String> all;
        synchronized (ownedSkus) {
            all = new ArrayList<String>(ownedSkus);
        }
        logDebug("queryAllInventory");
        finishQuery(all, listener);
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (!startAsync("launchPurchaseFlow")) {
            return;
        }
        logDebug("launchPurchaseFlow " + sku + " request " + requestCode);
        final IabResult result;
        if (ownedSkus.contains(sku)) {
            result = new IabResult(RESPONSE_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
        } else {
            result = new IabResult(RESPONSE_ERROR, "No store to pay through: " + sku + " not bought");
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    /** No purchase screen is ever started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("handleActivityResult " + requestCode + " " + resultCode + ": not a billing result");
        return false;
    }

    public void dispose() {
        logDebug("dispose");
        disposed = true;
        setupDone = false;
        asyncOperation = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private List<String> ownedAmong(List<String> skus) {
        List<String> owned = new ArrayList<String>();
        for (String sku : skus) {
            if (ownedSkus.contains(sku)) {
                owned.add(sku);
            }
        }
        return owned;
    }

    private void finishQuery(List<String> owned, final OnInventoryQueryListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : owned) {
            inventory.addPurchase(new Purchase(sku));
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                if (listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refreshed"), inventory);
                }
            }
        });
    }

    /**
     * Marks {@code operation} in flight. False (nothing to do) after dispose; throws when another
     * operation is in flight, IllegalStateException when setup has not finished.
     */
    private synchronized boolean startAsync(String operation) throws IabAsyncInProgressException {
        if (disposed) {
            Log.w(TAG, operation + " after dispose: ignored");
            return false;
        }
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up: " + operation);
        }
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + asyncOperation + " is in progress");
        }
        asyncOperation = operation;
        return true;
    }

    private void deliver(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
