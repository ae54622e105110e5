/*
 * Image view that never asks its parents for a new layout pass, so calls that would normally
 * trigger one, such as setting a new drawable, leave its current bounds in place.
 */
package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LazyImageView extends ImageView {

	public LazyImageView(Context context, AttributeSet attributeset, int defStyle) {
		super(context, attributeset, defStyle);
	}

	public LazyImageView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
	}

	public LazyImageView(Context context) {
		super(context);
	}
	
	// Layout requests are ignored
	@Override
	public void requestLayout() {

	}

}
