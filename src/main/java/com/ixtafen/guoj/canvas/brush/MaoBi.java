/*
 * Configures the image-stamping base brush with the maobi drawable and overrides getSpacing to
 * return 1 rather than the base value.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

/**
 * 毛笔
 */
public class MaoBi extends BaseImgBrush {

    public MaoBi(Context context) {
        super(context);
    }

    @Override
    protected int getSpacing() {
        return 1;
    }

    @Override
    protected int getImageResId() {
        return R.drawable.maobi;
    }
}
