/*
 * Stamps the fenbi drawable five times around each sampled position, shifting each copy on both
 * axes by an offset from -range to range-1, where range is twice unitSize. Each seed is the whole
 * coordinate times the copy index, shifted left by 10, e.g. x 12.7 and i 3 give 36864, so a redraw
 * reproduces the same scatter; copy 0 always gets seed 0.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

import java.util.Random;

// 粉笔
public class FenBi extends BaseImgBrush {
    public FenBi(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.fenbi;
    }

    @Override
    protected int getSpacing() {
        return (int) (unitSize * 3);
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        int range = (int) (unitSize * 2);
        for (int i = 0; i < 5; i++) {
            int seed = (int) x * i << 10;
            int offset = new Random(seed).nextInt(range * 2);
            float newx = x + offset - range;
            seed = (int) y * i << 10;
            offset = new Random(seed).nextInt(range * 2);
            float newy = y + offset - range;
            dstRect.set((int) (newx - halfWidth * getScale()), (int) (newy - halfWidth * getScale()),
                    (int) (newx + halfWidth * getScale()), (int) (newy + halfWidth * getScale()));
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }
        // Bounds grow by range so the farthest shifted copy is covered.
        updateBounds(x, y, (int) (halfWidth * getScale() + range));
    }
}
