/*
 * Image-loader processor that shrinks each decoded bitmap to exactly width × height with
 * ThumbnailUtils.extractThumbnail, which scales and center-crops. Below API 11 the source bitmap
 * is recycled right after, freeing its pixels, so it must not be used again.
 */
package com.dorroria.couplete.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ThumbnailBitmapProcessor implements BitmapProcessor {
    private int width;
    private int height;

    public ThumbnailBitmapProcessor(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        // create resized bitmap
        Bitmap bmp;
        if (Build.VERSION.SDK_INT < 11) {
            bmp = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            bitmap.recycle();
        } else {
            bmp = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        return bmp;
    }
}
