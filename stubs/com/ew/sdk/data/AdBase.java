// Stand-in for the ad SDK's ad description (com.ew.sdk.data.AdBase): the kind of ad asked for and the page it was asked for on.
package com.ew.sdk.data;

/**
 * Describes one ad request made through {@link com.ew.sdk.SDKAgent}: its type ("interstitial",
 * "banner" or "native") and the page name the app gave (null when the call names none).
 */
public class AdBase {
    public static final String TYPE_INTERSTITIAL = "interstitial";
    public static final String TYPE_BANNER = "banner";
    public static final String TYPE_NATIVE = "native";

    private final String type;
    private final String page;

    public AdBase(String type, String page) {
        this.type = type;
        this.page = page;
    }

    public String getType() {
        return type;
    }

    public String getPage() {
        return page;
    }

    @Override
    public String toString() {
        return "AdBase{type=" + type + ", page=" + page + "}";
    }
}
