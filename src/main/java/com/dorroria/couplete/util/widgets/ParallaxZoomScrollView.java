package com.dorroria.couplete.util.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.dorroria.couplete.R;

/**
 * ScrollView with a parallax header, as ParallaxZoomListView does for a list: pulling down at the
 * top stretches the header up to zoomRatio times its height, release animates it back, and while
 * the content scrolls the header moves at half speed.
 */
public class ParallaxZoomScrollView extends ScrollView {
	private ViewGroup mParallaxView;
	private double mZoomRatio = 1;
	private int mViewHeight = -1;
	private int mViewMaxHeight = -1;

	public ParallaxZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ParallaxScrollView, 0, 0);
		// Ratio of maximum to resting header height; the default 1 allows no stretch.
		mZoomRatio = a.getFloat(R.styleable.ParallaxScrollView_zoomRatio, 1);
		a.recycle();
	}

	/**
	 * The header to stretch and move; null turns the effect off. Its resting height is taken at the
	 * first overscroll, so call this once the header is laid out.
	 */
	public void setViewToParallax(ViewGroup view) {
		if (mParallaxView != null) mParallaxView.setTranslationY(0);
		mParallaxView = view;
		mViewHeight = -1;
		mViewMaxHeight = -1;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
								   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (mParallaxView != null && isTouchEvent) {
			if (mViewMaxHeight <= 0) {
				mViewHeight = mParallaxView.getHeight();
				mViewMaxHeight = (int) (mViewHeight * mZoomRatio);
			}
			int height = mParallaxView.getLayoutParams().height > 0 ? mParallaxView.getLayoutParams().height : mParallaxView.getHeight();
			// Pulling down at the top grows the header by half the drag; pushing up shrinks a grown
			// header back first. Either way the scroll is consumed.
			if (deltaY < 0 && scrollY <= 0 && height < mViewMaxHeight) {
				setParallaxHeight(Math.min(height - deltaY / 2, mViewMaxHeight));
				return true;
			}
			if (deltaY > 0 && height > mViewHeight) {
				setParallaxHeight(Math.max(height - deltaY, mViewHeight));
				return true;
			}
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (mParallaxView != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mViewHeight > 0 && mParallaxView.getHeight() > mViewHeight) {
			// Release animates a stretched header back over 300ms.
			ValueAnimator animator = ValueAnimator.ofInt(mParallaxView.getHeight(), mViewHeight);
			animator.setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					setParallaxHeight((Integer) animation.getAnimatedValue());
				}
			});
			animator.start();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mParallaxView != null) mParallaxView.setTranslationY(t / 2f);
	}

	private void setParallaxHeight(int height) {
		if (mParallaxView == null) return;
		mParallaxView.getLayoutParams().height = height;
		mParallaxView.requestLayout();
	}
}
