// Stand-in for the ad SDK's listener (com.ew.sdk.AdListener): the callbacks SDKAgent reports ad events through; all empty here.
package com.ew.sdk;

import com.ew.sdk.data.AdBase;

/**
 * Receives ad events from {@link SDKAgent}. Subclasses override the events they care about. With
 * no ad network here, SDKAgent only ever reports {@link #onAdNoFound(AdBase)}.
 */
public abstract class AdListener {
    public void onAdLoadSucceeded(AdBase ad) {
    }

    public void onAdNoFound(AdBase ad) {
    }

    public void onAdError(AdBase ad, String message, Exception e) {
    }

    public void onAdClosed(AdBase ad) {
    }

    public void onAdShow(AdBase ad) {
    }
}
