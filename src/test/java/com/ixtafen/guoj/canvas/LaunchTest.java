/*
 * Drives the app under Robolectric from the launcher activity through the home screen to the
 * painting screen. Robolectric does not start activities itself here, so each step reads the
 * intent the previous activity asked to start from its shadow and builds the next activity from
 * that intent. The main looper is idled after each build so that posted work runs before the views
 * are checked. writeScreen then renders a screen's decor view into a PNG file.
 */
package com.ixtafen.guoj.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixtafen.guoj.canvas.activity.MainActivity;
import com.ixtafen.guoj.canvas.activity.PaintingActivity;
import com.ixtafen.guoj.canvas.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher's StartActivity opens the home screen. Also the README's start command: it
 * writes pictures of the home and painting screens to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensHomeScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // getNextStartedActivity takes the intent off the shadow's queue, so each start can be
        // read only once.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the tasks the activity posted during setup, so the flag and view states below
        // reflect them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.launched);
        // The three home buttons must all be shown; isShown also fails if any ancestor is hidden.
        for (int id : new int[]{R.id.new_work, R.id.draw_in_pic, R.id.my_work}) {
            assertTrue(main.findViewById(id).isShown());
        }
        writeScreen(main.getWindow().getDecorView(), "home");

        // The click only records an intent on the shadow; the painting screen is built from it on
        // the next line.
        main.findViewById(R.id.new_work).performClick();
        PaintingActivity painting = Robolectric.buildActivity(PaintingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(painting.findViewById(R.id.op_icons).isShown());
        writeScreen(painting.getWindow().getDecorView(), "painting");
    }

    /** Draws the view into a bitmap and saves it as target/screens/NAME.png. */
    static void writeScreen(View view, String name) throws Exception {
        // createBitmap rejects a zero width or height, so this relies on setup() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
