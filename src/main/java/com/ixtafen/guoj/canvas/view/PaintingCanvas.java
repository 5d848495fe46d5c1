/*
 * Stacks a background, a committed-strokes layer and a live-stroke layer, and turns touch input
 * into brush strokes built on a background HandlerThread. Each finished stroke becomes an action
 * in MyPainting, and a clipped copy of its region is cached under an increasing index. Undo and
 * redo move currentIndex between savedIndex and maxIndex and rebuild the middle layer from
 * cacheBitmap plus the cached regions. Evicted regions are flattened into cacheBitmap and raise
 * savedIndex. Playback replays recorded actions on its own thread, and save writes the painting
 * and a PNG thumbnail under the app's files directory.
 */
package com.ixtafen.guoj.canvas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.bean.BitmapInfo;
import com.ixtafen.guoj.canvas.bean.MyPainting;
import com.ixtafen.guoj.canvas.bean.base.Point;
import com.ixtafen.guoj.canvas.brush.Eraser;
import com.ixtafen.guoj.canvas.brush.FaGuangXian;
import com.ixtafen.guoj.canvas.brush.base.BaseBrush;
import com.ixtafen.guoj.canvas.utils.BitmapUtils;
import com.ixtafen.guoj.canvas.utils.BrushFactory;
import com.ixtafen.guoj.canvas.utils.ColorUtil;
import com.ixtafen.guoj.canvas.utils.FileUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 画布
 *
 */
public class PaintingCanvas extends FrameLayout {

    public static final String BACKGROUND_NAME = "background";
    public static final String MY_PAINTING_NAME = "myPainting";
    public static final String IMAGE_PATH = "images";
    private PaintingBackgroundView backgroundView;
    private PaintingMainView mainView;
    private PaintingTempView tempView;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * The task of the latest press, used on the UI thread only; moves and ACTION_UP go to its own
     * fields, which it reads on the handler thread.
     */
    private StrokeTask currentStroke;
    /**
     * Set by StrokeTask while it waits for the UI thread to move the finished stroke into the
     * middle layer.
     */
    private volatile boolean drawingStroke = false;
    /**
     * saved is false after undo, redo or stopping playback, and the next stroke or save then
     * discards everything after currentIndex.
     */
    private boolean saved, hasPainting;
    private boolean playing, paused, stopRequested;
    /**
     * Changed by the playback thread and shared with tempView, whose icon follows it.
     */
    private Point lastPoint;
    private Point startPoint;
    private BaseBrush brush;
    private MyPainting painting;
    private LruCache<Integer, BitmapInfo> cache;
    private Canvas cacheCanvas;
    private Bitmap cacheBitmap;
    /**
     * Cache index i holds the region of action i-1. savedIndex <= currentIndex <= maxIndex, and
     * undo cannot go below savedIndex.
     */
    private int savedIndex;
    private int currentIndex;
    private int maxIndex;
    /**
     * Divides the 40 ms playback frame interval.
     */
    private int speed;
    private String brushName;
    private PaintingCanvasListener listener;

    public PaintingCanvas(Context context) {
        super(context);
        initialize();
    }

