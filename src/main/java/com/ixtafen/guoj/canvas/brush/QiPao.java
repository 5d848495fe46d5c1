/*
 * Stamps a tinted bubble bitmap along the stroke at jittered positions. draw stamps only when the
 * newest point is farther than radius from lastDrawn, then picks the next radius from the point
 * count; placeBubble derives size and offset from the point's coordinates, so the same spot always
 * yields the same bubble.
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

public class QiPao extends BaseBrush<BaseAction> {
    private Bitmap bitmap;
    private Rect srcRect;
    private Rect dstRect;
    private int size;
    private int scale;

    /**
     * Minimum gap to the next stamp; it is 0 at first, so the first stamp needs any movement at
     * all.
     */
    private float radius;

    public QiPao(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.qipao);
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        dstRect = new Rect();
        // The cast binds before the multiply, so a 1dp of 2.75 px gives (int) 2.75 * 8 = 16;
        // values under 1 px give 0 and fall back to 16.
        scale = (int) context.getResources().getDimension(R.dimen.dimen_1dp) * 8;
        if (scale <= 0) {
            scale = 16;
        }
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        bitmap = ColorUtil.tintBitmap(bitmap, color);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isLastPointEmpty() || !isFarEnough()) {
            return;
        }

        // bubble
        placeBubble();
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);

        try {
            // nextInt(scale * 3) + scale / 2: with scale 16 the next gap is 8 to 55.
            radius = new Random(getPointCount() << 10).nextInt(scale * 3) + scale / 2;
        } catch (IllegalArgumentException e) {
            radius = new Random(getPointCount() + 1).nextInt(scale * 3) + scale / 2;
        }

        // Keeps the point object itself as the reference for the next distance check.
        lastDrawn = getPointFromEnd(0);
    }

    @Override
    public void addPoint(Point point) {
        action.getPoints().add(point);
    }

    private void placeBubble() {
        int cx = (int) getPointFromEnd(0).getX();
        int cy = (int) getPointFromEnd(0).getY();

        try {
            // size falls in scale to 2 * scale - 1, and each coordinate moves by -3 * scale to 3 *
            // scale - 1.
            size = new Random(cx * cy << 3).nextInt(scale) + scale;
            cx = new Random(cx << 10).nextInt(scale * 6) + cx - scale * 3;
            cy = new Random(cy << 10).nextInt(scale * 6) + cy - scale * 3;
        } catch (IllegalArgumentException e) {
            long tempSeed1 = cx * cy << 3;
            long tempSeed2 = cx << 3;
            long tempSeed3 = cy << 3;
            tempSeed1 = tempSeed1 <= 0 ? -tempSeed1 : tempSeed1;
            tempSeed2 = tempSeed2 <= 0 ? -tempSeed2 : tempSeed2;
            tempSeed3 = tempSeed3 <= 0 ? -tempSeed3 : tempSeed3;

            size = new Random(tempSeed1).nextInt(scale) + scale;
            cx = cx + new Random(tempSeed2).nextInt(scale * 6) - scale * 3;
            cy = cy + new Random(tempSeed3).nextInt(scale * 6) - scale * 3;
        }

        dstRect.set(cx - size, cy - size, cx + size, cy + size);

        updateBounds(cx, cy, size);
    }

    private boolean isFarEnough() {
        float cx1 = getPointFromEnd(0).getX();
        float cy1 = getPointFromEnd(0).getY();
        float cx2 = lastDrawn.getX();
        float cy2 = lastDrawn.getY();

        float distSq = (cx1 - cx2) * (cx1 - cx2) + (cy1 - cy2) * (cy1 - cy2);
        return distSq > radius * radius;
    }
}
