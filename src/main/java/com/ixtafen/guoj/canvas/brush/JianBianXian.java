/*
 * Thin 2dp line brush with spacing 1 that changes the paint color before each curve segment.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;
import com.ixtafen.guoj.canvas.utils.ColorUtil;

/**
 * 渐变线
 */
public class JianBianXian extends BaseBrush<BaseAction> {

    public JianBianXian(Context context) {
        super(context);
    }

    @Override
    public float getRadius() {
        return context.getResources().getDimension(R.dimen.dimen_2dp);
    }

    @Override
    protected void drawCurve(Canvas canvas) {
        // The value passed to ColorUtil.rotateHue grows by 10 per recorded point, e.g. 0 for one
        // point and 30 for four, so each segment can get a different color.
        paint.setColor(ColorUtil.rotateHue(getColor(), (getPointCount() - 1) * 10));
        super.drawCurve(canvas);
    }

    @Override
    protected int getSpacing() {
        return 1;
    }
}
