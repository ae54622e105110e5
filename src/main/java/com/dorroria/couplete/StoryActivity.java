/*
 * Shows one story, received as the "Moment" intent extra, with a cover slideshow, a photo grid,
 * story details and an optional comment section. onCreate binds the views and registers a
 * notification listener. onResume reloads the story from the local database. On the first resume
 * it either forwards to the photo viewer, when a photo_id extra arrived, or builds the grid
 * adapter and redraws through refreshView. The shouldRefresh flag is set by notifications, the
 * edit action and grid clicks, so the next resume or posted runnable redraws exactly once.
 * SlideShowController alternates two cover ImageViews through a queue, loading random photos and
 * cross-fading them on a timer.
 */
package com.dorroria.couplete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorroria.couplete.models.Comment;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.RefreshableInterface;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.ParallaxZoomScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.DateTime;

public class StoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, RefreshableInterface {

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by
	 * postRefresh run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	private Story mStory;
	/**
	 * Starts true so the first onResume draws the story. Set back to true before starting the edit
	 * or photo screens, so returning from them redraws.
	 */
	private boolean shouldRefresh = true;
	/**
	 * Set only when the intent carries photo_id, and cleared by the first onResume, so the forward
	 * to the photo viewer happens once.
	 */
	private boolean isRedirectingPhotoView = false;

	private PhotoGridAdapter mPhotoGridAdapter;
	private SlideShowController mSlideShowController;
	private ViewGroup mCoverLayout;
	private ViewGroup mStoryLayout;
	private ViewGroup mCommentLayout;

	private ViewGroup mCoverHeadlineLayout;
	private ImageView mCoverImage1;
	private ImageView mCoverImage2;
	private TextView mCoverTextH1;
	private TextView mCoverTextH2;
	private ImageView mButtonBack;
	private ImageView mButtonMore;

	private ParallaxZoomScrollView mStoryScrollview;
	private ImageView mProfileIcon;
	private TextView mProfileNickname;
	private TextView mStoryItemDate;
	private TextView mStoryItemPlace;
	private GridView mStoryPhotoGrid;
	private TextView mStoryItemPhotoCount;
	private TextView mStoryItemCommentCount;

	private StoryCommentViewHolder mCommentViewHolder;

