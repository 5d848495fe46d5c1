/*
 * Configures the image brush base with the brush_star_spray drawable and returns 0.5 from
 * getScale; nothing else differs from the base.
 */
package com.ixtafen.guoj.canvas.brush;

import android.content.Context;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.brush.base.BaseImgBrush;

public class StarSpray extends BaseImgBrush {
    public StarSpray(Context context) {
        super(context);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.brush_star_spray;
    }

    @Override
    protected float getScale() {
        return 0.5f;
    }
}
