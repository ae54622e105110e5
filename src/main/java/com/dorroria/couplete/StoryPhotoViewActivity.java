/*
 * Shows the photos of one story full screen in a swipeable pager, with a header holding the date
 * and an "n / total" position, a comment count, and a sliding comment panel. The story arrives as
 * the "Moment" intent extra, and its photos list is the single list read by the pager adapter, the
 * comment callbacks and every action, each of which works on the photo at the pager's current
 * position. Share, save and rotate find the photo's file in the image loader's disk cache through
 * a presigned url, while delete and rotate also call the server and then announce the changed
 * story through NotificationHandler. A notification listener registered in onCreate and removed in
 * onDestroy keeps the count current when a comment arrives for the photo on screen.
 */
package com.dorroria.couplete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.Comment;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.PhotoViewPager;
import com.dorroria.couplete.util.widgets.SlidingCommentDialogLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class StoryPhotoViewActivity extends AppCompatActivity{

	// Viewpager
	private PhotoViewPager mPager;
	/**
	 * Reads mStory.photos directly, so any removal from that list has to be followed by
	 * notifyDataSetChanged or a new adapter.
	 */
	private PhotoPagerAdapter mPagerAdapter;
	
	// Utilities
	private Context context;
	
	// Actionbar
	private TextView mTitle, mPlace, mDescription, mCommentTextView;
	private ImageView mCloseButton, mShareButton, mRemoveButton, mDownloadButton;
	private ViewGroup mTopLayout, mBottomLayout;
	private SlidingCommentDialogLayout mSlidingUpPanelLayout;
	private StoryCommentViewHolder mCommentViewHolder;
	private ProgressBar mProgressBar;
	
	// Data
	private Story mStory;
	/**
	 * Rotation applied from this screen to the visible PhotoView, in degrees; each rotate
	 * subtracts 90 and each page change resets it to 0, so it describes only the current page.
	 */
	private float mRotationDegree = 0.0f;
	/**
	 * Id of the photo to open on, from the "photo_id" extra; null opens on the first photo.
	 */
	private String mRedirectPhotoId;
	
	// Loading dialog
	private LoadingDialog mLoadingDialog;
	
	// Notification Manager
	private NotificationManager notiMgr;

    private SharedPreferences pref;

	
	/**
	 * Item ids for the long-press menu; the order the items are listed in is set separately in
	 * onCreateContextMenu.
	 */
	private static final int CONTEXT_MENU_ITEM_STORY_EDIT = 0;
	private static final int CONTEXT_MENU_ITEM_PHOTO_DELETE = 1;
	private static final int CONTEXT_MENU_ITEM_PHOTO_ROTATE = 2;
    private static final int CONTEXT_MENU_ITEM_PHOTO_SAVE = 3;
    private static final int CONTEXT_MENU_ITEM_PHOTO_SHARE = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_photo);

		// Images are cached on disk but not in memory; share, save and rotate depend on the disk
		// cache holding the file. Built before the adapter is created further down, since
		// instantiateItem passes these options to displayImage.
		options = new DisplayImageOptions.Builder() 
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.showImageForEmptyUri(R.drawable.bg_none)
			.build();

		context = this;

        notiMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        pref = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);


		// Initialize Loading dialog
		mLoadingDialog = new LoadingDialog(context);

		// S3
		if(ServerRequestHelper.accessToken==null||BaseApplication.awsS3client==null) {
			// Restores the static token from preferences and sets up the S3 client when either is
			// missing, before the pager asks ImageUrlCache for any image url.
			ServerRequestHelper.accessToken = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE).getString("token", null);
			Utils.AWS_initS3Client();
		}

        // The ad flag defaults to true when unset; the bottom banner is made visible, with a
        // slide-in animation, only once its ad has loaded.
        AppConstants.AD_ON = pref.getBoolean("ad_on", true);
        if (AppConstants.AD_ON) {

            AdRequest adRequest = new AdRequest.Builder().build();
            final AdView adViewBottom = (AdView) findViewById(R.id.adViewBottom);
            adViewBottom.loadAd(adRequest);
            adViewBottom.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adViewBottom.startAnimation(AnimationUtils.loadAnimation(
                            StoryPhotoViewActivity.this, R.anim.slide_in_bottom));
                    adViewBottom.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        } else {
            findViewById(R.id.adViewBottom).setVisibility(View.GONE);
        }

        // Paired with removeOnNotificationListener in onDestroy.
        NotificationHandler.addOnNotificationListener(onNotificationListener);

		// Story view data
		Intent it = getIntent();
		// Everything below reads mStory.photos, and the first photo is fetched by index, so the
		// story must carry at least one photo.
		mStory = it.getParcelableExtra("Moment");
		mRedirectPhotoId = it.getStringExtra("photo_id");

		// Set sliding panel
		mSlidingUpPanelLayout = (SlidingCommentDialogLayout)findViewById(R.id.sliding_layout);
		mSlidingUpPanelLayout.setOverlayed(true);
		mSlidingUpPanelLayout.setBackgroundResource(R.drawable.transparent);
		mSlidingUpPanelLayout.setEnableDragViewTouchEvents(true);
        mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener(){
            @Override
            public void onPanelCollapsed(View panel) {
                // Collapsing the panel also hides the keyboard used for typing comments.
                Utils.hideSoftKeyboard(StoryPhotoViewActivity.this);
            }
            @Override
            public void onPanelExpanded(View panel) {
            }
        });

		mCommentViewHolder = new StoryCommentViewHolder(this);
		mCommentViewHolder.setListViewExpandable(false);
		mCommentViewHolder.setShowEmptyPlaceholder(true);
		mCommentViewHolder.setOnCommentUpdateListener(new StoryCommentViewHolder.OnCommentUpdateListener() {
			@Override
			public void onCommentLoaded(final List<Comment> comments) {
				// Replaces the stored count with the number actually loaded for the photo on
				// screen.
				mStory.photos.get(mPager.getCurrentItem()).comment_count = comments.size();
				mCommentTextView.setText(String.valueOf(comments.size()));
			}
			@Override
			public void onCommentPosted(Comment comment) {
				// A null comment means nothing was posted, so the count is left unchanged.
				if(comment==null) return;
				Photo photo = mStory.photos.get(mPager.getCurrentItem());
				photo.comment_count += 1;
                // The new count is stored in the local database and other listeners are told
                // through NotificationHandler, so other screens can refresh.
                StoryDbAdapter.getInstance().updatePhoto(photo);
				mCommentTextView.setText(String.valueOf(mStory.photos.get(mPager.getCurrentItem()).comments.size()));

                NotificationHandler.callOnCommentUpdated(mStory.id, photo.id, comment.content);
			}
			@Override
			public void onCommentRemoved(Comment comment) {
				Photo photo = mStory.photos.get(mPager.getCurrentItem());
				// Same bookkeeping as a post, in the other direction.
				photo.comment_count -= 1;
                StoryDbAdapter.getInstance().updatePhoto(photo);
				mCommentTextView.setText(String.valueOf(mStory.photos.get(mPager.getCurrentItem()).comments.size()));

                NotificationHandler.callOnCommentUpdated(mStory.id, photo.id, comment.content);
			}
		});
		mSlidingUpPanelLayout.setStoryCommentViewHolder(mCommentViewHolder);
		ViewGroup bottomPanel = (ViewGroup)findViewById(R.id.bottom_panel);
		bottomPanel.addView(mCommentViewHolder.getView());

		// Top
		mTitle = (TextView)findViewById(R.id.story_view_title);
		mPlace = (TextView)findViewById(R.id.story_view_place);
		mDescription = (TextView)findViewById(R.id.story_view_description);
		mCloseButton = (ImageView)findViewById(R.id.button_close);
		mShareButton = (ImageView)findViewById(R.id.button_share);
		mRemoveButton = (ImageView)findViewById(R.id.button_remove);
        mDownloadButton = (ImageView)findViewById(R.id.button_download);
		mCommentTextView = (TextView)findViewById(R.id.story_view_comment_count);

		mTopLayout = (ViewGroup)findViewById(R.id.story_view_top);
		mBottomLayout = (ViewGroup)findViewById(R.id.story_view_bottom);
		mPager = (PhotoViewPager)findViewById(R.id.story_view_pager);
		registerForContextMenu(mPager);
		mProgressBar = (ProgressBar)findViewById(R.id.story_view_progress);

		// Apply Typefaces
		Typeface typeface = Typeface.createFromAsset(getAssets(),"roboto_light.ttf");

		// Set texts
		mTitle.setText(mStory.date.toString(Utils.getSemiLongDateTimeFormatter()));
		mTitle.setTypeface(typeface, Typeface.BOLD);
		mTitle.setSelected(true);
		mTitle.setVisibility(View.INVISIBLE);
		mPlace.setVisibility(View.GONE);
		mPlace.setTypeface(typeface);
		mDescription.setTypeface(typeface);
		// Placeholder label; the block at the end of onCreate sets the real position.
		mDescription.setText(String.format("%d / %d", 1, mStory.photos.size()));

		// Set listeners
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(StoryPhotoViewActivity.this, StoryActivity.class);
				// Brings an existing StoryActivity forward instead of stacking a new one, and
				// hands it the story with any counts changed here.
				it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				it.putExtra("Moment", mStory);
				startActivity(it);
				finish();
			}
		});
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareImage();
			}
		});
		mRemoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new AlertDialog.Builder(StoryPhotoViewActivity.this)
				.setIcon(null)
				.setMessage(R.string.remove_sure)
				.setCancelable(true)
				.setPositiveButton(R.string.yes_real, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeImage();	
					}
				})
				.setNegativeButton(R.string.no_real, null)
				.create();
				dialog.show();		
			}
		});
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

		// comment
		mCommentTextView.setTypeface(typeface);
		mCommentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Binds the panel to the photo on screen before expanding it. The banner inside
				// the panel is requested again on every tap, under the same ad flag.
				mCommentViewHolder.setItem(mStory.photos.get(mPager.getCurrentItem()));
				mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

                AppConstants.AD_ON = pref.getBoolean("ad_on", true);
                if (AppConstants.AD_ON) {

                    AdRequest adRequest = new AdRequest.Builder().build();
                    final AdView adViewBanner = (AdView) findViewById(R.id.adView);
                    adViewBanner.loadAd(adRequest);
                    adViewBanner.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            adViewBanner.startAnimation(AnimationUtils.loadAnimation(
                                    StoryPhotoViewActivity.this, R.anim.slide_in_bottom));
                            adViewBanner.setVisibility(View.VISIBLE);
                            super.onAdLoaded();
                        }
                    });
                } else {
                    findViewById(R.id.adView).setVisibility(View.GONE);
                }
			}
		});

		// 뷰페이저 스크롤 리스너 등록
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Moves the count, the position label and the comment panel to the newly selected
				// photo; position 2 of 5 photos shows "3 / 5".
				Photo photo = mStory.photos.get(position);
				mCommentTextView.setText(String.valueOf(photo.comment_count));
				mDescription.setText(String.format("%d / %d", position+1, mPagerAdapter.getCount()));
				mCommentViewHolder.setItem(photo);
				// Reset because rotation is tracked for the visible page only.
				mRotationDegree = 0.0f;
			}
		});
		
		mPagerAdapter = new PhotoPagerAdapter(mStory.photos);
		mPager.setAdapter(mPagerAdapter);	

		if(mRedirectPhotoId!=null) {
			// Stays -1 when no photo has the requested id.
			int redirectIdx = -1;
			for(int i=0;i<mStory.photos.size();i++) {
				if(mStory.photos.get(i).id.equals(mRedirectPhotoId)) {
					redirectIdx = i;
					break;
				}
			}

			// A match at index 0, or no match, takes the else branch, which fills the labels for
			// the pager's current item; for a later match setCurrentItem moves the pager and
			// onPageSelected fills them.
			if(redirectIdx>0) {
				mPager.setCurrentItem(redirectIdx);
			}
			else {
				Photo photo = mStory.photos.get(mPager.getCurrentItem());
				mCommentTextView.setText(String.valueOf(photo.comment_count));
				mDescription.setText(String.format("%d / %d", 1, mPagerAdapter.getCount()));
				mCommentViewHolder.setItem(photo);
				mRotationDegree = 0.0f;
			}
		}
		else {
			Photo photo = mStory.photos.get(mPager.getCurrentItem());
			mCommentTextView.setText(String.valueOf(photo.comment_count));
			mDescription.setText(String.format("%d / %d", 1, mPagerAdapter.getCount()));
			mCommentViewHolder.setItem(photo);
			mRotationDegree = 0.0f;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // Reapplied on each resume, so returning to the screen hides the status bar again.
        View decorView = this.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }
	
	@Override
	public void onStart() {
		super.onStart();
        // Opens the Flurry session and a timed event, and reports the start to Google Analytics;
        // onStop ends both.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("STORY_VIEW", true);

        GoogleAnalytics gai = GoogleAnalytics.getInstance(this);
        gai.reportActivityStart(this);
    }
	
	@Override
    public void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent("STORY_VIEW");
        FlurryAgent.onEndSession(this);

        GoogleAnalytics gai = GoogleAnalytics.getInstance(this);
        gai.reportActivityStop(this);
    }

    @Override
    public void onDestroy() {
        // Passes the whole view tree to RecycleUtils before teardown; the listener is removed so
        // NotificationHandler stops calling into this finished activity.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();

        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }
    
    @Override
    public void onBackPressed() {
		// Back first hides an open comment panel; only a further back leaves the screen.
		if(mSlidingUpPanelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
			mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
		}
		else {
			// Stores the current time in AppCache as the last unlock time, then returns to
			// StoryActivity with the possibly changed story.
			AppCache.getInstance().setLastUnlockTime(DateTime.now());
			startActivity(new Intent(this, StoryActivity.class).putExtra("Moment", mStory));
			finish();
		}
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The fourth argument sets the listed order, so rotate, whose id is 2, appears last.
		menu.add(0, CONTEXT_MENU_ITEM_STORY_EDIT, 0, getText(R.string.story_edit_photo_add));
    	menu.add(0, CONTEXT_MENU_ITEM_PHOTO_DELETE, 1, getText(R.string.story_photo_delete));
        menu.add(0, CONTEXT_MENU_ITEM_PHOTO_SAVE, 2, getText(R.string.save_photo));
        menu.add(0, CONTEXT_MENU_ITEM_PHOTO_SHARE, 3, getText(R.string.share_photo));
		menu.add(0, CONTEXT_MENU_ITEM_PHOTO_ROTATE, 4, getText(R.string.photo_rotate));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	closeContextMenu();
    	Intent it;
    	
		// Edit opens the compose screen with the whole story; the other items act on the current
		// photo.
		switch(item.getItemId()) {
			case CONTEXT_MENU_ITEM_STORY_EDIT:
				it = new Intent(this, StoryComposeActivity.class);
				it.putExtra("Moment", mStory);
				startActivity(it);
				break;
			case CONTEXT_MENU_ITEM_PHOTO_DELETE:
				removeImage();
				break;
            case CONTEXT_MENU_ITEM_PHOTO_SAVE:
                saveImage();
                break;
            case CONTEXT_MENU_ITEM_PHOTO_SHARE:
                shareImage();
                break;
			case CONTEXT_MENU_ITEM_PHOTO_ROTATE:
                rotateImage();
				break;
		}
		return super.onContextItemSelected(item);
    }

	private void removeImage() {
		// Held as a final reference so the response handler acts on this photo, whichever page is
		// showing when the reply arrives.
		final Photo photoDeleting = mStory.photos.get(mPager.getCurrentItem());
		ServerRequestHelper.deleteMomentPhoto(mStory.id, photoDeleting.id, new ServerResponseHandler() {
			@Override
			public void handleResponse(Object response) {
				JSONObject res = (JSONObject)response;
				
				// When checkError reports a failure, nothing is changed locally.
				if(Utils.checkError(context, res)) return;
				if(photoDeleting.url!=null) {
					// Drops the local copy of the image once the server confirms the delete.
					Utils.removeImage(photoDeleting.url, null);	
				}
				Toast.makeText(context, getText(R.string.photo_removed), Toast.LENGTH_SHORT).show();
				
				// The list removal runs 50 ms later on the UI thread. It removes the photo that
				// was captured for the server call.
				mPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 삭제된 사진 post action
						int index = mStory.photos.indexOf(photoDeleting);
						// The photo may already be gone from the list, in which case nothing more
						// happens.
						if (index < 0) return;
						Photo removedPhoto = mStory.photos.remove(index);
						// Removed from the local database as well, so the story stays consistent
						// on reload.
						StoryDbAdapter.getInstance().deletePhoto(removedPhoto);

						mPagerAdapter.notifyDataSetChanged();
						
						// 스토리 사진이 모두 삭제되었으면 종료
						if(mStory.photos.size()==0) {
							// Deleting the last photo leaves an empty story, so the screen closes.
							finish();
						}
						else {
							// A new adapter makes every page be created again and tagged with its
							// new position, which rotateImage relies on. When the deleted photo
							// was the last one, the old index equals the new size: deleting the
							// third of three leaves 2 photos, the index moves from 2 to 1, and the
							// label below reads "2 / 2".
							mPager.setAdapter(new PhotoPagerAdapter(mStory.photos));
							
							// 삭제된 마지막 사진까지왔다면
							if(index==mStory.photos.size()) {
								// 현재 인덱스를 하나 감소시켜줍니다
								index-=1;
								// 이전 사진으로 이동합니다
								mPager.setCurrentItem(index, false);
							}
							
							mDescription.setText(String.format("%d / %d", mPager.getCurrentItem() + 1, mStory.photos.size()));
                            // Lets other screens pick up the shortened story.
                            NotificationHandler.callOnStoryUpdated(mStory);
						}
					}
				}, 50);
			}
		});
	}
	private void shareImage() {
		// The stored url is decoded and mapped to a presigned url, which is the key under which
		// ImageLoader cached the file when the page was displayed.
		Photo po = mStory.photos.get(mPager.getCurrentItem());
		try {
			String url = ImageUrlCache.getInstance().getImageUrl(URLDecoder.decode(po.url, "UTF-8"));
			File file = ImageLoader.getInstance().getDiscCache().get(url);
            // Null when the image was never stored on disk, for example when its page failed to
            // load; the user then sees a generic error toast.
            if(file!=null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, getText(R.string.share_where)));
            }
            else {
                Toast.makeText(this,getText(R.string.error_unknown), Toast.LENGTH_LONG).show();
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


    /**
     * Dismisses the loading dialog shown by rotateImage; it is passed to Utils.uploadImage as the
     * completion handler and ignores the message contents.
     */
    private Handler imageUploadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(mLoadingDialog!=null) {
                mLoadingDialog.dismiss();
            }
        }
    };

    /**
     * Copies the cached file of the current photo into a folder on external storage, named after
     * the current time in milliseconds plus ".jpg". Returns the cached source file on success, or
     * null after any exception, which also shows an error toast and is logged to Crashlytics.
     */
    private File saveImage() {
        Photo po = mStory.photos.get(mPager.getCurrentItem());
        File file = null;
        try {
            String url = ImageUrlCache.getInstance().getImageUrl(URLDecoder.decode(po.url, "UTF-8"));
            file = ImageLoader.getInstance().getDiscCache().get(url);
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Couplete");
            if (!dir.exists()) {
                // Creates only the final folder level under the external storage root.
                dir.mkdir();
            }
            Utils.copyFile(this, file, new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Couplete/" + String.valueOf(new DateTime().getMillis()) + ".jpg"), true);
            Toast.makeText(this, getText(R.string.save_to_couplete), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getText(R.string.error_unknown), Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
            file = null;
        }

        return file;
    }

	private void rotateImage() {
		Photo po = mStory.photos.get(mPager.getCurrentItem());
		
		try {
			// 이미지 로컬 파일 회전
			String url = ImageUrlCache.getInstance().getImageUrl(URLDecoder.decode(po.url, "UTF-8"));
			File file = ImageLoader.getInstance().getDiscCache().get(url);
			// The disk file itself is rotated, so the memory cache is cleared next and any later
			// display decodes the rotated file rather than an old bitmap.
			Utils.rotateImage(file);
			// 이미지 메모리 캐시 비우기
			ImageLoader.getInstance().clearMemoryCache();

			// 화면 회전
			PhotoView pv = (PhotoView)mPager.findViewWithTag(mPager.getCurrentItem());
			// Finds the page through the position tag set in instantiateItem. The angle
			// accumulates: the first rotate shows -90, a second one -180.
			pv.setPhotoViewRotation(mRotationDegree-90);
			mRotationDegree -= 90;
			
			// Upload the image to aws s3
			SharedPreferences p = context.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
			if(p!=null) {
				// The dialog stays up until the upload handler dismisses it.
				mLoadingDialog.setMessage(getText(R.string.story_photo_rotating));
				mLoadingDialog.show();

				String usrname, filename;
				// Splits the stored url into the upload key parts. With an encoded separator,
				// "u1%2Fp9.jpg" gives usrname "u1" and filename "p9", the +3 skipping the
				// three-character escape; the plain form "u1/p9.jpg" gives the same through the
				// else branch. Either way the key is "u1/p9", and the url must contain ".jpg".
				if(po.url.contains("%2F")) {
					usrname = po.url.substring(0, po.url.indexOf("%"));
					filename = po.url.substring(po.url.indexOf("%")+3, po.url.indexOf(".jpg"));
				}
				else {
					usrname = po.url.substring(0, po.url.indexOf("/"));
					filename = po.url.substring(po.url.indexOf("/")+1, po.url.indexOf(".jpg"));
				}
                // Listeners are told of the change before the upload completes.
                NotificationHandler.callOnStoryUpdated(mStory);
                Utils.uploadImage(file.getAbsolutePath(),usrname+"/"+filename,imageUploadHandler);
            }
		} catch (Exception e) {
			// Any failure in the steps above, such as no cached file, goes to the remote log
			// instead of reaching the user.
			Utils.LOG_REMOTE(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to the active Facebook session.
		Session.getActiveSession().onActivityResult(this, requestCode,resultCode, data);
	}
	
	//---------------------------------------------------------------------- Class:PagerAdapter
	private class PhotoPagerAdapter extends PagerAdapter {
		/**
		 * Holds the list it was given, here mStory.photos itself, so removals from the story
		 * change getCount.
		 */
		private List<Photo> links = null;
		public PhotoPagerAdapter(List<Photo> data) {
			links = data;
		}
		@Override
		public int getCount() {
			return links.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page gets a fresh PhotoView; views are not reused between positions.
			PhotoView photoView = new PhotoView(container.getContext());
			try {
				String filename = URLDecoder.decode(links.get(position).url, "UTF-8");
				String presignedUrl = ImageUrlCache.getInstance().getImageUrl(filename);
				// The one progress bar is shown when any page starts loading and hidden when a
				// load completes, fails or is cancelled.
				ImageLoader.getInstance().displayImage(presignedUrl, photoView, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						mProgressBar.setVisibility(View.GONE);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						mProgressBar.setVisibility(View.GONE);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						mProgressBar.setVisibility(View.GONE);
					}
				});
				// The view is added to the container only when the url decodes; otherwise it is
				// returned without being added.
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The position tag lets rotateImage find the visible page with
			// findViewWithTag(mPager.getCurrentItem()).
			photoView.setTag(position);
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					// A tap toggles the top and bottom bars together with 250 ms slide animations;
					// visibility is set right after each animation starts.
					if(mTopLayout.getVisibility()==View.VISIBLE) {
						Animation animUp = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top);
						Animation animDown = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
						animUp.setDuration(250);
						animDown.setDuration(250);
						mTopLayout.startAnimation(animUp);
						mBottomLayout.startAnimation(animDown);
						mTopLayout.setVisibility(View.GONE);
						mBottomLayout.setVisibility(View.GONE);
					}
					else {
						Animation animUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top);
						Animation animDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
						animUp.setDuration(250);
						animDown.setDuration(250);
						mTopLayout.startAnimation(animUp);
						mBottomLayout.startAnimation(animDown);
						mTopLayout.setVisibility(View.VISIBLE);
						mBottomLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			photoView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Long press opens the menu registered for the pager in onCreate.
					return mPager.showContextMenu();
				}
			});
			return photoView;

		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// The page object is the view returned by instantiateItem, so it can be removed
			// directly.
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check works because instantiateItem returns the view itself as the page
			// key.
			return view == object;
		}
	}

	/**
	 * Built in onCreate and shared by every page the adapter creates.
	 */
	DisplayImageOptions options;
	
	private OnNotificationListener onNotificationListener = new OnNotificationListener() {
		@Override
		public void onCommentAdded(String momentId, final String photoId, final String message) {
			// Notifications without both ids are ignored.
			if(momentId==null||photoId==null) return;
			
			// Only a comment on the photo now displayed is handled; others leave the screen
			// unchanged.
			Photo curPhoto = mStory.photos.get(mPager.getCurrentItem());
			if(curPhoto.id.equals(photoId)) {
				if(mCommentViewHolder!=null) {
					// With a panel present, the comments are reloaded, and onCommentLoaded then
					// resets the stored count to the loaded size.
					mCommentViewHolder.refreshComments();
				}
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Shows the text between the first two double quotes: a message x "hi"
							// y toasts hi. With no quote, indexOf gives -1 and the substring
							// starts at 0.
							String trimedMsg = message.substring(message.indexOf("\"")+1);
							if(trimedMsg!=null&&trimedMsg.length()>0) {
								trimedMsg = trimedMsg.substring(0, trimedMsg.indexOf("\""));
								Toast toast = Toast.makeText(context, trimedMsg, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					});
				}
				
				// Adds one to the number already displayed, then clears the notification posted
				// under NOTIFICATION_ID, since the comment concerns the photo on screen.
				mCommentTextView.setText(String.valueOf(Integer.valueOf(mCommentTextView.getText().toString())+1));
                notiMgr.cancel(NotificationHandler.NOTIFICATION_ID);
			}
		}
	};
    }
