/*
 * Image-stamp brush on BaseImgBrush that draws the bingxihuabi drawable at 0.75 scale and keeps
 * the base class's spacing and drawing.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

/**
 * 冰洗画笔
 */
public class BingXi extends BaseImgBrush {
    public BingXi(Context context) {
        super(context);
    }

    @Override
    protected float getScale() {
        return 0.75f;
    }

    @Override
    protected int getImageResId() {
        return R.drawable.bingxihuabi;
    }
}
