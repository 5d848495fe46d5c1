/*
 * Image brush that scatters small stamps at 0.3 scale, one every 4 dp along the stroke, each
 * shifted by up to 2 dp on both axes.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

import java.util.Random;

public class ZaDian extends BaseImgBrush {

    public ZaDian(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.zadian;
    }

    @Override
    protected int getSpacing() {
        // unitSize is pixels per dp, so the spacing stays 4 dp whatever the screen density.
        return (int) (unitSize * 4);
    }

    @Override
    protected float getScale() {
        return 0.3f;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        float range = unitSize * 2;
        // The offset is nextInt(2 * range) - range, so at 3 pixels per dp, range 6 gives -6..5.
        // The seed ties it to the coordinate.
        x = x + new Random((int) x << 10).nextInt((int) (range * 2)) - range;
        y = y + new Random((int) y << 10).nextInt((int) (range * 2)) - range;
        dstRect.set((int) (x - halfWidth * getScale()), (int) (y - halfWidth * getScale()),
                (int) (x + halfWidth * getScale()), (int) (y + halfWidth * getScale()));
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        updateBounds(x, y, halfWidth * getScale());
    }
}
