/*
 * Pull-to-refresh layout that starts a refresh from the header zoom of a ParallaxZoomListView
 * rather than from its own drag handling. Touches are inspected only while the list reports
 * refresh available and is scrolled under 10 px. Downward moves show the spinner and upward ones
 * hide it. Lifting the finger while the spinner shows fires onRefresh, which freezes the list's
 * header and calls the outer listener. finishRefresh must be called to clear the trigger and
 * release the header.
 */
package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

public class ParallaxWrappedSwipyRefreshLayout extends SwipyRefreshLayout implements SwipyRefreshLayout.OnRefreshListener {

	private SwipyRefreshLayout.OnRefreshListener mOnRefreshListener;
	private ParallaxZoomListView mParallaxZoomListView;
	private boolean isRefreshTriggered = false;
	private boolean isTriggered = false;
	
	public ParallaxWrappedSwipyRefreshLayout(Context context) {
		super(context);
	}

	public ParallaxWrappedSwipyRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ParallaxZoomListView listview) {
		mParallaxZoomListView = listview;
		// The layout listens to itself so that refreshes started by the library also pass through
		// onRefresh and freeze the list.
		super.setOnRefreshListener(this);
	}
	
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mParallaxZoomListView != null && mParallaxZoomListView.isRefreshAvailable() && mParallaxZoomListView.getScrollY() < 10){
			switch (ev.getAction()) { 
            	case MotionEvent.ACTION_DOWN: 
            		break;
				case MotionEvent.ACTION_MOVE: 
					if (!isRefreshTriggered) {
						int lastHistoryIndex = ev.getHistorySize() - 1;
						// Compares with the previous sample in this move batch: moving down by
						// more than 5 px shows the spinner, and moving up by more than 10 px hides
						// it; with no history nothing changes.
						if (lastHistoryIndex >= 0 && ev.getHistoricalY(lastHistoryIndex)+5 < ev.getY()){
							setRefreshing(true);
						} else if (lastHistoryIndex >= 0 && ev.getHistoricalY(lastHistoryIndex)-10 > ev.getY()){
							setRefreshing(false);
						}
					}
				break;
            	case MotionEvent.ACTION_UP:
            		if (isRefreshing() && !isRefreshTriggered) {
            			isTriggered = false;
            			isRefreshTriggered = true;
            			onRefresh(SwipyRefreshLayoutDirection.TOP);
            		}
            	break;
				default: break;
			}
			// Once a refresh has fired, further gestures are intercepted until finishRefresh
			// resets the flag.
			return isRefreshTriggered; 
		}
		setRefreshing(false);
		return false;
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
		if (mParallaxZoomListView != null) {
			mParallaxZoomListView.holdScroll(true);
		}
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(swipyRefreshLayoutDirection);
		}
	}

	@Override
	public boolean canChildScrollUp () {
		// Reporting that the child can scroll up blocks the library's own pull gesture until the
		// header has stretched far enough.
		if (mParallaxZoomListView != null && !mParallaxZoomListView.isRefreshAvailable()) {
			return true;
		}
		return false;
	}

	 public void finishRefresh() {
		 setRefreshing(false);
		 isRefreshTriggered = false;
		 if (mParallaxZoomListView != null) {
			 mParallaxZoomListView.holdScroll(false);
		 }
	 }

	@Override
	public void setOnRefreshListener(SwipyRefreshLayout.OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}
	
}
