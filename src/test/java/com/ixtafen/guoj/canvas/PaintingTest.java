/*
 * Each test reaches a fresh painting screen the way a user does, then sends synthetic MotionEvents
 * to the PaintingCanvas and reads its three layer bitmaps: child 0 is the background, child 1 the
 * main layer holding finished strokes, and child 2 the live layer of the stroke in progress.
 * Strokes are drawn by a worker thread that posts back to the main looper, so touch sleeps between
 * events and until polls while idling the looper. The history of actions is read by reflection
 * from the canvas's private painting field. Buttons are pressed through click, which idles the
 * looper after each press.
 */
package com.ixtafen.guoj.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.ixtafen.guoj.canvas.activity.MainActivity;
import com.ixtafen.guoj.canvas.activity.PaintingActivity;
import com.ixtafen.guoj.canvas.activity.StartActivity;
import com.ixtafen.guoj.canvas.bean.MyPainting;
import com.ixtafen.guoj.canvas.bean.base.Point;
import com.ixtafen.guoj.canvas.brush.Eraser;
import com.ixtafen.guoj.canvas.brush.FaGuangXian;
import com.ixtafen.guoj.canvas.utils.FileUtil;
import com.ixtafen.guoj.canvas.view.PaintingBackgroundView;
import com.ixtafen.guoj.canvas.view.PaintingCanvas;
import com.ixtafen.guoj.canvas.view.PaintingMainView;
import com.ixtafen.guoj.canvas.view.PaintingTempView;
import com.ixtafen.guoj.canvas.widget.BrushEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The painting screen, reached as the user does: launcher, home, "new work". Also the
 * stroke path's rules: action and pixels, undo/redo and the history trimmed after undo, the eraser,
 * the brush lock and cycleSpeed.
 */
@RunWith(RobolectricTestRunner.class)
public class PaintingTest {
    /**
     * Taken in declaration order; the tests rely on row i of the pen popup being BRUSHES[i].
     */
    private static final BrushEnum[] BRUSHES = BrushEnum.values();
    /**
     * Rebuilt for every test in openNewWork, so no test sees another's strokes.
     */
    private PaintingActivity activity;
    private PaintingCanvas canvas;

