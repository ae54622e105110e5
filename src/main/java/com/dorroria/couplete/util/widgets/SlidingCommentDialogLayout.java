/*
 * Sliding-up panel with no shadow that can hand vertical drags to an attached comment list. When a
 * StoryCommentViewHolder is set, the panel takes over gestures only while its first item is
 * visible.
 */
package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.dorroria.couplete.StoryCommentViewHolder;

public class SlidingCommentDialogLayout extends SlidingUpPanelLayout {
    private StoryCommentViewHolder storyCommentViewHolder;
    public SlidingCommentDialogLayout(Context context) {
        super(context);
        // Each constructor sets the shadow height to zero, so the panel never draws a shadow.
        setShadowHeight(0);
    }

    public SlidingCommentDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShadowHeight(0);
    }

    public SlidingCommentDialogLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setShadowHeight(0);
    }

    public StoryCommentViewHolder getStoryCommentViewHolder() {
        return storyCommentViewHolder;
    }

    public void setStoryCommentViewHolder(StoryCommentViewHolder storyCommentViewHolder) {
        this.storyCommentViewHolder = storyCommentViewHolder;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no holder, the normal panel handling applies; with a holder whose list is scrolled
        // down, false is returned so the list scrolls instead of the panel.
        return storyCommentViewHolder == null  ?  super.onInterceptTouchEvent(ev) : storyCommentViewHolder.isFirstItemVisible()?
                super.onInterceptTouchEvent(ev) : false;
    }

}
