// Replacement for StaggeredGridView, a class this app's copy of the PullToRefresh library holds
// and the served PullToRefresh 2.1.1 lacks: only the members this app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling staggered grid of two columns below optional header views: each item goes under the
 * column that is shorter so far, so the columns fill independently. Listeners are told about the
 * adapter's items: item clicks pass the item's position in the adapter (header views are not
 * items), and the scroll listener gets the first visible item, the number of items from there to
 * the last visible one, and the adapter's item count. The list view those listeners receive as
 * their AdapterView / AbsListView argument is a plain list holding the same adapter, so its
 * getAdapter() is the adapter set here.
 */
public class StaggeredGridView extends ScrollView {

	private static final int COLUMN_COUNT = 2;

	private ListAdapter mAdapter;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AbsListView.OnScrollListener mOnScrollListener;

	private final ListView mListenerView;
	private final LinearLayout mHeaders;
	private final LinearLayout mColumnsRow;
	private final LinearLayout[] mColumns = new LinearLayout[COLUMN_COUNT];

	/** The view of each item and its view type, reused when the data changes. */
	private final List<View> mItemViews = new ArrayList<View>();
	private final List<Integer> mItemViewTypes = new ArrayList<Integer>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillColumns();
		}

		@Override
		public void onInvalidated() {
			fillColumns();
		}
	};

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mListenerView = new ListView(context);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		mHeaders = new LinearLayout(context);
		mHeaders.setOrientation(LinearLayout.VERTICAL);
		content.addView(mHeaders, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mColumnsRow = new LinearLayout(context);
		mColumnsRow.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < COLUMN_COUNT; i++) {
			mColumns[i] = new LinearLayout(context);
			mColumns[i].setOrientation(LinearLayout.VERTICAL);
			mColumnsRow.addView(mColumns[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		content.addView(mColumnsRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mListenerView.setAdapter(adapter);
		mItemViews.clear();
		mItemViewTypes.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fillColumns();
		scrollTo(0, 0);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void addHeaderView(View v) {
		mHeaders.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void removeHeaderView(View v) {
		mHeaders.removeView(v);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		dispatchItemScroll();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		dispatchItemScroll();
	}

	/**
	 * Lays the adapter's items out again, each under the shorter column, reusing the views of the
	 * same positions.
	 */
	private void fillColumns() {
		for (LinearLayout column : mColumns) {
			column.removeAllViews();
		}
		int count = mAdapter != null ? mAdapter.getCount() : 0;
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / COLUMN_COUNT;
		int[] heights = new int[COLUMN_COUNT];

		for (int position = 0; position < count; position++) {
			int shortest = 0;
			for (int c = 1; c < COLUMN_COUNT; c++) {
				if (heights[c] < heights[shortest]) shortest = c;
			}

			int type = mAdapter.getItemViewType(position);
			View convertView = null;
			if (position < mItemViews.size() && mItemViewTypes.get(position) == type) {
				convertView = mItemViews.get(position);
			}
			View view = mAdapter.getView(position, convertView, mColumns[shortest]);
			if (position < mItemViews.size()) {
				mItemViews.set(position, view);
				mItemViewTypes.set(position, type);
			} else {
				mItemViews.add(view);
				mItemViewTypes.add(type);
			}

			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			final int itemPosition = position;
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(mListenerView, v, itemPosition, mAdapter.getItemId(itemPosition));
					}
				}
			});
			mColumns[shortest].addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			view.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			heights[shortest] += view.getMeasuredHeight();
		}
		while (mItemViews.size() > count) {
			mItemViews.remove(mItemViews.size() - 1);
			mItemViewTypes.remove(mItemViewTypes.size() - 1);
		}
	}

	/**
	 * Tells the scroll listener which items are on screen.
	 */
	private void dispatchItemScroll() {
		if (mOnScrollListener == null) return;
		int first = -1;
		int last = -1;
		int visibleTop = getScrollY();
		int visibleBottom = visibleTop + getHeight();
		for (int position = 0; position < mItemViews.size(); position++) {
			View view = mItemViews.get(position);
			View column = (View) view.getParent();
			if (column == null) continue;
			int top = mColumnsRow.getTop() + column.getTop() + view.getTop();
			int bottom = top + view.getHeight();
			if (bottom > visibleTop && top < visibleBottom) {
				if (first == -1 || position < first) first = position;
				if (position > last) last = position;
			}
		}
		int visibleCount = first == -1 ? 0 : last - first + 1;
		mOnScrollListener.onScroll(mListenerView, Math.max(first, 0), visibleCount, mItemViews.size());
	}
}
