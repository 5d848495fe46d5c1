/*
 * Image brush that the base curve walk stamps every 20 pixels at full image size. Each stamp is
 * turned by a coordinate-seeded angle and recoloured with jitterBitmap.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;
import com.ixtafen.guoj.canvas.utils.ColorUtil;

import java.util.Random;

public class YiShuBi_3 extends BaseImgBrush {

    /**
     * Field initialisers run after the base constructor has decoded bitmap, so its size is known
     * here.
     */
    private int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    private int color;

    public YiShuBi_3(Context context) {
        super(context);
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // Super tints bitmap; the stored color also feeds every jitterBitmap call in drawAt.
        this.color = color;
    }

    @Override
    protected float getScale() {
        return 1.0f;
    }

    @Override
    protected int getImageResId() {
        return R.drawable.yishubi;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        dstRect.set((int) (x - halfWidth * getScale()), (int) (y - halfWidth * getScale()),
                (int) (x + halfWidth * getScale()), (int) (y + halfWidth * getScale()));
        canvas.save();
        canvas.rotate(new Random((int) (x * y)).nextInt(360), x, y);
        canvas.drawBitmap(ColorUtil.jitterBitmap(bitmap, color, (int) (x * y), pixels), srcRect, dstRect, null);
        canvas.restore();
        updateBounds(x, y, (int) (halfWidth * getScale()));
    }

    @Override
    protected int getSpacing() {
        return 20;
    }
}
