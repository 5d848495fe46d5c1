/*
 * Records a stroke's points in an action and turns them into marks. addPoint keeps startPoint and
 * endPoint on midpoints between neighbouring points. draw then either paints a dot for a short
 * tap, or walks a quadratic curve between those midpoints and calls drawAt each time it has moved
 * getSpacing() pixels from lastDrawn. Each mark widens a running bounding box and, when set, moves
 * center. A point whose coordinates sum to zero is treated as empty. Subclasses hook in through
 * onInit, drawAt, drawDot, getSpacing and isDotEnabled.
 */
package com.ixtafen.guoj.canvas.brush.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.bean.base.Point;

public abstract class BaseBrush<T extends BaseAction> {

    /**
     * Position of the latest mark. It carries across draw calls, so spacing continues from one
     * curve segment into the next.
     */
    protected Point lastDrawn;
    protected Context context;
    protected Paint paint;

    protected Point startPoint;
    protected Point endPoint;
    protected T action;
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;
    private Point center;

    public BaseBrush(Context context) {
        this.context = context;
        // Bounds start inverted so the first updateBounds replaces them.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        // onInit runs before the default action is created, so a subclass may supply its own
        // action there.
        onInit();
        if (action == null) {
            action = (T) new BaseAction();
        }
        action.setBrushName(getClass().getName());
        lastDrawn = new Point();
        initPaint();
    }

    public float getMinX() {
        return minX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMaxY() {
        return maxY;
    }

    public float getRadius() {
        return action.getRadius();
    }

    public T getAction() {
        return action;
    }

    public int getColor() {
        return action.getColor();
    }

    public void setColor(int color) {
        action.setColor(color);
        // Guards the case where paint has not been created yet; initPaint runs last in the
        // constructor.
        if(paint != null) {
            paint.setColor(color);
        }
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    public void setRadius(int radius) {
        action.setRadius(radius);
    }

    protected void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
    }

    public void onAction(BaseAction action) {
    }

    public void addPoint(Point point) {
        // On the first point both ends sit on it and lastDrawn copies its coordinates, so the
        // first curve sample is measured from there.
        if (action.getPoints().size() == 0) {
            endPoint = point;
            startPoint = point;
            lastDrawn.setX(point.getX());
            lastDrawn.setY(point.getY());
        } else if (point.getX() + point.getY() != 0) {
            startPoint = endPoint;
            endPoint = this.midpoint(getPointFromEnd(0), point);
        } else {
            startPoint = endPoint;
            endPoint = getPointFromEnd(0);
        }
        action.getPoints().add(point);
    }

    public void draw(Canvas canvas) {
        // Two points are needed before anything is drawn. This check also keeps isLastPointEmpty
        // off an empty list.
        if (canvas == null || getPointCount() < 2) {
            return;
        }
        if (getPointCount() < 4 && isLastPointEmpty()) {
            if (isDotEnabled()) {
                drawDot(canvas);
            }
        } else if (getPointCount() != 2) {
            drawCurve(canvas);
        }
    }

    protected void drawDot(Canvas canvas) {
        canvas.drawCircle(getPoint(0).getX(), getPoint(0).getY(), getRadius(), paint);
        // Overwrites the bounds with the dot's circle rather than widening them.
        minX = getPoint(0).getX() - getRadius();
        maxX = getPoint(0).getX() + getRadius();
        minY = getPoint(0).getY() - getRadius();
        maxY = getPoint(0).getY() + getRadius();
    }

    // Quadratic Bezier from startPoint via the previous point to endPoint, stamped at getSpacing() intervals
    protected void drawCurve(Canvas canvas) {
        float t = 0f;
        // Gives about ten samples per pixel of chord, so a 50-pixel chord gives step 0.002. If
        // start and end coincide, the step is infinite and only t = 0 is sampled.
        float step = 0.1f / distanceTo(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY());
        while (t < 1) {
            float x1 = lerp(startPoint.getX(), getPointFromEnd(1).getX(), t);
            float y1 = lerp(startPoint.getY(), getPointFromEnd(1).getY(), t);
            float x2 = lerp(getPointFromEnd(1).getX(), endPoint.getX(), t);
            float y2 = lerp(getPointFromEnd(1).getY(), endPoint.getY(), t);
            float x3 = lerp(x1, x2, t);
            float y3 = lerp(y1, y2, t);
            if (distanceTo(x3, y3, lastDrawn.getX(), lastDrawn.getY()) >= getSpacing()) {
                drawAt(canvas, x3, y3);
                lastDrawn.setX(x3);
                lastDrawn.setY(y3);
            }
            t += step;
        }
    }

    public void drawAt(Canvas canvas, float x, float y) {
        updateBounds(x, y, getRadius());
        canvas.drawCircle(x, y, getRadius(), paint);
    }

    protected void updateBounds(float x, float y, float radius) {
        if (center != null) {
            center.setX(x);
            center.setY(y);
        }
        // Here the bounds only grow.
        minX = minX < (x - radius) ? minX : (x - radius);
        maxX = maxX > (x + radius) ? maxX : (x + radius);
        minY = minY < (y - radius) ? minY : (y - radius);
        maxY = maxY > (y + radius) ? maxY : (y + radius);
    }

    public Point getPoint(int i) {
        return action.getPoints().get(i);
    }

    protected Point getPointFromEnd(int i) {
        return action.getPoints().get(action.getPoints().size() - 1 - i);
    }

    protected float distanceTo(float x1, float y1, float x2, float y2) {
        return length(x1 - x2, y1 - y2);
    }

    private float length(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    protected float lerp(float v1, float v2, float t) {
        return v1 + (v2 - v1) * t;
    }

    protected Point midpoint(Point p1, Point p2) {
        return new Point((p1.getX() + p2.getX()) / 2f, (p1.getY() + p2.getY()) / 2f);
    }

    protected int getSpacing() {
        return 1;
    }

    protected boolean isDotEnabled() {
        return true;
    }

    public int getPointCount() {
        return action.getPoints().size();
    }

    public boolean isLastPointEmpty() {
        // Needs at least one point; the list lookup throws otherwise.
        return getPointFromEnd(0).getX() + getPointFromEnd(0).getY() == 0;
    }

    protected void onInit(){

    }
}
