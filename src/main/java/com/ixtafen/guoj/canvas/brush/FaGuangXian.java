/*
 * Glowing-line brush: every drawAt call queues its position for a white 1dp core dot, while a soft
 * radial glow in the current color is drawn on one call in seven. A queued core is drawn once the
 * current position is more than glowSpread away, and when the newest point's coordinates sum to
 * zero drawCurve draws and clears every core still waiting. setColor stores the color on the
 * action only, so paint keeps the white set in initPaint for the cores.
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
 * 发光线
 */
public class FaGuangXian extends BaseBrush<BaseAction> {
    /**
     * Cycles 0 to 6: drawAt adds 1 while it is at most 5 and resets 6 to 0, so the glow drawn at 0
     * appears on one call in seven.
     */
    private int stepCount = 0;
    private Paint glowPaint;
    private float strokeWidth = context.getResources().getDimension(R.dimen.dimen_1dp);
    private List<Point> points = new ArrayList<Point>();
    private float glowRadius = context.getResources().getDimension(R.dimen.dimen_10dp);
    private float glowSpread = context.getResources().getDimension(R.dimen.dimen_10dp);

    public FaGuangXian(Context context) {
        super(context);
    }

    @Override
    protected void initPaint() {
        super.initPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        glowPaint = new Paint();
        glowPaint.setStyle(Paint.Style.FILL);
        glowPaint.setColor(0xffff0000);
    }

    @Override
    public void setColor(int col) {
        action.setColor(col);
    }

    @Override
    protected void drawCurve(Canvas canvas) {
        super.drawCurve(canvas);

        // 坐标和为 0 的点作为结束标记
        if ((getPointFromEnd(0).getX() + getPointFromEnd(0).getY()) == 0) {
            // Flushes the cores still queued at the end of the stroke, since drawAt only draws
            // those already far enough behind.
            for (int i = 0; i < points.size(); i++) {
                canvas.drawCircle(points.get(i).getX(), points.get(i).getY(), strokeWidth, paint);
            }
            points.clear();
        }
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        if (stepCount == 0) {// stepCount 为 0 时才绘制光晕
            int paintColor = getColor();
            int centerColor = 0x88000000 | (paintColor & 0x00ffffff);
            int middleColor = 0x44000000 | (paintColor & 0x00ffffff);
            // 透明区域（外部区域）
            int outColor = paintColor & 0x00ffffff;
            glowPaint.setShader(new RadialGradient(x, y, glowRadius, new int[]{centerColor, middleColor, outColor}
                    , new float[]{0f, 0.2f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, glowRadius, glowPaint);
        }

        if (points == null) {
            points = new ArrayList<Point>();
        }
        points.add(new Point(x, y));
        // Index of the last core drawn, -1 meaning none, so the loop below removes indices from
        // that value down to 0.
        int drawedCount = -1;
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            if (point == null)
                continue;
            float distance = distanceTo(point.getX(), point.getY(), x, y);
            // Stops at the first queued point within glowSpread; the newest point is at distance
            // 0, so it always stays queued.
            if (!(distance > glowSpread)) {
                break;
            } else {
                canvas.drawCircle(point.getX(), point.getY(), strokeWidth, paint);
                drawedCount = i;
            }
        }

        for (int j = drawedCount; j >= 0; j--) {
            try {
                points.remove(j);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stepCount = (stepCount <= 5) ? (stepCount + 1) : 0;
        updateBounds(x, y, glowRadius);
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
