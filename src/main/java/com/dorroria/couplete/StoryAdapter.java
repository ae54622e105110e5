/*
 * Feeds a story timeline to an AdapterView in one of two modes: a list with one row per story, or
 * a grid in which each row holds up to six photos of one calendar month. Every
 * notifyDataSetChanged sorts the stories newest first and rebuilds a month-keyed photo table, and
 * grid-mode getCount, getItem and getView all read from that table. List rows show a single
 * thumbnail for zero or one photo and a horizontally scrolling strip for two or more. Grid rows
 * embed a GridView with a month header on the first row and a footer on the last. Taps on rows,
 * strips and grids are routed to one OnStoryClickListener, with view tags used to find the story
 * behind a view.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.MemorySafetyCheckProsessor;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.ThumbnailBitmapProcessor;
import com.dorroria.couplete.util.Utils;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.lucasr.twowayview.TwoWayView;

/**
 * The adapter is itself the click, long-click and item-click listener for every row, strip and
 * grid it builds, so a single registered OnStoryClickListener receives all events.
 */
public class StoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener {

	public static final int TYPE_LIST = 0;
	public static final int TYPE_GRID = 1;

	private Comparator<Story> itemComparator;
	private List<Story> items;

	/**
	 * Rebuilt from items on each notifyDataSetChanged and used as the only data source in grid
	 * mode.
	 */
	private MonthlyPhotoTable monthlyPhotoTable = new MonthlyPhotoTable();
	private OnStoryClickListener onStoryClickListener;

	int adapterType = TYPE_LIST;
	/**
	 * Rows at or below this position never animate, so the initial value 5 keeps the first six
	 * rows (0 to 5) still.
	 */
	int lastAnimatedPosition = 5;
	private Context context;

	/**
	 * Screen width in pixels, read once on first use and shared by the strip height and the
	 * thumbnail size; -1 means not yet read.
	 */
	int windowWidth = -1;

	private ImageLoadingListener fadeInImageLoadingListener = new LayoutUtil.AnimatedImageLoadingListener();

	/**
	 * Photos per grid row, and the step used to turn row indices into photo offsets.
	 */
	private static final int ITEM_PER_GRID_ADAPTER = 6;

	public StoryAdapter(Context context) {
		this.context = context;
		// Sorts descending: a later date comes first, and stories with the same date put the later
		// posted_at first.
		itemComparator = new Comparator<Story>() {
			@Override
			public int compare(Story object1, Story object2) {
				int result = object2.date.compareTo(object1.date);
				if (result==0) {
					result = object2.posted_at.compareTo(object1.posted_at);
				}
				return result;
			}
		};
	}

	public void setOnStoryClickListener(OnStoryClickListener onStoryClickListener) {
		this.onStoryClickListener = onStoryClickListener;
	}

