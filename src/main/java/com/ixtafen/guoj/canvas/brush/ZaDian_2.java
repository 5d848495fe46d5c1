/*
 * Draws the same 0.3-scale stamps spaced 4 dp apart as ZaDian. Instead of shifting each one, it
 * leaves it on the stroke and turns it by an angle seeded from the point's coordinates.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

import java.util.Random;

public class ZaDian_2 extends BaseImgBrush {

    public ZaDian_2(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.zadian;
    }

    @Override
    protected int getSpacing() {
        return (int) (unitSize * 4);
    }

    @Override
    protected float getScale() {
        return 0.3f;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        dstRect.set((int) (x - halfWidth * getScale()), (int) (y - halfWidth * getScale()),
                (int) (x + halfWidth * getScale()), (int) (y + halfWidth * getScale()));
        // save/restore confines the rotation about (x, y) to this stamp. Seeding with x * y gives
        // the same angle for the same point.
        canvas.save();
        canvas.rotate(new Random((int) (x * y)).nextInt(360), x, y);
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        canvas.restore();
        updateBounds(x, y, halfWidth * getScale());
    }
}
