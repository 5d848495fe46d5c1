/*
 * Holds one stroke in the older format. Colour, radius and brush name are fixed at construction.
 * Points are appended through the list returned by getPoints and read back by index with getPoint.
 */
package com.ixtafen.guoj.canvas.records.base;

import com.ixtafen.guoj.canvas.painting.record.PointRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A stroke in the older saved format (PaintingData, PaintingDraft); FileUtil.toMyPainting converts
 * it to a BaseAction.
 */
public class ActionRecord implements Serializable {
    /**
     * Fixed at 1 so drafts in the older format keep deserializing.
     */
    private static final long serialVersionUID = 1L;
    private int color;
    private int radius;
    private String brushName;
    private List<PointRecord> points = new ArrayList<>();

    public ActionRecord(int color, int radius, String brushName) {
        this.color = color;
        this.radius = radius;
        this.brushName = brushName;
    }

    public int getColor() {
        return color;
    }

    public int getRadius() {
        return radius;
    }

    public String getBrushName() {
        return brushName;
    }

    public List<PointRecord> getPoints() {
        return points;
    }

    /**
     * Throws IndexOutOfBoundsException for any i outside 0 to size minus 1; nothing here checks
     * the range.
     */
    public PointRecord getPoint(int i) {
        return points.get(i);
    }
}
