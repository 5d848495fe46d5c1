/*
 * Serializable draft of one picture: an ordered list of ActionRecord steps, a name, a color
 * defaulting to opaque black and a draw-in-picture flag. addAction skips null, getAction returns
 * null for any out-of-range index, removeActionAfterPos drops every step after a given index, and
 * getActions hands out the list itself rather than a copy.
 */
package com.ixtafen.guoj.canvas.painting;

import com.ixtafen.guoj.canvas.records.base.ActionRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 某一张图中涂色信息的封装类
 */
public class PaintingDraft implements Serializable {

    private static final long serialVersionUID = -3996366403835134558L;

    /**
     * 原始图中所有的点击事件
     */
    private List<ActionRecord> actions = new ArrayList<>();

    /**
     * Name defaults to the creation time in milliseconds, and clear resets it to the current time.
     */
    private String name = String.valueOf(System.currentTimeMillis());

    private int color = 0xff000000;

    private boolean isDrawInPic = false;

    public PaintingDraft() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDrawInPic() {
        return isDrawInPic;
    }

    public void setDrawInPic(boolean isDrawInPic) {
        this.isDrawInPic = isDrawInPic;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public ActionRecord getAction(int position) {
        if (position < 0 || position >= actions.size())
            return null;
        return actions.get(position);
    }

    public void addAction(ActionRecord action) {
        if (action != null) {
            actions.add(action);
        }
    }

    /**
     * 移除位置之后的所有点击事件
     *
     * @param position 保留的最后一个位置
     */
    public void removeActionAfterPos(int position) {
        // Removes from the end backwards; size 6 with position 3 removes indices 5 and 4, and
        // position 5 or more removes nothing.
        for (int i = actions.size() - 1; i > position; i--) {
            actions.remove(i);
        }
    }

    public int size() {
        return actions.size();
    }

    public void clear() {
        actions.clear();
        name = String.valueOf(System.currentTimeMillis());
    }

    public List<ActionRecord> getActions() {
        return actions;
    }
}
