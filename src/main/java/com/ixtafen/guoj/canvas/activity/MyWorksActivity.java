/*
 * Shows the user's saved paintings as a two-column grid of thumbnails sized from the screen. A
 * background thread scans the app files directory and posts the sorted list of png paths to the
 * main thread through handler. The idle flag, set by scroll events, holds back thumbnail loading
 * while the grid is scrolling. Tapping a cell opens ShowPaintingActivity with the whole list, and
 * the list it returns replaces works.
 */
package com.ixtafen.guoj.canvas.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ew.sdk.SDKAgent;
import com.ixtafen.guoj.canvas.AppConfig;
import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.utils.ImageLoader;
import com.ixtafen.guoj.canvas.widget.AdShowTracker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyWorksActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private GridView gridView;
    private WorksAdapter adapter;
    private List<String> works;
    private ImageLoader imageLoader;
    private int itemWidth;
    private int itemHeight;
    private View emptyView;
    /**
     * True while the grid is not scrolling. getView starts image loads only when this is true.
     */
    private boolean idle = true;
    /**
     * Created in setupViews on the main thread, so runnables posted from the scan thread run where
     * the views can be touched.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_work);
        SDKAgent.onCreate(this);
        emptyView = findViewById(R.id.empty);
        gridView = findViewById(R.id.gridLayout);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);

        Point point = new Point();
        getWindow().getWindowManager().getDefaultDisplay().getSize(point);
        // after the swap, x holds the shorter screen side and y the longer one
        float x = point.y;
        float y = point.x;
        if (!(x < y)) {
            float t = x;
            x = y;
            y = t;
        }
        // Cells take 1/2.4 of each screen side. For example, on a 1080x1920 screen a cell is
        // 450x800, and if dimen_20dp resolves to 60 px the side padding is (1080 - 60 - 900) / 2 =
        // 60.
        itemWidth = (int) (x / 2.4f);
        itemHeight = (int) (y / 2.4f);
        int padding = (int) ((x - getResources().getDimension(R.dimen.dimen_20dp) - itemWidth * 2) / 2);
        gridView.setPadding(padding, 0, padding, 0);
        gridView.invalidate();

        // The order matters. The cell sizes must be set before setupViews, because the
        // WorksAdapter constructor draws its placeholder at itemWidth x itemHeight. setupViews
        // must run before loadWorks, which uses works, adapter and handler.
        setupViews();
        loadWorks();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows an interstitial on every start unless ads were removed or one is already on
        // screen.
        if (!AppConfig.adRemoved && !AdShowTracker.isAdShowing()) {
            SDKAgent.showInterstitial(this, "main");
        }
    }

    private void setupViews() {
        imageLoader = ImageLoader.getInstance(this);
        works = new ArrayList<>();
        adapter = new WorksAdapter();
        gridView.setAdapter(adapter);
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        handler = new Handler();

        if (AppConfig.adRemoved) {
            findViewById(R.id.adv).setVisibility(View.INVISIBLE);
        }
    }

    private void loadWorks() {
        final File filesDir = getFilesDir();
        // If the files directory did not exist, there can be no works, so the empty view is shown
        // without a scan.
        if (!filesDir.exists()) {
            filesDir.mkdir();
            gridView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> found = new ArrayList<>();
                // The filter is used only to collect paths into found; its return value and the
                // array listFiles returns are ignored.
                filesDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        if (file.isDirectory()) {
                            // Under the FilenameFilter contract, file is the directory being
                            // listed (filesDir) and s is the entry name. An entry counts when
                            // filesDir/images/<s>.png exists.
                            File image = new File(new File(filesDir, "images"), s + ".png");
                            if (image.exists()) {
                                // Runs off the main thread, so the paths go to found, which the
                                // posted Runnable below moves into works.
                                found.add(image.getAbsolutePath());
                                return true;
                            }
                        }
                        return false;
                    }
                });
                // Sorts by full path in descending order. Since every path shares the same images
                // prefix, this orders the works by name from highest to lowest, so "b.png" comes
                // before "a.png".
                Collections.sort(found, new Comparator<String>() {
                    @Override
                    public int compare(String o, String t1) {
                        return reverseCompare(o, t1);
                    }

                    public int reverseCompare(String first, String second) {
                        return -first.compareTo(second);
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        works.addAll(found);
                        // An empty scan switches to the empty view. Otherwise the adapter is told
                        // to redraw with the new paths.
                        if (works.size() == 0) {
                            gridView.setVisibility(View.INVISIBLE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(this, ShowPaintingActivity.class);
        // The cast holds because works is the ArrayList created in setupViews. The index i picks
        // the page that opens first.
        intent.putStringArrayListExtra("list", (ArrayList<String>) works);
        intent.putExtra("selected", i);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            idle = true;
            // Redrawing once scrolling stops lets getView load the thumbnails it skipped while
            // idle was false.
            adapter.notifyDataSetChanged();
        } else {
            idle = false;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.main_activity_in_enter, R.anim.anim_activity_in_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned list replaces works completely. A missing list means every work was
        // deleted, so the empty view is shown.
        if (resultCode == RESULT_OK) {
            List<String> list = data.getStringArrayListExtra("list");
            works.clear();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    works.add(list.get(i));
                }
            }
            if (works.size() == 0) {
                gridView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                gridView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one shared placeholder: a white cell-sized bitmap with the loading icon centred. It
     * shows until the real thumbnail loads.
     */
    private class WorksAdapter extends BaseAdapter {
        private Drawable placeholder;

        private WorksAdapter() {
            Bitmap iconSrc = BitmapFactory.decodeResource(getResources(), R.drawable.ic_loading);
            int w = iconSrc.getWidth();
            int h = iconSrc.getHeight();
            Bitmap ph = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ph);
            canvas.drawColor(Color.WHITE);
            // Centres the icon. For example, a 100x100 icon in a 450x800 cell is drawn at (175,
            // 350). An icon larger than the cell gets negative offsets and is clipped.
            int x = (itemWidth - w) / 2;
            int y = (itemHeight - h) / 2;
            canvas.drawBitmap(iconSrc, x, y, null);
            placeholder = new BitmapDrawable(ph);
            // The icon can be recycled here because its pixels are already copied into ph.
            iconSrc.recycle();
        }

        @Override
        public int getCount() {
            return works.size();
        }

        @Override
        public Object getItem(int i) {
            return getWorkPath(i);
        }

        public String getWorkPath(int pos) {
            return works.get(pos);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemWidth, itemHeight);
                view = new ImageView(MyWorksActivity.this);
                view.setLayoutParams(lp);
            }
            ImageView v = (ImageView) view;
            // The tag holds the path last sent to the loader for this view. If it matches, the
            // view already shows or is loading that image and is returned unchanged.
            String tag = (String) v.getTag();
            String path = getWorkPath(i);
            if (path.equals(tag))
                return view;
            v.setImageDrawable(placeholder);
            v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            v.setBackgroundColor(getResources().getColor(R.color.white));
            // While scrolling, the tag stays unset, so the view keeps the placeholder until the
            // idle redraw comes back through here and starts the load.
            if (idle) {
                v.setTag(path);
                imageLoader.display(path, v, itemWidth, itemHeight);
            }
            return view;
        }
    }
}
