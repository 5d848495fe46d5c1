package com.ixtafen.guoj.canvas.bean;

import android.graphics.Bitmap;

/**
 * Holds a bitmap with a width and height that are set separately. Nothing here keeps them equal to
 * the bitmap's own size.
 */
public class BitmapInfo {
    private Bitmap bitmap;
    private int width;
    private int height;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
