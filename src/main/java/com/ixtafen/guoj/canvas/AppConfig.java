package com.ixtafen.guoj.canvas;

/**
 * App-wide state: the launch flag, the ad-free flag, the online ad switches and the brush lock.
 */
public class AppConfig {
    public static boolean launched = false;
    /**
     * The one ad-free flag: set by the purchase (pref "noAD") or by the online master switch.
     */
    public static boolean adRemoved = false;

    public static boolean bannerAdDisabled = false;
    public static boolean mainIconAdDisabled = false;
    public static boolean saveDialogAdDisabled = false;
    public static boolean beforePlayAdDisabled = false;
    public static boolean resumeInterstitialDisabled = false;
    public static boolean afterPlayAdDisabled = false;
    public static boolean nativeAdsHidden = false;

    /**
     * Brushes 5 and up stay locked until the unlock dialog is accepted (pref "showLock").
     */
    public static boolean showLock = true;

    /**
     * The app's store page id: its package name.
     */
    public static String storeId = "com.ixtafen.guoj.canvas";
    public static String unlockAppLink = "market://details?id=" + storeId;
    /**
     * The manifest's versionName.
     */
    public static String versionName = "1.0";
}
