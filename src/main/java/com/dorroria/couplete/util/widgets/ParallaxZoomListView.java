/*
 * List view that stretches a header view when the user over-scrolls past the top and springs it
 * back when the finger lifts, exposing a refresh-ready flag for a wrapping refresh layout.
 * overScrollBy and onTouchEvent fan out to registered listeners, and setViewToParallax registers
 * the built-in ones that resize the header. The header's resting and maximum heights are taken
 * once from its measured height and zoomRatio. holdScroll freezes shrinking during a refresh and
 * starts the spring-back when released.
 */
package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.dorroria.couplete.R;

import java.util.ArrayList;

public class ParallaxZoomListView extends ListView implements Animation.AnimationListener {
	private ArrayList<OnOverScrollByListener> mOnOverScrollByList = new ArrayList<OnOverScrollByListener>();
	private ArrayList<OnTouchEventListener> mOnTouchEventList = new ArrayList<OnTouchEventListener>();
	/**
	 * Maximum header height as a multiple of its resting height, read from the zoomRatio
	 * attribute; 1 means no stretch.
	 */
	private double mZoomRatio = 1;
	private View mParallaxView;
	/**
	 * Stays -1 until measured; setViewsBounds measures only while this is zero or less.
	 */
	private int mViewMaxHeight = -1;
	private int mViewHeight = -1;
	private boolean hold = false;
	private boolean isRefreshAvailable = false;
	private boolean isExpanded = false;
	
	public ParallaxZoomListView(Context context) {
		super(context);
		init(context, null);
	}

