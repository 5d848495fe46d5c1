/*
 * Stores sampled stroke positions and renders one smooth curve through them. drawCurve walks a
 * quadratic curve from startPoint through getPointFromEnd(1) to endPoint, keeping samples at least
 * 10 apart; draw takes up to ten stored samples as control points and, for each t, drawLevel lerps
 * neighbours recursively until one point remains, where a radius-1 dot is drawn.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.bean.base.Point;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;

import java.util.ArrayList;
import java.util.List;

public class Lines extends BaseBrush<BaseAction> {

    /**
     * Written only by drawCurve and read by draw; nothing in this class removes entries.
     */
    private List<Point> points = new ArrayList<>();

    public Lines(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {
        action = new BaseAction();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // An empty list must be skipped because drawLevel reads lines.get(0).
        if (points.size() > 0) {
            if (points.size() <= 10) {
                for (float t = 0f; t < 1; t += 0.01) {
                    drawLevel(canvas, points, t, 0);
                }
            } else {
                // Longer lists are thinned to ten control points: the first sample plus nine at
                // tenths of the size. For 25 samples, i = 1 picks round(2.5) = 3 and i = 9 picks
                // round(22.5) = 23, so sample 24 is left out.
                List<Point> newPoints = new ArrayList<>();
                newPoints.add(points.get(0));
                for (int i = 1; i < 10; i++) {
                    newPoints.add(points.get(Math.round((float) points.size() * i / 10f)));
                }
                for (float t = 0f; t < 1; t += 0.01) {
                    drawLevel(canvas, newPoints, t, 0);
                }
            }
        }
    }

    @Override
    protected boolean isDotEnabled() {
        return false;
    }

    @Override
    protected void drawCurve(Canvas canvas) {
        for (float f = 0; f < 1f; f += 0.1) {
            // k1
            float curr1x = startPoint.getX();
            float curr1y = startPoint.getY();
            float curr2x = getPointFromEnd(1).getX();
            float curr2y = getPointFromEnd(1).getY();
            float fx = lerp(curr1x, curr2x, f);
            float fy = lerp(curr1y, curr2y, f);

            // k2
            float curr3x = getPointFromEnd(1).getX();
            float curr3y = getPointFromEnd(1).getY();
            float curr4x = endPoint.getX();
            float curr4y = endPoint.getY();
            float sx = lerp(curr3x, curr4x, f);
            float sy = lerp(curr3y, curr4y, f);

            // k3
            float dx = lerp(fx, sx, f);
            float dy = lerp(fy, sy, f);

            // A sample is kept only when distanceTo reports 10 or more from lastDrawn, which then
            // moves to it, so slow strokes add few samples.
            if(distanceTo(dx, dy, lastDrawn.getX(), lastDrawn.getY()) >= 10) {
                points.add(new Point(dx, dy));
                lastDrawn.setX(dx);
                lastDrawn.setY(dy);
            }
        }
    }

    private void drawLevel(Canvas canvas, List<Point> lines, float t, int level) {
        List<Point> children = new ArrayList<>(lines.size() - 1);
        float x = lines.get(0).getX(), y = lines.get(0).getY();
        for (int i = 1; i < lines.size(); i++) {
            x = lerp(lines.get(i - 1).getX(), lines.get(i).getX(), t);
            y = lerp(lines.get(i - 1).getY(), lines.get(i).getY(), t);
            children.add(new Point(x, y));
        }
        // A single input point yields no children, so the dot lands on that point.
        if (children.size() > 1) {
            drawLevel(canvas, children, t, level + 1);
        } else {
            // laid to last level
            canvas.drawCircle(x, y, 1, paint);
            updateBounds(x, y, 1);
        }
    }
}
