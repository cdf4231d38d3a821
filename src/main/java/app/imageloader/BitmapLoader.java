/*
 * Loads images from URLs into ImageViews through an in-memory bitmap cache held under a byte
 * budget. display uses a cached bitmap at once, or shows the error drawable and calls loadAsync.
 * loadAsync's pool thread decodes and caches the image, then sends it back through a Handler that
 * sets the view. reset swaps the thread pool and empties the cache.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {

    /**
     * The LinkedHashMap is access-ordered, so get moves an entry to the end. Iteration therefore
     * starts at the least recently read entry, which trimToSize removes first.
     */
    public final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));// Last argument true for LRU ordering
    public int threadCount = 5;
    public long cacheSize = 0;
    public long maxCacheSize = 1000000;
    public ExecutorService executor = Executors.newFixedThreadPool(threadCount);

    /**
     * The budget is a quarter of the maximum heap, so a 256 MB heap gives a maxCacheSize of 64 MB.
     */
    public BitmapLoader() {
        this.setMaxCacheSize(Runtime.getRuntime().maxMemory() / 4);
    }

    public final Bitmap getCachedBitmap(String url) {
        try {
            return !cache.containsKey(url) ? null : cache.get(url);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final synchronized void putBitmap(String url, Bitmap bitmap) {
        try {
            // The old entry's size is subtracted before it is replaced. This keeps cacheSize equal
            // to the sum of sizeOf over the stored values when the same URL is put twice.
            if (cache.containsKey(url)) {
                cacheSize -= sizeOf(cache.get(url));
            }
            cache.put(url, bitmap);
            cacheSize += sizeOf(bitmap);
            trimToSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    public final void trimToSize() {
        // The iteration holds the synchronized map's own lock, the one its get and put take.
        if (cacheSize > maxCacheSize) synchronized (cache) {
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                cacheSize -= sizeOf(entry.getValue());
                iter.remove();
                // The loop stops once the cache is back within budget. The entry just put is the
                // newest, so it is removed last, and a single bitmap larger than maxCacheSize
                // empties the whole cache, itself included.
                if (cacheSize <= maxCacheSize) break;
            }
        }
    }

    public void setMaxCacheSize(long maxSize) {
        this.maxCacheSize = maxSize;
    }

    public synchronized void reset() {
        // The field points to the new pool before the old one is stopped, so loadAsync calls made
        // in between submit to a live pool. shutdownNow then interrupts any tasks still running on
        // the old pool.
        ExecutorService oldExecutor = executor;
        executor = Executors.newFixedThreadPool(threadCount);
        oldExecutor.shutdownNow();
        try {
            cache.clear();
            cacheSize = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public final long sizeOf(Bitmap bitmap) {
        // The size is the bytes in the pixel rows: a bitmap 50 rows high with 400-byte rows gives
        // 20000. The product is an int, widened to long on return.
        return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }


    public void display(String url, ImageView imageView, Drawable errorDrawable) {
        Bitmap bitmap = getCachedBitmap(url);
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(bitmap);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(errorDrawable);
            loadAsync(url, imageView, errorDrawable);
        }
    }

    public final void loadAsync(final String url, final ImageView view, final Drawable errorDrawable) {
        // A Handler built without a Looper argument binds to the calling thread's Looper.
        // loadAsync therefore needs a thread that has one, and the view is set on that thread
        // rather than on the pool thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj != null) {
                    view.setImageDrawable(new BitmapDrawable((Bitmap) msg.obj));
                } else {
                    view.setImageDrawable(errorDrawable);
                }
            }
        };
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.obj = getBitmap(BitmapLoader.this, url);
                handler.sendMessage(msg);
            }
        });
    }

    public static Bitmap getBitmap(BitmapLoader imageLoader, String url) {
        return imageLoader.decodeBitmap(url);
    }

    public final Bitmap decodeBitmap(String url) {
        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight. The
            // URL is opened a second time below because the first stream has been consumed and
            // closed.
            opts.inJustDecodeBounds = true;
            opts.inScaled = false;

            decodeStream(openUrlStream(url), opts);
            // For example, a 960x480 image gives ceil(480/48)=10 and ceil(960/48)=20, so
            // inSampleSize becomes 10. If either ratio is 1 or less, no sample size is set.
            int outHeight = (int) Math.ceil(1.0F * opts.outHeight / 48.0F);
            int outWidth = (int) Math.ceil(1.0F * opts.outWidth / 48.0F);
            // Sample by the smaller of the two ratios
            if (outHeight > 1 && outWidth > 1)
                if (outHeight > outWidth)
                    opts.inSampleSize = outWidth;
                else
                    opts.inSampleSize = outHeight;

            opts.inJustDecodeBounds = false;

            final Bitmap bitmap = decodeStream(openUrlStream(url), opts);
            // A null result is stored too, with size 0, so getCachedBitmap still returns null for
            // that URL.
            putBitmap(url, bitmap);
            return bitmap;
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /** Decodes the stream and closes it, whatever the outcome. */
    public static Bitmap decodeStream(InputStream in, BitmapFactory.Options opts) throws IOException {
        try (InputStream stream = in) {
            return BitmapFactory.decodeStream(stream, null, opts);
        }
    }

    public final InputStream openUrlStream(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setUseCaches(true);
        conn.connect();
        return conn.getInputStream();
    }
}
