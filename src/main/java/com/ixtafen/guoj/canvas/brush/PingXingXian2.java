/*
 * Draws a band between two tracks that chase the pointer with capped steps. Work happens only
 * after more than four draw calls in a row; the cap is 0.8 (track 0) or 1.2 (track 1) times the
 * length of an earlier pointer step, and track 1 aims four such steps ahead. Each track is
 * smoothed into quadratic segments between midpoints and the band is filled with dots.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.bean.base.Point;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;

public class PingXingXian2 extends BaseBrush<BaseAction> {

    private Point[] currentPoints = new Point[2];
    private Point[] oldPoints = new Point[2];
    private Point[] prevPoints = new Point[2];

    /**
     * Counts draw calls; clampToRadius sets it back to 0 whenever a step needs no clamping, which
     * pauses drawing.
     */
    private int times = 0;

    public PingXingXian2(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {
        action = new BaseAction();
    }

    @Override
    public void draw(Canvas canvas) {
        // Counted before the empty check, so empty calls still count toward the threshold.
        times++;
        if (isLastPointEmpty())
            return;
        if (times > 4) {

            // distance between the 4th and 3rd points from the end
            float distance = distanceTo(getPointFromEnd(4).getX(), getPointFromEnd(4).getY(), getPointFromEnd(3).getX(), getPointFromEnd(3).getY());

            // Vec1
            Point vec1 = new Point(getPointFromEnd(3).getX() - getPointFromEnd(4).getX(), getPointFromEnd(3).getY() - getPointFromEnd(4).getY());

            // new
            Point[] currPoints = new Point[6];
            for (int i = 0; i < 2; i++) {
                if (currentPoints[i] == null) {
                    // Both tracks start at the same point, getPoint(0), and separate only through
                    // their different targets and caps.
                    currentPoints[i] = new Point(getPoint(0).getX(), getPoint(0).getY());
                }

                // Vec2
                Point vec2 = clampToRadius(getPointFromEnd(0).getX() - currentPoints[i].getX() + (i == 0 ? 0 : 4) * vec1.getX(),
                        getPointFromEnd(0).getY() - currentPoints[i].getY() + (i == 0 ? 0 : 4) * vec1.getY(),
                        (i == 0 ? 0.8f : 1.2f) * distance);

                float x = currentPoints[i].getX() + vec2.getX();
                float y = currentPoints[i].getY() + vec2.getY();

                // Segments need a previous midpoint, so a track's very first update draws nothing.
                oldPoints[i] = prevPoints[i];
                prevPoints[i] = midpoint(currentPoints[i], new Point(x, y));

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
    }

    /**
     * Returns (cx, cy) unchanged if it lies within radius of the origin, else scales it to length
     * radius keeping its direction. For (6, 8) with radius 5, 100 > 25 and the result is (3, 4)
     * when distanceTo gives 10.
     */
    private Point clampToRadius(float cx, float cy, float radius) {
        Point p = new Point();
        // 当点不在（以（0,0]为圆心，就地radius为半径的）圆内
        if (cx * cx + cy * cy > radius * radius) {
            // 重新计算点在圆周上的坐标（θ不变）
            float len = distanceTo(cx, cy, 0, 0);
            // The division is reached only with a nonzero vector, since its squared length
            // exceeded radius squared, which is at least 0.
            p.setX(cx / len * radius);
            p.setY(cy / len * radius);
        } else {
            // Side effect: an unclamped step resets times, so the next four draw calls return
            // without drawing; the other track in this same call still moves.
            times = 0;
            p.setX(cx);
            p.setY(cy);
        }
        return p;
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

            for (int i = 0; i < 20; i++) {
                float xx = (xs[0] - xs[1]) / 20f * i;
                float yy = (ys[0] - ys[1]) / 20f * i;
                drawAt(canvas, xx + xs[1], yy + ys[1]);
            }
        }
    }
}
