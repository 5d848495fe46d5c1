/*
 * Stamps the image three times around the newest stroke point on each draw. Each copy is jittered,
 * resized and turned by values drawn from coordinate-seeded Randoms, then recoloured with
 * jitterBitmap. Like YiShuBi, it replaces the base curve walk, so every call stamps at the latest
 * point whatever the spacing.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.bean.base.Point;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;
import com.ixtafen.guoj.canvas.utils.ColorUtil;

import java.util.Random;

public class YiShuBi_2 extends BaseBrush<BaseAction> {

    private Rect srcRect;
    private Rect dstRect;
    private Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.yishubi);
    private int size;
    private int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    private int color;

    public YiShuBi_2(Context context) {
        super(context);
        this.bitmap = ColorUtil.jitterBitmap(bitmap, color, 0, pixels);
        this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.dstRect = new Rect();
        this.size = bitmap.getWidth();
        this.lastDrawn = new Point();
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isLastPointEmpty()) {
            float x = getPointFromEnd(0).getX();
            float y = getPointFromEnd(0).getY();
            updateBounds(x, y, size);
            for (int i = 0; i < 3; i++) {
                placeScaledStamp(x, y, i);
                // save/restore keeps each rotation to one stamp. The pivot is the stroke point,
                // not the jittered stamp centre, so the copy also swings around it.
                canvas.save();
                canvas.rotate(new Random((int) (x * y) * (i + 1)).nextInt(360), x, y);
                canvas.drawBitmap(ColorUtil.jitterBitmap(bitmap, color, (int) (x * y), pixels), srcRect, dstRect, null);
                canvas.restore();
            }
            lastDrawn = getPointFromEnd(0);
        }
    }

    private void placeScaledStamp(float x, float y, int i) {
        // The seed is ((int) x * (i + 1)) << 10, giving each of the three copies its own offset in
        // -15..14 pixels.
        x = x + new Random((int) x * (i+1) << 10).nextInt(30) - 15;
        y = y + new Random((int) y * (i+1) << 10).nextInt(30) - 15;
        // The factor is nextInt(15) / 10 + 0.5, from 0.5 to 1.9. With size 40 and nextInt 7, the
        // stamp is 48 pixels wide.
        int scaledSize = (int) ((new Random((int) (x * y) * (i + 1)).nextInt(15) / 10f + 0.5f) * size);
        dstRect.set((int) x - scaledSize / 2, (int) y - scaledSize / 2, (int) x + scaledSize / 2, (int) y + scaledSize / 2);
        updateBounds(x, y, scaledSize / 2);
    }
}