	/**
	 * Registered in onCreate and removed in onDestroy. The id-matched callbacks switch to the UI
	 * thread with runOnUiThread before touching views.
	 */
	private OnNotificationListener onNotificationListener = new OnNotificationListener() {

		@Override
		public void onStoryRemoved(String momentId) {
			// Reacts only when the removed id is the story shown here; it then leaves the screen.
			if (mStory.id.equals(momentId)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(StoryActivity.this, R.string.story_removed, Toast.LENGTH_SHORT).show();
						onBackPressed();
					}
				});
			}
		}

		@Override
		public void onStoryUpdated(Story story) {
			// Story.equals decides whether the update is for this story; if so, the new object
			// replaces mStory and a redraw is posted.
			if (story != null && story.equals(mStory)) {
				mStory = story;
				postRefresh(true);
			}
		}

		@Override
		public void onStoryUpdated() {
			// Only scrolls to the bottom; mStory is left unchanged.
			mStoryScrollview.fullScroll(View.FOCUS_DOWN);
		}

		@Override
		public void onCommentAdded(String momentId, String photoId, String message) {

			if (momentId != null && momentId.equals(mStory.id)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mCommentViewHolder != null) {
							mCommentViewHolder.refreshComments();
						}
						if (mStoryItemCommentCount != null) {
							mStoryItemCommentCount.post(new Runnable() {

								@Override
								public void run() {
									// Increments the shown count by parsing its current text, so
									// the text must hold an integer, e.g. "3" becomes "4".
									mStoryItemCommentCount.setText(String.valueOf(Integer.valueOf(mStoryItemCommentCount.getText().toString()) + 1));
								}
							});
						}

						// Cancels the notification under the shared id, since the new comment is
						// already on screen.
						NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						manager.cancel(NotificationHandler.NOTIFICATION_ID);
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story);

		injectViews();

		Intent it = getIntent();
		// The story arrives as a parcelable under "Moment"; a photo_id extra requests a jump to
		// that photo.
		mStory = it.getParcelableExtra("Moment");
		String photoId = it.getStringExtra("photo_id");
		if (photoId != null) {
			isRedirectingPhotoView = true;
		}

		// We are interested in changes of the moment being displayed
		NotificationHandler.addOnNotificationListener(onNotificationListener);

		// Instantiate comment holder
		if (mStory != null && BaseApplication.useCommentOnStory) {
			// The comment section is built only when a story is present and the app flag allows
			// it. Otherwise mCommentViewHolder stays null, and every later use checks for that.
			mCommentViewHolder = new StoryCommentViewHolder(this);
			mCommentViewHolder.setListViewExpandable(true);
			mCommentViewHolder.setItem(mStory);
			mCommentViewHolder.setShowEmptyPlaceholder(false);
			mCommentViewHolder.setOnCommentUpdateListener(new StoryCommentViewHolder.OnCommentUpdateListener() {

				@Override
				public void onCommentLoaded(List<Comment> comment) {
					if (mStoryItemCommentCount != null) {
						// The count shown is the size of the freshly loaded list.
						mStoryItemCommentCount.setText(String.valueOf(comment.size()));
					}
				}

				@Override
				public void onCommentRemoved(Comment comment) {
					if (mStoryItemCommentCount != null) {
						if (mStory.comments != null) {
							// Both the label and comment_count are taken from mStory.comments, so
							// the two stay equal.
							mStoryItemCommentCount.setText(String.valueOf(mStory.comments.size()));
							mStory.comment_count = mStory.comments.size();
						}
					}
				}

				@Override
				public void onCommentPosted(Comment comment) {
					if (mStoryItemCommentCount != null) {
						if (mStory != null && mStory.comments != null) {
							mStoryItemCommentCount.setText(String.valueOf(mStory.comments.size()));
							mStory.comment_count = mStory.comments.size();
						}
					}
					if (comment != null) {
						// After a non-null post, waits 500 ms, then scrolls to the bottom and
						// focuses the comment holder.
						mStoryScrollview.postDelayed(new Runnable() {

							@Override
							public void run() {
								mStoryScrollview.fullScroll(View.FOCUS_DOWN);
								mCommentViewHolder.requestFocus();
							}
						}, 500);
					}
				}
			});
			mCommentLayout.addView(mCommentViewHolder.getView());
		}

		mButtonBack.setOnClickListener(this);
		mButtonMore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both header buttons share this handler and are told apart by identity.
		if (v.equals(mButtonBack)) {
			onBackPressed();
		}
		else if (v.equals(mButtonMore)) {
			PopupMenu popup = new PopupMenu(this, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu_story, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Popup items go through onOptionsItemSelected, so remove and edit behave the
					// same from either menu.
					return onOptionsItemSelected(item);
				}
			});
			popup.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hide the status bar
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		// Fullscreen is reapplied on every resume, not only at creation.
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);

		// Nothing to show without a story
		if (mStory == null) {
			// With no story there is nothing to show; the else branch keeps the rest from running.
			finish();
		}
		else {
			// Replaces the parcel copy with the database row for the same id, so edits saved
			// elsewhere appear here.
			mStory = StoryDbAdapter.getInstance().getStory(mStory.id);
			if (isRedirectingPhotoView) {
				isRedirectingPhotoView = false;
				Intent intent = new Intent(this, StoryPhotoViewActivity.class);
				// REORDER_TO_FRONT brings an existing viewer forward instead of stacking another.
				// The original extras, including photo_id, are passed on.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtras(getIntent().getExtras());
				startActivity(intent);
			}
			else {
				// Now init|refresh the images view
				if (mPhotoGridAdapter == null) {
					// Created once; later resumes only refresh the items.
					mPhotoGridAdapter = new StoryPhotoGridAdapter(this);
					mStoryPhotoGrid.setOnItemClickListener(this);
					mStoryPhotoGrid.setAdapter(mPhotoGridAdapter);
				}
				if (shouldRefresh) {
					// Cleared before refreshView, so resuming again without a change skips the
					// redraw.
					shouldRefresh = false;
					refreshView();
				}
			}

		}
	}

	@Override
	protected void onDestroy() {

		// Recycles the view tree before super.onDestroy. Afterwards the listener is unregistered
		// and the slideshow stopped, so no slide runs after teardown.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();

		super.onDestroy();

		NotificationHandler.removeOnNotificationListener(onNotificationListener);

		if (mSlideShowController != null) {
			mSlideShowController.stop();
			mSlideShowController = null;
		}
	}

	private void injectViews() {

		// Load banner
		AppConstants.AD_ON = getSharedPreferences("SOGMAUM", 0).getBoolean("ad_on", true);
		if (AppConstants.AD_ON) {
			AdRequest adRequest =
					new AdRequest.Builder().build();

			final AdView adViewBanner = (AdView) findViewById(R.id.adView);
			adViewBanner.loadAd(adRequest);
			// Once the ad loads, the banner slides in from the bottom and becomes visible.
			adViewBanner.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					adViewBanner.startAnimation(AnimationUtils.loadAnimation(StoryActivity.this, R.anim.slide_in_bottom));
					adViewBanner.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		}
		else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

		mCoverLayout = (ViewGroup) findViewById(R.id.cover_layout);
		mStoryLayout = (ViewGroup) findViewById(R.id.story_layout);
		mCommentLayout = (ViewGroup) findViewById(R.id.comment_layout);

		mCoverHeadlineLayout = (ViewGroup) findViewById(R.id.cover_headline_layout);
		mCoverImage1 = (ImageView) findViewById(R.id.cover_image);
		mCoverImage2 = (ImageView) findViewById(R.id.cover_image_2);
		mCoverTextH1 = (TextView) findViewById(R.id.cover_text_h1);
		mCoverTextH2 = (TextView) findViewById(R.id.cover_text_h2);
		mButtonBack = (ImageView) findViewById(R.id.button_back);
		mButtonMore = (ImageView) findViewById(R.id.button_more);

		mStoryScrollview = (ParallaxZoomScrollView) findViewById(R.id.story_scrollview);
		mProfileIcon = (ImageView) findViewById(R.id.profile_icon);
		mProfileNickname = (TextView) findViewById(R.id.profile_nickname);
		mStoryItemDate = (TextView) findViewById(R.id.story_item_date);
		mStoryItemPlace = (TextView) findViewById(R.id.story_item_place);
		mStoryPhotoGrid = (GridView) findViewById(R.id.story_photo_grid);
		mStoryItemPhotoCount = (TextView) findViewById(R.id.story_item_photo_count);
		mStoryItemCommentCount = (TextView) findViewById(R.id.story_item_comment_count);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.action_remove) {
			// Removal asks for confirmation first. After the server delete responds, the screen
			// closes via onBackPressed.
			Dialog dialog = new AlertDialog.Builder(this)
					.setIcon(null)
					.setMessage(R.string.remove_sure)
					.setCancelable(true)
					.setPositiveButton(R.string.yes_real, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							ServerRequestProxy.deleteMoment(mStory, new ServerResponseHandler<Story>() {

								@Override
								public void handleResponse(Story response) {
									onBackPressed();
								}
							});
						}
					}).setNegativeButton(R.string.no_real, null).create();
			dialog.show();
		}
		else if (id == R.id.action_edit) {
			// Marked so the story is redrawn when the compose screen returns.
			shouldRefresh = true;
			Intent it = new Intent(this, StoryComposeActivity.class);
			it.putExtra("Moment", mStory);
			startActivity(it);
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Records the unlock time on every back, including the backs triggered by removal and by
		// the remove notification.
		AppCache.getInstance().setLastUnlockTime(DateTime.now());
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Null items are ignored; otherwise the photo viewer opens on that photo id and a redraw
		// is marked for return.
		Photo photo = (Photo) parent.getAdapter().getItem(position);
		if (photo != null) {
			shouldRefresh = true;
			Intent it = new Intent(this, StoryPhotoViewActivity.class);
			it.putExtra("Moment", mStory);
			it.putExtra("photo_id", photo.id);
			startActivity(it);
		}
	}

	@Override
	public void postRefresh(boolean refresh) {
		// Sets the flag, then posts a check, so several calls before the handler runs cause one
		// redraw. Example: two calls; the first runnable clears the flag and refreshes, and the
		// second finds it false.
		shouldRefresh = refresh;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (shouldRefresh) {
					shouldRefresh = false;
					refreshView();
				}
			}
		});
	}

	@Override
	public void refreshView() {

		// Requires mPhotoGridAdapter, created in onResume, and a story with a date.
		LayoutUtil.fillStory(mStoryLayout, mStory);
		mPhotoGridAdapter.setItems(mStory.photos);
		mPhotoGridAdapter.notifyDataSetChanged();

		mCoverTextH1.setText(mStory.date.toString(Utils.getSemiLongDateTimeFormatter()));
		mCoverTextH2.setText(mStory.date.dayOfWeek().getAsText());
		if (mCommentViewHolder != null) {
			mCommentViewHolder.setItem(mStory);
		}

		// Fix layout width&height
		if (!mPhotoGridAdapter.isEmpty()) {
			mStoryPhotoGrid.setVisibility(View.VISIBLE);
			if (mSlideShowController == null) {
				mSlideShowController = new SlideShowController();
				mSlideShowController.addImageView(mCoverImage1);
				mSlideShowController.addImageView(mCoverImage2);
			}
			// setPhotos clears the view tags, and stop drops any pending slide, so run starts
			// fresh on the new list.
			mSlideShowController.setPhotos(mStory.photos);
			mSlideShowController.stop();
			mSlideShowController.run();

			mCoverLayout.post(new Runnable() {

				@Override
				public void run() {
					// Posted so the width is already measured; the height becomes 60% of it, e.g.
					// 1080 px wide gives 648 px.
					int width = mCoverLayout.getWidth();
					mCoverLayout.getLayoutParams().height = (int) (width * 0.6f);
					mCoverLayout.requestLayout();

					// Parallax is attached on a later post, after the height change has been
					// requested.
					mStoryScrollview.post(new Runnable() {

						@Override
						public void run() {
							mStoryScrollview.setViewToParallax(mCoverLayout);
						}
					});
				}
			});

		}
		else if (mStory.thumb_url != null) {
			if (mSlideShowController == null) {
				mSlideShowController = new SlideShowController();
				mSlideShowController.addImageView(mCoverImage1);
				mSlideShowController.addImageView(mCoverImage2);
			}
			List<Photo> thumbnails = new ArrayList<Photo>();
			// Wraps thumb_url in a one-item photo list so the same slideshow code shows it.
			Photo thumbnail = new Photo();
			thumbnail.url = mStory.thumb_url;
			thumbnails.add(thumbnail);
			mSlideShowController.setPhotos(thumbnails);
			mSlideShowController.stop();
			mSlideShowController.run();

			mCoverLayout.post(new Runnable() {

				@Override
				public void run() {
					int width = mCoverLayout.getWidth();
					mCoverLayout.getLayoutParams().height = (int) (width * 0.6f);
					mCoverLayout.requestLayout();

					mStoryScrollview.post(new Runnable() {

						@Override
						public void run() {
							mStoryScrollview.setViewToParallax(mCoverLayout);
						}
					});
				}
			});
		}
		else {
			// With neither photos nor a thumbnail, the slideshow is dropped and parallax detached.
			if (mSlideShowController != null) {
				mSlideShowController.stop();
				mSlideShowController = null;
			}
			mStoryPhotoGrid.setVisibility(View.GONE);
			mStoryScrollview.setViewToParallax(null);
			// Collapses the cover to 44 dp, e.g. 132 px at a density of 3.0.
			mCoverLayout.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					44,
					getResources().getDisplayMetrics());
			mCoverLayout.requestLayout();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Uses the story_item_photo layout and overlays each cell with that photo's comment count.
	 */
	private class StoryPhotoGridAdapter extends PhotoGridAdapter {

		private StoryPhotoGridAdapter(Context context) {
			super(context);
			setLayoutResource(R.layout.story_item_photo);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			TextView commentCountView = (TextView) view.findViewById(R.id.textView);
			if (commentCountView != null) {
				Photo photo = getItem(position);
				if (photo != null) {
					// A non-empty loaded comment list overrides the stored comment_count. The
					// badge is hidden when the count is zero or the photo is null.
					if (photo.comments != null && !photo.comments.isEmpty()) {
						photo.comment_count = photo.comments.size();
					}
					if (photo.comment_count > 0) {
						commentCountView.setText(String.valueOf(photo.comment_count));
						commentCountView.setVisibility(View.VISIBLE);
					}
					else {
						commentCountView.setVisibility(View.GONE);
					}
				}
				else {
					commentCountView.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}

	/**
	 * run polls a view from the queue and loads its photo. On completion the view goes back to the
	 * tail, the other view is tagged with a different random photo and the two cross-fade, then
	 * run is scheduled again. A view's tag holds its assigned photo; a null tag means a new one is
	 * chosen.
	 */
	private class SlideShowController extends SimpleImageLoadingListener implements Runnable {

		List<Photo> photos;
		/**
		 * Milliseconds between slides; each fade lasts 2000 ms.
		 */
		int slideShowDelay = 5000;
		/**
		 * A view polled by run stays out of the queue until its load completes.
		 */
		Queue<ImageView> imageViewQueue = new ConcurrentLinkedQueue<ImageView>();
		Handler slideShowHandler = new Handler();
		boolean stopped = false;
		Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
		Animation fadeOutAnimation;

		public SlideShowController() {
			fadeInAnimation.setDuration(2000);
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setFillBefore(true);

			fadeOutAnimation = new AlphaAnimation(1f, 0f);
			fadeOutAnimation.setDuration(2000);
			fadeOutAnimation.setFillAfter(true);
			fadeOutAnimation.setFillBefore(true);
		}

		public void setPhotos(List<Photo> photos) {
			this.photos = photos;
			// Clearing the tags makes each view pick from the new list next time.
			for (ImageView imageView : imageViewQueue) {
				imageView.setTag(null);
			}
		}

		public void addImageView(ImageView imageView) {
			imageViewQueue.add(imageView);
		}

		public int getSlideShowDelay() {
			return slideShowDelay;
		}

		public void setSlideShowDelay(int slideShowDelay) {
			this.slideShowDelay = slideShowDelay;
		}

		@Override
		public void run() {
			// Cleared here so a restart after stop can schedule again.
			stopped = false;
			ImageView nextImageView = imageViewQueue.poll();
			if (nextImageView != null) {
				Photo nextPhoto = (Photo) nextImageView.getTag();
				if (nextPhoto == null) {
					nextPhoto = getNextPhoto();
					nextImageView.setTag(nextPhoto);
				}
				if (nextPhoto != null) {
					ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(nextPhoto.url),
							nextImageView,
							LayoutUtil.OPTION_PHOTO,
							this);
				}
			}
		}

		/**
		 * Cancels any pending slide. A load already in flight still completes and requeues its
		 * view, but schedules nothing.
		 */
		public void stop() {
			slideShowHandler.removeCallbacksAndMessages(null);
			stopped = true;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Put the loaded view back at the end of the queue
			ImageView currentImageView = (ImageView) view;
			imageViewQueue.add(currentImageView);

			// Get the next image view
			ImageView nextImageView = imageViewQueue.peek();
			Photo nextPhoto = getNextPhoto();
			// With one photo the two views just cross-fade once and nothing is rescheduled. With
			// more, photos are drawn until one differs from the photo just shown.
			if (photos.size() > 1) {
				// Pick a photo other than the one just shown
				while (nextPhoto.equals(currentImageView.getTag())) {
					nextPhoto = getNextPhoto();
				}
				nextImageView.setTag(nextPhoto);

				// Show image with animation
				currentImageView.startAnimation(fadeInAnimation);
				nextImageView.startAnimation(fadeOutAnimation);

				// Schedule the next slide
				slideShowHandler.removeCallbacksAndMessages(null);
				if (!stopped) {
					slideShowHandler.postDelayed(this, slideShowDelay);
				}
			}
			else {
				currentImageView.startAnimation(fadeInAnimation);
				nextImageView.startAnimation(fadeOutAnimation);
			}
		}

		private Photo getNextPhoto() {
			Photo photo = null;
			if (photos != null && !photos.isEmpty()) {
				// Picks an index uniformly in 0..size-1, e.g. 0..3 for four photos; repeats are
				// possible. Returns null for a null or empty list.
				int nextIndex = new Random().nextInt(photos.size());
				if (nextIndex == photos.size()) {
					--nextIndex;
				}
				photo = photos.get(nextIndex);
			}
			return photo;
		}
	}
}
