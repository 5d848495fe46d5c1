/*
 * Runs the drawing screen: it opens a saved painting or starts a new one, optionally over a photo
 * picked from the album, and lets the user draw, switch brushes, erase, undo and replay the
 * strokes. A single ValueAnimator slides the editing menu and the playback bar against each other,
 * and the menuHidden flag must always match which of the two is on screen. Saving and photo
 * decoding run on worker threads. They report back through request codes 0 and 1 in
 * onActivityResult or through the handler's message codes 0 to 3, and both paths share one
 * progress dialog. Code that reads view sizes runs inside a posted Runnable so that layout has
 * finished first.
 */
package com.ixtafen.guoj.canvas.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ew.sdk.SDKAgent;
import com.ixtafen.guoj.canvas.AppConfig;
import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.bean.MyPainting;
import com.ixtafen.guoj.canvas.brush.Eraser;
import com.ixtafen.guoj.canvas.painting.PaintingData;
import com.ixtafen.guoj.canvas.painting.PaintingDraft;
import com.ixtafen.guoj.canvas.utils.AppLinks;
import com.ixtafen.guoj.canvas.utils.BitmapUtils;
import com.ixtafen.guoj.canvas.utils.ColorUtil;
import com.ixtafen.guoj.canvas.utils.FileUtil;
import com.ixtafen.guoj.canvas.utils.PermissionHelper;
import com.ixtafen.guoj.canvas.utils.Prefs;
import com.ixtafen.guoj.canvas.utils.TouchUtil;
import com.ixtafen.guoj.canvas.view.CustomAdDialogView;
import com.ixtafen.guoj.canvas.view.PaintingCanvas;
import com.ixtafen.guoj.canvas.view.UnlockDialogs;
import com.ixtafen.guoj.canvas.widget.AdShowTracker;
import com.ixtafen.guoj.canvas.widget.BrushEnum;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

/**
 * Also acts as the canvas listener, so playback progress, play state and menu-visibility queries
 * from PaintingCanvas arrive here.
 */
public class PaintingActivity extends BaseActivity implements View.OnTouchListener, PaintingCanvas.PaintingCanvasListener {
    private PaintingCanvas paintingCanvas;
    private PopupWindow brushListPopup;
    private PopupWindow arrowPopup;

    private ImageView speedButton;
    private ImageView playPauseButton;
    private View playArea;
    private ProgressBar playProgress;

    private View menuView;
    private String previousBrushName;
    private float menuOffset;
    private float penTop;
    private boolean isDrawInPic;
    private boolean finishOnCancel;
    private boolean isPlayMode;

    private boolean hasPendingSave = false;

    private ProgressDialog progressDialog;

    private ValueAnimator menuAnimator;
    private boolean menuHidden;
    private boolean adHidden;

    /**
     * Created only after the first layout pass, because its constructor reads the pen button's
     * size; it stays null until then.
     */
    BrushDragListener brushDragListener;
    private int lastClickId;

