/*
 * Image brush that stamps the jiaochaxian drawable at 0.7 scale every three unitSize steps,
 * turning each stamp 2 degrees further than the one before; dots are disabled.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

public class JiaoCaXian extends BaseImgBrush {
    private int angle = 0;

    public JiaoCaXian(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.jiaochaxian;
    }

    @Override
    protected float getScale() {
        return 0.7f;
    }

    @Override
    protected int getSpacing() {
        return ((int) unitSize) * 3;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        Matrix matrix = new Matrix();
        // Order matters: the bitmap point (halfWidth, halfWidth) moves to the origin so scale and
        // rotation act about it, then the result moves to (x, y); the first stamp uses angle 2,
        // since += yields the new value.
        matrix.setTranslate(-halfWidth, -halfWidth);
        matrix.postScale(getScale(), getScale());
        matrix.postRotate(angle += 2);
        matrix.postTranslate(x, y);
        canvas.drawBitmap(bitmap, matrix, null);
        updateBounds(x, y, (halfWidth * getScale()));
    }

    @Override
    public boolean isDotEnabled() {
        return false;
    }
}
