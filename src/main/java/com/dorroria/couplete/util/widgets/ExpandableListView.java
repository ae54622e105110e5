package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that, while expandable, measures as tall as all its rows, so it can sit inside a
 * ScrollView (the story screen) and grow with its comments instead of scrolling itself. Not
 * expandable, it is a plain scrolling list. It takes a plain ListAdapter, so it extends ListView:
 * android.widget.ExpandableListView refuses setAdapter(ListAdapter).
 */
public class ExpandableListView extends ListView {

	private boolean expandable = false;

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expandable) {
			// The largest height a measure spec can carry, so every row is measured.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
