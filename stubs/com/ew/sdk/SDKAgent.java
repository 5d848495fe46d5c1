// Stand-in for the ad SDK (com.ew.sdk): no ad network here; ad calls show nothing and report "no ad found", online params are Java system properties.
package com.ew.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.ew.sdk.data.AdBase;

/**
 * The ad SDK's entry points, as the app calls them.
 *
 * <ul>
 * <li>There is no ad network: {@link #showInterstitial}, {@link #showBanner} and
 * {@link #showNative} show no ad and tell the listener set with {@link #setAdListener}
 * {@code onAdNoFound(new AdBase(type, page))}. {@link #hasNative()} is false.</li>
 * <li>{@link #getOnlineParam(String)} returns {@code System.getProperty(key)}, null when the
 * property is unset. A run switches ads on with e.g. {@code -Dswitch_master_ad=1
 * -Dswitch_banner_ad=1} and gives the icon-ad JSON array with {@code -Dmain_icon_ad=[...]}
 * (or {@code System.setProperty} in a test).</li>
 * <li>{@link #showExit} shows a plain confirm dialog: OK calls {@code onExit}, Cancel (or backing
 * out of the dialog) calls {@code onNo}. {@link #exit(Activity)} finishes the activity.</li>
 * </ul>
 */
public class SDKAgent {
    private static final String TAG = "SDKAgent";

    private static volatile AdListener adListener;

    private SDKAgent() {
    }

    public static void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate: " + name(activity));
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy: " + name(activity));
    }

    public static void showInterstitial(Activity activity, String page) {
        noAd(new AdBase(AdBase.TYPE_INTERSTITIAL, page), activity);
    }

    public static void showBanner(Activity activity) {
        noAd(new AdBase(AdBase.TYPE_BANNER, null), activity);
    }

    public static void hideBanner(Activity activity) {
        // No banner is ever shown, so there is none to hide.
        Log.i(TAG, "hideBanner: " + name(activity));
    }

    public static boolean hasNative() {
        return false;
    }

    public static void showNative(Activity activity, int width, int height, int x, int y) {
        Log.i(TAG, "showNative: " + width + "x" + height + " at " + x + "," + y);
        noAd(new AdBase(AdBase.TYPE_NATIVE, null), activity);
    }

    /** Returns the system property named {@code key}, or null when it is unset. */
    public static String getOnlineParam(String key) {
        if (key == null) {
            return null;
        }
        return System.getProperty(key);
    }

    public static void showExit(Activity activity, final ExitListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the app?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onExit();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNo();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onNo();
                        }
                    }
                })
                .show();
    }

    public static void exit(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    private static void noAd(AdBase ad, Activity activity) {
        Log.i(TAG, "no ad network, no ad shown: " + ad + " on " + name(activity));
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdNoFound(ad);
        }
    }

    private static String name(Activity activity) {
        return activity == null ? "null" : activity.getClass().getSimpleName();
    }
}
