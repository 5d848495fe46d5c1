// Stand-in for the base utility library's text helper (com.base.lib.util.text.StringUtils): the one check the app uses.
package com.base.lib.util.text;

public class StringUtils {
    private StringUtils() {
    }

    /** True when {@code text} is null or has no characters. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
