/*
 * Builds and fires intents. openApp falls back to openAppPage when the package has no launch
 * intent, and openAppPage goes through openLink, so a missing app ends in one ACTION_VIEW start
 * whose failure is only logged. isInstalled asks the package manager separately and starts
 * nothing.
 */
package com.ixtafen.guoj.canvas.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Opens apps, links and store pages through intents.
 */
public class AppLinks {

    /**
     * Launches the installed app, or opens its store page when it is not installed.
     */
    public static void openApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            openAppPage(context, pkg);
        } else {
            // NEW_TASK lets a non-activity context, such as the application, start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openLink(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("AppLinks", "openLink: nothing opens " + link);
        }
    }

    public static void openAppPage(Context context, String pkg) {
        openLink(context, "market://details?id=" + pkg);
    }
}
