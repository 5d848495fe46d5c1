/*
 * Glowing-dot brush: each drawAt call paints a soft radial glow in the current color, and every
 * second call queues a small white core dot that is drawn only once the stroke is more than
 * glowSpread away from it. When the newest point's coordinates sum to zero, draw flushes every
 * waiting core, or draws one glowing dot if none wait. setColor stores the color on the action
 * only, so paint stays white for the cores while glow colors come from getColor().
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.bean.base.Point;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;

import java.util.ArrayList;
import java.util.List;

/**
 * 发光点
 */
public class FaGuangDian extends BaseBrush<BaseAction> {
    /**
     * Counts drawAt calls; reset to 0 on every second call, when a core position is queued.
     */
    private int pointCount = 0;
    private List<Point> points;
    /**
     * No initializer here, because a field initializer runs after the superclass constructor and
     * would replace anything initPaint assigned during it.
     */
    private Paint glowPaint;
    private float strokeWidth = context.getResources().getDimension(R.dimen.dimen_2dp);
    private float glowRadius = context.getResources().getDimension(R.dimen.dimen_10dp);
    private float glowSpread = context.getResources().getDimension(R.dimen.dimen_10dp);
    private float glowStep = context.getResources().getDimension(R.dimen.dimen_3dp);

    public FaGuangDian(Context context) {
        super(context);
    }

    @Override
    protected void initPaint() {
        super.initPaint();
        paint.setColor(0xffffffff);
        glowPaint = new Paint();
        glowPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {

        if (points == null) {
            points = new ArrayList<Point>();
        }

        super.drawCurve(canvas);
        // 坐标和为 0 的点作为结束标记
        if ((getPointFromEnd(0).getX() + getPointFromEnd(0).getY()) == 0) {
            if (points.size() == 0) {
                drawDot(canvas);

            } else {
                for (int i = 0; i < points.size(); i++) {
                    canvas.drawCircle(points.get(i).getX(), points.get(i).getY(), strokeWidth, paint);
                }
                points = null;
            }
        }

    }

    @Override
    public void setColor(int col) {
        action.setColor(col);
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {

        int paintColor = getColor();
        // Keeps the RGB and forces alpha: for 0xff3366cc the center is 0x883366cc, the ring at 20%
        // of the radius 0x443366cc and the edge 0x003366cc, fully transparent.
        int centerColor = 0x88000000 | (paintColor & 0x00ffffff);
        int middleColor = 0x44000000 | (paintColor & 0x00ffffff);
        // 透明区域（外部区域）
        int outColor = paintColor & 0x00ffffff;
        glowPaint.setShader(new RadialGradient(x, y, glowRadius, new int[]{centerColor, middleColor, outColor}
                , new float[]{0f, 0.2f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, glowRadius, glowPaint);

        pointCount += 1;
        if (pointCount == 2) {
            points.add(new Point(x, y));
            int drawedCount = 0;
            for (int i = 0; i < points.size(); i++) {
                Point point = points.get(i);
                float distance = distanceTo(point.getX(), point.getY(), x, y);
                // Walks from the oldest queued point and stops at the first one within glowSpread,
                // so only a leading run of far-enough points is drawn.
                if (!(distance > glowSpread)) {
                    break;
                } else {
                    canvas.drawCircle(point.getX(), point.getY(), strokeWidth, paint);
                    ++drawedCount;
                }
            }
            // Removes that drawn leading run from the back so lower indices do not shift.
            for (int j = drawedCount - 1; j >= 0; j--) {
                points.remove(j);
            }
            pointCount = 0;
        }
        updateBounds(x, y, glowRadius);
    }

    @Override
    protected int getSpacing() {
        // Truncates the 3dp step to whole pixels, e.g. 7.875 becomes 7.
        return (int) glowStep;
    }

    @Override
    protected void drawDot(Canvas canvas) {
        float x = getPoint(0).getX();
        float y = getPoint(0).getY();
        int paintColor = getColor();
        int centerColor = 0x88000000 | (paintColor & 0x00ffffff);
        int middleColor = 0x44000000 | (paintColor & 0x00ffffff);
        // 透明区域（外部区域）
        int outColor = paintColor & 0x00ffffff;
        glowPaint.setShader(new RadialGradient(x, y, glowRadius, new int[]{centerColor, middleColor, outColor}
                , new float[]{0f, 0.2f, 1f}, Shader.TileMode.CLAMP));
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(x, y, glowRadius, glowPaint);
        }
        canvas.drawCircle(x, y, strokeWidth, paint);
        updateBounds(x, y, glowRadius);
    }
}
