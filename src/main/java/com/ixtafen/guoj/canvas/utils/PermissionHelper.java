package com.ixtafen.guoj.canvas.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Storage permission: true when held, otherwise asks for it and the answer arrives in the
 * activity's onRequestPermissionsResult with the request code below.
 */
public class PermissionHelper {

    /**
     * Request code 1: PaintingActivity opens the picker on a grant.
     */
    public static boolean hasStoragePermission(Activity activity) {
        return holdsOrAsks(activity, 1);
    }

    /**
     * Request code 0: the save screens save to the album on a grant.
     */
    public static boolean checkStoragePermission(Activity activity) {
        return holdsOrAsks(activity, 0);
    }

    private static boolean holdsOrAsks(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }
}
