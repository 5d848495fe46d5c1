/*
 * Stamps the fenbi drawable five times centered on each sampled position, each copy rotated about
 * that point by an angle from 0 to 359 drawn from Random seeded with (int)(x*y)*(1+i); x 10 and y
 * 20 give seeds 200, 400 and so on, so redraws repeat the same angles, and save and restore undo
 * each rotation.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

import java.util.Random;

public class FenBi_2 extends BaseImgBrush {
    public FenBi_2(Context context) {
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
        dstRect.set((int) (x - halfWidth * getScale()), (int) (y - halfWidth * getScale()),
                (int) (x + halfWidth * getScale()), (int) (y + halfWidth * getScale()));
        for (int i = 0; i < 5; i++) {
            canvas.save();
            int seed = (int) (x * y) * (1 + i);
            int angle = new Random(seed).nextInt(360);
            canvas.rotate(angle, x, y);
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
            canvas.restore();
        }
        updateBounds(x, y, (int) (halfWidth * getScale()));
    }
}
