/*
 * Round brush with a fixed 16dp radius whose paint can be filled from a bitmap through setTexture.
 * Each draw call needs at least two points: a short stroke whose last point is empty counts as a
 * tap and draws a dot, and otherwise a circle at the newest point is joined to the previous point
 * by a line as wide as the circle.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;

/**
 * 橡皮擦
 **/
public class Eraser extends BaseBrush<BaseAction> {
    public Eraser(Context context) {
        super(context);
    }

    @Override
    protected void initPaint() {
        super.initPaint();
    }

    @Override
    public float getRadius() {
        return context.getResources().getDimension(R.dimen.dimen_16dp);
    }

    public void setTexture(Bitmap bitmap) {
        // CLAMP on both axes repeats the bitmap's edge pixels past its bounds, so strokes outside
        // the bitmap still get a color.
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null)
            return;
        if (getPointCount() >= 2) {
            // points数小于4 可认为是点事件
            if (getPointCount() < 4 && isLastPointEmpty()) {
                if (isDotEnabled()) {
                    paint.setStrokeWidth(0f);
                    drawDot(canvas);
                }
                return;
            } else {
                if ((!isLastPointEmpty())) {

                    paint.setStrokeWidth(0f);
                    // The circle rounds off the stroke at the newest point, matching the width of
                    // the segment drawn next.
                    canvas.drawCircle(getPointFromEnd(0).getX(), getPointFromEnd(0).getY(), getRadius(), paint);
                    updateBounds(getPointFromEnd(0).getX(), getPointFromEnd(0).getY(), getRadius());

                    drawCurve(canvas);
                }
            }
        }
    }

    @Override
    protected void drawCurve(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getPointFromEnd(1).getX(), getPointFromEnd(1).getY());
        path.lineTo(getPointFromEnd(0).getX(), getPointFromEnd(0).getY());
        // Line width is the circle's diameter, e.g. 32dp for the 16dp radius, so segments and
        // circles line up.
        paint.setStrokeWidth(getRadius() * 2);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawLine(getPointFromEnd(1).getX(), getPointFromEnd(1).getY(), getPointFromEnd(0).getX(),
                getPointFromEnd(0).getY(), paint);
    }

}
