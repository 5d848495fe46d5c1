/*
 * Configures the image brush with the yanwu drawable and a spacing of 1, and draws its dot as a
 * square stamp at getPoint(0), sized by halfWidth times getScale.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

public class YanWu extends BaseImgBrush {

    public YanWu(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.yanwu;
    }

    @Override
    protected int getSpacing() {
        return 1;
    }

    @Override
    protected void drawDot(Canvas canvas) {
        float cx = getPoint(0).getX();
        float cy = getPoint(0).getY();
        dstRect.set((int) (cx - halfWidth * getScale()), (int) (cy - halfWidth * getScale()),
                (int) (cx + halfWidth * getScale()), (int) (cy + halfWidth * getScale()));

        // Three identical stamps at one spot stack any partly transparent pixels, so the dot comes
        // out denser than a single stamp.
        for (int i = 0; i < 3; i++) {
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }

        updateBounds(cx, cy, (int) (halfWidth * getScale()));
    }
}
