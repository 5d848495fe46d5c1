package com.ixtafen.guoj.canvas.bean;

/**
 * One entry of the online "main_icon_ad" JSON: the advertised app's package, its icon url and a
 * weight (higher shows first).
 */
public class IconAd {
    private String pkg;
    private String img;
    private int weight;

    public String getPkg() {
        return pkg;
    }

    public String getImg() {
        return img;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * An entry without a package or an image can't be shown.
     */
    public boolean parseError() {
        return pkg == null || pkg.isEmpty() || img == null || img.isEmpty();
    }
}
