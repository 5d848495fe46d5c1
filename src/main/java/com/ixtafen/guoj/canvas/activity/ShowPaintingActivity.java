/*
 * Full-screen pager over the painting paths in the "list" extra, opening at the "selected" index
 * with a 1-based "n/total" counter. position follows the current page and tells the delete, edit,
 * replay, share and save buttons which painting to act on. A confirmed delete removes the path
 * from the list and deletes the painting's png and its work directory. Finishing returns the
 * remaining list so MyWorksActivity can refresh its grid.
 */
package com.ixtafen.guoj.canvas.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.sdk.SDKAgent;
import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.utils.FileUtil;
import com.ixtafen.guoj.canvas.utils.PermissionHelper;
import com.ixtafen.guoj.canvas.view.CustomAdDialogView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShowPaintingActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Index of the page on screen. onPageSelected updates it, and every button action reads it.
     */
    private int position;
    private ViewPager viewPager;
    private TextView counterView;
    private List<String> paths;
    private PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_painting);
        SDKAgent.onCreate(this);
        viewPager = findViewById(R.id.viewpager);
        counterView = findViewById(R.id.counter);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.replay).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        setupPager();
    }

    private void setupPager() {
        position = getIntent().getIntExtra("selected", 0);
        paths = getIntent().getStringArrayListExtra("list");
        if (paths == null || paths.size() == 0 || position >= paths.size()) {
            finish();
        }
        pagerAdapter = new PaintingPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(position);
        viewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        counterView.setText((position + 1) + "/" + paths.size());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete:
                MobclickAgent.onEvent(this, "show_delete");
                CustomAdDialogView.DialogClickListener listener = new CustomAdDialogView.DialogClickListener() {
                    @Override
                    public void onClick(int button) {
                        // Only the positive button deletes. The negative button just closes the
                        // dialog.
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            deleteCurrent();
                        }
                    }
                };
                CustomAdDialogView dialog = new CustomAdDialogView(this, findViewById(R.id.root));
                dialog.setMessage(R.string.confirm_delete_msg);
                dialog.setPositiveText(R.string.delete);
                dialog.setNegativeText(R.string.cancel);
                dialog.setClickListener(listener);
                dialog.setActivity(this);
                dialog.show();
                break;
            case R.id.edit:
            case R.id.replay:
                MobclickAgent.onEvent(this, view.getId() == R.id.replay ? "show_play" : "show_edit");
                Intent intent = new Intent(this, PaintingActivity.class);
                intent.putExtra("isPlayMode", view.getId() == R.id.replay);
                File file = new File(paths.get(position));
                String name = file.getName();
                // The work name is the file name up to its first dot, so "abc.png" gives "abc".
                // This is the same name as the work's directory under getFilesDir().
                intent.putExtra("myWork", name.substring(0, name.indexOf('.')));
                startActivity(intent);
                break;
            case R.id.share:
                MobclickAgent.onEvent(this, "show_share");
                Intent intent2 = new Intent(this, SaveDialogActivity.class);
                intent2.putExtra("url", paths.get(position));
                intent2.putExtra("isShare", true);
                // Started without a request code, so any change made there does not come back as a
                // result.
                startActivity(intent2);
                break;
            case R.id.save:
                MobclickAgent.onEvent(this, "show_save");
                if (PermissionHelper.checkStoragePermission(this)) {
                    FileUtil.saveImageToGallery(this, paths.get(position), true);
                    Toast.makeText(this, getString(R.string.success_save), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileUtil.saveImageToGallery(this, paths.get(position), true);
                Toast.makeText(this, getString(R.string.success_save), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.fail_save), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        View dialogView = findViewById(R.id.custom_ad_dialog_view);
        // If the confirm dialog view is present in the layout, back closes the dialog instead of
        // leaving the screen.
        if (dialogView != null) {
            ((CustomAdDialogView) dialogView).dismiss();
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // An empty list is left out of the result, so the caller reads null and shows its empty
        // view.
        if (paths != null && paths.size() > 0)
            intent.putStringArrayListExtra("list", (ArrayList<String>) paths);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void deleteCurrent() {
        // The list entry is removed and the pager refreshed before the files are deleted. The
        // counter keeps the same index against the new total.
        String path = paths.get(position);
        paths.remove(position);
        counterView.setText((position + 1) + "/" + paths.size());
        pagerAdapter.notifyDataSetChanged();
        File file = new File(path);
        String fileName = file.getName();
        String name = fileName.substring(0, fileName.indexOf('.'));

        // Clears only the direct children of the work directory. File.delete removes a directory
        // only when it is empty.
        File workDir = new File(getFilesDir(), name);
        File[] files = workDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        workDir.delete();
        file.delete();
        // Deleting the last painting leaves nothing to show, so the screen returns its result
        // right away.
        if (paths.size() == 0)
            finishWithResult();
    }

    @Override
    public void onPageSelected(int i) {
        counterView.setText((i + 1) + "/" + paths.size());
        this.position = i;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    protected boolean isAdAllowed() {
        return false;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    private class PaintingPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page after
            // notifyDataSetChanged, so the deleted painting's page goes away.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(ShowPaintingActivity.this);
            // Each page decodes the full png at its stored size.
            view.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
            container.addView(view);
            return view;
        }
    }
}
