/*
 * A Universal Image Loader processor that shrinks any bitmap larger than a fixed width and height
 * box to the size LayoutUtil.getScaledDimension computes, and returns smaller bitmaps unchanged.
 */
package com.dorroria.couplete.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ScaledBitmapProcessor implements BitmapProcessor {
	private int width, height;

	public ScaledBitmapProcessor(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Uses the point's x as the width bound and its y as the height bound.
	 */
	public ScaledBitmapProcessor(Point size) {
		this(size.x, size.y);
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		// Scaling happens only when the bitmap exceeds a bound, so images are never enlarged; a
		// zero width or height turns scaling off.
		if ((bitmap.getWidth() > width || bitmap.getHeight() > height) && width != 0 && height != 0) {
			LayoutUtil.Dimension imageDimension = new LayoutUtil.Dimension(bitmap.getWidth(), bitmap.getHeight());
			LayoutUtil.Dimension boundaryDimension = new LayoutUtil.Dimension(width, height);

			LayoutUtil.Dimension scaledDimension = LayoutUtil.getScaledDimension(imageDimension, boundaryDimension);
			// Below API 11 the source bitmap is recycled once the scaled copy exists; on later
			// versions the source is left to the caller.
			if (Build.VERSION.SDK_INT < 11) {
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, scaledDimension.width, scaledDimension.height, false);
				bitmap.recycle();

				return newBitmap;
			} else {
				return Bitmap.createScaledBitmap(bitmap, scaledDimension.width, scaledDimension.height, false);
			}
		} else {
			return bitmap;
		}
	}
}
