/*
 * Displays images through Volley behind a single lazily created instance. The constructor builds
 * its own request queue, with a disk cache in "DeviceCache" under the app cache directory and one
 * network thread, and wraps it in an ImageLoader backed by a 30 MiB in-memory bitmap cache. Each
 * display method tags the view with the URI it asked for and ignores replies for any other URI.
 * Requests in the shared queue can be dropped by tag through cancel.
 */
package com.mibetro.midrive.base.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.mibetro.midrive.base.R;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class VolleyImageManager implements ImageDisplayer {
    private final static String TAG = VolleyImageManager.class.getSimpleName();

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private static VolleyImageManager instance;
    /**
     * The application context is kept, and later calls ignore their context argument.
     */
    protected static VolleyImageManager getInstance(Context context) {
        if (null == instance) {
            instance = new VolleyImageManager(context.getApplicationContext());
        }
        return instance;
    }

    private VolleyImageManager(Context context) {
        File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "MiDriveMijiaApp");
        // This value is kept only if the package lookup fails. Otherwise the agent becomes
        // "<package>/<versionCode>", for example "com.example.app/12".
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        File deviceCache = new File(cacheDir, "DeviceCache");
        BasicNetwork network = new BasicNetwork(new HttpClientStack(AndroidHttpClient.newInstance(userAgent)));
        // The last argument sets one network dispatcher, so image downloads run one at a time. The
        // queue dispatches nothing until start() is called.
        requestQueue = new RequestQueue(new DiskBasedCache(deviceCache), network, 1);
        requestQueue.start();

        // The loader checks LruImageCache first and queues a network request only on a miss.
        imageLoader = new ImageLoader(requestQueue, new LruImageCache());
    }

    @Override
    public void displayImage(final String imageUri, final ImageView imageView) {
        // The view's tag holds the last URI requested for it. The same URI is not requested again,
        // even if the earlier load failed. A reply for a URI the view no longer holds is dropped.
        String url = (String) imageView.getTag(R.integer.image_url_tag);
        if (url == null || !url.equals(imageUri)) {
            final Drawable emptyDrawable = new ColorDrawable(imageView.getContext().getResources().
                    getColor(R.color.image_default_color));
            imageView.setTag(R.integer.image_url_tag, imageUri);
            // Volley scales the decoded bitmap down to fit within 720x1280.
            imageLoader.get(imageUri, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (imageUri.equals(imageView.getTag(R.integer.image_url_tag))) {
                        imageView.setImageDrawable(emptyDrawable);
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (!imageUri.equals(imageView.getTag(R.integer.image_url_tag))) {
                        return;
                    }
                    // Volley calls onResponse at once with a null bitmap when the image is not
                    // cached, so the placeholder shows while the download runs.
                    if (response.getBitmap() != null) {
                        imageView.setImageBitmap(response.getBitmap());
                    } else {
                        imageView.setImageDrawable(emptyDrawable);
                    }
                }
            }, 720, 1280);
        }
    }

    @Override
    public void displayThumbnail(final String imageUri, final ImageView imageView) {
        String url = (String) imageView.getTag(R.integer.image_url_tag);
        if (url == null || !url.equals(imageUri)) {
            imageView.setTag(R.integer.image_url_tag, imageUri);
            // With resource ids 0, Volley's default listener leaves the view unchanged while
            // loading and on error, and only sets a bitmap when one arrives.
            final ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, 0, 0);
            // The wrapper filters out stale replies before delegating. Thumbnails are decoded to
            // fit within 480x800.
            imageLoader.get(imageUri, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (imageUri.equals(imageView.getTag(R.integer.image_url_tag))) {
                        listener.onErrorResponse(error);
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (imageUri.equals(imageView.getTag(R.integer.image_url_tag))) {
                        listener.onResponse(response, isImmediate);
                    }
                }
            }, 480, 800);
        }
    }

    /**
     * Drops the queued requests with this tag.
     */
    public void cancel(String tag) {
        // Only requests whose tag equals the argument are cancelled.
        requestQueue.cancelAll(tag);
    }

    public class LruImageCache implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> cache;

        public LruImageCache() {
            // The 30 MiB budget is in bytes because sizeOf reports each bitmap's byte count.
            cache = new LruCache<String, Bitmap>(30 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfBitmap(key, value);
                }

                protected int sizeOfBitmap(String key, Bitmap value) {
                    // For example, a 720x1280 ARGB_8888 bitmap is 2,880 row bytes * 1,280 =
                    // 3,686,400 bytes, so about 8 such images fit in 31,457,280 bytes before the
                    // least recently used are evicted.
                    return value.getRowBytes() * value.getHeight();
                }
            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            // A null result on a miss makes Volley fetch the image over the network.
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }

}
