/*
 * Keeps the bottom layer as a view-sized ARGB bitmap that starts black and that onDraw copies to
 * the screen at the origin. Callers paint over it with a solid color or an image file, and each
 * change invalidates the view.
 */
package com.ixtafen.guoj.canvas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;

/**
 * 背景画布，底层
 *
 */
public class PaintingBackgroundView extends View {

    private Bitmap background;

    @SuppressWarnings("deprecation")
    public PaintingBackgroundView(Context context) {
        super(context);
        // The view has no size until layout, so the bitmap is made on the first global layout
        // pass, and the other methods need it to exist.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                background = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(background);
                canvas.drawColor(Color.BLACK);
                // Removing the listener keeps later layouts from replacing the bitmap and losing
                // what was painted.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(background, 0, 0, null);
    }

    public Bitmap getBackgroundBitmap() {
        return background;
    }

    /**
     * Returns true only if the path is non-null, the file exists and its image was drawn at the
     * top-left. The decoded bitmap is recycled once its pixels are on the background.
     */
    public boolean loadBackground(String dir) {
        if (dir != null) {
            File file = new File(dir);
            if (file.exists()) {
                Bitmap bg=BitmapFactory.decodeFile(dir);
                if (bg != null && !bg.isRecycled()){
                    new Canvas(background).drawBitmap(bg, 0, 0, null);//当可见区域不足以放完一张图片时显示会出现问题
                    bg.recycle();
                    invalidate();
                    return true;
                }

            }
        }
        return false;
    }

    public void setBackgroundBitmap(int color) {
        Canvas canvas = new Canvas(background);
        canvas.drawColor(color);
        invalidate();
    }

}
