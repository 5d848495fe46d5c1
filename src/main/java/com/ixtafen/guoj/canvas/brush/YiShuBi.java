/*
 * Stamps an image three times around the newest stroke point on each draw. Each copy is shifted by
 * a Random seeded from the coordinates and recoloured with jitterBitmap using the stored color, so
 * the same point always yields the same offsets. draw replaces the base curve walk, so no spacing
 * applies. drawDot and drawAt each place a single stamp of the bitmap prepared in the constructor.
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

public class YiShuBi extends BaseBrush<BaseAction> {

    private Rect srcRect;
    private Rect dstRect;
    private Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.yishubi);
    private int size;
    /**
     * Sized to the image's pixel count; the same array is passed to every jitterBitmap call.
     */
    private int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    private int color;

    public YiShuBi(Context context) {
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
            for (int i = 0; i < 3; i++) {
                // Offset is nextInt(size / 2) - size / 4, so with size 40 it runs from -10 to 9.
                // The seed is shifted by 0, 10 and 20 bits so the three copies differ. size must
                // be at least 2 or nextInt throws.
                float x1 = getPointFromEnd(0).getX() + new Random((int) getPointFromEnd(0).getX() << i * 10).nextInt(size / 2) - (size / 4);
                float y1 = getPointFromEnd(0).getY() + new Random((int) getPointFromEnd(0).getY() << i * 10).nextInt(size / 2) - (size / 4);
                updateBounds(x1, y1, size);
                placeStamp(x1, y1);
                canvas.drawBitmap(ColorUtil.jitterBitmap(bitmap, color, (int) (x1 * y1), pixels), srcRect, dstRect, null);
            }
            lastDrawn = getPointFromEnd(0);
        }
    }

    @Override
    protected void drawDot(Canvas canvas) {
        placeStamp(getPoint(0).getX(), getPoint(0).getY());
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        placeStamp(x, y);
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
    }

    private void placeStamp(float x, float y) {
        // Shifts the centre by -10..9 pixels, seeded by the coordinate, then centres a
        // size-by-size square on it.
        x = x + new Random((int) x << 10).nextInt(20) - 10;
        y = y + new Random((int) y << 10).nextInt(20) - 10;
        dstRect.set((int) x - size / 2, (int) y - size / 2, (int) x + size / 2, (int) y + size / 2);
        updateBounds(x, y, size / 2);
    }
}
