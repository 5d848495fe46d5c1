/*
 * Picks palette colors and recolors bitmaps. Random picks walk a fixed palette and skip entries
 * held in a small static list of recent picks, which is shared by all callers. Jittering splits a
 * color into a saturated hue and a whiteness ratio, rotates the hue on a 1530-step ring through
 * hueOf and positionToRgb, and restores the whiteness before tinting.
 */
package com.ixtafen.guoj.canvas.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Random;

public class ColorUtil {

    private static final int[] palette10 = {
            0xffa8b7, 0x3049, 0xffa868, 0x68b7ff,
            0xffffff,0x832996, 0xc20009, 0x2ae66d, 0xffd735, 0x0
    };

    private static final int[] palette7 = {0xe1e1e1, 0x07ff87, 0x07fcff, 0x3665ff, 0xf336ff, 0xff5454, 0xfff952};

    private static int[] recentPalette10 = new int[5];
    private static int[] recentPalette7 = new int[3];

    public static int rotateHue(int color, int offset) {
        color = 0xFF000000 | color;
        int pos = hueOf(color);
        // The ring has six 255-step segments. Adding 1530 before the modulo keeps the result
        // non-negative for negative offsets: position 10 with offset -128 gives (10 - 128 + 1530)
        // % 1530 = 1412.
        pos = (pos + offset + 1530) % 1530;
        return 0xFF000000 | positionToRgb(pos);
    }

    // Position (0..1529) of a fully saturated color on the hue ring used by positionToRgb.
    private static int hueOf(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        if (r == 255) {
            if (g > 0) {
                return 2 * 510 - g;
            } else {
                return 2 * 510 + b;
            }
        } else if (r == 0) {
            if (g == 255) {
                return 510 - b;
            } else {
                return g;
            }
        } else {
            if (g == 255) {
                return 510 + r;
            } else {
                return (3 * 510 - r);
            }
        }
    }

    // Builds the color with "r" in the low byte and "b" in the high byte.
    private static int positionToRgb(int pos) {
        int sec = pos / 255;
        int x = pos % 255;
        int r, g, b;
        // In each segment one channel is 255, one is 0 and one ramps by x. For example, pos 300
        // gives sec 1 and x 45, so g = 255, r = 210 and b = 0. Positions of 1530 or more fall to
        // default and yield 0.
        switch (sec) {
            case 0:
                g = x;
                b = 0;
                r = 255;
                break;
            case 1:
                g = 255;
                b = 0;
                r = 255 - x;
                break;
            case 2:
                g = 255;
                b = x;
                r = 0;
                break;
            case 3:
                g = 255 - x;
                b = 255;
                r = 0;
                break;
            case 4:
                g = 0;
                b = 255;
                r = x;
                break;
            case 5:
                g = 0;
                b = 255 - x;
                r = 255;
                break;
            default:
                g = b = r = 0;
        }
        return r | g << 8 | b << 16;
    }

    /**
     * count (0..3) picks which non-recent entry to return, 0-based, and the oldest recent pick is
     * dropped. With recent holding palette7[0..2] and count 1, entries 0-2 are skipped, entry 3
     * uses up the count and entry 4 is returned. At most 3 of the 7 entries are recent, so a pick
     * is always found.
     */
    public static int randomPalette7Color() {
        int count = new Random().nextInt(4);
        for (int i = 0; i < 7; i++) {
            // count is decremented only when j reaches the last slot without a match, so recent
            // entries never use it up.
            for (int j = 0; j < 3; j++) if (recentPalette7[j] == palette7[i]) break;
            else if (j == 2 && count-- == 0) {
                System.arraycopy(recentPalette7, 1, recentPalette7, 0, 2);
                recentPalette7[2] = palette7[i];
                return 0xFF000000 | palette7[i];
            }
        }
        return palette7[0];
    }

    /**
     * Works like randomPalette7Color, with five recent slots and count 0..4. The recent list
     * starts as zeros and the last palette entry is 0x0, so that entry counts as recently used
     * until the zeros have been shifted out.
     */
    public static int randomPalette10Color() {
        int count = new Random().nextInt(5);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 5; j++) if (recentPalette10[j] == palette10[i]) break;
            else if (j == 4 && count-- == 0) {
                System.arraycopy(recentPalette10, 1, recentPalette10, 0, 4);
                recentPalette10[4] = palette10[i];
                return 0xFF000000 | palette10[i];
            }
        }
        return 0x0;
    }

    /**
     * tempPixels must hold at least width * height ints. Each pixel keeps its own alpha and takes
     * the tint's RGB. An immutable input is copied into a new ARGB_8888 bitmap and then recycled,
     * so callers must use only the returned bitmap.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int tint, int[] tempPixels) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        bitmap.getPixels(tempPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < width * height; i++) {
            tempPixels[i] = (tempPixels[i] & 0xff000000) | (tint & 0x00ffffff);
        }
        if(bitmap.isMutable()){
            bitmap.setPixels(tempPixels, 0, width, 0, 0, width, height);
        } else {
            Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            dest.setPixels(tempPixels, 0, width, 0, 0, width, height);
            bitmap.recycle();
            bitmap = dest;
        }
        return bitmap;
    }

    public static Bitmap tintBitmap(Bitmap bitmap, int tint) {
        return tintBitmap(bitmap, tint, new int[bitmap.getWidth() * bitmap.getHeight()]);
    }

    public static Bitmap jitterBitmap(Bitmap bitmap, int color, int seed, int[] tempPixels) {
        // The same seed always gives the same hue offset, in the range -128..127.
        int offset = new Random(seed).nextInt(256) - 128;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        float ratio = 0;
        // Only colors with a channel exactly at 255 are jittered, checked in the order r, g, b;
        // any other color is tinted unchanged. The smaller of the other two channels becomes ratio
        // and is set to 0, and the middle channel is rescaled. For example, (255, 200, 100) gives
        // ratio 100/255 and g = 200 - 5500 / 155 = 165; scaleChannel would later turn an unrotated
        // 165 back into 165 + 35 = 200.
        if (r == 255) {
            if (g > b) {
                ratio = b / 255f;
                g = compensateChannel(g, b);
                b = 0;
            } else {
                ratio = g / 255f;
                b = compensateChannel(b, g);
                g = 0;
            }
        } else if (g == 255) {
            if (r > b) {
                ratio = b / 255f;
                r = compensateChannel(r, b);
                b = 0;
            } else {
                ratio = r / 255f;
                b = compensateChannel(b, r);
                r = 0;
            }
        } else if (b == 255) {
            if (g > r) {
                ratio = r / 255f;
                g = compensateChannel(g, r);
                r = 0;
            } else {
                ratio = g / 255f;
                r = compensateChannel(r, g);
                g = 0;
            }
        } else return tintBitmap(bitmap, color, tempPixels);

        color = Color.argb(255, r, g, b);
        color = rotateHue(color, offset);
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);
        color = Color.argb(255, scaleChannel(r, ratio), scaleChannel(g, ratio), scaleChannel(b, ratio));
        return tintBitmap(bitmap, color, tempPixels);
    }

    /**
     * This is the inverse of scaleChannel, equal to 255 * (value - c) / (255 - c). For white, c is
     * 255, so the value is returned as is and division by zero is avoided; ratio is then 1, which
     * turns every channel back to 255.
     */
    private static int compensateChannel(int value, int compensate) {
        return compensate == 255 ? value : value - (compensate * 255 - compensate * value) / (255 - compensate);
    }

    private static int scaleChannel(int value, float ratio) {
        return value + (int) (ratio * (255 - value));
    }

}
