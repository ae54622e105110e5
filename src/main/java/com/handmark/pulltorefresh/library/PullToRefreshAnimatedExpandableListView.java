/*
 * Wraps an animated expandable list in the pull-to-refresh base so it can be pulled vertically to
 * refresh. createRefreshableView builds the inner list. On API 9 and newer it uses a subclass that
 * reports over-scroll to OverscrollHelper, and on older levels a plain one. Both inner lists route
 * setEmptyView back to this outer view, and only setEmptyViewInternal reaches the list's own
 * empty-view handling.
 */
package com.handmark.pulltorefresh.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.internal.AnimatedExpandableListView;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class PullToRefreshAnimatedExpandableListView extends PullToRefreshAdapterViewBase<AnimatedExpandableListView> {

    /**
     * Implements EmptyViewMethodAccessor so empty-view calls can be split between the outer
     * wrapper and the list itself.
     */
    class InternalAnimatedExpandableListView extends AnimatedExpandableListView implements EmptyViewMethodAccessor {

        public InternalAnimatedExpandableListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Redirects to the outer view instead of setting the empty view on this list directly.
            PullToRefreshAnimatedExpandableListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // Goes straight to the list's own setEmptyView, skipping the redirect above so the
            // call does not loop back.
            super.setEmptyView(emptyView);
        }

    }

    /**
     * Built only when SDK_INT is 9 or higher, the level where views gained overScrollBy.
     */
    @TargetApi(9)
    final class InternalAnimatedExpandableListViewSDK9 extends InternalAnimatedExpandableListView {

        public InternalAnimatedExpandableListViewSDK9(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                boolean isTouchEvent) {

            // The list's own over-scroll runs first, and its result is returned unchanged. The
            // helper only gets the same deltas and positions, together with the outer view.
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

            // Does all of the hard work...
            OverscrollHelper.overScrollBy(PullToRefreshAnimatedExpandableListView.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);

            return returnValue;
        }

    }

    public PullToRefreshAnimatedExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshAnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshAnimatedExpandableListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshAnimatedExpandableListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected AnimatedExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        AnimatedExpandableListView lv;
        // On level 9 and above the inner list reports over-scroll; below that it is a plain list.
        if (Build.VERSION.SDK_INT >= 9) {
            lv = new InternalAnimatedExpandableListViewSDK9(context, attrs);
        } else {
            lv = new InternalAnimatedExpandableListView(context, attrs);
        }

        // Gives the inner list the platform id android.R.id.list.
        lv.setId(android.R.id.list);
        return lv;
    }

}
