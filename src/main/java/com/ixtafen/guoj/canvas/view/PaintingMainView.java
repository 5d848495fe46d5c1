/*
 * Holds the middle layer, where finished strokes and loaded images are combined. A view-sized
 * bitmap and a Canvas over it are made on the first layout. Other code draws through getCanvas or
 * drawOn, and onDraw copies the bitmap to the screen.
 */
package com.ixtafen.guoj.canvas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 主画布，中间层
 *
 */
public class PaintingMainView extends View {

    private Bitmap mainBitmap;
    private Canvas mainCanvas;

    @SuppressWarnings("deprecation")
    public PaintingMainView(Context context) {
        super(context);
        initBuffers();
    }

    private void initBuffers() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Bitmap.createBitmap throws for a zero width or height, and the delayed retry
                // below is attempted only once.
                try {
                    mainBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    mainCanvas = new Canvas(mainBitmap);
                } catch (Exception e) {
                    // Retry after a short delay if the bitmap could not be created yet
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                            mainCanvas = new Canvas(mainBitmap);
                        }
                    }, 200);
                }
                // The listener is removed after its first call, whether or not the bitmap was
                // made.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mainBitmap, 0, 0, null);
    }

    public void drawOn(Bitmap bitmap) {
        if(!bitmap.isRecycled()) {
            mainCanvas.drawBitmap(bitmap, 0, 0, null);
            invalidate();
        }
    }

    public Bitmap getBitmap() {
        return mainBitmap;
    }

    public Canvas getCanvas() {
        return mainCanvas;
    }

    /**
     * CLEAR mode zeroes all pixels, alpha included, so the lower layer shows through. This does
     * not invalidate, so callers must request the redraw themselves.
     */
    public void clearCanvas() {
        mainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public void recycleBitmap() {
        if (mainBitmap!= null) {
            mainBitmap.recycle();
        }
    }

}
