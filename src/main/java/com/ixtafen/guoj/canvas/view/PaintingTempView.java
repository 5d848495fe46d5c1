/*
 * Draws the top layer: the stroke being built, plus a pencil or eraser icon at a touch point. Its
 * bitmap and canvas are created on the first layout. onDraw copies the bitmap, and while drawing
 * is on or invalidateWithoutStop is set, it invalidates itself again so that pixels written by
 * other code keep appearing. startDrawing loads the icons and points the view at a shared Point,
 * and stopDrawing ends the icon.
 */
package com.ixtafen.guoj.canvas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.bean.base.Point;

/**
 * 路径画布，上层
 */
public class PaintingTempView extends View {
    private Bitmap tempBitmap, pencilBitmap, eraserBitmap;
    private Canvas tempCanvas;
    private boolean drawing, eraser;
    /**
     * Held by reference and read on every frame, so a caller that later moves this Point moves the
     * icon too.
     */
    private Point touchPoint;
    private boolean invalidateWithoutStop;
    private Matrix matrix;
    /**
     * Read from dimension resources in startDrawing; the eraser icon is drawn this far left of and
     * above the touch point.
     */
    private float eraserOffsetX, eraserOffsetY;

    @SuppressWarnings("deprecation")
    public PaintingTempView(Context context) {
        super(context);
        initDrawables();
    }

    private void initDrawables() {
        invalidateWithoutStop = false;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    tempBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    tempCanvas = new Canvas(tempBitmap);
                } catch (Exception e) {
                    // Retry after a short delay if the bitmap could not be created yet
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tempBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                            tempCanvas = new Canvas(tempBitmap);
                        }
                    }, 200);
                }
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(tempBitmap, 0, 0, null);
        if (drawing) {
            // The pencil is tilted by -45 degrees at the top edge and tilts toward -90 as the
            // point nears the bottom edge.
            float degrees = -touchPoint.getY() / getHeight() * 45 - 45;
            matrix.setRotate(degrees);
            // Rotation is about the icon's top-left corner, which the translation then places on
            // the touch point.
            matrix.postTranslate(touchPoint.getX(), touchPoint.getY());
            if (eraser) {
                canvas.drawBitmap(eraserBitmap, touchPoint.getX() - eraserOffsetX, touchPoint.getY() - eraserOffsetY, null);
            } else {
                canvas.drawBitmap(pencilBitmap, matrix, null);
            }
            // Invalidating from inside onDraw schedules the next frame, so the icon keeps
            // redrawing until stopDrawing clears the flag.
            invalidate();
        } else if (invalidateWithoutStop) {
            invalidate();
        }
    }

    public Canvas getCanvas() {
        return tempCanvas;
    }

    public Bitmap getBitmap() {
        return tempBitmap;
    }

    public void clearCanvas() {
        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void setEraser(boolean enable) {
        eraser = enable;
    }

    /**
     * Must be called before drawing frames begin, since it creates the icons and the matrix that
     * onDraw uses.
     */
    public void startDrawing(Point point) {
        eraserOffsetX = getResources().getDimension(R.dimen.dimen_8dp);
        eraserOffsetY = getResources().getDimension(R.dimen.dimen_32dp);

        if (eraserBitmap == null) {
            eraserBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.path_earser);
        }
        if (pencilBitmap == null) {
            pencilBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.path_pencil);
        }
        if(matrix==null) {
            matrix=new Matrix();
        }
        drawing = true;
        touchPoint = point;
        invalidate();
    }

    public void stopDrawing() {
        drawing = false;
    }

    /**
     * True starts the self-invalidating loop in onDraw; false only clears the flag and lets the
     * loop end after the next frame.
     */
    public void setInvalidateWithoutStop(boolean invalidate) {
        this.invalidateWithoutStop = invalidate;
        if (invalidate) {
            invalidate();
        }
    }

    public void recycleBitmaps() {
        if(tempBitmap != null){
            tempBitmap.recycle();
        }
        if(pencilBitmap != null){
            pencilBitmap.recycle();
        }
        if(eraserBitmap != null){
            eraserBitmap.recycle();
        }
    }
}