    public PaintingCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PaintingCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        addChildViews();
        initState();
    }

    private void addChildViews() {
        backgroundView = new PaintingBackgroundView(getContext());
        mainView = new PaintingMainView(getContext());
        tempView = new PaintingTempView(getContext());

        // Each layer fills the frame, and the add order sets the stacking, with the background
        // lowest and the live-stroke layer on top.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        backgroundView.setLayoutParams(params);
        mainView.setLayoutParams(params);
        tempView.setLayoutParams(params);

        addView(backgroundView);
        addView(mainView);
        addView(tempView);
    }

    private void initState() {
        brushName = FaGuangXian.class.getName();
        painting = new MyPainting();
        lastPoint = new Point();
        startPoint = new Point();
        maxIndex = 0;
        savedIndex = 0;
        currentIndex = 0;
        speed = 1;
        saved = true;
        cache = new BitmapLruCache();
        // A single worker thread, so strokes posted from touches run one at a time and in order.
        handlerThread = new HandlerThread("");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener is used here without a null check, so setListener must come before the
        // first touch. While the menu is busy, touches draw nothing, and lifting the finger asks
        // the listener to hide the menu.
        if(listener.isMenuBusy()) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                listener.hideMenuIfIdle();
            }
            return true;
        }
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each press ends the stroke before it and queues a new StrokeTask; moves and the
                // release only update fields that the running task polls.
                if (currentStroke != null) {
                    currentStroke.strokeFinished = true;
                }
                currentStroke = new StrokeTask(new Point(x, y));
                handler.post(currentStroke);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    currentStroke.pendingPoint.set(new Point(x, y));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke != null) {
                    currentStroke.strokeFinished = true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Caches the area touched by the current stroke so that undo and redo can redraw it quickly
     */
    private void cacheStroke() {
        // Clamps the brush bounds to the view and the temp bitmap. For example, bounds from -5 to
        // 120 on a 100-pixel-wide view give minX 0 and width 100, and a stroke lying wholly past
        // the right edge leaves nothing to cache.
        int w = Math.min(getWidth(), tempView.getBitmap().getWidth());
        int h = Math.min(getHeight(), tempView.getBitmap().getHeight());
        int minX = 0, minY = 0;
        if (brush.getMinX() > 0) {
            minX = (int) brush.getMinX();
        }
        if (brush.getMinY() > 0) {
            minY = (int) brush.getMinY();
        }
        if (brush.getMaxX() < w) {
            w = (int) brush.getMaxX();
        }
        if (brush.getMaxY() < h) {
            h = (int) brush.getMaxY();
        }
        int widthCap = w - minX;
        int heightCap = h - minY;
        if (widthCap > 0 && heightCap > 0) {
            Bitmap bitmap = Bitmap.createBitmap(tempView.getBitmap(), minX, minY, widthCap, heightCap);
            BitmapInfo info = new BitmapInfo();
            info.setBitmap(bitmap);
            // The region's left and top offsets, where redraw and eviction put it back.
            info.setLeft(minX);
            info.setTop(minY);
            // Storing at ++currentIndex and setting maxIndex to it leaves no redo positions above
            // the new stroke.
            cache.put(++currentIndex, info);
            maxIndex = currentIndex;
        }
    }

    /**
     * Rebuilds the middle layer: it is cleared, then cacheBitmap is drawn, then regions
     * savedIndex+1 through currentIndex. With savedIndex 2 and currentIndex 5 it draws entries 3,
     * 4 and 5, and a missing entry makes the history end just before it.
     */
    private void redraw() {
        mainView.clearCanvas();
        final Canvas canvas = mainView.getCanvas();
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        for (int i = savedIndex + 1; i <= currentIndex && i > 0; i++) {
            final BitmapInfo info = cache.get(i);
            try {
                canvas.drawBitmap(info.getBitmap(), info.getLeft(), info.getTop(), null);
            } catch (NullPointerException e) {
                e.printStackTrace();
                maxIndex = currentIndex = i - 1;
                return;
            }
        }
        // invalidate is only allowed on the UI thread, so other callers get no redraw request
        // here.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mainView.invalidate();
        }
    }

    /**
     * With five strokes and two undos, currentIndex is 3, so cache entries 4 and 5 are dropped,
     * the painting is trimmed after position 2, and maxIndex becomes 3.
     */
    private void discardActionsAfterCurrent() {
        painting.removeActionAfterPos(currentIndex - 1);
        for (int i = currentIndex + 1; i <= maxIndex; i++) {
            cache.remove(i);
        }
        maxIndex = currentIndex;
    }

    /**
     * 开始播放绘画过程
     */
    private void startPlayback() {
        // The middle layer is hidden so the replay drawn in the top layer shows over the
        // background alone.
        mainView.setVisibility(GONE);
        saved = true;
        playing = true;
        paused = false;
        stopRequested = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Integer division: speed 1 gives 40 ms between points, speed 3 gives 13, and any
                // speed above 40 gives 0.
                long refreshTime = 40 / speed;
                long curTime = SystemClock.currentThreadTimeMillis();
                int totalSteps = 0;
                // Counts points across the first currentIndex actions so progress can be a
                // percentage; two 50-point actions reach 25 after 25 points.
                for (int i = 0; i < painting.size() && i < currentIndex; i++) {
                    totalSteps += painting.getAction(i).getPoints().size();
                }
                int currentProgress = 0;
                for (int i = 0; i < painting.size() && i < currentIndex; i++) {
                    final BaseAction action = painting.getAction(i);
                    // Each action gets a fresh brush from its recorded name, and eraser actions
                    // take the background bitmap as texture and switch tempView to the eraser
                    // icon.
                    brush = BrushFactory.newBrush(getContext(), action.getBrushName());
                    brush.setCenter(startPoint);
                    brush.onAction(action);

                    if (brush instanceof Eraser) {
                        ((Eraser) brush).setTexture(backgroundView.getBackgroundBitmap());
                        tempView.setEraser(true);
                    } else {
                        tempView.setEraser(false);
                    }
                    brush.setColor(action.getColor());
                    brush.setRadius(action.getRadius());
                    // The first point only starts the stroke; each later point draws to the top
                    // layer and counts as one step.
                    brush.addPoint(action.getPoints().get(0));
                    currentProgress++;
                    for (int j = 1; j < action.getPoints().size(); j++) {
                        final Point point = action.getPoints().get(j);
                        brush.addPoint(point);
                        if (!brush.isLastPointEmpty()) {
                            lastPoint.setX(action.getPoints().get(j).getX());
                            lastPoint.setY(action.getPoints().get(j).getY());
                        }
                        currentProgress++;
                        brush.draw(tempView.getCanvas());
                        if (listener != null) {
                            listener.onProgressChanged(currentProgress * 100 / totalSteps);
                        }
                        // While paused, the icon is parked at startPoint and the flag is checked
                        // every 200 ms, and a stop request ends playback from here.
                        while (paused) {
                            lastPoint.setX(startPoint.getX());
                            lastPoint.setY(startPoint.getY());
                            if (stopRequested) {
                                notifyPlaybackFinished();
                                return;
                            }
                            SystemClock.sleep(200);
                        }
                        long time = SystemClock.currentThreadTimeMillis();
                        if (time - curTime < refreshTime) {
                            SystemClock.sleep(curTime + (refreshTime - time));
                        }
                        refreshTime = 40 / speed;
                        curTime = time;
                    }
                }
                playing = false;
                notifyPlaybackFinished();
            }
        }).start();
        // Runs on the calling thread right after the worker starts, giving tempView the shared
        // lastPoint that the worker moves.
        tempView.startDrawing(lastPoint);
    }

    /**
     * Posted to the UI thread because it touches views; it clears the top layer, stops the icon
     * and shows the middle layer again.
     */
    private void notifyPlaybackFinished() {
        post(new Runnable() {
            @Override
            public void run() {
                tempView.clearCanvas();
                tempView.stopDrawing();
                mainView.setVisibility(VISIBLE);
                if (listener != null) {
                    listener.onPlayStateChanged(false);
                }
            }
        });
    }

    /**
     * Undo stops at savedIndex because strokes at or below it are flattened into cacheBitmap and
     * no longer cached on their own.
     */
    public void undo() {
        if (currentIndex != savedIndex) {
            saved = false;
            currentIndex--;
            redraw();
        }
    }

    public void redo() {
        if (currentIndex != maxIndex) {
            saved = false;
            currentIndex++;
            redraw();
        }
    }

    /**
     * All loaded actions count as saved; they have no cached regions, so undo and redo start from
     * the end of the painting.
     */
    public void setPainting(MyPainting painting) {
        this.painting = painting;
        maxIndex = painting.size();
        currentIndex = maxIndex;
        savedIndex = maxIndex;
        hasPainting = true;
    }

    /**
     * The image is drawn both into the middle layer and into cacheBitmap, which is made at view
     * size on first use. This keeps the image under the strokes when redraw rebuilds the layer.
     */
    public void loadImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        mainView.drawOn(bitmap);
        ensureCacheCanvas();
        cacheCanvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * cacheBitmap is made at view size on first use.
     */
    private void ensureCacheCanvas() {
        if (cacheCanvas == null) {
            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        }
    }

    public void hideMainView() {
        mainView.setVisibility(GONE);
    }

    /**
     * Loads filesDir/<painting name>/background into the bottom layer and marks the painting as
     * drawn on a picture; returns whether the image was drawn.
     */
    public boolean saveBackground() {
        painting.setDrawInPic(true);
        return backgroundView.loadBackground(getContext().getFilesDir().getAbsolutePath() + File.separator +
                getPaintingName() + File.separator + BACKGROUND_NAME);
    }

    /**
     * With changeInfo set, the color is also recorded in the painting and the picture flag is
     * cleared.
     */
    public void setBackgroundColor(int color, boolean changeInfo) {
        backgroundView.setBackgroundBitmap(color);
        if (changeInfo) {
            painting.setDrawInPic(false);
            painting.setColor(color);
        }
    }

    private void clearAll() {
        mainView.clearCanvas();
        mainView.invalidate();
        if (cacheCanvas != null) {
            cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Replacing the cache drops its entries without eviction callbacks, so nothing is flattened
     * into cacheBitmap, which clearAll has already wiped.
     */
    public void reset() {
        clearAll();
        maxIndex = 0;
        currentIndex = 0;
        savedIndex = 0;
        hasPainting = false;
        saved = true;
        painting.clear();
        if (cache.size() > 0) {
            cache = new BitmapLruCache();
        }
    }

    /**
     * Writes the serialized painting to filesDir/<name>/myPainting and a PNG of the background
     * plus the middle layer to filesDir/images/<name>.png. The redo tail is discarded first, so
     * only the visible strokes are stored. The cached regions are dropped after the middle layer is
     * flattened into cacheBitmap, so undo stops at the saved strokes.
     */
    public void save() {
        if (cache.size() > 0) {
            cache = new BitmapLruCache();
            ensureCacheCanvas();
            cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            cacheCanvas.drawBitmap(mainView.getBitmap(), 0, 0, null);
            savedIndex = currentIndex;
        }
        File dir = new File(getContext().getFilesDir(), painting.getName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!saved) {
            discardActionsAfterCurrent();
            saved = true;
        }
        FileUtil.writeSerializable(painting, dir.getAbsolutePath() + File.separator + MY_PAINTING_NAME);

        Bitmap thumb = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        canvas.drawBitmap(backgroundView.getBackgroundBitmap(), 0, 0, null);
        canvas.drawBitmap(mainView.getBitmap(), 0, 0, null);
        File imageDir = new File(getContext().getFilesDir(), IMAGE_PATH);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        BitmapUtils.saveBitmap(thumb, new File(imageDir, painting.getName() + ".png"));
        hasPainting = false;
    }

    /**
     * The playback thread only checks stopRequested inside its pause loop, so paused is set too.
     * Setting saved to false makes the next stroke or save trim the history after currentIndex.
     */
    public void stopPlayback() {
        paused = true;
        stopRequested = true;
        playing = false;
        saved = false;
        invalidate();
    }

    /**
     * While playing, this flips pause and reports playing as not paused; otherwise it starts
     * playback and reports playing.
     */
    public void togglePlayback() {
        boolean isPlaying = true;
        if (playing) {
            paused = !paused;
            isPlaying = !paused;
        } else {
            startPlayback();
        }
        if (listener != null) {
            listener.onPlayStateChanged(isPlaying);
        }
    }

    public void setListener(PaintingCanvasListener listener) {
        this.listener = listener;
    }

    /**
     * True after a stroke or setPainting, until reset or save, and only while currentIndex is
     * above 0.
     */
    public boolean hasContent() {
        return hasPainting && currentIndex != 0;
    }

    public String getPaintingName() {
        return painting.getName();
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setBrushName(String brushName) {
        this.brushName = brushName;
    }

    public String getBrushName() {
        return brushName;
    }

    /**
     * Recycles the layer bitmaps and cacheBitmap and stops the stroke thread; the views cannot
     * draw afterwards, so this belongs at the end of the canvas's use.
     */
    public void release() {
        tempView.recycleBitmaps();
        mainView.recycleBitmap();
        cache = new BitmapLruCache();
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }
        handlerThread.quit();
    }

    public interface PaintingCanvasListener {
        void onProgressChanged(int progress);
        void onPlayStateChanged(boolean isPlaying);
        void hideMenuIfIdle();
        boolean isMenuBusy();
        void onCanvasReset();
    }

    /**
     * Runs on the handler thread for one press. It draws points into the top layer as they arrive,
     * records the stroke, then waits until the UI thread has moved it to the middle layer.
     */
    private class StrokeTask implements Runnable {

        private Point point;
        /**
         * Written on the UI thread by ACTION_UP and read here on the handler thread; it ends the
         * stroke loop.
         */
        private volatile boolean strokeFinished = false;
        /**
         * Only the latest move is kept. The task takes it and sets it back to null, so moves
         * arriving between polls replace each other.
         */
        private final AtomicReference<Point> pendingPoint = new AtomicReference<>();

        public StrokeTask(Point point) {
            this.point = point;
        }

        @Override
        public void run() {
            /**
             * Allows intermediate results to show
             */
            post(new Runnable() {
                @Override
                public void run() {
                    // Posted because tempView's invalidate must run on the UI thread; the loop it
                    // starts lets the stroke show while it is drawn here.
                    tempView.setInvalidateWithoutStop(true);
                }
            });

            // A new stroke after undo replaces the undone ones.
            if (!saved) {
                discardActionsAfterCurrent();
                saved = true;
            }

            brush = BrushFactory.newBrush(getContext(), brushName);
            if (brush == null) {
                return;
            }

            if (brush instanceof Eraser) {
                ((Eraser) brush).setTexture(backgroundView.getBackgroundBitmap());
            }

            brush.setColor(ColorUtil.randomPalette7Color());
            brush.addPoint(point);
            // Polls until ACTION_UP, adding and drawing each newly reported point.
            while (!strokeFinished) {
                Point moved = pendingPoint.getAndSet(null);
                if (moved != null) {
                    brush.addPoint(moved);
                    brush.draw(tempView.getCanvas());
                }
            }
            brush.addPoint(new Point(0.0F, 0.0F));
            brush.draw(tempView.getCanvas());
            /**
             * Stop continuous redrawing of the temp view
             */
            tempView.setInvalidateWithoutStop(false);

            // Only strokes with non-empty bounds become actions and cache entries.
            if (brush.getMaxX() > brush.getMinX() && brush.getMaxY() > brush.getMinY()) {
                painting.addAction(brush.getAction());
                cacheStroke();
            }
            hasPainting = true;
            drawingStroke = true;
            // The main-thread step copies the stroke into the middle layer and clears the top one.
            // Waiting on drawingStroke keeps the next queued StrokeTask from drawing into the top
            // layer before that copy is done.
            post(new Runnable() {
                @Override
                public void run() {
                    if (brush.getMaxX() >= brush.getMinX()) {
                        mainView.drawOn(tempView.getBitmap());
                    }
                    tempView.clearCanvas();
                    drawingStroke = false;
                    listener.onCanvasReset();
                }
            });
            while (drawingStroke) {
                SystemClock.sleep(10);
            }
        }
    }

    private class BitmapLruCache extends LruCache<Integer, BitmapInfo> {

        /**
         * The limit is in KB: 60% of the heap that is still free to grow. With max 256 MB, total
         * 100 MB and free 20 MB, 176 MB remain and the limit is 108134 KB.
         */
        public BitmapLruCache() {
            super((int) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() +
                    Runtime.getRuntime().freeMemory()) / 1024) * 6 / 10);
        }

        @Override
        protected int sizeOf(Integer key, BitmapInfo value) {
            return entrySize(key, value);
        }

        protected int entrySize(Integer key, BitmapInfo value) {
            // Entry size in KB, matching the unit of the limit.
            return value.getBitmap().getRowBytes() * value.getBitmap().getHeight() / 1024;
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, BitmapInfo oldValue, BitmapInfo newValue) {
            restoreEvicted(evicted, key, oldValue, newValue);
        }

        protected void restoreEvicted(boolean evicted, Integer key, BitmapInfo oldValue,
                                      BitmapInfo newValue) {
            // Only true evictions, not explicit removals, are flattened. The region is drawn into
            // cacheBitmap at its offset and recycled, and savedIndex moves to its key so redraw
            // starts after it.
            if (evicted) {
                savedIndex = key;
                ensureCacheCanvas();
                cacheCanvas.drawBitmap(oldValue.getBitmap(), oldValue.getLeft(),
                        oldValue.getTop(), null);
                oldValue.getBitmap().recycle();
            }
        }
    }

}
