/*
 * Robolectric tests that start the app the way the launcher does, from StartActivity to
 * MainActivity, then drive its buttons, dialogs and back handling. Online ad parameters are
 * supplied as system properties, and the static flags in AppConfig and the activities are reset
 * before each test because they outlive a test in the same JVM. Work that the app finishes on
 * worker threads is awaited with waitFor, which keeps idling the main looper until a condition
 * holds. SDK ad activity is observed only through ShadowLog entries, and started screens through
 * the recorded intents.
 */
package com.ixtafen.guoj.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ew.sdk.data.AdBase;
import com.google.gson.Gson;
import com.ixtafen.guoj.canvas.activity.BaseActivity;
import com.ixtafen.guoj.canvas.activity.MainActivity;
import com.ixtafen.guoj.canvas.activity.MyWorksActivity;
import com.ixtafen.guoj.canvas.activity.PaintingActivity;
import com.ixtafen.guoj.canvas.activity.SaveDialogActivity;
import com.ixtafen.guoj.canvas.activity.StartActivity;
import com.ixtafen.guoj.canvas.bean.IconAd;
import com.ixtafen.guoj.canvas.utils.Prefs;
import com.ixtafen.guoj.canvas.view.PaintingCanvas;
import com.ixtafen.guoj.canvas.widget.AdShowTracker;
import com.ixtafen.guoj.canvas.widget.IconWeightComparator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The home screen and what hangs on it: its buttons, leaving the painting, removing ads, the ads,
 * exiting and analytics, and the rules they rest on (the 3, 6 ... 96 rating rule, the online ad switches, the icon-ad list).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Every online parameter any test sets; clearOnlineParams removes them all so values never
     * leak into the next test.
     */
    static final String[] ONLINE_PARAMS = {"switch_master_ad", "switch_banner_ad", "switch_main_icon_ad",
            "switch_save_dialog_ad", "switch_resume_interstitial_ad", "switch_after_play_ad",
            "switch_before_play_ad", "show_all_ad_bellow_version_code", "main_icon_ad"};

    private HttpServer server;

    /**
     * Clears the properties first, then resets the statics, so each test starts like a fresh
     * install with no online answer.
     */
    @Before
    public void resetStatics() {
        clearOnlineParams();
        freshProcess();
    }

    @After
    public void tearDown() {
        clearOnlineParams();
        // Only the icon-ad test starts a server; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /** What a new process of the app starts with. */
    public static void freshProcess() {
        // Matches the field initialisers in AppConfig, with all six ad switches set back to
        // enabled (false).
        AppConfig.launched = false;
        AppConfig.adRemoved = false;
        AppConfig.showLock = true;
        setSwitches(false);
        StartActivity.lastActivity = null;
        BaseActivity.returningFromBackground = false;
    }

    public static void clearOnlineParams() {
        for (String key : ONLINE_PARAMS) {
            System.clearProperty(key);
        }
    }

    /** The six switch flags, in the order setSwitches writes them. */
    static boolean[] switches() {
        // The order is banner, main icon, save dialog, before play, resume interstitial, after
        // play. For example, {false, true, true, true, true, true} means only the banner is
        // enabled.
        return new boolean[]{AppConfig.bannerAdDisabled, AppConfig.mainIconAdDisabled, AppConfig.saveDialogAdDisabled,
                AppConfig.beforePlayAdDisabled, AppConfig.resumeInterstitialDisabled, AppConfig.afterPlayAdDisabled};
    }

    static void setSwitches(boolean disabled) {
        // Chained assignment: all six flags get the same value.
        AppConfig.bannerAdDisabled = AppConfig.mainIconAdDisabled = AppConfig.saveDialogAdDisabled = disabled;
        AppConfig.beforePlayAdDisabled = AppConfig.resumeInterstitialDisabled = AppConfig.afterPlayAdDisabled = disabled;
    }

    /** The launcher's path: StartActivity, then MainActivity built from the intent it sends. */
    public static ActivityController<MainActivity> home() {
        // setup runs create, start and resume. MainActivity is built from the intent StartActivity
        // actually sent, so any extras it adds carry over.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs main-thread tasks already due, including results posted back from workers that have
        // finished.
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (worker threads post back to it). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Five-second limit. Each pass idles the looper first, so results that worker threads post
        // back are handled before the condition is checked again.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            // A short real sleep gives worker threads time to progress between polls.
            Thread.sleep(5);
        }
    }

    public static Intent nextStarted() {
        // Pops the oldest recorded startActivity intent across the application. It returns null
        // when none is left, so each call consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static View dialogView(int id) {
        // Fails unless the latest dialog is still showing, so a dismissed dialog can't be read by
        // mistake.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    public static String dialogText() {
        return ((TextView) dialogView(R.id.adv_content)).getText().toString();
    }

    static boolean logged(String tag, String part) {
        // Any message under the tag that contains the substring counts; log lines are the only
        // view the tests have of the SDK.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    static boolean bannerShown() {
        // A banner log line is how tests know the online switches were applied with the banner
        // enabled.
        return logged("SDKAgent", "type=banner");
    }

    private static void touch(View view, int action, float x, float y) {
        // Coordinates are in the view's own space. A down and a time-matched event are built, then
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The three buttons, their press feedback, the push agent. */
    @Test
    public void homeButtonsOpenTheirScreensAndGrowWhilePressed() {
        MainActivity main = home().get();
        // The push agent's start is visible only as a log line.
        assertTrue(logged("PushAgent", "onAppStart"));

        int[][] buttons = {{R.id.new_work, R.id.new_work_text}, {R.id.draw_in_pic, R.id.draw_in_pic_text},
                {R.id.my_work, R.id.my_work_text}};
        List<Intent> sent = new ArrayList<>();
        for (int[] ids : buttons) {
            View button = main.findViewById(ids[0]);
            View label = main.findViewById(ids[1]);
            // Down inside grows the button and its label to 1.2. A move still inside keeps that
            // size. A move outside the bounds drops both back to 1.0. A fresh down and an up
            // inside then restore 1.0 and click.
            touch(button, MotionEvent.ACTION_DOWN, 10, 10);
            assertEquals(1.2f, button.getScaleX(), 0f);
            assertEquals(1.2f, label.getScaleY(), 0f);
            touch(button, MotionEvent.ACTION_MOVE, 20, 20);
            assertEquals(1.2f, button.getScaleY(), 0f);
            // x is -5 and y is height + 5, both outside the view's bounds, so the press is
            // cancelled.
            touch(button, MotionEvent.ACTION_MOVE, -5, button.getHeight() + 5);
            assertEquals(1.0f, button.getScaleX(), 0f);
            assertEquals(1.0f, label.getScaleX(), 0f);
            touch(button, MotionEvent.ACTION_DOWN, 10, 10);
            touch(button, MotionEvent.ACTION_UP, 10, 10);
            assertEquals(1.0f, button.getScaleY(), 0f);
            assertEquals(1.0f, label.getScaleY(), 0f);
            idle(); // the release inside the button clicks it
            sent.add(nextStarted());
        }
        // Intents are in button order: new work, draw in picture, my works. The isDrawInPic
        // defaults are the opposite of the expected values, so a missing extra fails.
        assertEquals(PaintingActivity.class.getName(), sent.get(0).getComponent().getClassName());
        assertFalse(sent.get(0).getBooleanExtra("isDrawInPic", true));
        assertEquals(PaintingActivity.class.getName(), sent.get(1).getComponent().getClassName());
        assertTrue(sent.get(1).getBooleanExtra("isDrawInPic", false));
        assertEquals(MyWorksActivity.class.getName(), sent.get(2).getComponent().getClassName());
    }

    /**
     * The 3, 6, 12 ... 96 rule: back from the painting (empty: straight home, no
     * "evaluate"; with content: save / not save / cancel), and the rating dialog it leads to.
     */
    @Test
    public void leavingThePaintingCountsToTheRatingDialog() throws Exception {
        // The controller is kept so the home screen can later be sent newIntent.
        ActivityController<MainActivity> home = home();
        MainActivity main = home.get();
        main.findViewById(R.id.new_work).performClick();
        PaintingActivity painting = Robolectric.buildActivity(PaintingActivity.class, nextStarted()).setup().get();
        idle();

        // With a blank canvas, back goes straight home without the save dialog and leaves the
        // counter pref at its default 0.
        painting.onBackPressed();
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.hasExtra("evaluate"));
        assertEquals(0, Prefs.getInt(painting, "counter", 0));

        final PaintingCanvas canvas = painting.findViewById(R.id.painting_canvas);
        // A down, five moves and an up draw one stroke from (40,40) to (140,115). hasContent turns
        // true only after work the looper must run, hence waitFor.
        touch(canvas, MotionEvent.ACTION_DOWN, 40, 40);
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(20);
            touch(canvas, MotionEvent.ACTION_MOVE, 40 + 20 * i, 40 + 15 * i);
        }
        Thread.sleep(20);
        touch(canvas, MotionEvent.ACTION_UP, 140, 115);
        waitFor("the stroke", canvas::hasContent);

        painting.onBackPressed();
        // Negative is cancel: the overlay is removed and nothing starts. The counter doesn't move
        // either, since the first evaluate still comes at the third don't-save exit.
        painting.findViewById(R.id.adv_negative).performClick();
        assertNull(painting.findViewById(R.id.custom_ad_dialog_view));
        assertNull(nextStarted());

        List<Integer> evaluated = new ArrayList<>();
        Intent third = null;
        // Each of the 100 neutral (don't save) exits returns home and counts one. evaluate appears
        // only at 3 and then at each doubling, for example 12 and 24 but not 13 or 50, up to 96.
        for (int i = 1; i <= 100; i++) {
            painting.onBackPressed();
            painting.findViewById(R.id.adv_neutral).performClick();
            back = nextStarted();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
            if (back.getBooleanExtra("evaluate", false)) {
                evaluated.add(i);
                // Keeps the first evaluate intent to replay on the home screen afterwards.
                third = i == 3 ? back : third;
            }
        }
        assertEquals(Arrays.asList(3, 6, 12, 24, 48, 96), evaluated);

        // Save from the same dialog: the work is written and the save screen opened.
        painting.onBackPressed();
        painting.findViewById(R.id.adv_positive).performClick();
        final Intent[] save = new Intent[1];
        // Saving finishes off the main thread, so the test polls until the save screen's intent
        // shows up.
        waitFor("the save screen", () -> (save[0] = nextStarted()) != null);
        assertEquals(SaveDialogActivity.class.getName(), save[0].getComponent().getClassName());
        // The url extra names the written file, which must exist on disk.
        assertTrue(new File(save[0].getStringExtra("url")).isFile());

        // Home, singleTask, gets the "evaluate" intent: rate opens the store page and stops the count.
        home.newIntent(third);
        idle();
        dialogView(R.id.adv_positive).performClick();
        // Rating writes -10000 to the counter pref and opens the store page built from
        // AppConfig.storeId.
        assertEquals(-10000, Prefs.getInt(main, "counter", 0));
        assertEquals("market://details?id=" + AppConfig.storeId, nextStarted().getDataString());

        // Feedback: a toast with no mail app, a mail to write with one.
        home.newIntent(third);
        idle();
        dialogView(R.id.adv_neutral).performClick();
        // No activity handles mailto yet, so the app only toasts and starts nothing.
        assertEquals(main.getString(R.string.not_installed_mailbox), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        // Registers a compose activity with an ACTION_SENDTO mailto filter, so the feedback intent
        // now resolves and is started.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, filter);
        home.newIntent(third);
        idle();
        dialogView(R.id.adv_neutral).performClick();
        Intent feedback = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        // The subject begins with the feedback string; the rest of it is not checked.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.feedback)));
    }

    /** Remove ads, not paid: with ads on the button shows; buying fails in the billing stand-in. */
    @Test
    public void removeAdsNotPaidShowsBuyFail() throws Exception {
        // Master and banner both set to 1, so ads are live and the remove-ads button is shown.
        System.setProperty("switch_master_ad", "1");
        System.setProperty("switch_banner_ad", "1");
        MainActivity main = home().get();
        waitFor("the online switches", HomeTest::bannerShown);
        View removeAd = main.findViewById(R.id.removeAd);
        assertEquals(View.VISIBLE, removeAd.getVisibility());

        removeAd.performClick();
        assertEquals(main.getString(R.string.remove_adv), dialogText());
        // Positive is buy. The purchase fails, the same dialog switches to the buy_fail text, and
        // neither adRemoved nor the noAD pref changes.
        dialogView(R.id.adv_positive).performClick();
        idle();
        assertEquals(main.getString(R.string.buy_fail), dialogText());
        assertFalse(AppConfig.adRemoved);
        assertFalse(Prefs.getBoolean(main, "noAD", false));
        assertEquals(View.VISIBLE, removeAd.getVisibility());
    }

    /**
     * The online switches read by onStart's worker: master off, master on with single
     * switches, and show_all_ad_bellow_version_code above the app's versionCode. The ad tracker
     * registered at launch follows the ads the SDK reports.
     */
    @Test
    public void onlineSwitchesDecideTheAds() throws Exception {
        MainActivity main = home().get();
        // With no properties set, the master switch reads as off. That sets adRemoved, disables
        // all six switches, hides remove-ads and shows no banner.
        waitFor("master off", () -> AppConfig.adRemoved);
        assertTrue(Arrays.equals(new boolean[]{true, true, true, true, true, true}, switches()));
        assertEquals(View.GONE, main.findViewById(R.id.removeAd).getVisibility());
        assertFalse(bannerShown());

        // Second launch in the same test. The statics are reset by hand and all switches preset to
        // disabled, so only the banner, set to 1, ends up enabled; switches at 0 or unset stay
        // disabled.
        freshProcess();
        setSwitches(true);
        System.setProperty("switch_master_ad", "1");
        System.setProperty("switch_banner_ad", "1");
        System.setProperty("switch_before_play_ad", "0");
        System.setProperty("switch_save_dialog_ad", "0");
        // An interstitial reported before this launch; after the launch, isAdShowing must read
        // false.
        AdShowTracker.getInstance().onAdShow(new AdBase(AdBase.TYPE_INTERSTITIAL, "test"));
        main = home().get();
        final boolean[] expected = {false, true, true, true, true, true};
        waitFor("master on", () -> Arrays.equals(expected, switches()));
        waitFor("the banner", HomeTest::bannerShown);
        assertFalse(AppConfig.adRemoved);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adv).getVisibility());
        assertFalse(AdShowTracker.isAdShowing());
        // Neither the painting screen nor the save screen of a saved work asks for its interstitial.
        main.findViewById(R.id.new_work).performClick();
        Robolectric.buildActivity(PaintingActivity.class, nextStarted()).setup();
        // A real 8x8 PNG, because the save screen is opened with a file url.
        File png = new File(main.getFilesDir(), "saved.png");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        Robolectric.buildActivity(SaveDialogActivity.class, new Intent().putExtra("url", png.getPath())).setup();
        assertFalse(logged("SDKAgent", "type=interstitial, page=main"));

        freshProcess();
        setSwitches(true);
        clearOnlineParams();
        // The threshold is one above the installed versionCode, so the app counts as older than
        // it. Every switch then reads enabled even though no master switch is set.
        int versionCode = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode;
        System.setProperty("show_all_ad_bellow_version_code", String.valueOf(versionCode + 1));
        main = home().get();
        // new boolean[6] holds six false values, meaning every switch is enabled.
        waitFor("all ads shown", () -> Arrays.equals(new boolean[6], switches()));
        assertFalse(AppConfig.adRemoved);
        assertEquals(View.VISIBLE, main.findViewById(R.id.removeAd).getVisibility());
    }

    /**
     * The icon ad: entries without a package are skipped, installed apps dropped, the
     * heaviest one shown; a click opens its store page and its weight falls to 0, so the next
     * one shows.
     */
    @Test
    public void iconAdShowsHeaviestUninstalledAppAndOpensIt() throws Exception {
        // Loopback server on a free port. The request path names a colour, and the reply is an 8x8
        // PNG filled with it, so the icon's pixel shows which entry is displayed.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.parseColor(name));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("switch_master_ad", "1");
        System.setProperty("switch_main_icon_ad", "1");
        // The first entry has no pkg, so parseError skips it, and the second is installed. Of the
        // two left, green at weight 5 beats blue at 1.
        System.setProperty("main_icon_ad", "[{\"img\":\"" + url + "red\",\"weight\":100},"
                + "{\"pkg\":\"com.example.installed\",\"img\":\"" + url + "yellow\",\"weight\":50},"
                + "{\"pkg\":\"com.example.high\",\"img\":\"" + url + "green\",\"weight\":5},"
                + "{\"pkg\":\"com.example.low\",\"img\":\"" + url + "blue\",\"weight\":1}]");
        // Marks the yellow entry's package as installed before launch so it is dropped.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        MainActivity main = home().get();
        final ImageView icon = main.findViewById(R.id.icon_ad);
        waitFor("the icon", () -> icon.getVisibility() == View.VISIBLE);
        assertEquals(Color.GREEN, iconColor(icon));
        // Equal weights sort in a random order that each comparison keeps.
        IconWeightComparator byWeight = new IconWeightComparator();
        // Both parse to weight 5 with no pkg or img, which is enough for the comparator.
        IconAd a = new Gson().fromJson("{\"weight\":5}", IconAd.class);
        IconAd b = new Gson().fromJson("{\"weight\":5}", IconAd.class);
        // An entry compared with itself gives 0, and swapping two equal-weight entries flips the
        // sign, so a sort sees one consistent order.
        assertEquals(0, byWeight.compare(a, a));
        assertEquals(-byWeight.compare(a, b), byWeight.compare(b, a));

        icon.performClick();
        // The click opens the store page of the shown package and stores it as clickedApp. Its
        // weight drops to 0, so blue shows next.
        assertEquals("market://details?id=com.example.high", nextStarted().getDataString());
        assertEquals("com.example.high", Prefs.getString(main, "clickedApp", null));
        waitFor("the next icon", () -> iconColor(icon) == Color.BLUE);

        // Once every app is installed the icon goes, and the list is read again 30 s later.
        for (String pkg : new String[]{"com.example.high", "com.example.low"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(main.getPackageManager()).installPackage(info);
        }
        // The click makes the app pick again; with every candidate installed, the icon is hidden.
        icon.performClick();
        waitFor("no icon", () -> icon.getVisibility() == View.GONE);
        // A new list is set while the icon is hidden; it takes effect only on the timed reload.
        System.setProperty("main_icon_ad", "[{\"pkg\":\"com.example.new\",\"img\":\"" + url + "red\",\"weight\":1}]");
        waitFor("the reloaded icon", () -> {
            // Each poll advances the main looper's clock by 30 seconds, so the reload comes due
            // and its download can post back.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            return icon.getVisibility() == View.VISIBLE && iconColor(icon) == Color.RED;
        });
    }

    private static int iconColor(ImageView icon) {
        // (4,4) lies inside the uniformly filled 8x8 image, so the pixel gives the fill colour.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(4, 4);
    }

    /** Ad-free: the first back only warns (a second one would System.exit the JVM). */
    @Test
    public void backOnAdFreeHomeAsksToPressAgain() throws Exception {
        MainActivity main = home().get();
        // Waits for the master-off answer so the home screen is ad-free before back is pressed.
        waitFor("master off", () -> AppConfig.adRemoved);
        // Only one back is sent: the exit_confirm toast appears and the activity stays alive.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    /** Ads on: the SDK's exit dialog; "no" keeps the app, "yes" ends it. */
    @Test
    public void backWithAdsShowsTheExitDialog() throws Exception {
        System.setProperty("switch_master_ad", "1");
        System.setProperty("switch_banner_ad", "1");
        MainActivity main = home().get();
        waitFor("the online switches", HomeTest::bannerShown);
        // StartActivity records itself in lastActivity; it is kept to check that yes finishes it
        // too.
        Activity start = StartActivity.lastActivity;

        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative keeps the app: the dialog closes, nothing finishes and the process is not
        // killed.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        main.onBackPressed();
        exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive finishes home and the start screen and kills the process, which ShadowProcess
        // records.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertTrue(start.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Resume: leaving the app from a screen shows one interstitial on the way home; later returns show none. */
    @Test
    public void returnFromBackgroundShowsOneInterstitial() throws Exception {
        System.setProperty("switch_master_ad", "1");
        System.setProperty("switch_resume_interstitial_ad", "1");
        // All switches are preset to disabled; the worker must clear only the resume interstitial
        // one from its property.
        setSwitches(true);
        ActivityController<MainActivity> main = home();
        waitFor("the online switches", () -> !AppConfig.resumeInterstitialDisabled);
        main.get().findViewById(R.id.new_work).performClick();
        // Home is paused and stopped as the painting screen opens over it.
        main.pause().stop();
        // userLeaving calls onUserLeaveHint on the painting screen, which sets
        // BaseActivity.returningFromBackground.
        Robolectric.buildActivity(PaintingActivity.class, nextStarted()).setup().userLeaving();
        // The first restart of home follows a background return. The second stop and restart comes
        // straight after and must not add another interstitial.
        main.restart().resume();
        main.pause().stop().restart().resume();
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKAgent")) {
            // Counts log lines for a main-page interstitial shown on MainActivity; exactly one has
            // to be found.
            shown += item.msg.contains("type=interstitial, page=main} on MainActivity") ? 1 : 0;
        }
        assertEquals(1, shown);
    }
}
