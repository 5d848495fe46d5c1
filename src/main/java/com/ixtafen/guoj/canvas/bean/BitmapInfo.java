package com.ixtafen.guoj.canvas.bean;

import android.graphics.Bitmap;

/**
 * Holds a bitmap and the left and top offsets where it is drawn back.
 */
public class BitmapInfo {
    private Bitmap bitmap;
    private int left;
    private int top;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