	/**
	 * The list is kept by reference and sorted in place by notifyDataSetChanged, so the caller's
	 * own list is reordered as well.
	 */
	public void setItem(List<Story> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public List<Story> getItems() {
		return items;
	}

	public void setLastAnimatedPosition(int lastAnimatedPosition) {
		this.lastAnimatedPosition = lastAnimatedPosition;
	}

	/**
	 * Changing mode resets the animation threshold and drops the image loader's in-memory bitmaps
	 * before the view is redrawn.
	 */
	public void setAdapterType(int adapterType) {

		this.adapterType = adapterType;
		this.lastAnimatedPosition = 5;
		ImageLoader.getInstance().clearMemoryCache();
		notifyDataSetChanged();
	}

	public int getAdapterType() {
		return adapterType;
	}

	/**
	 * True once getView has reached the final position. Because the threshold starts at 5, a count
	 * of 6 already gives 5 >= 5, while a count of 7 needs position 6 first.
	 */
	public boolean isLastItemShown() {
		return lastAnimatedPosition >= getCount() - 1;
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorting happens before the rebuild so months enter the table, and thus its row order,
		// newest first. Stories lacking a date or a photo list are left out of grid mode.
		if (items!=null) {
			Collections.sort(items, itemComparator);
			monthlyPhotoTable.clear();
			for (Story story:items) {
				if (story.date!=null && story.photos!=null) {
					monthlyPhotoTable.put(story.date, story.photos);
				}
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		// List mode counts stories, and grid mode counts rows of up to six photos per month.
		if (adapterType==StoryAdapter.TYPE_LIST) {
			if (items!=null) count += items.size();
		}
		else if (adapterType==StoryAdapter.TYPE_GRID) {
			if (monthlyPhotoTable!=null) {
				for (Map.Entry<DateTime, List<Photo>> entry : monthlyPhotoTable.entrySet()) {
					List<Photo> photoList = entry.getValue();
					if (!photoList.isEmpty()) {
						// The division rounds up, so 5 or 6 photos give 1 row and 7 photos give 2
						// rows.
						count += (photoList.size() + ITEM_PER_GRID_ADAPTER - 1) / ITEM_PER_GRID_ADAPTER;
					}
				}
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		if (adapterType==StoryAdapter.TYPE_LIST) {
			if (items!=null && !items.isEmpty()) {
				return items.get(position);
			}
		}
		else if (adapterType==StoryAdapter.TYPE_GRID) {
			if (monthlyPhotoTable!=null && !monthlyPhotoTable.isEmpty()) {
				// Grid positions are row indices, and get(int) resolves them into a copy of that
				// row's photos.
				return monthlyPhotoTable.get(position);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Any exception here, such as a null story id, makes the id -1. A grid id is the list hash
		// of the row's photos, so it changes whenever those photos change.
		try {
			if (adapterType==StoryAdapter.TYPE_LIST) {
				if (items != null && items.size()>position) {
					return items.get(position).id.hashCode();
				}
			} else if (adapterType == StoryAdapter.TYPE_GRID) {
				if (monthlyPhotoTable != null && monthlyPhotoTable.size()>position) {
					return monthlyPhotoTable.get(position).hashCode();
				}
			}
		}
		catch (Exception ex) {}
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		switch (adapterType) {
		case TYPE_LIST:

			// A recycled view without the thumbnail id is a grid row, so a list layout is inflated
			// in its place; the grid branch applies the reverse test.
			if (convertView==null || convertView.findViewById(R.id.story_item_thumbnail)==null) {
				convertView = View.inflate(context, R.layout.story_list_item, null);
			}

			final Story story = (Story) getItem(position);
			if (null == story) return convertView;

			// The story tag is what onClick and onLongClick read.
			convertView.setTag(story);
			fillListView(convertView, story);

			break;

		case TYPE_GRID:

			if (convertView==null || convertView.findViewById(R.id.story_item_thumbnail)!=null) {
				convertView = View.inflate(context, R.layout.story_list_grid_item, null);
			}

			final MonthlyPhotoTableEntry monthlyPhotos = (MonthlyPhotoTableEntry) getItem(position);
			if (null == monthlyPhotos) return convertView;

			// A null tag makes onClick and onLongClick ignore grid rows, because both require a
			// Story tag; photo taps in the grid reach onItemClick instead.
			convertView.setTag(null);
			fillGridView(convertView, monthlyPhotos);

			break;
		}

		convertView.setClickable(true);
		convertView.setLongClickable(true);
		convertView.setOnClickListener(this);
		convertView.setOnLongClickListener(this);

		// Only rows past the furthest one shown so far animate, so scrolling back does not replay
		// the slide-in. The animation is also limited to list mode on devices with a large heap.
		if (lastAnimatedPosition < position) {
			lastAnimatedPosition = position;
			if (adapterType == TYPE_LIST && BaseApplication.hasLargeMemoryHeap) {
				final Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_up);
				convertView.startAnimation(animation);
			}
		}

		return convertView;
	}

	/**
	 * Picks the media layout by photo count: 0 uses the thumbnail only when thumb_url is set, 1
	 * uses the thumbnail bound to the first photo, and 2 or more use the horizontal strip. Text
	 * fields are filled by LayoutUtil.fillStory beforehand.
	 */
	private View fillListView(View view, final Story story) {

		final ImageView thumbnailView = (ImageView) view.findViewById(R.id.story_item_thumbnail);
		final View separator = view.findViewById(R.id.separator);
		final TwoWayView twoWayView = (TwoWayView) view.findViewById(R.id.story_photo_list);
		final ViewGroup photoListLayout = (ViewGroup) view.findViewById(R.id.story_photo_list_layout);
		final ViewGroup bottomContents = (ViewGroup) view.findViewById(R.id.bottom_content);

		LayoutUtil.fillStory(view, story);

		switch (story.photos!=null ? story.photos.size() : 0) {
		case 0:
			if (thumbnailView!=null) {
				// With a thumb_url but no photos, tapping the thumbnail opens the story itself
				// rather than a photo.
				if (story.thumb_url!=null) {
					thumbnailView.setVisibility(View.VISIBLE);
					thumbnailView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (onStoryClickListener!=null) {
								onStoryClickListener.onStoryClick(story);
							}
						}
					});

					if (separator!=null) separator.setVisibility(View.GONE);
				}
				else {
					thumbnailView.setImageDrawable(null);
					thumbnailView.setVisibility(View.GONE);
					if (separator!=null) {
						// Without a thumbnail, the separator appears only when there are comments
						// below it.
						if (story.comment_count > 0) {
							separator.setVisibility(View.VISIBLE);
						}
						else {
							separator.setVisibility(View.GONE);
						}
					}
				}
			}
			if (photoListLayout!=null) photoListLayout.setVisibility(View.GONE);
			// A recycled row may still hold a strip from a story with several photos. Its views
			// are recycled and its adapter dropped so the hidden strip keeps no bitmaps.
			if (twoWayView!=null) {
				twoWayView.setTag(null);
				if (twoWayView.getAdapter()!=null) {
					RecycleUtils.recursiveRecycle(((PhotoAdapter)twoWayView.getAdapter()).getViewReferences());
					twoWayView.setAdapter(null);
				}
				twoWayView.setVisibility(View.GONE);
			}
			break;

		case 1:
			if (separator!=null) separator.setVisibility(View.GONE);
			if (thumbnailView!=null) {
				thumbnailView.setVisibility(View.VISIBLE);
				thumbnailView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping reports the story's single photo rather than the story.
						if (onStoryClickListener!=null && !story.photos.isEmpty()) {
							onStoryClickListener.onStoryPhotoClick(story, story.photos.get(0));
						}
					}
				});
			}
			if (photoListLayout!=null) photoListLayout.setVisibility(View.GONE);
			if (twoWayView!=null) {
				twoWayView.setTag(null);
				if (twoWayView.getAdapter()!=null) {
					RecycleUtils.recursiveRecycle(((PhotoAdapter)twoWayView.getAdapter()).getViewReferences());
					twoWayView.setAdapter(null);
				}
				twoWayView.setVisibility(View.GONE);
			}
			break;

		default:
			
			if (separator!=null) separator.setVisibility(View.GONE);
			if (thumbnailView!=null) {
				thumbnailView.setVisibility(View.GONE);
				thumbnailView.setImageDrawable(null);
			}
			if (photoListLayout!=null) {
				photoListLayout.setVisibility(View.VISIBLE);

				// Example: a 1080 px screen at density 3 turns 44 dp into 132 px, so the strip
				// height is (1080 - 132) * 0.75 = 711 px. Height is only reassigned when it
				// differs, which avoids a layout pass on every rebind.
				if (windowWidth < 0) windowWidth = Utils.getWindowSize(context).x;
				int listHeight = (int) ((windowWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, context.getResources().getDisplayMetrics())) * 0.75f);
				if (photoListLayout.getLayoutParams().height != listHeight) {
					photoListLayout.getLayoutParams().height = listHeight;
					photoListLayout.requestLayout();
				}
			}

			if (twoWayView!=null) {
				// A reused strip keeps its settings and only swaps photos, while a new strip gets
				// a PhotoAdapter and sends item taps to onItemClick.
				if (twoWayView.getAdapter()!=null) {
					((PhotoAdapter)twoWayView.getAdapter()).setItem(story.photos);
				}
				else {
					final PhotoAdapter photoAdapter = new PhotoAdapter();
					photoAdapter.setItem(story.photos);
					twoWayView.setAdapter(photoAdapter);
					twoWayView.setFocusable(true);
					twoWayView.setSelector(context.getResources().getDrawable(R.drawable.transparent));
					twoWayView.setLongClickable(false);
					twoWayView.setVisibility(View.VISIBLE);
					twoWayView.setOnItemClickListener(this);
					twoWayView.setOverScrollMode(View.OVER_SCROLL_NEVER);
					twoWayView.setItemMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
				}
				twoWayView.setTag(null);
				// The Story tag lets onItemClick find the story when a tapped photo carries no
				// story of its own.
				twoWayView.setTag(story);
			}
			break;
		}

