/*
 * Uses the image brush base with the sanxin drawable and overrides isDotEnabled to return false;
 * nothing else differs from the base.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

/**
 * 三心
 */
public class SanXin extends BaseImgBrush {

    public SanXin(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.sanxin;
    }

    @Override
    public boolean isDotEnabled() {
        return false;
    }
}