    @Before
    public void openNewWork() {
        // This is a static flag and the lock test clears it, so it is set back to true before each
        // test to start from locked brushes.
        AppConfig.showLock = true;
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.new_work).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the delivered intent, so the screen gets the same extras it would get from a
        // real start.
        activity = Robolectric.buildActivity(PaintingActivity.class, intent).setup().get();
        idle();
        // All layer helpers below read children of this view by index.
        canvas = activity.findViewById(R.id.painting_canvas);
    }

    /** Each stroke becomes an action of the current brush, in a palette colour of its own. */
    @Test
    public void strokesBecomeActionsAndPixelsInPaletteColours() throws Exception {
        // A new work starts with no actions.
        assertFalse(canvas.hasContent());
        stroke(100);
        stroke(200);
        assertTrue(canvas.hasContent());
        MyPainting painting = painting();
        assertEquals(2, painting.size());
        // The default brush of a new work is the glow brush FaGuangXian.
        assertEquals(FaGuangXian.class.getName(), painting.getAction(0).getBrushName());
        int first = painting.getAction(0).getColor();
        int second = painting.getAction(1).getColor();
        // Two strokes in a row get different colours.
        assertNotEquals(first, second);
        for (int[] line : new int[][]{{100, first}, {200, second}}) {
            // Each stroke's colour must be one of these seven palette values.
            assertTrue(Arrays.stream(new int[]{0xffe1e1e1, 0xff07ff87, 0xff07fcff, 0xff3665ff,
                    0xfff336ff, 0xffff5454, 0xfffff952}).anyMatch(c -> c == line[1]));
            // the glow beside the line is the stroke's colour
            int pixel = main().getPixel(160, line[0] + 4);
            // An alpha above 0x20 makes sure the sample is inside the glow and not on its faint
            // edge.
            assertTrue(Color.alpha(pixel) > 0x20);
            // Compares blue, green and red in turn with a tolerance of 8; for example shift 8
            // reads green, which is 0xff for 0xff07ff87, so the pixel's green byte must lie
            // between 0xf7 and 0xff.
            for (int shift = 0; shift < 24; shift += 8) {
                assertEquals(line[1] >> shift & 0xff, pixel >> shift & 0xff, 8);
            }
        }
    }

    /** Quick strokes: a press that comes before the stroke worker sees the lift is a stroke of its own. */
    @Test
    public void aPressBeforeTheWorkerSeesTheLiftStartsItsOwnStroke() throws Exception {
        // Every event uses the same down and event time, so only the order of events tells the
        // strokes apart.
        long time = SystemClock.uptimeMillis();
        // the worker ends this stroke, then waits for the main looper, which the test holds
        touch(time, MotionEvent.ACTION_DOWN, 40, 300);
        touch(time, MotionEvent.ACTION_MOVE, 160, 300);
        touch(time, MotionEvent.ACTION_MOVE, 280, 300);
        touch(time, MotionEvent.ACTION_UP, 280, 300);
        // A tap at height 100, then a press at height 200 before the worker has caught up with the
        // earlier lift.
        touch(time, MotionEvent.ACTION_DOWN, 40, 100);
        touch(time, MotionEvent.ACTION_UP, 40, 100);
        touch(time, MotionEvent.ACTION_DOWN, 40, 200);
        // The live layer, where the stroke in progress is drawn before it is moved to the main
        // layer.
        Bitmap live = ((PaintingTempView) canvas.getChildAt(2)).getBitmap();
        // Keeps sending the move until the canvas accepts it and the live layer shows the third
        // stroke, since the worker may miss a single move.
        until(() -> canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 160, 200, 0))
                && live.getPixel(100, 200) != 0);
        touch(time, MotionEvent.ACTION_UP, 160, 200);
        // The third stroke has landed in the main layer once this pixel is set.
        until(() -> main().getPixel(100, 200) != 0);
        // Every point of an action must share the height of its first point, or have coordinates
        // that sum to zero; this fails if any action mixes points of two presses.
        for (int i = 0; i < painting().size(); i++) {
            List<Point> points = painting().getAction(i).getPoints();
            for (Point point : points) {
                assertTrue(point.getY() == points.get(0).getY() || point.getX() + point.getY() == 0);
            }
        }
    }

    /** The pen popup and the lock rule: free brushes are set, locked ones ask to unlock first. */
    @Test
    public void penPopupSetsBrushesAndUnlocksTheLockedOnes() {
        // The popup has one row per brush, 20 in all.
        ViewGroup list = openPenPopup();
        assertEquals(20, list.getChildCount());
        // Row 4 is a free brush, so a click sets it at once.
        list.getChildAt(4).performClick();
        assertEquals(BRUSHES[4].getClsName(), canvas.getBrushName());
        // The selected free row shows no lock, while the first locked row, 5, shows one.
        assertEquals(View.GONE, lock(list, 4));
        assertEquals(View.VISIBLE, lock(list, 5));

        // Clicking a locked brush opens the unlock dialog instead of setting the brush.
        openPenPopup().getChildAt(5).performClick();
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertTrue(unlock.isShowing());
        // Declining closes the dialog and leaves both the brush and the lock flag as they were.
        unlock.findViewById(R.id.adv_negative).performClick();
        assertFalse(unlock.isShowing());
        assertEquals(BRUSHES[4].getClsName(), canvas.getBrushName());
        assertTrue(AppConfig.showLock);

        openPenPopup().getChildAt(5).performClick();
        // Accepting clears the lock flag in memory and in the "canvas" shared preferences, so it
        // also holds after a restart.
        ShadowDialog.getLatestDialog().findViewById(R.id.adv_positive).performClick();
        assertFalse(AppConfig.showLock);
        assertFalse(activity.getSharedPreferences("canvas", Context.MODE_PRIVATE)
                .getBoolean("showLock", true));
        // After unlocking, every locked row hides its lock, with INVISIBLE rather than GONE.
        for (int i = 5; i < 20; i++) {
            assertEquals(View.INVISIBLE, lock(list, i));
        }
        // Accepting also opened an ACTION_VIEW intent for the unlock link.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(AppConfig.unlockAppLink), link.getData());
        // With the lock gone the same row now sets its brush directly.
        openPenPopup().getChildAt(5).performClick();
        assertEquals(BRUSHES[5].getClsName(), canvas.getBrushName());
    }

    /** The eraser paints the background back; the pen then returns to the brush before it. */
    @Test
    public void eraserPaintsBackgroundBackAndPenRestoresBrush() throws Exception {
        // Paper first gives a coloured background, so the eraser's result can be told apart from
        // an empty main layer.
        click(R.id.paper);
        click(R.id.eraser);
        assertEquals(FaGuangXian.class.getName(), canvas.getBrushName());
        // Row 3 is picked so the test can later check that the pen returns to it and not to the
        // default brush.
        openPenPopup().getChildAt(3).performClick();
        stroke(100);
        // The background colour at the place the stroke will cover.
        int background = background().getPixel(160, 100);
        assertNotEquals(background, main().getPixel(160, 100));

        // Two more eraser clicks are needed before the eraser becomes the current brush.
        click(R.id.eraser);
        click(R.id.eraser);
        assertEquals(Eraser.class.getName(), canvas.getBrushName());
        stroke(100);
        // The eraser does not clear the main layer to transparent; it paints the background colour
        // back over the stroke.
        assertEquals(background, main().getPixel(160, 100));
        // A point 8 pixels below the line near its start, so the eraser must reach that far to the
        // side of its path.
        assertEquals(background, main().getPixel(60, 108));

        // The pen goes back to the brush used before the eraser, row 3.
        click(R.id.pen);
        assertEquals(BRUSHES[3].getClsName(), canvas.getBrushName());
    }

    /** Undo and redo move through the strokes; a stroke after undo drops the undone ones. */
    @Test
    public void undoRedoAndAStrokeAfterUndoTrimsTheHistory() throws Exception {
        stroke(100);
        stroke(200);
        int first = main().getPixel(160, 100);
        int second = main().getPixel(160, 200);
        click(R.id.undo);
        // An undone stroke leaves the main layer transparent (0) where it was.
        assertEquals(0, main().getPixel(160, 200));
        // Undo takes back only the last stroke.
        assertEquals(first, main().getPixel(160, 100));
        click(R.id.redo);
        assertEquals(second, main().getPixel(160, 200));

        click(R.id.undo);
        // A new stroke after undo drops the undone stroke from the history.
        stroke(300);
        // There is nothing left to redo, so the stroke at 200 stays away.
        click(R.id.redo);
        assertEquals(0, main().getPixel(160, 200));
        assertNotEquals(0, main().getPixel(160, 300));
        // The history now holds the strokes at 100 and 300.
        assertEquals(2, painting().size());

        // Three undos for two actions: the extra undo must do nothing harmful.
        click(R.id.undo);
        click(R.id.undo);
        click(R.id.undo);
        assertEquals(0, main().getPixel(160, 100));
        assertFalse(canvas.hasContent());
    }

    /** A new paper colour when empty; with content the save / not save / cancel dialog. */
    @Test
    public void newPaperRecoloursOrAsksToSave() throws Exception {
        // On an empty canvas each paper click picks a new background colour at once, with no
        // dialog.
        click(R.id.paper);
        int first = background().getPixel(5, 5);
        click(R.id.paper);
        int second = background().getPixel(5, 5);
        assertNotEquals(first, second);
        assertNull(activity.findViewById(R.id.custom_ad_dialog_view));

        stroke(100);
        // Cancel closes the dialog and keeps the strokes.
        answerPaperDialog(R.id.adv_negative);
        assertTrue(canvas.hasContent());
        assertNotEquals(0, main().getPixel(160, 100));

        // "Not save" clears the strokes and changes the paper colour.
        answerPaperDialog(R.id.adv_neutral);
        assertFalse(canvas.hasContent());
        assertEquals(0, main().getPixel(160, 100));
        // The colour the save below must store as the work's background.
        int paper = background().getPixel(5, 5);
        assertNotEquals(second, paper);

        stroke(100);
        // Read before saving, because the saved files are looked up under this name.
        String name = canvas.getPaintingName();
        answerPaperDialog(R.id.adv_positive);
        // The clear after saving may come from a posted task, so it is polled.
        until(() -> main().getPixel(160, 100) == 0);
        assertFalse(canvas.hasContent());
        File files = activity.getFilesDir();
        MyPainting saved = (MyPainting) FileUtil.readSerializable(
                new File(files, name + "/myPainting").getPath());
        assertEquals(1, saved.size());
        assertEquals(paper, saved.getColor());
        Bitmap image = BitmapFactory.decodeFile(new File(files, "images/" + name + ".png").getPath());
        // The saved image has the paper colour at the corner and the stroke over it at (160,100).
        assertEquals(paper, image.getPixel(5, 5));
        assertNotEquals(paper, image.getPixel(160, 100));
    }

    /** Replay with pause/resume and cycleSpeed (speeds 1, 2, 4, 8, 1), then stop; menu and bar slide. */
    @Test
    public void replayPausesCyclesSpeedAndStops() throws Exception {
        stroke(100);
        stroke(200);
        View menu = activity.findViewById(R.id.menu);
        View bar = activity.findViewById(R.id.play_area);
        ProgressBar progress = activity.findViewById(R.id.play_progress);
        // The play bar starts out of sight, pushed down by its own height.
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0);
        // holding the bar's lock stops the replay thread at its first progress report
        synchronized (progress) {
            click(R.id.play);
            // During replay the main layer is hidden while the replay draws.
            assertEquals(View.GONE, canvas.getChildAt(1).getVisibility());
            assertPlayIcon(R.drawable.btn_pause);
            // Pausing swaps the icon back to play while the replay thread is still blocked.
            click(R.id.play_pause);
            assertPlayIcon(R.drawable.btn_play);
        }
        // Once the lock is released the thread makes its report and then stays paused.
        until(() -> progress.getProgress() > 0);
        int paused = progress.getProgress();
        // 100 ms without change shows the pause holds, and a value below 100 shows the replay had
        // not finished.
        Thread.sleep(100);
        assertEquals(paused, progress.getProgress());
        assertTrue(paused < 100);

        // and again while the resumed replay's icon is read, so the replay can't end first
        synchronized (progress) {
            click(R.id.play_pause);
            assertPlayIcon(R.drawable.btn_pause);
        }
        // The end of replay shows the main layer again.
        until(() -> canvas.getChildAt(1).getVisibility() == View.VISIBLE);
        assertEquals(100, progress.getProgress());
        assertPlayIcon(R.drawable.btn_play);
        // Lets the slide animations run to their end before the offsets are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After replay the menu has slid out by its height and the bar is fully in.
        assertEquals(menu.getHeight(), menu.getTranslationY(), 0);
        assertEquals(0, bar.getTranslationY(), 0);

        // Speed starts at 1 and each press doubles it up to 8, then goes back to 1.
        for (int speed : new int[]{2, 4, 8, 1}) {
            click(R.id.speed);
            assertEquals(speed, canvas.getSpeed());
        }
        // Stop slides the menu back in and the bar out again.
        click(R.id.stop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, menu.getTranslationY(), 0);
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0);
    }

    // ---- helpers

    private void click(int id) {
        // Idling after the click runs whatever the click posted before the test reads the result.
        activity.findViewById(id).performClick();
        idle();
    }

    private void assertPlayIcon(int drawable) {
        // Drawables loaded from the same resource share one ConstantState, so assertSame tells
        // which icon the play/pause button shows.
        assertSame(activity.getResources().getDrawable(drawable).getConstantState(),
                ((ImageView) activity.findViewById(R.id.play_pause)).getDrawable().getConstantState());
    }

    /** Clicks pen and returns the brush list of the popup it shows. */
    private ViewGroup openPenPopup() {
        click(R.id.pen);
        // Popups are tracked on the application shadow, so the latest one is the popup the pen
        // click just showed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.pop_linear);
    }

    private static int lock(ViewGroup list, int index) {
        // Each popup row has its own lock view; its visibility carries the lock rule.
        return list.getChildAt(index).findViewById(R.id.lock).getVisibility();
    }

    /** Clicks paper on a canvas with content and answers the in-screen dialog with a button. */
    private void answerPaperDialog(int button) {
        click(R.id.paper);
        // The dialog is a view inside the screen, not a separate window, so it is found through
        // the activity.
        View dialog = activity.findViewById(R.id.custom_ad_dialog_view);
        dialog.findViewById(button).performClick();
        idle();
        // Any answer must remove the dialog view from the screen.
        assertNull(activity.findViewById(R.id.custom_ad_dialog_view));
    }

    /** A horizontal stroke at height y from x 40 to 280, waiting until it is in the middle layer. */
    private void stroke(int y) throws Exception {
        // A copy is needed because main() returns the live bitmap, which the stroke changes in
        // place.
        Bitmap before = main().copy(Bitmap.Config.ARGB_8888, false);
        long time = SystemClock.uptimeMillis();
        touch(time, MotionEvent.ACTION_DOWN, 40, y);
        // Moves at x 70, 100, ..., 280, eight in all, then the lift at 280.
        for (int x = 70; x <= 280; x += 30) {
            touch(time, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(time, MotionEvent.ACTION_UP, 280, y);
        // Done once the main layer differs from the snapshot, meaning the worker has committed the
        // stroke.
        until(() -> !main().sameAs(before));
    }

    private void touch(long time, int action, float x, float y) throws Exception {
        // Down time and event time are the same; metaState 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
        // The pause gives the stroke worker time to see each event before the next arrives.
        Thread.sleep(20);
    }

    private Bitmap main() {
        // Child 1 is the main layer holding finished strokes.
        return ((PaintingMainView) canvas.getChildAt(1)).getBitmap();
    }

    private Bitmap background() {
        // Child 0 holds the paper or photo behind the strokes.
        return ((PaintingBackgroundView) canvas.getChildAt(0)).getBackgroundBitmap();
    }

    private MyPainting painting() throws Exception {
        // The action history is a private field of the canvas, so it is read by reflection.
        Field field = PaintingCanvas.class.getDeclaredField("painting");
        field.setAccessible(true);
        return (MyPainting) field.get(canvas);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, at most 5 s. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // A 5-second deadline on nanoTime, which does not jump when the wall clock changes.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            idle();
            // A short sleep lets the worker thread run between looper passes.
            Thread.sleep(5);
        }
        // One last pass runs anything posted in the same step that made the condition true.
        idle();
    }
}
