/*
 * Tests ColorUtil under Robolectric. The palette pickers are each called 300 times, and every pick
 * must come from the palette, differ from the last few picks and, over the run, cover the whole
 * palette. rotateHue is checked on a ring of 1530 single steps of fully saturated colours.
 * jitterBitmap is checked to produce a white pixel.
 */
package com.ixtafen.guoj.canvas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.IntSupplier;

/** ColorUtil's rules: palette picks never repeat within the recent window; hue rotation; jitter. */
@RunWith(RobolectricTestRunner.class)
public class ColorUtilTest {

    @Test
    public void palettePicksSkipTheRecentWindowAndReachEveryColour() {
        // The seven-colour palette gets a window of 3 and the ten-colour palette a window of 5.
        checkPicks(ColorUtil::randomPalette7Color, 3, 0xffe1e1e1, 0xff07ff87, 0xff07fcff,
                0xff3665ff, 0xfff336ff, 0xffff5454, 0xfffff952);
        checkPicks(ColorUtil::randomPalette10Color, 5, 0xffffa8b7, 0xff003049, 0xffffa868,
                0xff68b7ff, 0xffffffff, 0xff832996, 0xffc20009, 0xff2ae66d, 0xffffd735, 0xff000000);
    }

    /**
     * Fails at the first pick that is outside the palette or repeats one of the last `window`
     * picks.
     */
    private static void checkPicks(IntSupplier pick, int window, int... palette) {
        List<Integer> allowed = new ArrayList<>();
        for (int c : palette) {
            allowed.add(c);
        }
        List<Integer> picks = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            int c = pick.getAsInt();
            assertTrue(Integer.toHexString(c), allowed.contains(c));
            // Math.max keeps the start index at zero until `window` picks exist, so the first
            // picks are checked against fewer colours.
            assertFalse(picks.subList(Math.max(0, picks.size() - window), picks.size()).contains(c));
            picks.add(c);
        }
        assertEquals(palette.length, new HashSet<>(picks).size());
    }

    @Test
    public void rotateHueMovesAroundTheRingAndWraps() {
        // From red, positive steps raise blue, so 255 steps reach magenta, while -1 raises green
        // instead.
        assertEquals(Color.MAGENTA, ColorUtil.rotateHue(Color.RED, 255));
        assertEquals(Color.rgb(255, 0, 1), ColorUtil.rotateHue(Color.RED, 1));
        assertEquals(Color.rgb(255, 1, 0), ColorUtil.rotateHue(Color.RED, -1));
        assertEquals(Color.BLUE, ColorUtil.rotateHue(Color.MAGENTA, 255));
        assertEquals(Color.MAGENTA, ColorUtil.rotateHue(Color.BLUE, -255));
        // The input's alpha byte is zero, yet the expected value is opaque red, so the result
        // comes back fully opaque after a full 1530-step turn.
        assertEquals(Color.RED, ColorUtil.rotateHue(0xff0000, 1530));
        // one step at a time around the whole ring: each colour read back is where it was put
        int color = Color.BLUE;
        for (int step = 1; step <= 1530; step++) {
            int next = ColorUtil.rotateHue(color, 1);
            assertEquals(ColorUtil.rotateHue(Color.BLUE, step), next);
            // Each intermediate colour keeps one channel at 255 and one at 0.
            assertTrue(Math.max(Color.red(next), Math.max(Color.green(next), Color.blue(next))) == 255
                    && Math.min(Color.red(next), Math.min(Color.green(next), Color.blue(next))) == 0);
            color = next;
        }
        assertEquals(Color.BLUE, color);
    }

    @Test
    public void jitterBitmapKeepsWhiteWhite() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // The bitmap is erased to black, yet pixel (1,1) must read white.
        assertEquals(Color.WHITE, ColorUtil.jitterBitmap(bitmap, Color.WHITE, 7, new int[4]).getPixel(1, 1));
    }
}
