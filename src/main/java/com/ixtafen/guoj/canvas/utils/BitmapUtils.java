package com.ixtafen.guoj.canvas.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Decodes the image file sampled down toward w x h; null when it can't be read or decoded.
     */
    public static Bitmap decodeBitmap(String path, int w, int h) {
        if (path == null) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(path)) {
            return BitmapDecoder.decodeFromFileDescriptor(fis.getFD(), w, h);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scales the bitmap to exactly w x h (the canvas size); null for no bitmap or no size.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
        if (bitmap == null || w <= 0 || h <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Writes the bitmap as PNG; false when the file can't be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
