/*
 * Runs a comment panel for either a Story or a Photo. It binds to views in an inflated layout and
 * shows the item's comment list, or fetches that list from the server when it is still null. Users
 * post comments with the button or the Enter key and delete them with a long press. setItem picks
 * the item type and calls refreshViews, which either renders the list through the inner adapter or
 * calls refreshComments. The fetch callback writes the result into the model, stores it through
 * StoryDbAdapter and calls refreshViews again. A successful post or delete also calls
 * refreshComments, and an optional listener hears of loads, posts and removals.
 */
package com.dorroria.couplete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.dialogs.ProfileDialog;
import com.dorroria.couplete.models.Comment;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.ExpandableListView;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class StoryCommentViewHolder implements View.OnKeyListener, AdapterView.OnItemLongClickListener{

	private View mEmptyPlaceHolder;
	private ProgressBar mProgressBar;
	private ExpandableListView mListView;
	private View mCommentContentView;
	private EditText mEditText;
	private Button mSubmitButton;
	private ProgressBar mSendingProgressBar;
	private CommentItemAdapter mCommentAdapter;
	private View mContentView;
	private Photo mPhotoItem;
	private Story mStoryItem;
	/**
	 * Same list object as the current item's comments field, so refreshing that list in place
	 * updates both; null means not loaded yet, which makes refreshViews start a fetch.
	 */
	private List<Comment> mComments;
	private View mSeparator;
	/**
	 * Set only by a successful post and cleared after the next non-empty render passes it to
	 * onCommentPosted; on ordinary loads that callback receives null.
	 */
	private Comment mPostedComment = null;
	/**
	 * When false, an empty list hides the whole content layout instead of showing the placeholder,
	 * and a failed fetch leaves the placeholder hidden.
	 */
	private boolean showEmptyPlaceholder = true;
	/**
	 * Set before a fetch and cleared in its response handler; while true, refreshComments returns
	 * at once, so a refresh asked for mid-fetch is dropped, not queued.
	 */
	private boolean isRefreshing = false;
	
	private Context mContext;
	/**
	 * Selects whether mPhotoItem or mStoryItem drives fetch, post and delete; each setItem sets
	 * one and nulls the other.
	 */
	private int mItemType;
	
	private final static int COMMENT_TYPE_PHOTO = 0;
	private final static int COMMENT_TYPE_MOMENT = 1;
	
	private OnCommentUpdateListener mCommentUpdateListener = null;
	
	/**
	 * A null comment restores the submit button and leaves the text in place. On success the fetched list
	 * replaces the local one, and only stories get comment_count bumped here.
	 */
	private ServerResponseHandler mCommentPostHandler = new ServerResponseHandler<Comment>() {

		@Override
		public void handleResponse(Comment comment) {
			mSendingProgressBar.setVisibility(View.GONE);
			mSubmitButton.setVisibility(View.VISIBLE);
			if(comment != null){
				if(mEditText != null)
					mEditText.setText("");
				mPostedComment = comment;
				refreshComments();
			
				if(mItemType == COMMENT_TYPE_MOMENT && mStoryItem != null){
					mStoryItem.comment_count++;
					NotificationHandler.callOnStoryUpdated((mStoryItem));
				}
			}
		}
		
	};
	
	/**
	 * Inflates popup_comment without a parent and hands the result to the view constructor.
	 */
	public StoryCommentViewHolder(Context context) {
		 this(View.inflate(context, R.layout.popup_comment, null));
	}
	
	/**
	 * The view must hold every id that injectView looks up; the edit text, list and submit button
	 * are used here without null checks.
	 */
	public StoryCommentViewHolder(View view){
		injectView(view);
		mContext = view.getContext();
		mEditText.setOnKeyListener(this);
		
		mEditText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The scroll to the last row runs 500 ms after the tap, not inside the click
				// handler; on an empty list getCount()-1 is -1.
				mEditText.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mListView.smoothScrollToPosition(mListView.getCount()-1);
						NotificationHandler.callOnStoryUpdated();
					}
				}, 500);
			}
			
		});
		
		mListView.setOnItemLongClickListener(this);
		
		mSubmitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				submitComment();
			}
			
		});
	}
	
	/**
	 * The story must be non-null; if its comments field is still null, refreshViews shows the
	 * spinner and starts a fetch.
	 */
	public void setItem(Story storyItem){
		this.mItemType = COMMENT_TYPE_MOMENT;
		this.mPhotoItem = null;
		this.mStoryItem = storyItem;
		this.mComments = storyItem.comments;
		refreshViews();
	}
	 
	public void setItem(Photo photoItem){
		this.mItemType = COMMENT_TYPE_PHOTO;
		this.mPhotoItem = photoItem;
		this.mStoryItem = null;
		this.mComments = photoItem.comments;
		refreshViews();
	}
	
	public View getView(){
		return mContentView;
	}
	
	private void injectView(View view){
		this.mContentView = view;
		mEmptyPlaceHolder = view.findViewById(R.id.comment_none);
		mProgressBar = (ProgressBar)view.findViewById(R.id.comment_progress);
		mListView = (ExpandableListView)view.findViewById(R.id.comment_listview);
		mEditText = (EditText)view.findViewById(R.id.comment_edit);
		mSubmitButton = (Button)view.findViewById(R.id.comment_button_submit);
		mSendingProgressBar = (ProgressBar)view.findViewById(R.id.comment_button_progress);
		mCommentContentView = view.findViewById(R.id.comment_content_layout);
		mSeparator = view.findViewById(R.id.separator);
	}
	
	/**
	 * Two paths: a loaded list is rendered (the adapter is created once, then only re-pointed and
	 * notified), while a null list shows the spinner and calls refreshComments.
	 */
	public void refreshViews(){
		if(mComments != null){
			mProgressBar.setVisibility(View.GONE);
			if(mCommentAdapter == null){
				mCommentAdapter = new CommentItemAdapter(mComments);
				mListView.setAdapter(mCommentAdapter);
			}
			else{
				mCommentAdapter.setItem(mComments);
				mCommentAdapter.notifyDataSetChanged();
			}
			
			if(mComments.size() == 0){
				mSeparator.setVisibility(View.GONE);
				
				if(showEmptyPlaceholder){
					mEmptyPlaceHolder.setVisibility(View.VISIBLE);
					mCommentContentView.setVisibility(View.VISIBLE);
				}
				else{
					mCommentContentView.setVisibility(View.GONE);
				}
			}
			else{
				mSeparator.setVisibility(View.VISIBLE);
				mEmptyPlaceHolder.setVisibility(View.GONE);
				mCommentContentView.setVisibility(View.VISIBLE);
				
				// Posted so it runs after the current layout pass, when rows have heights for
				// expandCommentViewAsPossible to sum.
				getView().post(new Runnable(){

					@Override
					public void run() {
						if(mListView.isExpandable()){
							expandCommentViewAsPossible();
							mListView.invalidate();
						}
						
						// Photo comments only: scroll to one past the last index, then 200 ms
						// later select the last row; with 5 comments that is
						// smoothScrollToPosition(5) followed by setSelection(4).
						if(mComments != null && mItemType == COMMENT_TYPE_PHOTO){
							mListView.smoothScrollToPosition(mComments.size());
							mListView.postDelayed(new Runnable(){

								@Override
								public void run() {
									if(mComments != null)
										mListView.setSelection(mComments.size() - 1);
								}
								
							}, 200);
						}
						
						// Reached only when the list is non-empty, so after a post into an empty
						// list mPostedComment stays set until a later non-empty render.
						if(mCommentUpdateListener != null)
							mCommentUpdateListener.onCommentPosted(mPostedComment);
						
						
						mPostedComment = null;
					}
					
				});
			}
			
			// Fires on every render of a non-null list, empty ones included, and before the posted
			// runnable's onCommentPosted.
			if(mCommentUpdateListener != null)
				mCommentUpdateListener.onCommentLoaded(mComments);
		}
		else{
			mProgressBar.setVisibility(View.VISIBLE);
			mEmptyPlaceHolder.setVisibility(View.GONE);
			mCommentContentView.setVisibility(View.VISIBLE);
			refreshComments();
		}
	}
	
	/**
	 * Uses whichever item mItemType points at; before any setItem the type defaults to photo with
	 * a null item.
	 */
	public void refreshComments(){
		if(!isRefreshing){
			isRefreshing = true;
			switch(mItemType){
			
			case COMMENT_TYPE_PHOTO:
				// Captured so the response updates the item that was asked for even if setItem
				// switched items meanwhile; mComments is repointed only if that item is still
				// current.
				final Photo photo = mPhotoItem;
				ServerRequestHelper.getComments(mPhotoItem, new ServerResponseHandler<List<Comment>>(){

					@Override
					public void handleResponse(List<Comment> comments) {
						isRefreshing = false;
						if(comments != null){
							// The first load attaches the fetched list; later loads clear and
							// refill the existing list, so mComments and the adapter, which share
							// it, see the new contents.
							if(photo.comments == null){
								photo.comments = comments;
								if(photo.equals(mPhotoItem))
									mComments = comments;
							}
							else{
								photo.comments.clear();
								photo.comments.addAll(comments);
							}
							
							// The count is reset to the fetched size, so the increment a post
							// makes is replaced by the server's figure: count 3, one post raises
							// it to 4, and a fetch returning 4 comments sets 4.
							photo.comment_count = photo.comments.size();
							
							// Persisted before redrawing, so the stored photo matches what is
							// shown.
							StoryDbAdapter.getInstance().updatePhoto(photo);
							refreshViews();
						}
						else{
							// On failure the existing list is left as it was and isRefreshing is
							// already cleared, so a later refresh can retry.
							mProgressBar.setVisibility(View.GONE);
							
							if(showEmptyPlaceholder)
								mEmptyPlaceHolder.setVisibility(View.VISIBLE);
							
							Toast.makeText(mContext, R.string.error_network, Toast.LENGTH_LONG).show();
						}
						
					}
					
				});
				break;
				
			case COMMENT_TYPE_MOMENT:
				// Same flow as the photo case, but the result is stored with updateStory.
				final Story story = mStoryItem;
				ServerRequestHelper.getComments(mStoryItem, new ServerResponseHandler<List<Comment>>(){

					@Override
					public void handleResponse(List<Comment> comments) {
						isRefreshing = false;
						if(comments != null){
							if(story.comments == null){
								story.comments = comments;
								if(story.equals(mStoryItem))
									mComments = comments;
							}
							else{
								story.comments.clear();
								story.comments.addAll(comments);
							}
							
							story.comment_count = story.comments.size();
							
							StoryDbAdapter.getInstance().updateStory(story);
							
							refreshViews();
						}
						else{
							mProgressBar.setVisibility(View.GONE);
							if(showEmptyPlaceholder)
								mEmptyPlaceHolder.setVisibility(View.VISIBLE);
							
							Toast.makeText(mContext, R.string.error_network, Toast.LENGTH_LONG).show();
						}
						
					}
						
				});
				break;
			}
		}
	}
	
	/**
	 * Empty input only shows a toast. Otherwise the submit button is swapped for the sending
	 * spinner until mCommentPostHandler gets a response.
	 */
	private void submitComment(){
		// isEmpty rejects only zero-length text, so text made only of spaces is still posted.
		String comment = mEditText.getText().toString();
		if(comment != null && !comment.isEmpty()){
			mSendingProgressBar.setVisibility(View.VISIBLE);
			mSubmitButton.setVisibility(View.GONE);
			if(mItemType == COMMENT_TYPE_MOMENT)
				ServerRequestHelper.postComment(mStoryItem, comment, mCommentPostHandler);
			else if(mItemType == COMMENT_TYPE_PHOTO)
				ServerRequestHelper.postComment(mPhotoItem, comment, mCommentPostHandler);
		}
		else
			Toast.makeText(mContext, mContext.getText(R.string.comment_please_enter_comment), Toast.LENGTH_SHORT).show();
		
	}
	
	public void setOnCommentUpdateListener(OnCommentUpdateListener listener){
		this.mCommentUpdateListener = listener;
	}
	
	/**
	 * True drops the content layout's minimum height to 0; false gives it an 8 dp top padding (16
	 * px at density 2.0, truncated to int) and a zero bottom padding.
	 */
	public void setListViewExpandable(boolean isExpandable){
		this.mListView.setExpandable(isExpandable);
		if(isExpandable)
			mCommentContentView.setMinimumHeight(0);
		else{
			int dip = 8;
			Resources r = mContext.getResources();
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
			mCommentContentView.setPadding(mCommentContentView.getPaddingLeft(), px, mCommentContentView.getPaddingRight(), 0);
		}
	}
	
	/**
	 * Sums row heights and sets that as the list's height. getChildAt returns null for a row that
	 * is not attached, and the resulting exception falls to the catch. There a fresh row is
	 * measured at the list's exact width: rows of 60 and 80 px plus one measured at 50 give 190. A
	 * total of 0 leaves the layout alone.
	 */
	public void expandCommentViewAsPossible(){
		ListAdapter listAdapter = mListView.getAdapter();
        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
        	try{
                View listItem = mListView.getChildAt(i);
                totalHeight += listItem.getMeasuredHeight() != 0 ? listItem.getMeasuredHeight() : listItem.getHeight();
                		
            }catch(Exception e){
            	// Item is not laid out yet; measure a fresh view from the adapter instead
            	View listItem = listAdapter.getView(i, null, mListView);
            	listItem.measure(View.MeasureSpec.makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
        }

        if(totalHeight > 0){
	        ViewGroup.LayoutParams params = mListView.getLayoutParams();
	        params.height = totalHeight;
	        mListView.requestLayout();
        }
	}
	
	/**
	 * Holds a reference to the list it is given, not a copy, so edits to that list show after a
	 * notify.
	 */
	private class CommentItemAdapter extends BaseAdapter{

		private List<Comment> commentList;
		private DisplayImageOptions options;
		private ImageLoader imageLoader;
		
		public CommentItemAdapter(List<Comment> items){
			commentList = items;
			options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageForEmptyUri(R.drawable.ic_menu_my)
				.build();
			imageLoader = ImageLoader.getInstance();
		}
		
		public void setItem(List<Comment> items){
			commentList = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return commentList != null ? commentList.size() : 0;
		}

		@Override
		public Comment getItem(int position) {
			return commentList != null ? commentList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the long-click handler relies on position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reused rows keep their old children; each field below is set again on every bind so
			// no stale text remains.
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.comment_item, null);
			}
			
			ImageView profileIcon = (ImageView)convertView.findViewById(R.id.comment_item_icon);
			TextView nickname = (TextView)convertView.findViewById(R.id.comment_item_username);
			TextView timestamp = (TextView)convertView.findViewById(R.id.comment_item_date);
			TextView content = (TextView)convertView.findViewById(R.id.comment_item_content);
			final Comment comment = getItem(position);
			
			
			try{
				// profilePic holds a URL-encoded file name that is decoded and then resolved to a
				// URL by ImageUrlCache; a null or malformed value throws and falls to the catch.
				String filename = URLDecoder.decode(comment.profilePic, "UTF-8");
				String url = ImageUrlCache.getInstance().getImageUrl(filename);
				imageLoader.displayImage(url, profileIcon, LayoutUtil.OPTION_CIRCLE);
			}
			catch(Exception e){
				// profile picture is optional; a reused row drops the previous author's icon
				imageLoader.cancelDisplayTask(profileIcon);
				profileIcon.setImageDrawable(null);
			}
			nickname.setText(comment.nickname);
			content.setText(comment.content);
			
			// Three tiers by age, all needing a non-null date: a full year or more gets the
			// locale's short date with a four-digit year; a full day or more gets it without the
			// year; anything younger gets relative text.
			DateTime now = DateTime.now();
			String timeString;
			int years = Years.yearsBetween(comment.date, now).getYears();
			if(years > 0){
				// For a short pattern such as M/d/yy this gives M/d/yyyy HH:mm.
				String partten = DateTimeFormat.patternForStyle("S-", Locale.getDefault()).replace("yy", "yyyy") + " HH:mm";
				DateTimeFormatter fmt = DateTimeFormat.forPattern(partten);
				timeString = comment.date.toString(fmt);
			}
			else{
				// Counts whole days between instants, so a comment 20 hours old gets the relative
				// text even if it fell on the previous calendar day.
				int days = Days.daysBetween(comment.date, now).getDays();
				if(days > 0){
					// Strips the year together with its separator, so M/d/yy becomes M/d HH:mm.
					String partten = DateTimeFormat.patternForStyle("S-", Locale.getDefault()).replace("/yy", "").replace("yy.", "").replace("yy/", "").replace("yy", "").trim() + " HH:mm";
					DateTimeFormatter fmt = DateTimeFormat.forPattern(partten);
					timeString = comment.date.toString(fmt);
				}
				else{
					timeString = Utils.getAgoString(mContext, comment.date);
				}
			}
			timestamp.setText(timeString);
			
			// The nickname is matched against the cached user and then the partner; when neither
			// matches, the dialog is built with a null user.
			profileIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(comment.nickname != null){
						User user = null;
						if(comment.nickname.equals(AppCache.getInstance().getUser().nickname)){
							user = AppCache.getInstance().getUser();
						}
						else if(comment.nickname.equals(AppCache.getInstance().getPartner().nickname)){
							user = AppCache.getInstance().getPartner();
						}
						
						ProfileDialog dialog = new ProfileDialog(mContext, user);
						dialog.show();
					}
				}
				
			});
			
			return convertView;
		}
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
			consumed = true;
			submitComment();
		}
		return consumed;
	}
	
	public void setShowEmptyPlaceholder(boolean show){
		this.showEmptyPlaceholder = show;
	}
	
	public static interface OnCommentUpdateListener{
		public void onCommentPosted(Comment comment);
		public void onCommentLoaded(List<Comment> comments);
		/**
		 * Called after the server confirms a delete and before the list is fetched again.
		 */
		public void onCommentRemoved(Comment comment);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		Dialog dialog = new AlertDialog.Builder(mContext)
			.setMessage(mContext.getText(R.string.remove_sure))
			.setCancelable(true)
			.setPositiveButton(mContext.getText(R.string.yes), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Comment comment = mComments.get(position);
					switch(mItemType){
					
					case COMMENT_TYPE_PHOTO:
						ServerRequestHelper.deleteComment(mPhotoItem, comment.id, new ServerResponseHandler(){

							@Override
							public void handleResponse(Object response) {
								JSONObject res = (JSONObject)response;
								if(!Utils.checkError(mContext, res)){
									Toast.makeText(mContext, mContext.getText(R.string.comment_removed), Toast.LENGTH_SHORT).show();
									if(mCommentUpdateListener != null)
										mCommentUpdateListener.onCommentRemoved(comment);
									refreshComments();
								}
							}
							
						});
						
						break;
						
					case COMMENT_TYPE_MOMENT:
						ServerRequestHelper.deleteComment(mStoryItem, comment.id, new ServerResponseHandler(){

							@Override
							public void handleResponse(Object response) {
								JSONObject res = (JSONObject)response;
								if(!Utils.checkError(mContext, res)){
									Toast.makeText(mContext, mContext.getText(R.string.comment_removed), Toast.LENGTH_SHORT).show();
									if(mCommentUpdateListener != null)
										mCommentUpdateListener.onCommentRemoved(comment);
									refreshComments();
								}
							}
							
						});
							
						break;
					}
				}
				
			}).setNegativeButton(mContext.getText(R.string.no), null).create();
		dialog.show();
		return false;
	}
	
	/**
	 * Focus is requested 200 ms after the call rather than at once.
	 */
	public void requestFocus(){
		if(mEditText != null){
			mEditText.postDelayed(new Runnable(){

				@Override
				public void run() {
					mEditText.requestFocus();
				}
				
			}, 200);
		}
	}
	
	/**
	 * A missing list, or a first visible row at index 0, counts as at the top.
	 */
	public boolean isFirstItemVisible(){
		if(mListView == null || mListView.getFirstVisiblePosition() == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * On an empty list getCount()-1 is -1, so this reports true.
	 */
	public boolean isLastItemVisible(){
		if(mListView == null || mListView.getLastVisiblePosition() >= mListView.getCount() - 1)
			return true;
		else
			return false;
	}
	
}
