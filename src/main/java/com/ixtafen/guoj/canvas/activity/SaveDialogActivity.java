/*
 * Post-save screen that previews the png named by the "url" extra and offers sharing, saving to
 * the gallery, going home or painting again. The extras choose the mode: "isShare" hides the save
 * row, "evaluate" opens a rating dialog once the root is attached, and otherwise an interstitial
 * may be shown. After the first layout pass, renderPreview sizes the preview to the screen's
 * aspect ratio and gives the root a rounded, image-filled background. The home, again and back
 * actions finish with RESULT_OK and an "isAgain" flag for the caller.
 */
package com.ixtafen.guoj.canvas.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ew.sdk.SDKAgent;
import com.ixtafen.guoj.canvas.AppConfig;
import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.utils.FileUtil;
import com.ixtafen.guoj.canvas.utils.PermissionHelper;
import com.ixtafen.guoj.canvas.view.EvaluateDialogs;
import com.ixtafen.guoj.canvas.widget.AdShowTracker;
import com.ixtafen.guoj.canvas.widget.FeedbackDialogListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class SaveDialogActivity extends BaseActivity implements View.OnClickListener {
    private FeedbackDialogListener feedbackListener;
    /**
     * Path from the "url" extra, used for the preview, for sharing and for the gallery copy.
     */
    private String savedPath;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_share_dialog);
        SDKAgent.onCreate(this);
        feedbackListener = new FeedbackDialogListener(this);
        if (getIntent().getBooleanExtra("isShare", false)) {
            findViewById(R.id.save_linear_layout).setVisibility(View.GONE);
        } else if (getIntent().getBooleanExtra("evaluate", false)) {
            // Posting to the root delays building the dialog until the view hierarchy is attached.
            findViewById(R.id.root).post(new Runnable() {
                @Override
                public void run() {
                    EvaluateDialogs.EvaluateDialogBuilder builder = new EvaluateDialogs.EvaluateDialogBuilder(SaveDialogActivity.this);
                    builder.setListener(feedbackListener);
                    builder.show();
                }
            });
        } else if (!AppConfig.adRemoved && !AppConfig.saveDialogAdDisabled && !AdShowTracker.isAdShowing()) {
                SDKAgent.showInterstitial(this,"main");
        }
        savedPath = getIntent().getStringExtra("url");
        File file = new File(savedPath);
        // A missing file ends the screen with RESULT_OK and a "result" extra, but the method keeps
        // running after finish().
        if (!file.exists()) {
            Intent intent = new Intent();
            intent.putExtra("result", 0);
            setResult(RESULT_OK, intent);
            finish();
        }
        // preview.getWidth() is 0 before layout, so rendering waits for the first layout pass. The
        // listener then removes itself so the rendering runs only once.
        findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                renderPreview();
                findViewById(R.id.root).getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void renderPreview() {
        View root = findViewById(R.id.root);
        ImageView preview = findViewById(R.id.preview);
        preview.setImageBitmap(BitmapFactory.decodeFile(savedPath));
        Point point = new Point();
        getWindow().getWindowManager().getDefaultDisplay().getSize(point);
        if (point.y < point.x) {
            int t = point.x;
            point.x = point.y;
            point.y = t;
        }
        int previewWidth = preview.getWidth();
        // Gives the preview the screen's long-to-short ratio. For example, a 600 px wide preview
        // on a 1080x1920 screen gets 600 * 1920 / 1080 = 1066. Multiplying first keeps integer
        // division from losing precision.
        int previewHeight = point.y * previewWidth / point.x;
        preview.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, previewHeight));

        // measure(0, 0) passes UNSPECIFIED for both sides, so the measured size is what the root's
        // content asks for, including the new preview height.
        root.measure(0, 0);
        int width = root.getMeasuredWidth();
        int height = root.getMeasuredHeight();
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0, 0, width, height);
        float radius = getResources().getDimension(R.dimen.dimen_6dp);
        // The round rect acts as a mask. With SRC_IN, the stretched bg bitmap keeps only the
        // pixels inside it, which gives the background rounded corners of radius dimen_6dp.
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, width, height), paint);
        root.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
    }

    private void setFullScreen() {
        // Full-screen mode is requested only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the same result as the "again" button.
        Intent intent = new Intent();
        intent.putExtra("isAgain", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected boolean isAdAllowed() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more:
                MobclickAgent.onEvent(this, "share_more");
                // With a null package, shareTo offers the chooser over every app that accepts the
                // intent.
                shareTo(null);
                break;
            case R.id.twi:
                MobclickAgent.onEvent(this, "share_twi");
                shareTo("com.twitter.android");
                break;
            case R.id.facebook:
                MobclickAgent.onEvent(this, "share_fb");
                shareTo("com.facebook.katana");
                break;
            case R.id.ins:
                MobclickAgent.onEvent(this, "share_ins");
                shareTo("com.instagram.android");
                break;
            case R.id.home:
            case R.id.again:
                // The home and again buttons share one exit path and differ only in the analytics
                // event and the "isAgain" value.
                MobclickAgent.onEvent(this, view.getId() == R.id.again ? "save_new" : "save_home");
                Intent intent = new Intent();
                intent.putExtra("isAgain", view.getId() == R.id.again);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.savetoablum:
                MobclickAgent.onEvent(this, "share_save");
                // If the permission check fails, nothing is saved here. onRequestPermissionsResult
                // repeats the save for request code 0 when the permission is granted.
                if (PermissionHelper.checkStoragePermission(this)) {
                    FileUtil.saveImageToGallery(this, savedPath, true);
                    Toast.makeText(this, getString(R.string.success_save), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void shareTo(String packageName) {
        boolean canShare = true;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // Shares a content Uri from the FileProvider authority in R.string.authorities instead of
        // a raw file path.
        Uri uri = FileProvider.getUriForFile(this, getResources().getString(R.string.authorities), new File(savedPath));
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // With a target package, share only if a matching app is installed
        if (packageName != null) {
            canShare = false;
            PackageManager pManager = getPackageManager();
            List<ResolveInfo> appList = pManager.queryIntentActivities(intent, 0);
            if (!appList.isEmpty()) {
                for (Iterator<ResolveInfo> iterator = appList.iterator(); iterator.hasNext();) {
                    ResolveInfo resolveInfo = iterator.next();
                    // Checks the lowercased package and activity names for the given fragment. The
                    // first match wins, and setPackage then limits the intent to that app.
                    if (resolveInfo.activityInfo.packageName.toLowerCase().contains(packageName) || resolveInfo.activityInfo.name.toLowerCase().contains(packageName)) {
                        canShare = true;
                        intent.setPackage(resolveInfo.activityInfo.packageName);
                        break;
                    }
                }
            }
        }
        // With no matching app, nothing happens and no message is shown. Even when a package is
        // set, the intent still goes through a chooser.
        if (canShare)
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_msg)));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled here. Any other code goes to the base class.
        if (requestCode == 0) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileUtil.saveImageToGallery(this, savedPath, true);
                Toast.makeText(this, getString(R.string.success_save), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.fail_save), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