	public ParallaxZoomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ParallaxZoomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ParallaxScrollView, 0, 0);
			mZoomRatio = a.getFloat(R.styleable.ParallaxScrollView_zoomRatio, 1);
			a.recycle();
		}
	}

	private OnOverScrollByListener onScroll = new OnOverScrollByListener() {

		@Override
		public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			if (mParallaxView.getHeight() <= mViewMaxHeight && isTouchEvent) {
				if (deltaY < 0){
					// The header grows by half the finger's travel. With a resting height of 200
					// and zoomRatio 1.5 the cap is 300, a deltaY of -20 adds 10 px, and refresh
					// becomes available at 255 px (85% of 300).
					if ((mParallaxView.getHeight() - deltaY/2) >= mViewHeight){

						mParallaxView.getLayoutParams().height = (mParallaxView.getHeight() - deltaY/2) < mViewMaxHeight ? (mParallaxView.getHeight() - deltaY/2) : mViewMaxHeight;
						isRefreshAvailable = mParallaxView.getLayoutParams().height >= mViewMaxHeight * 0.85;
						isExpanded = true;
						mParallaxView.requestLayout();
					}
				} else {
					if (!hold) {
						isRefreshAvailable = false;
						if ( mParallaxView.getHeight() > mViewHeight ){
							// Scrolling back down shrinks the header by the full delta but never
							// below its resting height, and consumes the scroll so the list stays
							// put until the header is back.
							mParallaxView.getLayoutParams().height = (mParallaxView.getHeight() - deltaY) > mViewHeight ? (mParallaxView.getHeight() - deltaY) : mViewHeight;
							mParallaxView.requestLayout();
							return true;
						}
					}
				}
			}
			return false;
		}
	};

	private OnTouchEventListener onTouched = new OnTouchEventListener() {
		@Override
		public void onTouchEvent(MotionEvent ev) {
			// Springs back only after an expansion, on finger lift, outside a refresh hold, and
			// while the header is at least its resting height.
			if (isExpanded && ev.getAction() == MotionEvent.ACTION_UP && !hold && mViewHeight - 1 < mParallaxView.getHeight()) {
				BackAnimimation animation = new BackAnimimation(mParallaxView, mViewHeight, false);
				animation.setDuration(300);
				mParallaxView.startAnimation(animation);
			}
		}
	};

	@Override
	protected boolean overScrollBy (int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
						int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		setViewsBounds(mZoomRatio);
		boolean consumed = false;
		for(int i=0;i<mOnOverScrollByList.size();i++){
			// Each listener is called before consumed is checked, so all of them see the event
			// even after one has consumed it.
			if(mOnOverScrollByList.get(i).overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) || consumed){
				consumed = true;
			}
		}
		return consumed ? consumed : super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		boolean handled = false;
		try{
			for(int i=0;i<mOnTouchEventList.size();i++){
				mOnTouchEventList.get(i).onTouchEvent(ev);
			}
			handled = super.onTouchEvent(ev);
		}catch (Exception ex){
			// Exceptions from listeners or the list are reported to Crashlytics, and the touch
			// counts as unhandled.
			Crashlytics.logException(ex);
		}
		return handled;
	}
	
	public void setViewToParallax(View view) {
		// Needs the header to have a measured height; if it is still zero the bounds come out zero
		// and measuring is retried on the next over-scroll.
		mParallaxView = view;
		addOnScrolledListener(onScroll);
		addOnTouchListener(onTouched);
		setViewsBounds(mZoomRatio);
	}
	
	public void addOnScrolledListener(OnOverScrollByListener onScrolled){
		mOnOverScrollByList.add(onScrolled);
	}

	public void addOnTouchListener(OnTouchEventListener onTouched){
		mOnTouchEventList.add(onTouched);
	}

	public void removeOnTouchListener(OnTouchEventListener onTouched){
		mOnTouchEventList.remove(onTouched);
	}

	public void setViewsBounds(double ratio){
		if (mParallaxView != null && mViewMaxHeight <= 0) {
			mViewHeight = mParallaxView.getHeight();
			mViewMaxHeight = (int)(mViewHeight*ratio);
		}
	}

	public void holdScroll(boolean hold) {
		this.hold = hold;
		if (!hold && isExpanded){
			// Posted to the header's message queue, so the animation starts after the current call
			// returns.
			mParallaxView.post(new Runnable() {
				@Override
				public void run() {
					BackAnimimation animation = new BackAnimimation(mParallaxView, mViewHeight, false);
					animation.setDuration(300);
					mParallaxView.startAnimation(animation);
				}
			});
		}
	}

	public class BackAnimimation extends Animation {
		int targetHeight, originalHeight, extraHeight;

		boolean down;
		View view;
		public BackAnimimation(View v, int targetHeight, boolean down) {
			view = v;
			this.targetHeight = targetHeight;
			this.down = down;
			originalHeight = view.getHeight();
			// Negative when shrinking: going from 300 back to 200 gives -100, and
			// applyTransformation at interpolated time 0.5 sets 200 + 50 = 250.
			extraHeight = this.targetHeight - originalHeight;
			setAnimationListener(ParallaxZoomListView.this);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newHeight;
			newHeight = (int) (targetHeight - extraHeight * (1 - interpolatedTime));
			view.getLayoutParams().height = newHeight;
			view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		isRefreshAvailable = false;
	}

	/**
	 * Ending any spring-back clears both flags, so the next pull starts from a collapsed state.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		isRefreshAvailable = false;
		isExpanded = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void setMinimumHeight(int height){
		super.setMinimumHeight(height);
		// Also replaces the header's resting height; once setMaximumHeight has set a positive
		// value, setViewsBounds no longer measures the header.
		mViewHeight = height;
	}

	public void setMaximumHeight(int height){
		mViewMaxHeight = height;
	}

	public static interface OnOverScrollByListener{
		boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
	}

	public static interface OnTouchEventListener{
		void onTouchEvent(MotionEvent ev);
	}

	public boolean isRefreshAvailable() {
		// Refresh is reported only while the first row is visible and the header has crossed the
		// 85% mark.
		if (getFirstVisiblePosition() == 0 && isRefreshAvailable) {
			return true;
		}
		return false;
	}
}