		// The bottom area is hidden only when the story has no comments, no photos and no place.
		if (story.comment_count == 0
				&& (story.photos==null || story.photos.isEmpty())
				&& (story.place==null || story.place.isEmpty())) {

			bottomContents.setVisibility(View.GONE);
		}
		else {
			bottomContents.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * The entry is itself the row's photo list, while the month's full list from the table
	 * supplies the header count.
	 */
	private View fillGridView(final View view, MonthlyPhotoTableEntry entry) {

		final View headerView = view.findViewById(R.id.story_grid_header_view);
		final View footerView = view.findViewById(R.id.story_grid_footer_view);
		final GridView gridView = (GridView) view.findViewById(R.id.story_photo_grid);
		final TextView viewPhotoCountText = (TextView) view.findViewById(R.id.story_item_photo_count);
		final TextView viewMonthText = (TextView) view.findViewById(R.id.story_grid_item_month);
		final TextView viewYearText = (TextView) view.findViewById(R.id.story_grid_item_year);

		final DateTime dateTime = entry.dateTime;
		final List<Photo> photos = entry;

		if (gridView!=null) {
			// A reused grid keeps its adapter and only swaps photos, the same reuse pattern as the
			// list strip.
			if (gridView.getAdapter()!=null) {
				((PhotoGridAdapter)gridView.getAdapter()).setItems(photos);
			}
			else {
				final PhotoGridAdapter photoAdapter = new StoryPhotoGridAdapter(context);
				photoAdapter.setItems(photos);
				gridView.setAdapter(photoAdapter);
				gridView.setFocusable(true);
				gridView.setSelector(context.getResources().getDrawable(R.drawable.transparent));
				gridView.setLongClickable(false);
				gridView.setVisibility(View.VISIBLE);
				gridView.setOnItemClickListener(this);
				gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
			// The tag is a photo list rather than a Story, so grid taps in onItemClick depend on
			// photo.story.
			gridView.setTag(photos);
		}

		if (headerView != null) {
			// The header sits above a month's first row and the footer below its last row, so a
			// month with six or fewer photos shows both on one row.
			if (entry.isFirstEntryOfMonth) {
				headerView.setVisibility(View.VISIBLE);
				// get(DateTime) normalises to the month key and returns the whole month's list, so
				// a month split over three rows shows its full total, say 14.
				if (viewPhotoCountText != null) viewPhotoCountText.setText(String.valueOf(monthlyPhotoTable.get(dateTime).size()));
				// Joda-Time getAsText gives the year and month name as text in the default locale.
				if (viewYearText != null) viewYearText.setText(dateTime.year().getAsText());
				if (viewMonthText != null) viewMonthText.setText(dateTime.monthOfYear().getAsText());
			}
			else {
				headerView.setVisibility(View.GONE);
			}
		}

		if (footerView != null) {
			if (entry.isLastEntryOfMonth) {
				footerView.setVisibility(View.VISIBLE);
			}
			else {
				footerView.setVisibility(View.GONE);
			}
		}

		return view;
	}

	@Override
	public void onClick(View v) {

		if (onStoryClickListener!=null) {
			// Grid rows carry a null tag and so produce no callback.
			final Story story = (Story)v.getTag();
			if (story != null) {
				onStoryClickListener.onStoryClick(story);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (onStoryClickListener!=null) {
    		// Shared by photo strips and photo grids. The story comes from the photo itself, or
    		// failing that from the strip's Story tag.
    		final Photo photo = (Photo)parent.getAdapter().getItem(position);
    		if (photo != null) {
    			final Story story;
    			if (photo.story!=null) story = photo.story;
    			else if (parent.getTag() instanceof Story) story = (Story)parent.getTag();
    			else story = null;

    			if (story!=null) {
        			onStoryClickListener.onStoryPhotoClick(story, photo);
    			}
    		}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (onStoryClickListener!=null) {
			// Needs both a Story tag and a context_menu_anchor view in the row, and passes the
			// anchor to the listener. Any exception, such as a tag that is not a Story, is
			// swallowed and the long press reported as unhandled.
			try {
				final Story story = (Story) v.getTag();
				final View anchor = v.findViewById(R.id.context_menu_anchor);
				if (story != null && anchor!=null) {
					onStoryClickListener.onStoryLongClick(anchor, story);
					return true;
				}
			}
			catch (Exception ex) {}
		}
		return false;
	}

	// Keys are normalized to noon of the first day of their month.
	@SuppressWarnings("serial")
	private class MonthlyPhotoTable extends LinkedHashMap<DateTime, List<Photo>> {
		/**
		 * Month entries in insertion order, walked by index in get(int). Each entry shares its
		 * list with the map, so photos appended to that month later also appear here.
		 */
		List<Map.Entry> mInternalList = new ArrayList<Map.Entry>();

		/**
		 * Maps a grid row to one month's slice. The position starts at row * 6, and each earlier
		 * month subtracts its rounded-up row count times six. Example: with months of 7 and 3
		 * photos, row 2 gives 12, the first month consumes 12, and photos 0 to 3 of the second
		 * month form a first-and-last row. Row 1 gives 6, which yields photos 6 to 7 of the first
		 * month as a last but not first row. Past the final row it returns null.
		 */
		public MonthlyPhotoTableEntry get(int wholePosition) {
			int position = wholePosition * ITEM_PER_GRID_ADAPTER;

			MonthlyPhotoTableEntry entry;
			for(Map.Entry e : mInternalList) {
				DateTime dateTime = (DateTime)e.getKey();
				List<Photo> photoList = (List<Photo>) e.getValue();

				if (photoList.isEmpty()) continue;
				if (position >= photoList.size()) {
					position -= ((photoList.size() + ITEM_PER_GRID_ADAPTER - 1) / ITEM_PER_GRID_ADAPTER) * ITEM_PER_GRID_ADAPTER;
					continue;
				}

				int startPosition = position;
				int endPosition = startPosition + ITEM_PER_GRID_ADAPTER;
				int photosSize = photoList.size();
				// The last row of a month is shorter when the month's count is not a multiple of
				// six.
				if (endPosition >= photosSize) endPosition = photosSize;

				// The ArrayList copy constructor copies the slice, so the entry does not follow
				// later changes to the month list.
				entry = new MonthlyPhotoTableEntry(dateTime, photoList.subList(startPosition, endPosition));
				entry.isFirstEntryOfMonth = (startPosition == 0);
				entry.isLastEntryOfMonth = (endPosition == photosSize);
				return entry;
			}
			return null;
		}

		@Override
		public List<Photo> get(Object key) {
			List<Photo> entry = null;
			if (key instanceof DateTime) {
				DateTime k = new DateTime(((DateTime)key).getYear(), ((DateTime)key).getMonthOfYear(), 1, 12, 0);
				entry = super.get(k);
			}
			return entry;
		}

		@Override
		public boolean containsKey(Object key) {
			boolean contains = false;
			if (key instanceof DateTime) {
				DateTime k = new DateTime(((DateTime)key).getYear(), ((DateTime)key).getMonthOfYear(), 1, 12, 0);
				contains = super.containsKey(k);
			}
			return contains;
		}

		@Override
		public List<Photo> put(DateTime key, List<Photo> value) {
			// Every story in the same month lands on one key: noon of the first day of that month.
			DateTime k = new DateTime(key.getYear(), key.getMonthOfYear(), 1, 12, 0);
			List<Photo> entry = get(k);
			if (entry!=null) entry.addAll(value);
			else {
				entry = super.put(k, new ArrayList<Photo>(value));
				if (entry==null) {
					entry = super.get(k);
					Map.Entry e = new AbstractMap.SimpleEntry(k, entry);
					mInternalList.add(e);
				}
			}
			return entry;
		}

		@Override
		public void clear() {
			// The map and the index list are cleared together so get(int) never walks stale
			// months.
			super.clear();
			mInternalList.clear();
		}
	}

	/**
	 * Holds a copy of up to six photos of one month, plus flags for whether the row starts or ends
	 * that month.
	 */
	private class MonthlyPhotoTableEntry extends ArrayList<Photo> {
		boolean isFirstEntryOfMonth = false;
		boolean isLastEntryOfMonth = false;
		DateTime dateTime;
		private MonthlyPhotoTableEntry(DateTime dateTime, Collection<? extends Photo> photos) {
			super(photos);
			this.dateTime = dateTime;
		}
	}

	/**
	 * Feeds the horizontal strip of a list row. It records each view it inflates so that
	 * fillListView can recycle them when the row stops showing several photos.
	 */
	private class PhotoAdapter extends BaseAdapter {

		private List<Photo> photos;
		/**
		 * Shown while each photo is loading.
		 */
		private Drawable drawableOnLoading = context.getResources().getDrawable(R.drawable.bg_home_story_none);
		private List<WeakReference<View>> viewReferences = new ArrayList<WeakReference<View>>();

		/**
		 * Built on first getView and reused for every later photo in this strip.
		 */
		private DisplayImageOptions displayImageOptions;

		public void setItem(List<Photo> photos) {
			this.photos = photos;
			notifyDataSetChanged();
		}

		@Override
		public Photo getItem(int position) {
			return photos.get(position);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final Photo photo = getItem(position);
			
			if (convertView==null) {
				convertView = View.inflate(context, R.layout.story_list_item_photo, null);
				// One reference is added per inflated view. The list is only consumed by
				// recursiveRecycle when the strip is torn down.
				viewReferences.add(new WeakReference<View>(convertView));
			}
			
			// Adds 22 dp before the first photo and after the last one. Middle items reset to zero
			// because a recycled view may still carry end padding.
			if (position == 0) {
				convertView.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources().getDisplayMetrics()), 0, 0, 0);
			}
			else if (position == getCount() - 1) {
				convertView.setPadding(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources().getDisplayMetrics()), 0);
			}
			else {
				convertView.setPadding(0, 0, 0, 0);
			}

			final ImageView photoImageView = (ImageView) convertView.findViewById(R.id.imageView);

			if (displayImageOptions==null) {

				if (windowWidth < 0) windowWidth = Utils.getWindowSize(context).x;
				// Uses the same formula as the strip height in fillListView, so photos are decoded
				// to a square the height of the strip.
				int thumbSize = (int)((windowWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, context.getResources().getDisplayMetrics())) * 0.75f);
				
				// Always caches on disk, caches in memory only on large-heap devices, and decodes
				// to RGB_565, which takes 2 bytes per pixel.
				displayImageOptions = new DisplayImageOptions.Builder()
						.cacheOnDisk(true)
						.cacheInMemory(BaseApplication.hasLargeMemoryHeap)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.showImageOnLoading(drawableOnLoading)
						.preProcessor(new ThumbnailBitmapProcessor(thumbSize, thumbSize))
						.postProcessor(new MemorySafetyCheckProsessor())
						.build();
			}

			// The photo URL is passed through ImageUrlCache before loading, and the shared fade-in
			// listener animates the result.
			ImageLoader.getInstance().displayImage(
					ImageUrlCache.getInstance().getImageUrl(photo.url),
					photoImageView,
					displayImageOptions,
					fadeInImageLoadingListener);

			return convertView;
		}

		public List<WeakReference<View>> getViewReferences() {
			return viewReferences;
		}
	}

	/**
	 * Grid adapter for month rows: it loads with the fade-in listener, uses the story_item_photo
	 * layout and adds a comment-count badge.
	 */
	private class StoryPhotoGridAdapter extends PhotoGridAdapter {

		private List<WeakReference<View>> viewReferences = new ArrayList<WeakReference<View>>();

		private StoryPhotoGridAdapter(Context context) {
			super(context);
			setImageLoadingListener(fadeInImageLoadingListener);
			setLayoutResource(R.layout.story_item_photo);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			TextView commentCountView = (TextView)view.findViewById(R.id.textView);
			if (commentCountView!=null) {
				Photo photo = getItem(position);
				// The badge shows only for a positive count and is hidden otherwise, so a recycled
				// cell never keeps an old number.
				if (photo!=null && photo.comment_count > 0) {
					commentCountView.setText(String.valueOf(photo.comment_count));
					commentCountView.setVisibility(View.VISIBLE);
				}
				else {
					commentCountView.setVisibility(View.GONE);
				}
			}

			// Same record-keeping as in PhotoAdapter, one weak reference per newly created view.
			if (view != convertView) viewReferences.add(new WeakReference<View>(view));
			return view;
		}

		public List<WeakReference<View>> getViewReferences() {
			return viewReferences;
		}
	}

	/**
	 * Receives a tap on a story, a tap on one of its photos, and a long press with the anchor view
	 * for a menu.
	 */
	public interface OnStoryClickListener {
		void onStoryClick(Story story);
		void onStoryPhotoClick(Story story, Photo photo);
		void onStoryLongClick(View anchor, Story story);
	}
}
