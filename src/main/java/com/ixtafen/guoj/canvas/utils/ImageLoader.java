/*
 * Displays local image files in ImageViews through an in-memory LRU cache keyed by the MD5 of the
 * path. On a cache hit, display sets the bitmap at once. On a miss, it queues a decode on the
 * static EXECUTOR; the worker caches the result and posts an ImageTask to a main-thread handler.
 * getInstance builds a new loader on every call, so each instance has its own cache while all of
 * them share one thread pool.
 */
package com.ixtafen.guoj.canvas.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.ixtafen.guoj.canvas.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    private static String TAG = "ImageLoader";
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    };
    private static final BlockingDeque<Runnable> WORK_QUEUE = new LinkedBlockingDeque<>();
    /**
     * With 4 processors this gives a core size of 5 and a maximum of 9 threads; idle threads above
     * the core size end after 10 seconds.
     */
    public static final Executor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            10, TimeUnit.SECONDS, WORK_QUEUE, THREAD_FACTORY);

    private Context context;
    private LruCache<String, Bitmap> memoryCache;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        // The cache size is an eighth of the maximum heap, in KB, and sizeOf also returns KB so
        // the units match. A 256 MB heap gives 262144 KB and a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public static ImageLoader getInstance(Context context) {
        return new ImageLoader(context);
    }

    public void display(final String url, final ImageView view, final int width, final int height) {
        // The tag is set before anything else, so a later display call for the same view replaces
        // this url and causes a slower earlier result to be dropped.
        view.setTag(R.id.imageloader_uri, url);
        Bitmap bitmap = getCachedBitmap(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            Runnable loadBitmapTask = new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = decodeSampled(url, width, height);
                    // A failed decode posts nothing, so the view keeps whatever it showed before.
                    if (bitmap != null) {
                        ImageTask task = new ImageTask(view, url, bitmap);
                        handler.obtainMessage(0, task).sendToTarget();
                    }
                }
            };
            EXECUTOR.execute(loadBitmapTask);
        }
    }

    // Applies a loaded bitmap only if the view still expects the same url.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ImageTask imageTask = (ImageTask) msg.obj;
            ImageView imageView = imageTask.view;
            String uri = (String) imageView.getTag(R.id.imageloader_uri);
            if (uri.equals(imageTask.url)) {
                imageView.setImageBitmap(imageTask.bitmap);
                imageView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                Log.w(TAG, "set image bitmap,but url has changed, ignored!");
            }
        }
    };

    /**
     * Returns null on any IOException, and only non-null results are cached. If called on the main
     * thread it only logs a warning and still decodes.
     */
    private Bitmap decodeSampled(String path, final int reqWidth, final int reqHeight) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "load bitmap from UI Thread, it's not recommended!");
        }
        String key = null;
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            key = hashKey(path);
            fis = new FileInputStream(path);
            FileDescriptor fd = fis.getFD();
            bitmap = BitmapDecoder.decodeFromFileDescriptor(fd, reqWidth, reqHeight);
            if (bitmap != null) cacheBitmap(key, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * An existing entry is kept. When two loads of the same path race, the first bitmap cached
     * stays; the second is still displayed but is not cached.
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        Bitmap bm = getFromMemory(key);
        if(bm == null) memoryCache.put(key, bitmap);
    }

    private Bitmap getCachedBitmap(String url) {
        String key = hashKey(url);
        return getFromMemory(key);
    }

    private Bitmap getFromMemory(String key) {
        return memoryCache.get(key);
    }

    /**
     * Produces 32 hex characters of MD5 over the key's bytes in the platform default charset. If
     * MD5 is unavailable, the decimal String.hashCode is used instead.
     */
    private String hashKey(String key) {
        String cacheKey;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());
            cacheKey = bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, and single digits are
            // zero-padded, so byte -1 gives "ff" and byte 10 gives "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Carries the target view, the requested path and the decoded bitmap from the worker thread to
     * the main-thread handler.
     */
    private class ImageTask {

        public ImageView view;
        public String url;
        public Bitmap bitmap;

        public ImageTask(ImageView view, String url, Bitmap bitmap) {
            this.view = view;
            this.url = url;
            this.bitmap = bitmap;
        }
    }
}