    /**
     * Coming back to this screen shows the "main" interstitial unless the app is ad-free or
     * another ad is already on screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!AppConfig.adRemoved && !AdShowTracker.isAdShowing()) {
            SDKAgent.showInterstitial(this, "main");
        }
    }

    /**
     * Binds the views and reads the "isPlayMode" and "myWork" extras; the layout-dependent setup
     * runs later in a Runnable posted to the canvas.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_work);

        SDKAgent.onCreate(this);

        paintingCanvas = findViewById(R.id.painting_canvas);
        speedButton = findViewById(R.id.speed);
        playPauseButton = findViewById(R.id.play_pause);
        playArea = findViewById(R.id.play_area);
        playProgress = findViewById(R.id.play_progress);
        paintingCanvas.setListener(this);
        menuView = findViewById(R.id.menu);
        menuView.setOnTouchListener(this);
        findViewById(R.id.pull).setOnTouchListener(this);
        previousBrushName = paintingCanvas.getBrushName();
        updateAdVisibility();

        Intent intent = getIntent();
        isPlayMode = intent.getBooleanExtra("isPlayMode", false);

        final String myWork = intent.getStringExtra("myWork");
        // Posted so it runs after the first layout, when getMeasuredHeight, getHeight and getTop
        // return real sizes instead of 0.
        paintingCanvas.post(new Runnable() {
            @Override
            public void run() {
                brushDragListener = new BrushDragListener();
                LinearLayout opIcons = findViewById(R.id.op_icons);
                // Expects op_icons to have at least seven children; each one gets the drag-preview
                // touch listener.
                for (int i = 0; i < 7; i++) {
                    opIcons.getChildAt(i).setOnTouchListener(brushDragListener);
                }

                // In play mode the menu is pushed far off screen and message 0 starts playback
                // after 500 ms, giving the painting time to load; the brush popups are never built
                // in this mode.
                if (isPlayMode) {
                    menuView.setTranslationY(10000);
                    handler.sendEmptyMessageDelayed(0, 500);
                } else {
                    createBrushPopups();
                    // A new work (no "myWork") launched with "isDrawInPic" goes straight to the
                    // album, and cancelling that pick closes the screen because finishOnCancel is
                    // set.
                    if (myWork == null) {
                        isDrawInPic = getIntent().getBooleanExtra("isDrawInPic", false);
                        if (isDrawInPic) {
                            finishOnCancel = true;
                            openAlbum();
                        }
                    }
                }
                menuHidden = false;

                // Starts the playback bar shifted down by its own height, which is fully out of
                // view, matching menuHidden being false.
                playArea.setTranslationY(playArea.getMeasuredHeight());
                playArea.requestLayout();

                penTop = findViewById(R.id.pen).getTop();
                menuOffset = menuView.getHeight() - findViewById(R.id.pen).getTop();

                if (myWork != null) {
                    loadPainting(myWork);
                    if (isPlayMode) {
                        paintingCanvas.hideMainView();
                    }
                }
            }
        });

        // The entry interstitial is skipped in play mode and when AppConfig.beforePlayAdDisabled
        // is set.
        if (!isPlayMode && !AppConfig.adRemoved && !AppConfig.beforePlayAdDisabled && !AdShowTracker.isAdShowing()) {
            SDKAgent.showInterstitial(this, "main");
        }
    }

    /**
     * The banner container is shown only when both shouldShowAd() is true and the app is not
     * ad-free; adHidden mirrors the result.
     */
    private void updateAdVisibility() {
        View adContainer = findViewById(R.id.adv);
        if (shouldShowAd() && !AppConfig.adRemoved) {
            adContainer.setVisibility(View.VISIBLE);
            adHidden = false;
        } else {
            adHidden = true;
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the serialized work from files/<name>/myPainting. A MyPainting is used as is, while
     * the older PaintingData and PaintingDraft forms are converted and written back, so later
     * loads take the first branch.
     */
    private void loadPainting(String name) {
        String path = getFilesDir().getAbsolutePath() + File.separator + name + File.separator + "myPainting";
        Serializable obj = FileUtil.readSerializable(path);
        MyPainting myPainting = null;
        if (obj instanceof MyPainting) {
            myPainting = (MyPainting) obj;
            Log.i("PaintingActivity", "loadPainting: MyPainting");
        } else if (obj instanceof PaintingData) {
            myPainting = FileUtil.toMyPainting((PaintingData) obj);
            FileUtil.writeSerializable(myPainting, path);
        } else if (obj instanceof PaintingDraft) {
            myPainting = FileUtil.toMyPainting((PaintingDraft) obj);
            FileUtil.writeSerializable(myPainting, path);
        }
        // A null result means the stored work could not be used; a draw-in-photo work then asks
        // for a new photo instead of loading.
        if (myPainting == null) {//defected file and etc.
            isDrawInPic = getIntent().getBooleanExtra("isDrawInPic", false);
            if (isDrawInPic) {
                openAlbum();
            }
        } else {
            paintingCanvas.setPainting(myPainting);
            // Photo-based works take their background through saveBackground, and plain works take
            // the stored colour; in both cases the strokes image comes from
            // files/images/<name>.png.
            if (myPainting.isDrawInPic()) {
                paintingCanvas.saveBackground();
            } else {
                paintingCanvas.setBackgroundColor(myPainting.getColor(), false);
            }
            paintingCanvas.loadImage(getFilesDir().getAbsolutePath() + File.separator + "images" + File.separator + name + ".png");
        }
    }

    /**
     * Returning false consumes nothing, so touches on the menu and the pull handle still reach
     * those views' own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onProgressChanged(int p) {
        playProgress.setProgress(p);
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        playPauseButton.setImageDrawable(getResources().getDrawable(isPlaying ? R.drawable.btn_pause : R.drawable.btn_play));
    }

    /**
     * Called by the canvas. With isAnim false only the playback bar moves and the menu's
     * translation is left alone. Each call flips menuHidden, so calls alternate between revealing
     * and hiding the bar. A call made while an animation is running is ignored.
     */
    @Override
    public void hideMenuIfIdle() {
        if (menuAnimator == null || !menuAnimator.isRunning()) {
            animateMenu(false);
        }
    }

    /**
     * Busy means play mode, the menu being slid down by exactly its full height, or an animation
     * still in progress.
     */
    @Override
    public boolean isMenuBusy() {
        return isPlayMode || menuView.getTranslationY() == menuView.getHeight() || (menuAnimator != null && menuAnimator.isRunning());
    }

    @Override
    public void onCanvasReset() {
    }

    /**
     * One animator value runs from the progress already made up to length = playArea height +
     * (menu height when isAnim, else 0). The first part of that range moves one view and the rest
     * moves the other. With menu 200 and bar 100 both at rest, hiding the menu runs 0 to 300: the
     * menu translates 0 to 200, then the bar goes from 100 to 0.
     */
    private void animateMenu(boolean isAnim) {
        int showPart = isAnim ? menuView.getHeight() : 0;
        int hiddenPart = playArea.getHeight();
        if (menuAnimator != null && menuAnimator.isRunning()) {
            menuAnimator.removeAllListeners();
            menuAnimator.cancel();
        }
        // When isAnim is false startYValue stays 0, so the menu's current offset plays no part in
        // the progress sum.
        float startYValue = 0;
        if (isAnim) {
            startYValue = menuView.getTranslationY();
        }
        float endYValue = playArea.getTranslationY();
        int animTime = isAnim ? 500 : 200;
        float animLength;
        // animLength adds up how far the two views have already moved toward the target. Showing a
        // menu that is fully down (start 200) with the bar fully up (end 0) gives 200 - 200 + 0 =
        // 0, meaning a full run.
        if (menuHidden) {
            animLength = showPart - startYValue + endYValue;
        } else {
            animLength = hiddenPart - endYValue + startYValue;
        }
        // Example: if half the way is already travelled (animLength 150 of 300), the 500 ms
        // duration becomes 500 * 150 / 300 = 250 ms.
        final float length = hiddenPart + showPart;
        // Shorten the duration by the part of the way already travelled
        animTime = (int) (animTime * (length - animLength) / length);
        // The state is captured before menuHidden flips, because the listeners below need to know
        // the direction this run was started for.
        final boolean viewIsHidden = menuHidden;
        menuHidden = !menuHidden;
        // Starting at animLength instead of 0 continues a cancelled run from where it stopped,
        // with no jump.
        menuAnimator = ValueAnimator.ofFloat(animLength, length);
        menuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animValue = (float) animation.getAnimatedValue();
                // When showing the menu, the bar slides out first (values 0 to hiddenPart), then
                // the menu rises as length - value goes from showPart to 0.
                if (viewIsHidden) {
                    if (animValue <= hiddenPart) {
                        playArea.setTranslationY(animValue);
                        playArea.requestLayout();
                    }
                    if (isAnim && animValue >= hiddenPart) {
                        menuView.setTranslationY(hiddenPart + showPart - animValue);
                        menuView.requestLayout();
                    }
                } else {
                    // When hiding the menu, it slides down first (values 0 to showPart), then the
                    // bar rises as length - value goes from hiddenPart to 0.
                    if (isAnim && animValue <= showPart) {
                        menuView.setTranslationY(animValue);
                        menuView.requestLayout();
                    }
                    if (animValue >= showPart) {
                        playArea.setTranslationY(hiddenPart + showPart - animValue);
                        playArea.requestLayout();
                    }
                }
            }
        });
        menuAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End positions are set exactly here, because update frames may stop just short of
                // the limits.
                if (viewIsHidden) {
                    playArea.setTranslationY(hiddenPart);
                    if (isAnim) {
                        menuView.setTranslationY(0);
                    }
                } else {
                    playArea.setTranslationY(0);
                    if (isAnim) {
                        menuView.setTranslationY(showPart);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // animTime can reach 0 when the views are already at their target, and the run then ends
        // at once.
        menuAnimator.setDuration(animTime);
        menuAnimator.start();
    }

    /**
     * Handler for the editing menu buttons.
     */
    public void onClick(View v) {
        lastClickId = 0;
        switch (v.getId()) {
            case R.id.undo:
                MobclickAgent.onEvent(this, "painting_undo");
                paintingCanvas.undo();
                break;
            case R.id.redo:
                MobclickAgent.onEvent(this, "painting_redo");
                paintingCanvas.redo();
                break;
            // An empty canvas is reset at once, with a new random background colour or a new
            // photo; a canvas with content asks first through a dialog.
            case R.id.paper:
                MobclickAgent.onEvent(this, "painting_paper");
                if (paintingCanvas.hasContent()) {
                    showNewCanvasDialog();
                } else {
                    if (isDrawInPic) {
                        openAlbum();
                    } else {
                        int backgroundColor = ColorUtil.randomPalette10Color();
                        paintingCanvas.setBackgroundColor(backgroundColor, true);
                    }
                    paintingCanvas.reset();
                }
                break;
            // While the eraser is active, the pen button switches back to the brush used before
            // it, and only otherwise does it open the brush list.
            case R.id.pen:
                MobclickAgent.onEvent(this, "painting_pen");
                if (paintingCanvas.getBrushName().equals(Eraser.class.getName())) {
                    paintingCanvas.setBrushName(previousBrushName);
                } else {
                    showPenPopup();
                }
                break;
            // Only the first switch to the eraser records previousBrushName, so a second press
            // never stores the eraser as the brush to return to.
            case R.id.eraser:
                MobclickAgent.onEvent(this, "painting_eraser");
                if (paintingCanvas.hasContent()) {
                    if (!paintingCanvas.getBrushName().equals(Eraser.class.getName())) {
                        previousBrushName = paintingCanvas.getBrushName();
                        paintingCanvas.setBrushName(Eraser.class.getName());
                    }
                }
                break;
            // Setting menuHidden false makes animateMenu take the hide-menu direction, sliding the
            // menu down and the playback bar up.
            case R.id.play:
                MobclickAgent.onEvent(this, "painting_play");
                paintingCanvas.togglePlayback();
                menuHidden = false;
                animateMenu(true);
                break;
            case R.id.save:
                MobclickAgent.onEvent(this, "painting_save");
                if (paintingCanvas.hasContent()) {
                    saveWork(true);
                }
                break;
        }
    }

    /**
     * The neutral button discards the work and starts a fresh canvas, the positive one saves
     * without the share screen (message 2 then resets), and the negative one only logs.
     */
    public void showNewCanvasDialog() {
        CustomAdDialogView.DialogClickListener l = new CustomAdDialogView.DialogClickListener() {
            @Override
            public void onClick(int position) {
                switch (position) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        MobclickAgent.onEvent(PaintingActivity.this, "paper_not_save");
                        if (isDrawInPic) {
                            openAlbum();
                        } else {
                            int backgroundColor = ColorUtil.randomPalette10Color();
                            paintingCanvas.setBackgroundColor(backgroundColor, true);
                        }
                        paintingCanvas.reset();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        MobclickAgent.onEvent(PaintingActivity.this, "paper_save");
                        saveWork(false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        MobclickAgent.onEvent(PaintingActivity.this, "paper_cancel");
                        break;
                }
            }
        };
        CustomAdDialogView dialog = new CustomAdDialogView(this, findViewById(R.id.root_canvas));
        dialog.setTitle(R.string.clear);//标题
        dialog.setMessage(R.string.new_canvas_save);//描述
        dialog.setPositiveText(R.string.save);
        dialog.setNeutralText(R.string.not_save);
        dialog.setNegativeText(R.string.cancel);
        dialog.setClickListener(l);
        dialog.setActivity(this);
        dialog.show();//展示
    }

    /**
     * Clicking a brush whose index is 5 or more while AppConfig.showLock is set brings up the
     * unlock dialog instead of selecting it. Brushes 0 to 4 match before the lock check is ever
     * reached.
     */
    public void onChangeBrush(View v) {
        BrushEnum[] brushes = BrushEnum.values();
        brushListPopup.dismiss();

        for (int i = 0; i < brushes.length; i++) {
            // Reached only when no earlier brush matched the clicked id, so a locked index is
            // never selected here.
            if (AppConfig.showLock && i >= 5) {
                new UnlockDialogs.UnlockDialogBuilder(this)
                        .setListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Accepting clears the lock both in preferences and in
                                    // AppConfig, hides every lock badge in the popup, then opens
                                    // AppConfig.unlockAppLink.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Prefs.putBoolean(PaintingActivity.this, "showLock", false);
                                        AppConfig.showLock = false;
                                        View contentView = brushListPopup.getContentView();
                                        for (int j = 0; j < brushes.length; j++) {
                                            View view = contentView.findViewById(brushes[j].getResId());
                                            View lockView = view.findViewById(R.id.lock);
                                            lockView.setVisibility(View.INVISIBLE);
                                        }
                                        AppLinks.openLink(PaintingActivity.this, AppConfig.unlockAppLink);
                                        break;
                                    }
                                    default:
                                        dialog.dismiss();
                                }
                            }
                        })
                        .show();
                break;
            }

            // Brush item views got their ids from BrushEnum.getResId in createBrushPopups, so the
            // clicked view's id picks out the enum entry.
            if (brushes[i].getResId() == v.getId()) {
                paintingCanvas.setBrushName(brushes[i].getClsName());
                MobclickAgent.onEvent(this, brushes[i].getUmengId());
                break;
            }
        }
    }

    /**
     * Handler for the playback bar buttons.
     */
    public void onPlayOp(View v) {
        switch (v.getId()) {
            case R.id.speed:
                cycleSpeed();
                MobclickAgent.onEvent(this, "play_speed");
                break;
            case R.id.play_pause:
                paintingCanvas.togglePlayback();
                MobclickAgent.onEvent(this, "play_pause");
                break;
            // Stopping in play mode closes the screen. Otherwise menuHidden true makes animateMenu
            // bring the menu back up and slide the playback bar away.
            case R.id.stop:
                MobclickAgent.onEvent(this, "play_exit");
                paintingCanvas.stopPlayback();
                if (isPlayMode) {
                    finish();
                } else {
                    menuHidden = true;
                    animateMenu(true);
                }
                break;
        }
    }

    /**
     * Speed steps cycle through 1, 2, 4 and 8, and the icon changes to match. Example: speed 4
     * gives rate 2, then 3, so the speed becomes 8 and the icon becomes btn_fast_4.
     */
    private void cycleSpeed() {
        int[] speeds = new int[]{R.drawable.btn_fast_1, R.drawable.btn_fast_2, R.drawable.btn_fast_3, R.drawable.btn_fast_4};
        int rate = 0;
        // speed >> i == 1 holds when speed lies in [2^i, 2^(i+1)); a speed outside 1 to 15 leaves
        // rate 0 and moves on to 2.
        for (int i = 0; i < 4; i++) {
            if (paintingCanvas.getSpeed() >> i == 1) {
                rate = i;
                break;
            }
        }
        // After 8 (rate 3) the step wraps to rate 0, which is speed 1.
        rate++;
        if (rate == 4) {
            rate = 0;
        }
        speedButton.setImageDrawable(getResources().getDrawable(speeds[rate]));
        paintingCanvas.setSpeed(1 << rate);
    }

    /**
     * Back works through the layers in order: an open custom dialog, then play mode, then the
     * playback bar, then unsaved content.
     */
    @Override
    public void onBackPressed() {
        final View view = findViewById(R.id.custom_ad_dialog_view);
        if (view != null) {
            ((CustomAdDialogView) view).dismiss();//返回 dismiss
        } else if (isPlayMode) {
            paintingCanvas.stopPlayback();
            finish();
        } else {
            // A nonzero menu offset means the playback bar is showing, so Back stops playback and
            // restores the menu instead of leaving.
            if (menuView.getTranslationY() != 0) {
                paintingCanvas.stopPlayback();
                menuHidden = true;
                animateMenu(true);
            } else if (paintingCanvas.hasContent()) {
                CustomAdDialogView.DialogClickListener l = new CustomAdDialogView.DialogClickListener() {
                    @Override
                    public void onClick(int position) {
                        switch (position) {
                            case DialogInterface.BUTTON_NEUTRAL://不保存
                                MobclickAgent.onEvent(PaintingActivity.this, "exit_not_save");
                                // Each call to shouldShowEvaluate advances the stored counter,
                                // so the result is requested only once, when leaving without
                                // saving.
                                returnToMain(shouldShowEvaluate());//assign evaluate
                                break;
                            case DialogInterface.BUTTON_NEGATIVE://取消
                                MobclickAgent.onEvent(PaintingActivity.this, "exit_cancel");
                                break;
                            case DialogInterface.BUTTON_POSITIVE://保存
                                MobclickAgent.onEvent(PaintingActivity.this, "exit_save");
                                saveWork(true);
                                break;
                        }
                    }
                };
                CustomAdDialogView dialog = new CustomAdDialogView(PaintingActivity.this, findViewById(R.id.root_canvas));
                dialog.setTitle(R.string.exit);//标题
                dialog.setMessage(R.string.new_canvas_save);//描述
                dialog.setPositiveText(R.string.save);
                dialog.setNeutralText(R.string.not_save);
                dialog.setNegativeText(R.string.cancel);
                dialog.setClickListener(l);
                dialog.setActivity(this);
                dialog.show();//展示
            } else {
                // An empty canvas leaves at once and passes no "evaluate" extra, so the counter is
                // not advanced.
                returnToMain(null);
            }
        }
    }//end onBackPressed

    /**
     * Builds the arrow popup and the brush list popup once; showPenPopup only positions them. Both
     * content views are measured here so their heights are known before they are first shown.
     */
    private void createBrushPopups() {
        ImageView arrowImg = new ImageView(this);
        arrowImg.setImageResource(R.drawable.arrow);
        // Measuring with 0 (an unspecified spec) gives the arrow image's natural size, which
        // showPenPopup uses to place it just above the menu.
        arrowImg.measure(0, 0);
        arrowPopup = new PopupWindow(arrowImg, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        View brushPopupView = LayoutInflater.from(this).inflate(R.layout.pens_pop_window, null);
        LinearLayout linearLayout = brushPopupView.findViewById(R.id.pop_linear);
        // The negative 6dp side padding lets the brush items run past the popup's edges.
        linearLayout.setPadding((int) -getResources().getDimension(R.dimen.dimen_6dp), 0, (int) -getResources().getDimension(R.dimen.dimen_6dp), 0);
        BrushEnum[] brushes = BrushEnum.values();
        for (int i = 0; i < brushes.length; i++) {
            View brush = getLayoutInflater().inflate(R.layout.brush_img_item, linearLayout, false);
            ((ImageView) brush.findViewById(R.id.ic_brush)).setImageResource(brushes[i].getDrawableId());
            brush.setId(brushes[i].getResId());
            // Index 5 and above get the lock badge, using the same threshold that onChangeBrush
            // enforces.
            if (AppConfig.showLock && i >= 5) {
                brush.findViewById(R.id.lock).setVisibility(View.VISIBLE);
            }
            linearLayout.addView(brush);
        }
        brushPopupView.measure(0, 0);
        brushListPopup = new PopupWindow(brushPopupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        brushListPopup.setOutsideTouchable(true);
        // The background drawable, together with setOutsideTouchable, lets a touch outside close
        // the list; the dismiss listener then also closes the arrow.
        brushListPopup.setBackgroundDrawable(new BitmapDrawable());
        brushListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowPopup.dismiss();
            }
        });
    }

    /**
     * Both popups are placed so their bottoms line up with the top of menu_parent. The arrow's x
     * is the pen's centre minus half the canvas width. Example: pen left 300, width 100, canvas
     * 1080 gives 300 + (100 - 1080) / 2 = -190, the pen centre's offset from the canvas middle.
     */
    private void showPenPopup() {
        View penButton = findViewById(R.id.pen);
        View menuParent = findViewById(R.id.menu_parent);
        arrowPopup.showAtLocation(penButton, Gravity.TOP,
                penButton.getLeft() + (penButton.getWidth() - paintingCanvas.getWidth()) / 2,
                menuParent.getTop() - arrowPopup.getContentView().getMeasuredHeight());
        brushListPopup.showAtLocation(penButton, Gravity.TOP,
                0,
                menuParent.getTop() - brushListPopup.getContentView().getMeasuredHeight());
    }

    /**
     * Opens the single-image picker with request code 0, without the camera option, and only when
     * storage permission is already held.
     */
    public void openAlbum() {
        if (PermissionHelper.hasStoragePermission(this)) {
            MultiImageSelector.create().showCamera(false).count(1).single().start(this, 0);
            Log.i("PaintingActivity", "openAlbum: ");
        }
    }

    /**
     * Request code 1 is the storage permission request. A grant opens the picker, and a denial
     * shows a toast and closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MultiImageSelector.create().showCamera(false).count(1).single().start(this, 0);
            } else {
                Toast.makeText(this, getString(R.string.fail_SD), Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.main_activity_in_enter, R.anim.anim_activity_in_exit);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the non-cancelable progress dialog and saves on a worker thread. With share set it
     * opens SaveDialogActivity (request 1), whose result dismisses the dialog. Otherwise message 2
     * resets the canvas and dismisses it.
     */
    private void saveWork(final boolean share) {
        // The dialog is created once and reused by the photo-loading path in onActivityResult.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(R.string.save_painting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                paintingCanvas.save();
                if (share) {
                    Intent intent = new Intent(PaintingActivity.this, SaveDialogActivity.class);
                    // The saved image path files/images/<paintingName>.png is the same one
                    // loadPainting reads.
                    String file = getFilesDir().getAbsolutePath() + File.separator + "images" + File.separator + paintingCanvas.getPaintingName() + ".png";
                    intent.putExtra("url", file);
                    intent.putExtra("evaluate", shouldShowEvaluate());//assign evaluate
                    intent.putExtra("isShare", false);
                    startActivityForResult(intent, 1);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * Runs on the thread that built the activity. Code 0 starts playback, code 1 applies a freshly
     * saved photo background, code 2 finishes a save without sharing, and code 3 reports a photo
     * that could not be decoded. Codes 1 to 3 also close the progress dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    paintingCanvas.togglePlayback();
                    break;
                case 1:
                    // If saveBackground returns false the user is told and sent back to the album
                    // to choose another photo.
                    if (!paintingCanvas.saveBackground()) {
                        Toast.makeText(PaintingActivity.this, R.string.error_resouces, Toast.LENGTH_SHORT).show();
                        openAlbum();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 2:
                    paintingCanvas.reset();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 3:
                    Toast.makeText(PaintingActivity.this, R.string.error_resouces, Toast.LENGTH_SHORT).show();
                    openAlbum();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Request code 0 is the image picker and request code 1 is SaveDialogActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PaintingActivity", "onActivityResult: ");
        // A cancelled pick closes the screen only while finishOnCancel is set, which holds only
        // for the first pick of a new draw-in-photo work.
        if (resultCode != RESULT_OK) {
            if (requestCode == 0 && finishOnCancel) {
                finish();
                overridePendingTransition(R.anim.main_activity_in_enter, R.anim.anim_activity_in_exit);
                isPickingImage = false;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }
        switch (requestCode) {
            case 0:
                isPickingImage = false;
                // The picker returns the chosen paths under "select_result"; only the first entry
                // is used, since the picker allows a single image.
                final List<String> selectedPaths = data.getStringArrayListExtra("select_result");
                if ((selectedPaths.get(0) == null || !new File(selectedPaths.get(0)).exists())
                        && requestCode == 0 && finishOnCancel) {
                    finish();
                    overridePendingTransition(R.anim.main_activity_in_enter, R.anim.anim_activity_in_exit);
                    return;
                }
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setMessage(getString(R.string.load_bg_img));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Posted so the pen measurements are taken again after the next layout pass.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        penTop = findViewById(R.id.pen).getTop();
                        menuOffset = menuView.getHeight() - findViewById(R.id.pen).getTop();
                    }
                });
                // Cleared here, so any later cancelled pick keeps the current work open.
                finishOnCancel = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The decoded photo is stored as files/<paintingName>/background, and the
                        // directory is created on first use.
                        File backgroundDir = new File(getFilesDir().getAbsolutePath() + File.separator + paintingCanvas.getPaintingName());
                        if (!backgroundDir.exists()) {
                            backgroundDir.mkdirs();
                        }
                        Point point = new Point();
                        getWindow().getWindowManager().getDefaultDisplay().getSize(point);
                        Bitmap initBg = BitmapUtils.decodeBitmap(selectedPaths.get(0), point.x, point.y);
                        // Waits on this worker thread until the canvas has been laid out, because
                        // the scale target is the canvas size and not the screen size.
                        while (paintingCanvas.getWidth() == 0) {
                            SystemClock.sleep(20);
                        }
                        // A null result, from decoding or scaling, is reported as code 3;
                        // otherwise the file is written and code 1 applies it on the handler's
                        // thread.
                        initBg = BitmapUtils.scaleBitmap(initBg, paintingCanvas.getWidth(), paintingCanvas.getHeight());
                        if (initBg == null) {
                            handler.sendEmptyMessage(3);
                        } else {
                            BitmapUtils.saveBitmap(initBg, new File(backgroundDir, "background"));
                            handler.sendEmptyMessage(1);
                        }
                    }
                }).start();
                break;
            // Result from the save screen; "isAgain", which defaults to true, starts a new canvas,
            // and false goes back to MainActivity.
            case 1:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                boolean again = data.getBooleanExtra("isAgain", true);
                if (again) {
                    paintingCanvas.reset();
                } else {
                    returnToMain(null);
                }
                break;
        }
    }

    /**
     * The canvas is released before the framework tears down the activity.
     */
    @Override
    protected void onDestroy() {
        paintingCanvas.release();
        super.onDestroy();
    }

    /**
     * Shows an enlarged copy of a menu icon in a separate window while the icon is pressed, and
     * hides the real icon until the finger lifts or slides off.
     */
    private class BrushDragListener implements View.OnTouchListener {
        WindowManager.LayoutParams lp;
        ImageView view = new ImageView(PaintingActivity.this);
        int yOffset;
        int xOffset;
        int screenHeight;

        /**
         * Runs inside the posted layout Runnable, so the pen size is real. The preview is 1.5
         * times the pen size, and the quarter-size offsets centre it over the pressed icon.
         */
        public BrushDragListener() {
            View v = findViewById(R.id.pen);
            xOffset = v.getWidth() / 4;
            yOffset = v.getHeight() / 4;
            // With BOTTOM gravity lp.y counts up from the bottom edge, so the display height is
            // used to turn a top-based screen y into a bottom-based one.
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            lp = new WindowManager.LayoutParams(v.getWidth() * 3 / 2, v.getHeight() * 3 / 2, 0, 0, PixelFormat.TRANSLUCENT);
            lp.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Example: screen height 1920, icon top 1700, height 100 gives lp.y = 1920 - 1700
                // - 100 - 25 = 95, so the 150-high preview spans 1675 to 1825 around the icon's
                // 1700 to 1800.
                case MotionEvent.ACTION_DOWN:
                    int[] loc = new int[2];
                    v.getLocationOnScreen(loc);
                    int x = loc[0];
                    int y = loc[1];
                    Drawable drawable = ((ImageView) v).getDrawable();
                    view.setImageDrawable(drawable);
                    lp.x = x - xOffset;
                    lp.y = screenHeight - y - v.getHeight() - yOffset;
                    // addView throws if the preview is still attached from an earlier press, and
                    // that case is only logged.
                    try {
                        getWindowManager().addView(view, lp);
                    } catch (Exception e) {
                        Log.i("PaintingActivity", "onTouch: has already been added to the window manager");
                    }
                    v.setVisibility(View.INVISIBLE);
                    break;
                // Moving within the icon keeps the preview. Leaving it falls through to the
                // ACTION_UP branch, which restores the icon just as lifting the finger would.
                case MotionEvent.ACTION_MOVE:
                    if (TouchUtil.isTouchInside(v, event)) {
                        break;
                    }
                case MotionEvent.ACTION_UP:
                    // The visibility check makes sure the preview is removed only once per press,
                    // even after a move-out already ended it.
                    if (v.getVisibility() == View.INVISIBLE) {
                        v.setVisibility(View.VISIBLE);
                        removeDragView();
                    }
                    break;
            }
            // Returning false lets the icon still get its normal click handling.
            return false;
        }

        /**
         * Removing a view that is not attached throws, and that case is logged and ignored.
         */
        public void removeDragView() {
            try {
                getWindowManager().removeView(view);
            } catch (Exception e) {
                Log.i("PaintingActivity", "removeDragView: not attached to window manager");
            }
        }
    }

    /**
     * Increments the saved counter and reports whether it has just reached 3, 6, 12, 24, 48 or 96.
     */
    private boolean shouldShowEvaluate() {
        // The counter lives in preferences, so it keeps counting across launches.
        int click = Prefs.getInt(this, "counter", 0);
        click++;
        Prefs.putInt(this, "counter", click);

        // Past 96 the counter never matches again, so from then on this always returns false.
        for (int i = 0; i < 6; i++) {
            if (click == (3 << i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null evaluate leaves out the "evaluate" extra entirely instead of sending false.
     */
    private void returnToMain(Boolean evaluate) {
        Intent intent = new Intent(PaintingActivity.this, MainActivity.class);
        Log.i("PaintingActivity", "returnToMain: "+evaluate);
        if (evaluate != null) {
            intent.putExtra("evaluate", evaluate);//assign evaluate
        }
        startActivity(intent);
        overridePendingTransition(R.anim.main_activity_in_enter, R.anim.anim_activity_in_exit);
    }
}
