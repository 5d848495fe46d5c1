/*
 * Stamps the labi drawable at half scale three times around each sampled position, spaced three
 * unitSize apart. Each copy shifts on both axes by an offset from -range to range-1, with range
 * three unitSize, drawn from Random seeded with the whole coordinate times the copy index shifted
 * left by 10, so a redraw gives the same scatter; copy 0 always gets seed 0.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

import java.util.Random;

public class LaBi extends BaseImgBrush {

    public LaBi(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.labi;
    }

    @Override
    protected int getSpacing() {
        return (int) (unitSize * 3);
    }

    @Override
    protected float getScale() {
        return 0.5f;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        int range = (int) (unitSize * 3);
        for (int i = 0; i < 3; i++) {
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
        // Bounds include range so the farthest shifted copy is covered.
        updateBounds(x, y, (int) (halfWidth * getScale() + range));
    }
}
