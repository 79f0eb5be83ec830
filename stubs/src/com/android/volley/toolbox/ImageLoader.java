/*
 * Stand-in for com.android.volley.toolbox.ImageLoader (library not served). Written for this
 * project from its callers: it shows the placeholder, downloads the image over HTTP on a
 * background thread, keeps decoded bitmaps in an LruCache and sets the bitmap on the view on the
 * main thread.
 */
package com.android.volley.toolbox;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

    private static final int TIMEOUT_MS = 15000;

    private final LruCache<String, Bitmap> cache;

    /**
     * The running request of each view, so that a recycled view only shows its newest image.
     * An entry lives until its download is delivered. Main thread only.
     */
    private final Map<ImageView, ImageContainer> pending = new HashMap<ImageView, ImageContainer>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "image-loader-" + (++count));
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The cache takes an eighth of the app's memory class, counted in kilobytes.
     */
    public ImageLoader(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassMb = am != null ? am.getMemoryClass() : 16;
        // The bitmap cache is owned here and sized from the memory class; Volley's ImageLoader
        // keeps no cache of its own and uses the ImageCache passed to it.
        cache = new LruCache<String, Bitmap>(memoryClassMb * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /**
     * Shows the image at url in view. A cached bitmap is set at once and is in the returned
     * container; otherwise the placeholder is shown until the download finishes. A null or empty
     * url shows only the placeholder. Call on the main thread.
     */
    public ImageContainer get(String url, ImageView view, Drawable placeholder) {
        // There is no main-thread check here, whereas Volley's get throws IllegalStateException
        // off the main thread. Each miss also starts its own download, whereas Volley joins
        // requests for the same URL already in flight.
        ImageContainer container = new ImageContainer(url, view);
        if (TextUtils.isEmpty(url)) {
            pending.remove(view);
            view.setImageDrawable(placeholder);
            return container;
        }

        Bitmap cached = cache.get(url);
        if (cached != null) {
            pending.remove(view);
            container.bitmap = cached;
            view.setImageBitmap(cached);
            return container;
        }

        view.setImageDrawable(placeholder);
        pending.put(view, container);
        executor.execute(new LoadRunnable(container));
        return container;
    }

    /**
     * Downloads and decodes one image, then hands it to the main thread.
     */
    private class LoadRunnable implements Runnable {
        private final ImageContainer container;

        LoadRunnable(ImageContainer container) {
            this.container = container;
        }

        @Override
        public void run() {
            final Bitmap bitmap = download(container.url);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(container, bitmap);
                }
            });
        }
    }

    private void deliver(ImageContainer container, Bitmap bitmap) {
        if (bitmap == null) {
            // The placeholder stays on a failed download.
            if (pending.get(container.view) == container) {
                pending.remove(container.view);
            }
            return;
        }
        cache.put(container.url, bitmap);
        container.bitmap = bitmap;
        if (pending.get(container.view) == container) {
            pending.remove(container.view);
            container.view.setImageBitmap(bitmap);
        }
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // This is a plain connection without the RequestQueue's cache or retry policy, and the
            // image is decoded at full size; Volley sends it through its RequestQueue and can
            // scale it down to a maximum width and height.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = new BufferedInputStream(connection.getInputStream());
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * One request for one view. getBitmap() is the bitmap once it is known: at once for a cached
     * image, after the download for others.
     */
    public class ImageContainer {
        private final String url;
        private final ImageView view;
        private Bitmap bitmap;

        ImageContainer(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Keeps a still-running download from being set on the view.
         */
        public void cancelRequest() {
            if (pending.get(view) == this) {
                pending.remove(view);
            }
        }
    }
}
