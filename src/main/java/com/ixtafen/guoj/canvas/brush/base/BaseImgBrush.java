/*
 * Stamps a bitmap instead of circles. The image named by getImageResId is decoded once, and each
 * drawAt centres a square of half side halfWidth * getScale() on the point; both axes use the
 * width. Changing the color tints the bitmap, and taps draw one stamp through the same drawAt.
 */
package com.ixtafen.guoj.canvas.brush.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.utils.ColorUtil;

public abstract class BaseImgBrush extends BaseBrush<BaseAction> {

    protected Bitmap bitmap;
    protected Rect srcRect;
    protected Rect dstRect;
    protected int halfWidth;
    protected float unitSize;

    public BaseImgBrush(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), getImageResId());
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        dstRect = new Rect();
        halfWidth = bitmap.getWidth() / 2;
        // Pixels per dp, which subclasses use for spacing and jitter.
        unitSize = context.getResources().getDimension(R.dimen.dimen_1dp);
    }

    protected float getScale() {
        return 0.75f;
    }

    protected abstract int getImageResId();

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // Each call tints the current bitmap and replaces it.
        bitmap = ColorUtil.tintBitmap(bitmap, color);
    }

    @Override
    public boolean isDotEnabled() {
        return true;
    }

    @Override
    protected int getSpacing() {
        return 2;
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        // With halfWidth 50 and scale 0.75, the stamp spans 37.5 pixels on each side of the point,
        // truncated to int.
        dstRect.set((int) (x - halfWidth * getScale()), (int) (y - halfWidth * getScale()),
                (int) (x + halfWidth * getScale()), (int) (y + halfWidth * getScale()));
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        updateBounds(x, y, (int) (halfWidth * getScale()));
    }

    @Override
    protected void drawDot(Canvas canvas) {
        drawAt(canvas, getPoint(0).getX(), getPoint(0).getY());
    }
}
