// Replacement for the modified melnykov FloatingActionButton library (com.melnykov.fabmodified),
// which no registry serves under this name: only the members this app calls.
package com.melnykov.fabmodified;

import android.content.res.Resources;
import android.view.View;
import android.widget.AbsListView;

/**
 * Tells which way a list scrolls. onScrollUp: the content moves up, toward later items.
 * onScrollDown: it moves back toward the first item. Movements within one item smaller than a few
 * pixels are ignored. A detector may serve several lists; a scroll of another list than the last
 * one only starts tracking it.
 */
public abstract class AbsListViewScrollDetector implements AbsListView.OnScrollListener {

    private static final int THRESHOLD_DP = 4;

    private final int threshold = Math.round(THRESHOLD_DP * Resources.getSystem().getDisplayMetrics().density);
    private AbsListView lastListView;
    private int lastFirstVisibleItem;
    private int lastFirstItemTop;

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0 || view.getChildCount() == 0) return;
        View firstChild = view.getChildAt(0);
        int top = firstChild.getTop();

        if (view == lastListView) {
            if (firstVisibleItem > lastFirstVisibleItem) {
                onScrollUp();
            } else if (firstVisibleItem < lastFirstVisibleItem) {
                onScrollDown();
            } else if (Math.abs(lastFirstItemTop - top) > threshold) {
                if (top < lastFirstItemTop) {
                    onScrollUp();
                } else {
                    onScrollDown();
                }
            } else {
                return;
            }
        }
        lastListView = view;
        lastFirstVisibleItem = firstVisibleItem;
        lastFirstItemTop = top;
    }
}
