/*
 * Holds an immutable x,y pair. Its class name and fields have to stay unchanged so files in the
 * older format still deserialize.
 */
package com.ixtafen.guoj.canvas.painting.record;

import java.io.Serializable;

/**
 * A point in the older saved format.
 */
public class PointRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private float x;
    private float y;

    public PointRecord(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
