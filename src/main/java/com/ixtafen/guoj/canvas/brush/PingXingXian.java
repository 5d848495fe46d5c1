/*
 * Draws a band between two tracks that follow the pointer at different speeds. Each draw moves
 * track 0 by 0.8 and track 1 by 1.2 times the latest pointer step, smooths each track into a
 * quadratic segment between successive midpoints, and drawCurve fills the band with dots across
 * it. Segments start on the second call that gets past isLastPointEmpty.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.bean.base.Point;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;

public class PingXingXian extends BaseBrush<BaseAction> {

    /**
     * Per-track state for index 0 and 1: the track's latest point, the midpoint before last and
     * the last midpoint.
     */
    private Point[] currentPoints = new Point[2];
    private Point[] oldPoints = new Point[2];
    private Point[] prevPoints = new Point[2];

    public PingXingXian(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {
        action = new BaseAction();
    }

    @Override
    public void draw(Canvas canvas) {
        if(isLastPointEmpty()) return;
        // new
        Point[] currPoints = new Point[6];
        for (int i = 0; i < 2; i++) {
            if (currentPoints[i] == null) {
                // A track with no position starts at the second-to-last pointer point.
                currentPoints[i] = new Point(getPointFromEnd(1).getX(), getPointFromEnd(1).getY());
            }

            // Factor 0.8 for i = 0 and 1.2 for i = 1: a pointer step of (10, 0) moves track 0 by 8
            // and track 1 by 12.
            float x = currentPoints[i].getX() + (0.8f + i * 0.4f) * (getPointFromEnd(0).getX() - getPointFromEnd(1).getX());
            float y = currentPoints[i].getY() + (0.8f + i * 0.4f) * (getPointFromEnd(0).getY() - getPointFromEnd(1).getY());

            oldPoints[i] = prevPoints[i];
            prevPoints[i] = midpoint(currentPoints[i], new Point(x, y));

            // Slots i*3 to i*3+2 hold one track's segment: previous midpoint, the corner point as
            // control, new midpoint.
            if (oldPoints[i] != null) {
                currPoints[i * 3 + 0] = oldPoints[i];
                currPoints[i * 3 + 1] = currentPoints[i];
                currPoints[i * 3 + 2] = prevPoints[i];
            }
            currentPoints[i] = new Point(x, y);
        }

        if (oldPoints[0] != null) {
            // draw curve based on currPoints
            drawCurve(canvas, currPoints);
        }
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        updateBounds(x, y, 1);
        canvas.drawCircle(x, y, 1, paint);
    }

    private void drawCurve(Canvas canvas, Point[] points) {
        float[] xs = new float[2];
        float[] ys = new float[2];
        for (float f = 0; f < 1; f += 0.01) {
            for (int i = 0; i < 2; i++) {
                float curr1x = points[i * 3 + 0].getX();
                float curr1y = points[i * 3 + 0].getY();
                float curr2x = points[i * 3 + 1].getX();
                float curr2y = points[i * 3 + 1].getY();
                float fx = lerp(curr1x, curr2x, f);
                float fy = lerp(curr1y, curr2y, f);

                float curr3x = points[i * 3 + 1].getX();
                float curr3y = points[i * 3 + 1].getY();
                float curr4x = points[i * 3 + 2].getX();
                float curr4y = points[i * 3 + 2].getY();
                float sx = lerp(curr3x, curr4x, f);
                float sy = lerp(curr3y, curr4y, f);

                xs[i] = lerp(fx, sx, f);
                ys[i] = lerp(fy, sy, f);
            }

            // Twenty dots from track 1's point toward track 0's, at fractions 0, 0.05 up to 0.95.
            for (int i = 0; i < 20; i++) {
                float xx = (xs[0] - xs[1]) / 20f * i;
                float yy = (ys[0] - ys[1]) / 20f * i;
                drawAt(canvas, xx + xs[1], yy + ys[1]);
            }
        }
    }
}
