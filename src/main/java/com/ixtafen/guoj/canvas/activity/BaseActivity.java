package com.ixtafen.guoj.canvas.activity;

import android.support.v7.app.AppCompatActivity;

import com.ew.sdk.SDKAgent;
import com.ixtafen.guoj.canvas.AppConfig;

/**
 * Base of the app's inner screens: shows the banner while the screen is visible, as MainActivity
 * does, and notes when the user sends the app to the background.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Set when the user left the app from one of these screens; MainActivity.onRestart reads it.
     */
    public static boolean returningFromBackground = false;
    protected boolean isPickingImage = false;

    protected boolean isAdAllowed() {
        return true;
    }

    protected boolean shouldShowAd() {
        return isAdAllowed() && !AppConfig.bannerAdDisabled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (shouldShowAd() && !AppConfig.adRemoved) {
            SDKAgent.showBanner(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shouldShowAd() && !AppConfig.adRemoved) {
            SDKAgent.hideBanner(this);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        returningFromBackground = true;
    }
}
