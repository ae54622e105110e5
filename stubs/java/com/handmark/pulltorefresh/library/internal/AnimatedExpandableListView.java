// Replacement for AnimatedExpandableListView, a class this app's copy of the PullToRefresh library
// holds and the served PullToRefresh 2.1.1 lacks: only the members this app calls.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;

/**
 * An ExpandableListView that can expand and collapse a group with an animation: the group's child
 * rows fade in as they appear, or fade out before the group closes. The animation needs an
 * AnimatedExpandableListAdapter; with any other adapter the group just expands or collapses.
 */
public class AnimatedExpandableListView extends android.widget.ExpandableListView {

	private static final int ANIMATION_DURATION = 250;

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Expands the group; its child rows fade in. Returns the result of expandGroup.
	 */
	public boolean expandGroupWithAnimation(final int groupPosition) {
		final AnimatedExpandableListAdapter adapter = getAnimatedAdapter();
		if (adapter != null) {
			// Child rows built within the animation's time fade in.
			adapter.expandingGroups.put(groupPosition, true);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.expandingGroups.delete(groupPosition);
				}
			}, ANIMATION_DURATION);
		}
		return expandGroup(groupPosition);
	}

	/**
	 * Fades out the group's visible child rows, then collapses it. Returns whether the group was
	 * expanded.
	 */
	public boolean collapseGroupWithAnimation(final int groupPosition) {
		boolean wasExpanded = isGroupExpanded(groupPosition);
		boolean animating = false;
		if (getAnimatedAdapter() != null) {
			int first = getFirstVisiblePosition();
			for (int i = 0; i < getChildCount(); i++) {
				long packed = getExpandableListPosition(first + i);
				if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
						&& getPackedPositionGroup(packed) == groupPosition) {
					Animation fadeOut = new AlphaAnimation(1f, 0f);
					fadeOut.setDuration(ANIMATION_DURATION);
					fadeOut.setFillAfter(true);
					getChildAt(i).startAnimation(fadeOut);
					animating = true;
				}
			}
		}
		if (animating) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					collapseGroup(groupPosition);
				}
			}, ANIMATION_DURATION);
		} else {
			collapseGroup(groupPosition);
		}
		return wasExpanded;
	}

	private AnimatedExpandableListAdapter getAnimatedAdapter() {
		ExpandableListAdapter adapter = getExpandableListAdapter();
		return adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
	}

	/**
	 * An adapter whose child rows can be animated. Subclasses give the rows and their counts through
	 * getRealChildView and getRealChildrenCount.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		private final SparseBooleanArray expandingGroups = new SparseBooleanArray();

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			if (expandingGroups.get(groupPosition)) {
				Animation fadeIn = new AlphaAnimation(0f, 1f);
				fadeIn.setDuration(ANIMATION_DURATION);
				view.startAnimation(fadeIn);
			} else {
				// A recycled row may still hold the faded-out state of a collapse.
				view.clearAnimation();
			}
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
