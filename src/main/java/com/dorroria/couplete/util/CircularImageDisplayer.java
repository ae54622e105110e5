package com.dorroria.couplete.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Image loader displayer that shows the loaded bitmap cropped to a centred circle (profile icons).
 * The cached bitmap is left as it is; a clipped copy is displayed.
 */
public class CircularImageDisplayer implements BitmapDisplayer {

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(Utils.GetBitmapClippedCircle(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight())));
	}
}
