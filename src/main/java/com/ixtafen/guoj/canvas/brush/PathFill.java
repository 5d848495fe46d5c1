/*
 * Draws each curve segment as a translucent filled shape: drawCurve starts a new Path at the first
 * point, extends it to lastDrawn, lets the base drawCurve run, then closes back to the first point
 * and fills it. drawAt appends to that Path, so it relies on drawCurve having created one.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;

public class PathFill extends BaseBrush<BaseAction> {
    private Path path;

    public PathFill(Context context) {
        super(context);
    }

    @Override
    protected void initPaint() {
        super.initPaint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void setColor(int color) {
        action.setColor(color);

        if(paint != null) {
            // The alpha byte is forced to 0x88 while the action keeps the full color; 0xFFFF0000
            // becomes 0x88FF0000.
            int alphaColor = (0x88 << 24) | (color & 0xFFFFFF);
            paint.setColor(alphaColor);
        }
    }

    @Override
    protected void drawCurve(Canvas canvas) {
        path = new Path();
        path.moveTo(getPoint(0).getX(), getPoint(0).getY());
        if(lastDrawn != null)
            path.lineTo(lastDrawn.getX(), lastDrawn.getY());
        super.drawCurve(canvas);
        path.lineTo(getPoint(0).getX(), getPoint(0).getY());
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        path.lineTo(x, y);
        lastDrawn.setX(x);
        lastDrawn.setY(y);
        updateBounds(x, y, 1);
    }
}
