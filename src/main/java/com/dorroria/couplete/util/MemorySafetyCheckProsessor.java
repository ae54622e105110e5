/*
 * Bitmap post-processor for the image loader that returns each bitmap unchanged but first checks
 * heap use: when used heap plus the bitmap's size would pass threshold times the maximum heap,
 * 0.75 by default, it clears the loader's memory cache and requests garbage collection.
 */
package com.dorroria.couplete.util;

import android.graphics.Bitmap;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class MemorySafetyCheckProsessor implements BitmapProcessor {

    float threshold;

    public MemorySafetyCheckProsessor () {
        this.threshold = 0.75F;
    }
    public MemorySafetyCheckProsessor (float threshold) {
        this.threshold = threshold;
    }

    // Clears the memory cache when the heap would exceed the threshold after adding this bitmap
    @Override
    public Bitmap process(Bitmap bitmap) {
        long total = Runtime.getRuntime().totalMemory();
        // Used heap is total minus free.
        long free = Runtime.getRuntime().freeMemory();
        long max = Runtime.getRuntime().maxMemory();
        long add = 0L;

        if (bitmap != null) {
            // getByteCount exists only from API 12, so older versions use the pixel count as the
            // size estimate.
            if (Build.VERSION.SDK_INT > 11)
                add = bitmap.getByteCount();
            else
                add = bitmap.getWidth() * bitmap.getHeight();
        }

        if ((total - free + add) > (max * threshold)){
            ImageLoader.getInstance().clearMemoryCache();
            System.gc();
        }

        return bitmap;
    }
}
