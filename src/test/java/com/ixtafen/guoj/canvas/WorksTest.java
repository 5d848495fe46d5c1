/*
 * Covers what happens after drawing: saving, the save and share screen, drawing on a picked photo,
 * the works grid, the paged show screen, and opening a saved work to edit or replay it, together
 * with the rules for old or broken files and for the photo picker and storage permission.
 * Robolectric does not start activities itself, so a helper reads the intent from the starting
 * activity's shadow, passes it through a Parcel in delivered() to get the copy a real start would
 * hand over, and open() builds the target from it; answers go back through receiveResult. A work
 * is stored as files/NAME/myPainting, sometimes files/NAME/background, and files/images/NAME.png,
 * and writeWork creates these files directly. The app's worker threads post back to the main
 * looper, so await advances that looper in 10 ms steps until a condition holds.
 */
package com.ixtafen.guoj.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.activity.MainActivity;
import com.ixtafen.guoj.canvas.activity.MyWorksActivity;
import com.ixtafen.guoj.canvas.activity.PaintingActivity;
import com.ixtafen.guoj.canvas.activity.SaveDialogActivity;
import com.ixtafen.guoj.canvas.activity.ShowPaintingActivity;
import com.ixtafen.guoj.canvas.bean.MyPainting;
import com.ixtafen.guoj.canvas.brush.FaGuangXian;
import com.ixtafen.guoj.canvas.painting.PaintingData;
import com.ixtafen.guoj.canvas.painting.PaintingDraft;
import com.ixtafen.guoj.canvas.painting.record.PointRecord;
import com.ixtafen.guoj.canvas.records.base.ActionRecord;
import com.ixtafen.guoj.canvas.utils.FileUtil;
import com.ixtafen.guoj.canvas.view.PaintingBackgroundView;
import com.ixtafen.guoj.canvas.view.PaintingCanvas;
import com.ixtafen.guoj.canvas.view.PaintingMainView;
import com.ixtafen.guoj.canvas.view.PaintingTempView;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Save, the save/share screen, draw in a picture, my works, show a work, edit and replay a saved
 * work, and the rules on saving, loading and picking a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class WorksTest {
    /**
     * Both the photo picker and saving to the album need this permission.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private File files;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        // A static flag, so it is set again before each test.
        AppConfig.adRemoved = true;
    }

    @Test
    public void saveWritesTheWorkAndOpensTheSaveScreen() throws Exception {
        // Leaves the painting screen with one stroke and the save screen requested.
        PaintingActivity painting = drawAndSave();
        PaintingCanvas canvas = canvasOf(painting);
        String name = canvas.getPaintingName();
        // The save screen is started for a result with request code 1.
        ShadowActivity.IntentForResult started = startedForResult(painting, SaveDialogActivity.class);
        assertEquals(1, started.requestCode);
        // The save screen gets the absolute path of the PNG written under files/images.
        String url = new File(files, "images/" + name + ".png").getAbsolutePath();
        assertEquals(url, started.intent.getStringExtra("url"));

        MyPainting saved = (MyPainting) FileUtil.readSerializable(files + "/" + name + "/myPainting");
        assertEquals(name, saved.getName());
        assertEquals(1, saved.size());
        // Bytes 1 to 3 of a PNG file are the ASCII letters of the PNG signature.
        assertEquals("PNG", new String(Files.readAllBytes(new File(url).toPath()), 1, 3));
        Bitmap image = BitmapFactory.decodeFile(url);
        // A new work has black paper, and the image corner shows it.
        assertEquals(Color.BLACK, image.getPixel(5, 5));
        // (110,125) is the middle of drawStroke's path, so the stroke is in the image.
        assertNotEquals(Color.BLACK, image.getPixel(110, 125));

        // Backing out of the save screen closes the progress dialog and keeps the saved stroke,
        // which undo no longer takes away.
        shadowOf(painting).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The latest dialog is the progress dialog shown while saving.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        painting.findViewById(R.id.undo).performClick();
        // After a save, undo no longer takes the saved stroke off the main layer.
        assertNotEquals(0, mainLayer(canvas).getPixel(110, 125));

        // "again" on the save screen comes back as a fresh canvas.
        SaveDialogActivity save = open(SaveDialogActivity.class, started.intent);
        // "again" finishes the save screen with a result for the painting screen.
        save.findViewById(R.id.again).performClick();
        assertTrue(save.isFinishing());
        // The save screen's own result code and intent are forwarded as the system would.
        shadowOf(painting).receiveResult(started.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        idle();
        assertFalse(canvas.hasContent());
        assertEquals(0, mainLayer(canvas).getPixel(110, 125));
        // Returns null when no started intent targets the home screen, so "again" stays on the
        // painting screen.
        assertNull(nextStarted(painting, MainActivity.class.getName()));

        // A save screen whose picture is gone closes at once and its answer still reaches the painting.
        assertTrue(new File(url).delete());
        // The PNG was deleted above, so the save screen finishes during its own setup.
        SaveDialogActivity missing = open(SaveDialogActivity.class, started.intent);
        assertTrue(missing.isFinishing());
        shadowOf(painting).receiveResult(started.intent, shadowOf(missing).getResultCode(), shadowOf(missing).getResultIntent());
        // The painting screen stays open when it gets that answer.
        assertFalse(painting.isFinishing());
    }


    @Test
    public void saveScreenSharesSavesToTheAlbumAndGoesHome() throws Exception {
        PaintingActivity painting = drawAndSave();
        ShadowActivity.IntentForResult started = startedForResult(painting, SaveDialogActivity.class);
        // The PNG the save screen shows, used as the expected bytes of each copy.
        File png = new File(started.intent.getStringExtra("url"));
        SaveDialogActivity save = open(SaveDialogActivity.class, started.intent);

        save.findViewById(R.id.more).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT is the actual send intent.
        Intent send = nextStarted(save, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI whose authority comes from the authorities string
        // resource.
        assertEquals("content", uri.getScheme());
        assertEquals(app.getString(R.string.authorities), uri.getAuthority());
        // Reading through the content resolver must give back the same bytes as the file.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
        }

        // Granted beforehand, so the album save runs at once without asking.
        shadowOf(app).grantPermissions(STORAGE);
        save.findViewById(R.id.savetoablum).performClick();
        // The album copy goes under doodle/ in external storage, with the same file name.
        File album = new File(Environment.getExternalStorageDirectory(), "doodle/" + png.getName());
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(album.toPath()));
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The media scan request is the last broadcast sent.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(album), scan.getData());
        assertEquals(app.getString(R.string.success_save), ShadowToast.getTextOfLatestToast());

        // "home" comes back to the painting screen, which returns to the home screen.
        save.findViewById(R.id.home).performClick();
        assertTrue(save.isFinishing());
        // The default of true makes the check fail if the extra is missing.
        Intent result = shadowOf(save).getResultIntent();
        assertFalse(result.getBooleanExtra("isAgain", true));
        shadowOf(painting).receiveResult(started.intent, shadowOf(save).getResultCode(), result);
        // Coming back with isAgain false makes the painting screen start the home screen.
        assertNotNull(nextStarted(painting, MainActivity.class.getName()));
    }

    @Test
    public void drawInPicturePutsThePhotoUnderTheStrokes() throws Exception {
        // A 200 by 300 photo, red on the left half and blue on the right.
        File photo = writePng(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "photo.png"), 200, 300, Color.RED, Color.BLUE);
        PaintingActivity painting = open(PaintingActivity.class, fromHome(R.id.draw_in_pic));
        // Drawing in a picture first asks for storage, with request code 1.
        ShadowActivity.PermissionsRequest asked = shadowOf(painting).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // The permission result is handed to the activity directly, as the user's answer would be.
        painting.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once permission is granted the photo picker is started with request code 0.
        ShadowActivity.IntentForResult picker = startedForResult(painting, MultiImageSelectorActivity.class);
        assertEquals(0, picker.requestCode);

        // The user taps the photo in the picker, which hands its path back.
        Activity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, picker.intent).setup().get();
        // The picker's list is the second child of the first child of its content view.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Item 0 is the photo written above.
        list.performItemClick(null, 0, 0);
        assertTrue(selector.isFinishing());
        shadowOf(painting).receiveResult(picker.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        PaintingCanvas canvas = canvasOf(painting);
        int w = canvas.getWidth(), h = canvas.getHeight();
        File background = new File(files, canvas.getPaintingName() + "/background");
        // The photo is loaded on a worker; once it is in, a quarter of the way across is red and
        // three quarters is blue, which shows it is spread across the canvas width.
        await(() -> backgroundLayer(canvas).getPixel(w / 4, h / 2) == Color.RED);
        assertEquals(Color.BLUE, backgroundLayer(canvas).getPixel(w * 3 / 4, h / 2));
        // The stored background is saved at the canvas's size, not at the photo's 200 by 300.
        Bitmap stored = BitmapFactory.decodeFile(background.getPath());
        assertEquals(w, stored.getWidth());
        assertEquals(h, stored.getHeight());

        // A stroke lands over the photo: the saved work has both, and is marked as drawn in a picture.
        drawStroke(painting);
        painting.findViewById(R.id.save).performClick();
        File png = new File(startedForResult(painting, SaveDialogActivity.class).intent.getStringExtra("url"));
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        // Near the bottom left, away from the stroke, the saved image shows the photo under the
        // strokes.
        assertEquals(Color.RED, image.getPixel(w / 4, h - 5));
        assertNotEquals(Color.RED, image.getPixel(110, 125));
        MyPainting saved = (MyPainting) FileUtil.readSerializable(files + "/" + canvas.getPaintingName() + "/myPainting");
        // The saved work records that it was drawn in a picture.
        assertTrue(saved.isDrawInPic());
    }

    @Test
    public void myWorksShowsTheWorksNewestFirstOrTheEmptyView() throws Exception {
        MyWorksActivity none = open(MyWorksActivity.class, fromHome(R.id.my_work));
        // With no works the empty view appears and the grid is hidden with INVISIBLE.
        await(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, none.findViewById(R.id.gridLayout).getVisibility());

        // Work names here are numbers; 2000 is written second and must come first.
        writeWork("1000", new MyPainting(), Color.GREEN);
        writeWork("2000", new MyPainting(), Color.RED);
        MyWorksActivity works = openWorks(2);
        GridView grid = works.findViewById(R.id.gridLayout);
        // Grid items are the image paths of the works.
        assertEquals(new File(files, "images/2000.png").getPath(), grid.getItemAtPosition(0));
        assertEquals(new File(files, "images/1000.png").getPath(), grid.getItemAtPosition(1));
        // Thumbnails load in the background, so the placeholder is shown until each one is in.
        await(() -> thumbnail(grid, 0) == Color.RED && thumbnail(grid, 1) == Color.GREEN);
        assertEquals(View.GONE, works.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void showWorkPagesSharesDeletesAndReturnsTheList() throws Exception {
        writeWork("1000", new MyPainting(), Color.GREEN);
        writeWork("2000", new MyPainting(), Color.RED);
        MyWorksActivity works = openWorks(2);
        // Taps cell 0, which is work 2000.
        ShadowActivity.IntentForResult shown = showFirst(works);
        ShowPaintingActivity show = open(ShowPaintingActivity.class, shown.intent);
        TextView counter = show.findViewById(R.id.counter);
        // The counter reads current position over work count, counting from 1.
        assertEquals("1/2", counter.getText().toString());
        ViewPager pager = show.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        assertEquals("2/2", counter.getText().toString());
        pager.setCurrentItem(0);

        // Replay and edit both open the painting screen on the current work; isPlayMode is true
        // only for replay.
        for (int button : new int[]{R.id.replay, R.id.edit}) {
            show.findViewById(button).performClick();
            Intent edit = nextStarted(show, PaintingActivity.class.getName());
            // 2000 because the pager was moved back to item 0 above.
            assertEquals("2000", edit.getStringExtra("myWork"));
            assertEquals(button == R.id.replay, edit.getBooleanExtra("isPlayMode", false));
        }
        String png = new File(files, "images/2000.png").getPath();
        show.findViewById(R.id.share).performClick();
        Intent share = nextStarted(show, SaveDialogActivity.class.getName());
        assertEquals(png, share.getStringExtra("url"));
        // The share button opens the save screen in share mode on the current work's image.
        assertTrue(share.getBooleanExtra("isShare", false));
        shadowOf(app).grantPermissions(STORAGE);
        show.findViewById(R.id.save).performClick();
        // Saving from the show screen copies the image into doodle/ in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "doodle/2000.png").exists());

        // Delete asks first in an in-screen dialog; the positive answer removes the work.
        show.findViewById(R.id.delete).performClick();
        View dialog = show.findViewById(R.id.custom_ad_dialog_view);
        dialog.findViewById(R.id.adv_positive).performClick();
        idle();
        assertNull(show.findViewById(R.id.custom_ad_dialog_view));
        assertFalse(new File(png).exists());
        // Both the image and the work's folder are removed, while the other work stays.
        assertFalse(new File(files, "2000").exists());
        assertTrue(new File(files, "1000/myPainting").exists());
        // The pager drops the deleted page and the counter follows.
        assertEquals("1/1", counter.getText().toString());

        // Going back returns the image paths of the works that are left.
        show.onBackPressed();
        Intent result = shadowOf(show).getResultIntent();
        assertEquals(Arrays.asList(new File(files, "images/1000.png").getPath()), result.getStringArrayListExtra("list"));
        // The list comes back while the grid is flung: the moved cell waits for the scroll to stop.
        GridView grid = works.findViewById(R.id.gridLayout);
        // The grid's scroll listener, called by hand to act out a fling.
        AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // The result is passed through a parcel, as a real return would deliver it.
        shadowOf(works).receiveResult(shown.intent, shadowOf(show).getResultCode(), delivered(result));
        assertEquals(1, grid.getCount());
        // The grid rebuilds to one cell at once, but its image must not load during a fling.
        await(() -> grid.getChildCount() == 1);
        // 300 ms with the looper idled is long enough that a load that was not held back would
        // have finished.
        Thread.sleep(300);
        idle();
        assertNotEquals(Color.GREEN, thumbnail(grid, 0));
        // When the scroll stops, the held-back cell loads its thumbnail.
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> thumbnail(grid, 0) == Color.GREEN);
    }

    @Test
    public void editAndReplayLoadTheSavedWork() throws Exception {
        PaintingActivity first = drawAndSave();
        String name = canvasOf(first).getPaintingName();
        // The PNG written by the save, used to compare the reopened main layer pixel for pixel.
        Bitmap image = BitmapFactory.decodeFile(startedForResult(first, SaveDialogActivity.class).intent.getStringExtra("url"));
        MyWorksActivity works = openWorks(1);
        ShowPaintingActivity show = open(ShowPaintingActivity.class, showFirst(works).intent);

        show.findViewById(R.id.edit).performClick();
        // Edit opens the same work under its saved name with its strokes drawn back onto the main
        // layer.
        PaintingActivity edit = open(PaintingActivity.class, nextStarted(show, PaintingActivity.class.getName()));
        PaintingCanvas canvas = canvasOf(edit);
        assertEquals(name, canvas.getPaintingName());
        assertTrue(canvas.hasContent());
        assertEquals(image.getPixel(110, 125), mainLayer(canvas).getPixel(110, 125));

        show.findViewById(R.id.replay).performClick();
        PaintingActivity replay = open(PaintingActivity.class, nextStarted(show, PaintingActivity.class.getName()));
        ProgressBar progress = replay.findViewById(R.id.play_progress);
        // In replay mode the main layer starts hidden while the replay draws.
        assertEquals(View.GONE, canvasOf(replay).getChildAt(1).getVisibility());
        // Advances the looper clock so that the replay's delayed steps can run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The replay ends at 100 with the main layer shown again.
        await(() -> progress.getProgress() == 100 && canvasOf(replay).getChildAt(1).getVisibility() == View.VISIBLE);
    }

    // ---- rules: older files, broken files ----

    @Test
    public void olderPaintingFilesAreConvertedAndWrittenBack() throws Exception {
        // PaintingData and PaintingDraft are older work formats; each gets one action in the older
        // record form.
        PaintingData data = new PaintingData();
        data.setName("3000");
        data.setColor(0xff336699);
        data.addAction(record());
        PaintingDraft draft = new PaintingDraft();
        draft.setName("4000");
        draft.setColor(0xff996633);
        draft.addAction(record());
        // writeWork names only a MyPainting, so these two carry the names set above.
        writeWork("3000", data, Color.GREEN);
        writeWork("4000", draft, Color.GREEN);
        ShowPaintingActivity show = open(ShowPaintingActivity.class, showFirst(openWorks(2)).intent);

        // Page 0 is work 4000 and page 1 is work 3000.
        for (int page = 0; page < 2; page++) {
            ((ViewPager) show.findViewById(R.id.viewpager)).setCurrentItem(page);
            show.findViewById(R.id.edit).performClick();
            PaintingActivity edit = open(PaintingActivity.class, nextStarted(show, PaintingActivity.class.getName()));
            String name = page == 0 ? "4000" : "3000";
            int color = page == 0 ? 0xff996633 : 0xff336699;
            // Opening a work to edit writes it back as a MyPainting, so reading it with this cast
            // proves the conversion was stored.
            MyPainting converted = (MyPainting) FileUtil.readSerializable(files + "/" + name + "/myPainting");
            assertEquals(name, converted.getName());
            assertEquals(color, converted.getColor());
            assertEquals(1, converted.size());
            BaseAction action = converted.getAction(0);
            // The older record's brush, colour, radius and points carry over; point 1 keeps its y
            // of 40.
            assertEquals(FaGuangXian.class.getName(), action.getBrushName());
            assertEquals(Color.YELLOW, action.getColor());
            assertEquals(7, action.getRadius());
            assertEquals(40f, action.getPoints().get(1).getY(), 0);
            assertTrue(canvasOf(edit).hasContent());
            // The converted work's colour becomes the paper colour.
            assertEquals(color, backgroundLayer(canvasOf(edit)).getPixel(5, 5));
        }
    }

    @Test
    public void missingOrBrokenPaintingFileOpensAnEmptyCanvas() throws Exception {
        // A null painting writes only the PNG, so work 5000 has no myPainting file.
        writeWork("5000", null, Color.GREEN);
        writeWork("6000", null, Color.GREEN);
        byte[] broken = "not a painting".getBytes();
        // Work 6000 gets a myPainting file that does not deserialize.
        Files.write(new File(files, "6000/myPainting").toPath(), broken);
        ShowPaintingActivity show = open(ShowPaintingActivity.class, showFirst(openWorks(2)).intent);

        for (int page = 0; page < 2; page++) {
            ((ViewPager) show.findViewById(R.id.viewpager)).setCurrentItem(page);
            show.findViewById(R.id.edit).performClick();
            PaintingActivity edit = open(PaintingActivity.class, nextStarted(show, PaintingActivity.class.getName()));
            // Both open without closing, each on an empty canvas.
            assertFalse(edit.isFinishing());
            assertFalse(canvasOf(edit).hasContent());
        }
        // Opening leaves the broken file as it was, and does not create the missing one.
        assertArrayEquals(broken, Files.readAllBytes(new File(files, "6000/myPainting").toPath()));
        assertFalse(new File(files, "5000/myPainting").exists());

        // A work on a photo whose stored background is broken still opens, with its strokes image.
        MyPainting onPhoto = new MyPainting();
        // Marked as drawn in a picture but given a background file that is not an image.
        onPhoto.setDrawInPic(true);
        writeWork("7000", onPhoto, Color.GREEN);
        Files.write(new File(files, "7000/background").toPath(), broken);
        // Three works now, and work 7000 is first.
        show = open(ShowPaintingActivity.class, showFirst(openWorks(3)).intent);
        show.findViewById(R.id.edit).performClick();
        PaintingActivity edit = open(PaintingActivity.class, nextStarted(show, PaintingActivity.class.getName()));
        assertFalse(edit.isFinishing());
        // Green is the colour of work 7000's PNG, which now fills the main layer.
        assertEquals(Color.GREEN, mainLayer(canvasOf(edit)).getPixel(5, 5));
    }

    // ---- rules: the photo picker and the storage permission ----

    @Test
    public void pickerCancelledClosesANewPictureWorkAndABadPhotoAsksAgain() throws Exception {
        // Granted first, so the picker is started without a permission request.
        shadowOf(app).grantPermissions(STORAGE);
        PaintingActivity cancelled = open(PaintingActivity.class, fromHome(R.id.draw_in_pic));
        ShadowActivity.IntentForResult picker = startedForResult(cancelled, MultiImageSelectorActivity.class);
        // Cancelling the first pick closes a new picture work, which has no photo yet.
        shadowOf(cancelled).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        File bad = new File(files, "bad.png");
        // A file named .png that holds text, which cannot be decoded as an image.
        Files.write(bad.toPath(), "not an image".getBytes());
        PaintingActivity painting = open(PaintingActivity.class, fromHome(R.id.draw_in_pic));
        picker = startedForResult(painting, MultiImageSelectorActivity.class);
        shadowOf(painting).receiveResult(picker.intent, Activity.RESULT_OK, picked(bad));
        // The failed decode shows the error_resouces toast, which may come from a worker, so it is
        // awaited.
        await(() -> app.getString(R.string.error_resouces).equals(ShadowToast.getTextOfLatestToast()));
        // The picker is started again with the same request code 0.
        ShadowActivity.IntentForResult again = startedForResult(painting, MultiImageSelectorActivity.class);
        assertEquals(0, again.requestCode);
        // Cancelling this second pick keeps the work open.
        shadowOf(painting).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        assertFalse(painting.isFinishing());
    }

    @Test
    public void storagePermissionRefused() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        PaintingActivity picture = open(PaintingActivity.class, fromHome(R.id.draw_in_pic));
        ShadowActivity.PermissionsRequest asked = shadowOf(picture).getLastRequestedPermission();
        // A denied result shows the fail_SD toast and closes the picture work.
        picture.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.fail_SD), ShadowToast.getTextOfLatestToast());
        assertTrue(picture.isFinishing());

        PaintingActivity painting = drawAndSave();
        Intent started = startedForResult(painting, SaveDialogActivity.class).intent;
        SaveDialogActivity save = open(SaveDialogActivity.class, started);
        // Saving to the album without the permission asks for it with request code 0.
        save.findViewById(R.id.savetoablum).performClick();
        asked = shadowOf(save).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        save.onRequestPermissionsResult(0, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Denying shows fail_save and copies nothing: the doodle directory is never created.
        assertEquals(app.getString(R.string.fail_save), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "doodle").exists());
    }

    // ---- helpers ----

    /** Home -> new work -> one stroke -> save; the save screen's intent is left to be read. */
    private static PaintingActivity drawAndSave() throws Exception {
        // Each call builds its own home screen, so the work is new every time.
        PaintingActivity painting = open(PaintingActivity.class, fromHome(R.id.new_work));
        drawStroke(painting);
        // The click also starts the save screen for a result, which callers read from this
        // activity's shadow.
        painting.findViewById(R.id.save).performClick();
        return painting;
    }

    /** The next activity of that class started for a result, waited for; others are dropped. */
    private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) throws Exception {
        // An array because the lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        await(() -> {
            ShadowActivity.IntentForResult next;
            // Drains the queue; intents for other classes are thrown away and are not seen by
            // later calls.
            while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // Set once await returns, since await fails on timeout before it could return without a
        // match.
        return found[0];
    }

    /**
     * A stroke from (60,100) to (160,150) on the canvas, waited for until it is in the middle
     * layer. The stroke worker keeps only the latest move, so the finger stays at the end until
     * the worker has drawn past (110,125).
     */
    private static void drawStroke(PaintingActivity painting) throws Exception {
        PaintingCanvas canvas = canvasOf(painting);
        Bitmap live = ((PaintingTempView) canvas.getChildAt(2)).getBitmap();
        // The moves go 10 right and 5 down each, from (60,100) to (160,150); i = 5 gives
        // (110,125), the pixel checked below.
        touch(canvas, MotionEvent.ACTION_DOWN, 60, 100);
        for (int i = 1; i <= 10; i++) {
            Thread.sleep(5);
            touch(canvas, MotionEvent.ACTION_MOVE, 60 + 10 * i, 100 + 5 * i);
        }
        // Sends the last move again and again until the worker has drawn through (110,125) on the
        // live layer.
        await(() -> {
            touch(canvas, MotionEvent.ACTION_MOVE, 160, 150);
            return live.getPixel(110, 125) != 0;
        });
        touch(canvas, MotionEvent.ACTION_UP, 160, 150);
        // After the lift the stroke must be an action and in the main layer.
        await(() -> canvas.hasContent() && mainLayer(canvas).getPixel(110, 125) != 0);
    }

    private static void touch(View view, int action, float x, float y) {
        // The event time is taken now, and the same value serves as the down time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Home -> my works, waited for until the grid shows that many works. */
    private static MyWorksActivity openWorks(int count) throws Exception {
        MyWorksActivity works = open(MyWorksActivity.class, fromHome(R.id.my_work));
        GridView grid = works.findViewById(R.id.gridLayout);
        // The grid fills in the background, so the count of cells is awaited.
        await(() -> grid.getChildCount() == count);
        return works;
    }

    /** Taps the first work of the grid and returns the intent it starts. */
    private static ShadowActivity.IntentForResult showFirst(MyWorksActivity works) throws Exception {
        GridView grid = works.findViewById(R.id.gridLayout);
        // The view passed is cell 0, the newest work.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return startedForResult(works, ShowPaintingActivity.class);
    }

    /** The centre pixel of a grid cell's image (the placeholder until the thumbnail is in). */
    private static int thumbnail(GridView grid, int position) {
        // Each cell is an ImageView showing a BitmapDrawable.
        Drawable drawable = ((ImageView) grid.getChildAt(position)).getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The files the app keeps for a work: files/NAME/myPainting and files/images/NAME.png. */
    private void writeWork(String name, Serializable painting, int color) throws Exception {
        File dir = new File(files, name);
        dir.mkdirs();
        // Only MyPainting is given the folder name; older formats carry the name already set.
        if (painting instanceof MyPainting) {
            ((MyPainting) painting).setName(name);
        }
        // A null painting writes no myPainting file, leaving a work with only its image.
        if (painting != null) {
            assertTrue(FileUtil.writeSerializable(painting, dir + "/myPainting"));
        }
        File images = new File(files, "images");
        images.mkdirs();
        // A 60 by 80 image in one colour, so any sampled point shows that colour.
        writePng(new File(images, name + ".png"), 60, 80, color, color);
    }

    /** A PNG whose left half is one colour and right half another. */
    private static File writePng(File file, int w, int h, int left, int right) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the whole image with the right colour, then clips to the left half and fills that;
        // for w = 200, columns 0 to 99 get the left colour and 100 to 199 the right.
        canvas.drawColor(right);
        canvas.clipRect(0, 0, w / 2, h);
        canvas.drawColor(left);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The picker's answer: the one chosen path. */
    private static Intent picked(File file) {
        // The picker's result extra "select_result" holds a list with the one path.
        return new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(file.getPath())));
    }

    /** An older-format stroke: yellow, radius 7, the glow brush, points (10,20) and (30,40). */
    private static ActionRecord record() {
        // An ActionRecord is built from colour, radius and brush class name.
        ActionRecord record = new ActionRecord(Color.YELLOW, 7, FaGuangXian.class.getName());
        record.getPoints().add(new PointRecord(10, 20));
        record.getPoints().add(new PointRecord(30, 40));
        return record;
    }

    /** The next started activity with that class name or action, null if there is none. */
    private static Intent nextStarted(Activity from, String what) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            // && binds tighter than ||, so a match is either the action or a component with that
            // class name.
            if (what.equals(next.getAction())
                    || next.getComponent() != null && what.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Clicks a button of the home screen and returns the intent it sends. */
    private static Intent fromHome(int button) {
        // The home screen is built without the launcher, and idled so its setup completes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the intent targets another screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the parcelled copy, so only extras that survive parcelling reach the screen.
        T activity = Robolectric.buildActivity(type, delivered(intent)).setup().get();
        idle();
        return activity;
    }

    /** The copy the system delivers: an intent crosses to the other screen as a parcel. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start so the read begins where the write began.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // The parcel is returned to the pool even if reading fails.
            parcel.recycle();
        }
    }

    private static PaintingCanvas canvasOf(Activity painting) {
        // The canvas whose child indices the layer helpers below rely on.
        return painting.findViewById(R.id.painting_canvas);
    }

    private static Bitmap mainLayer(PaintingCanvas canvas) {
        return ((PaintingMainView) canvas.getChildAt(1)).getBitmap();
    }

    private static Bitmap backgroundLayer(PaintingCanvas canvas) {
        return ((PaintingBackgroundView) canvas.getChildAt(0)).getBackgroundBitmap();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition {
        /**
         * Unlike BooleanSupplier it may throw checked exceptions, so conditions can call throwing
         * helpers.
         */
        boolean holds() throws Exception;
    }

    /** Idles the main looper until the condition holds (the app's worker threads post back to it). */
    private static void await(Condition condition) throws Exception {
        // A 10-second deadline on the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 10 ms, so delayed posts also run, not just those
            // already due.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Gives the app's worker threads time to run between passes.
            Thread.sleep(5);
        }
    }
}
