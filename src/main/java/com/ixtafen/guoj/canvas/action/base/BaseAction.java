/*
 * Holds one stroke as a plain serializable record. Colour, radius and brush name come in through
 * setters. There is no setter or adder for points, so callers fill the list returned by getPoints
 * directly.
 */
package com.ixtafen.guoj.canvas.action.base;

import com.ixtafen.guoj.canvas.bean.base.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One recorded stroke: the brush class name, its colour and radius, and its points in order.
 */
public class BaseAction implements Serializable {
    /**
     * Fixed at 1 so works saved earlier keep deserializing as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private int color;
    private int radius;
    private String brushName;
    private List<Point> points = new ArrayList<>();

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getBrushName() {
        return brushName;
    }

    public void setBrushName(String brushName) {
        this.brushName = brushName;
    }

    /**
     * Returns the stored list itself, not a copy, so anything appended here becomes part of the
     * stroke.
     */
    public List<Point> getPoints() {
        return points;
    }
}
