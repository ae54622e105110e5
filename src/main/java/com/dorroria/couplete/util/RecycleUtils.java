package com.dorroria.couplete.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Releases what a view tree being torn down holds: image and background drawables (so their
 * bitmaps can be collected) and click and touch listeners (so they stop holding their owners).
 * Bitmaps are only dropped, never recycled, because the image loader's memory cache may share them.
 */
public class RecycleUtils {

	/**
	 * Time for a list given a new adapter to lay out, so the old item views it keeps are back in a
	 * parent and only the dropped ones are released.
	 */
	private static final long DETACH_CHECK_DELAY = 1000;

	public static void recursiveRecycle(View root) {
		if (root == null) return;
		root.setBackgroundDrawable(null);
		root.setOnTouchListener(null);
		if (!(root instanceof AdapterView)) root.setOnClickListener(null);
		if (root instanceof ImageView) ((ImageView) root).setImageDrawable(null);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		}
	}

	/**
	 * Recycles every view still referenced, then empties the list.
	 */
	public static void recursiveRecycle(List<WeakReference<View>> views) {
		for (WeakReference<View> ref : views) {
			recursiveRecycle(ref.get());
		}
		views.clear();
	}

	/**
	 * Later on the main thread, recycles those of the views that no longer have a parent, i.e. that
	 * the list dropped instead of reusing.
	 */
	public static void postRecycleIfDetached(List<WeakReference<View>> views) {
		final List<WeakReference<View>> pending = new ArrayList<WeakReference<View>>(views);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				for (WeakReference<View> ref : pending) {
					View view = ref.get();
					if (view != null && view.getParent() == null) recursiveRecycle(view);
				}
			}
		}, DETACH_CHECK_DELAY);
	}
}
