/*
 * Creates a brush by reflection from a fully qualified class name, using that class's constructor
 * that takes one Context. Any failure is printed and returns null: an unknown class, no such
 * constructor, a constructor that throws, or a class that is not a BaseBrush.
 */
package com.ixtafen.guoj.canvas.utils;

import android.content.Context;

import com.ixtafen.guoj.canvas.brush.base.BaseBrush;

import java.lang.reflect.Constructor;

public class BrushFactory {

    public static BaseBrush newBrush(Context context, String brushName) {
        BaseBrush brush = null;
        try {
            Class clazz = Class.forName(brushName);
            Constructor constructor = clazz.getDeclaredConstructor(new Class[]{Context.class});
            brush = (BaseBrush) constructor.newInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brush;
    }
}
