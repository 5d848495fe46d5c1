// Stand-in for the ad SDK's exit-dialog callback (com.ew.sdk.ExitListener): the two answers of SDKAgent.showExit's dialog.
package com.ew.sdk;

public interface ExitListener {
    /** The user confirmed leaving the app. */
    void onExit();

    /** The user chose to stay. */
    void onNo();
}
