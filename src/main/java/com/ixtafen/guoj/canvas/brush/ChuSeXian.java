/*
 * Thin line brush on BaseBrush with a 2dp radius and a spacing of 1, the smallest positive value;
 * its drawCurve override only calls the base implementation, so all stroke drawing comes from
 * BaseBrush.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;
import android.graphics.Canvas;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;

public class ChuSeXian extends BaseBrush<BaseAction> {

    public ChuSeXian(Context context) {
        super(context);
    }

    @Override
    public float getRadius() {
        return context.getResources().getDimension(R.dimen.dimen_2dp);
    }

    @Override
    protected void drawCurve(Canvas canvas) {

        super.drawCurve(canvas);

    }

    @Override
    protected int getSpacing() {
        return 1;
    }
}
