/*
 * Image brush that stamps the jiaochaxian drawable at 0.3 scale with a fixed spacing of 4, leaving
 * all drawing to BaseImgBrush.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

public class JiaoCaXian2 extends BaseImgBrush {

    public JiaoCaXian2(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.jiaochaxian;
    }

    @Override
    protected int getSpacing() {
        return 4;
    }

    @Override
    protected float getScale() {
        return 0.3f;
    }
}
