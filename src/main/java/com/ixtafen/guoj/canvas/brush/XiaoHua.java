/*
 * Stamps a tinted flower bitmap along the stroke, at most once per pointer move longer than
 * radius. Each stamp's size and jitter come from Random objects seeded with the point's integer
 * coordinates, and the gap before the next stamp from a Random seeded with the point count, so the
 * same sequence of points always yields the same flowers.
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

/**
 * 小花
 */
public class XiaoHua extends BaseBrush<BaseAction> {
    private Bitmap bitmap;
    private Rect srcRect;
    private Rect dstRect;
    private int size;
    private int scale;

    /**
     * Gap required before the next stamp; starting at 0, the first stamp needs any nonzero move.
     */
    private float radius;

    public XiaoHua(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.xiaohua);
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        dstRect = new Rect();
        // Scale is about 8 dp in whole pixels; a result of 0 or less falls back to 16.
        scale = (int) (context.getResources().getDimension(R.dimen.dimen_1dp) * 8);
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

        placeFlower();
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        // With scale 16 the next gap is 8 to 55, fixed by the point count.
        radius = new Random(getPointCount() << 10).nextInt(scale * 3) + scale / 2;
        lastDrawn = getPointFromEnd(0);
    }

    @Override
    public void addPoint(Point point) {
        action.getPoints().add(point);
    }

    private void placeFlower() {
        int cx = (int) getPointFromEnd(0).getX();
        int cy = (int) getPointFromEnd(0).getY();

        try {
            // Seed products are int arithmetic widened to long; size lands in scale to 2 * scale -
            // 1.
            size = new Random(cx * cy << 3).nextInt(scale) + scale;
            cx = new Random(cx << 10).nextInt(scale * 6) + cx - scale * 3;
            cy = new Random(cy << 10).nextInt(scale * 6) + cy - scale * 3;
        } catch (IllegalArgumentException e) {
            // nextInt throws IllegalArgumentException for a bound of 0 or less; this branch sets
            // such a scale to 8 and retries with non-negative seeds.
            if(scale <= 0)
                scale = 8;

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
