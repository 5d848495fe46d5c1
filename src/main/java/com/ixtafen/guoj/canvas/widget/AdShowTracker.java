package com.ixtafen.guoj.canvas.widget;

import android.os.Handler;
import android.os.Message;

import com.ew.sdk.AdListener;
import com.ew.sdk.data.AdBase;

/**
 * Tracks whether an ad is currently showing
 */
public class AdShowTracker extends AdListener {
    private static AdShowTracker instance;
    /**
     * The flag is static, so it is shared by every caller no matter which ad triggered it.
     */
    private static boolean adShowing;

    /**
     * The instance is created lazily with no locking, so this should only be called from one
     * thread.
     */
    public static AdShowTracker getInstance() {
        if (instance == null) {
            instance = new AdShowTracker();
        }

        return instance;
    }

    public static boolean isAdShowing(){
        return adShowing;
    }

    private AdShowTracker(){}

    // Clears the showing flag some time after an ad has been shown.
    private Handler resetHandler = new Handler(){
        // Every message clears the flag, including one still pending from an earlier show.
        public void handleMessage(Message msg){
            adShowing = false;
        }
    };

    @Override
    public void onAdLoadSucceeded(AdBase ad) {

    }

    @Override
    public void onAdNoFound(AdBase ad) {
        adShowing = false;
    }

    @Override
    public void onAdError(AdBase ad, String message, Exception e) {

    }

    @Override
    public void onAdClosed(AdBase ad) {
        adShowing = false;
    }

    @Override
    public void onAdShow(AdBase ad) {
        adShowing = true;
        // The flag resets 10,000 ms after the latest show even if onAdClosed never arrives.
        resetHandler.removeMessages(0);
        resetHandler.sendEmptyMessageDelayed(0, 10000);
    }
}
