/*
 * Displays images through Universal Image Loader behind a single instance that is created on the
 * first getInstance call. The constructor builds a limited disk cache under the app's own cache
 * directory, configures and initialises the library's global ImageLoader, and prepares the option
 * sets used per call. Both display methods use the same view tag as a guard, so a view that
 * already holds a URI is not sent to the loader again for it.
 */
package com.mibetro.midrive.base.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.service.downloader.HttpImageDownloader;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class ImageLoaderManager implements ImageDisplayer {
    private final static String TAG = ImageLoaderManager.class.getSimpleName();

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    private DisplayImageOptions thumbnailOptions;

    private DisplayImageOptions rawOptions;

    private static ImageLoaderManager instance;

    /**
     * The first call builds the instance from the application context, so no activity is held by
     * the static field. Later calls ignore their context argument.
     */
    protected static ImageLoaderManager getInstance(Context context) {
        if (null == instance) {
            instance = new ImageLoaderManager(context.getApplicationContext());
        }
        return instance;
    }

    private ImageLoaderManager(Context context) {
        // This is the library's process-wide loader. It is usable only after the init call further
        // down in this constructor.
        imageLoader = ImageLoader.getInstance();

        File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "MiDriveMijiaApp");
        File deviceCache = new File(cacheDir, "Cache");
        // The disk cache given to the builder is used as is, so it carries the size, count and
        // name settings itself. The unlimited cache is kept only if the limited one can't open.
        DiskCache diskCache;
        try {
            // The limits are 60 * 1024 * 1024 = 62,914,560 bytes and at most 100 files. Names are
            // MD5 hashes of the URI, and the second argument, null, means no reserve directory.
            diskCache = new LruDiskCache(deviceCache, null, new Md5FileNameGenerator(), 60 * 1024 * 1024, 100);
        } catch (IOException e) {
            diskCache = new UnlimitedDiskCache(deviceCache);
        }

        // Decoded images kept in memory are capped at 480x800, and only one size per URI is kept.
        // There are 3 loader threads at priority NORM_PRIORITY - 2 = 3, and the memory cache holds
        // 30 MiB. LIFO order starts the most recently requested image first.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(30 * 1024 * 1024)
                .diskCacheSize(60 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(100)
                .diskCache(diskCache)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new HttpImageDownloader(context, 5000, 30000))
                .build();

        // This must run before any displayImage call below reaches the library, which is why it
        // happens here in the constructor.
        ImageLoader.getInstance().init(configuration);

        // One colour drawable serves as the loading, empty-URI and failure image for full-size
        // displays.
        Drawable mDrawable = new ColorDrawable(context.getResources().
                getColor(R.color.image_default_color));
        // EXACTLY_STRETCHED scales the decoded bitmap to the target size, upscaling if needed.
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(mDrawable)
                .showImageForEmptyUri(mDrawable)
                .showImageOnFail(mDrawable)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // These are the same settings as displayOptions but with no placeholder drawables set.
        thumbnailOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // ImageScaleType.NONE decodes without subsampling, so bitmaps come out at full source
        // size.
        rawOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public void displayImage(String imageUri, ImageView imageView) {
        // The tag must be a String or absent, or the cast throws. A view already tagged with this
        // URI is skipped, so rebinding a list row does not restart or repeat its load.
        String url = (String) imageView.getTag(R.integer.image_url_tag);
        if (url == null || !url.equals(imageUri)) {
            imageView.setTag(R.integer.image_url_tag, imageUri);
            imageLoader.displayImage(imageUri, imageView, displayOptions);
        }
    }

    @Override
    public void displayThumbnail(String imageUri, ImageView imageView) {
        // This uses the same tag key as displayImage, so calling it with a URI the view already
        // got through displayImage does nothing.
        String url = (String) imageView.getTag(R.integer.image_url_tag);
        if (url == null || !url.equals(imageUri)) {
            imageView.setTag(R.integer.image_url_tag, imageUri);
            imageLoader.displayImage(imageUri, imageView, thumbnailOptions);
        }
    }
}
