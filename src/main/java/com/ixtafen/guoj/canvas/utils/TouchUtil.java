package com.ixtafen.guoj.canvas.utils;

import android.view.MotionEvent;
import android.view.View;

public class TouchUtil {

    /**
     * Whether the event, in the view's own coordinates, lies inside the view's bounds.
     */
    public static boolean isTouchInside(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }
}
