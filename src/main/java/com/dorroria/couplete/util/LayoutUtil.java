/*
 * Binds story and chat models onto Android item views and holds the Universal Image Loader option
 * sets and listeners they use. The fill methods look up child views by id, skip any that are
 * absent, and push text, visibility and image loads into them, so one method can serve several
 * layouts. Image views carry a tag so that a recycled view showing the same image is not blanked
 * again, and a static set of URIs shared by two listeners makes an image fade in only the first
 * time it loads. fillMessageWithIcon loads a state icon asynchronously and uses a per-view bind
 * tag to drop results that arrive after the view was rebound.
 */
package com.dorroria.couplete.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.User;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LayoutUtil {
	
	/**
	 * Used by the two-argument fillChatBalloon; the value is applied in scaled pixels via
	 * setTextSize.
	 */
	public static final int DEFAULT_MESSAGE_BALLOON_FONT_SIZE_SP = 13;
	
	/**
	 * Round avatars: decodes in RGB_565, two bytes per pixel with no alpha, stretches exactly to
	 * the view size, and falls back to the default circle icon when the URI is empty or loading
	 * fails.
	 */
	public static final DisplayImageOptions OPTION_CIRCLE =
			new DisplayImageOptions.Builder().cacheOnDisk(true)
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.showImageOnFail(R.drawable.ic_menu_my_circle)
			.showImageForEmptyUri(R.drawable.ic_menu_my_circle)
			.displayer(new CircularImageDisplayer())
			.build();
	
	/**
	 * Same as OPTION_CIRCLE but with the red empty-photo drawable as fallback; fillChatPreview
	 * uses it for avatars.
	 */
	public static final DisplayImageOptions OPTION_CIRCLE_PINK =
			new DisplayImageOptions.Builder().cacheOnDisk(true)
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.showImageOnFail(R.drawable.bg_photo_none_red)
			.showImageForEmptyUri(R.drawable.bg_photo_none_red)
			.displayer(new CircularImageDisplayer())
			.build();
	
	/**
	 * State icons for chat text; shows mood0 while loading and keeps the loader's default bitmap
	 * config since none is set here.
	 */
	public static final DisplayImageOptions OPTION_EMOJI =
			new DisplayImageOptions.Builder().cacheOnDisk(true)
			.cacheInMemory(true)
			.showImageOnLoading(R.drawable.mood0)
			.build();

	/**
	 * Full photos: each decoded bitmap passes through MemorySafetyCheckProsessor, which may clear
	 * the memory cache before the bitmap is returned.
	 */
	public static final DisplayImageOptions OPTION_PHOTO =
			new DisplayImageOptions.Builder().cacheOnDisk(true)
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.postProcessor(new MemorySafetyCheckProsessor())
			.build();
	
	public static final DisplayImageOptions OPTION_THUMBNAIL =
			new DisplayImageOptions.Builder().cacheOnDisk(true)
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.decodingOptions(new BitmapFactory.Options() {
				{
					// inSampleSize 4 decodes a quarter of the width and height, a sixteenth of the
					// pixels: a 4000 by 3000 source comes out as 1000 by 750 before
					// ThumbnailBitmapProcessor(320, 320) runs.
					this.inSampleSize = 4;
					this.inScaled = true;
					this.inPreferQualityOverSpeed = false;
				}
			})
			.postProcessor(new ThumbnailBitmapProcessor(320, 320))
			.build();
	
	/**
	 * Event banners, falling back to the default banner drawable on an empty URI or a failed load.
	 */
	public static final DisplayImageOptions OPTION_EVENT_BUTTON =
			new DisplayImageOptions.Builder().cacheOnDisk(true)
			.cacheInMemory(true)
			.showImageOnFail(R.drawable.ic_event_banner_default)
			.showImageForEmptyUri(R.drawable.ic_event_banner_default)
			.build();

	/**
	 * URIs that have already faded in once; read and filled by chatImageLoadingListener,
	 * animatedImageLoadingListener and the tag checks in fillStory and fillChatBalloon, which add
	 * a URI when a view is rebound to the same image so its reload is not animated. Nothing in
	 * this class removes entries.
	 */
	private static Set<String> animatedImages = new HashSet<String>();

    /**
     * Fades a loaded image in the first time its URI appears and shows later loads of the same URI
     * without animation.
     */
    public static class AnimatedImageLoadingListener extends SimpleImageLoadingListener {

        private Set<String> animatedImageSet;
        /**
         * Fade-in length in milliseconds.
         */
        private int duration = 300;

        /**
         * Uses a private set, so only this listener instance remembers which URIs it animated.
         */
        public AnimatedImageLoadingListener() {
            animatedImageSet = new HashSet<String>();
        }

        /**
         * Shares the caller's set; animatedImageLoadingListener passes the static animatedImages
         * here.
         */
        public AnimatedImageLoadingListener(Set<String> animatedImageSet) {
            this.animatedImageSet = animatedImageSet;
        }

        @Override
        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
            if (loadedImage != null && view != null) {
                // The cast requires this listener to be used only with ImageView targets.
                ImageView imageView = (ImageView) view;
                if (!animatedImageSet.contains(imageUri)) {
                    FadeInBitmapDisplayer.animate(imageView, duration);
                    animatedImageSet.add(imageUri);
                }
            }
        }
    }

    /**
     * Chat image listener: fades in first-time URIs, then resizes the view so the image fits
     * within 130 by 205 dp with its aspect ratio kept.
     */
    public static ImageLoadingListener chatImageLoadingListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null && view != null) {
                ImageView imageView = (ImageView) view;
                Context context = view.getContext();
                if (!animatedImages.contains(imageUri)) {
                    FadeInBitmapDisplayer.animate(imageView, 300);
                    animatedImages.add(imageUri);
                }
                // Reads the drawable now on the view rather than loadedImage. Example: 400 by 300
                // fits to 130 by 97 dp (130 * 300 / 400 = 97.5, truncated), which at density 2
                // becomes 260 by 194 pixels.
                int originalWidth = imageView.getDrawable().getIntrinsicWidth();
                int originalHeight = imageView.getDrawable().getIntrinsicHeight();
                Dimension original = new Dimension(originalWidth, originalHeight);
                Dimension bound = new Dimension(130, 205);
                Dimension scaledDimension = getScaledDimension(original, bound);
                float width = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, scaledDimension.width, context.getResources().getDisplayMetrics());
                float height = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, scaledDimension.height, context.getResources().getDisplayMetrics());
                imageView.getLayoutParams().width = (int) width;
                imageView.getLayoutParams().height = (int) height;
            }
        }
    };

    /**
     * Shares animatedImages, so fillStory's tag check and this listener agree on which thumbnails
     * have already animated.
     */
    public static ImageLoadingListener animatedImageLoadingListener = new AnimatedImageLoadingListener(animatedImages);

    /**
     * Fills a story list item; returns at once for a null story, and every child view is optional.
     */
    public static void fillStory(View storyView, Story story) {
		//ImageView(profile_icon), TextViews(nickname, date, title, discription, photo_count, comment_count).
		if (story == null)
			return;
		
		Context context = storyView.getContext();
		ImageLoader imageLoader = ImageLoader.getInstance();
		ImageUrlCache imageCache = ImageUrlCache.getInstance();
		
		ImageView viewProfileIcon = (ImageView)storyView.findViewById(R.id.story_author_profile_icon);
		TextView viewAuthorNickname = (TextView)storyView.findViewById(R.id.story_author_nickname);
		TextView viewStoryDate = (TextView)storyView.findViewById(R.id.story_item_date);
		TextView viewStoryDay = (TextView)storyView.findViewById(R.id.story_item_day);
		TextView viewStoryTimestamp = (TextView)storyView.findViewById(R.id.story_item_timestamp);
		TextView viewStoryText = (TextView)storyView.findViewById(R.id.story_item_text);
		ImageView viewThumbnailImage = (ImageView)storyView.findViewById(R.id.story_item_thumbnail);
		TextView viewPlaceText = (TextView)storyView.findViewById(R.id.story_item_place);
		TextView viewPhotoCountText = (TextView)storyView.findViewById(R.id.story_item_photo_count);
		TextView viewCommentCountText = (TextView)storyView.findViewById(R.id.story_item_comment_count);
		
		User user = null;
		
		// The author is the current user when owner equals that user's id, otherwise the partner;
		// with no owner the avatar and nickname views are not touched.
		if (story.owner != null) {
			user = AppCache.getInstance().getUser();
			if (!(story.owner.equals(user.id))) {
				user = AppCache.getInstance().getPartner();
			}
		}

		if (user != null) {
			if (viewProfileIcon != null) {
				ImageLoader.getInstance().displayImage(user.getProfileIconUrl(), viewProfileIcon, OPTION_CIRCLE);
			}
			if (viewAuthorNickname != null) {
				viewAuthorNickname.setText(user.nickname);
			}
		}
		
		if (viewStoryDate != null) {
			viewStoryDate.setText(story.date.toString(Utils.getSemiLongDateTimeFormatter()));
		}
		
		if (viewStoryDay != null) {
			viewStoryDay.setText(story.date.dayOfWeek().getAsText());
		}
		
		// Three forms: posted a year or more ago shows the locale short date with a four-digit
		// year plus time; a day or more ago shows the short date without the year plus time;
		// otherwise Utils.getAgoString gives a relative string.
		if (viewStoryTimestamp != null) {
			String timeStampStr = "";
			DateTime nowTime = DateTime.now();
			int diffYears = Years.yearsBetween(story.posted_at, nowTime).getYears();
			if (diffYears > 0) {
				String pattern = DateTimeFormat.patternForStyle("S-", Locale.getDefault());
				// If the locale short pattern is M/d/yy, this gives M/d/yyyy HH:mm.
				pattern = pattern.replace("yy", "yyyy") + " HH:mm";
				DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern);
				timeStampStr = story.posted_at.toString(fmt);
			} else {
				diffYears = Days.daysBetween(story.posted_at, nowTime).getDays();
				if (diffYears > 0) {
					// Short date pattern without the year part
					String pattern = DateTimeFormat.patternForStyle("S-", Locale.getDefault());
					// The replacements strip the year together with a neighbouring separator, so
					// M/d/yy becomes M/d and then M/d HH:mm.
					pattern = pattern.replace("/yy", "");
					pattern = pattern.replace("yy.", "");
					pattern = pattern.replace("yy/", "");
					pattern = pattern.replace("yy", "");
					pattern = pattern.trim() + " HH:mm";
					DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern);
					timeStampStr = story.posted_at.toString(fmt);
				} else {
					timeStampStr = Utils.getAgoString(context, story.posted_at);
				}
			}
			viewStoryTimestamp.setText(timeStampStr);
		}
		
		if (viewStoryText != null) {
			// Bold title, then a space and the description; a blank title is left out, so the text
			// then starts with the space.
			SpannableStringBuilder storyContent = new SpannableStringBuilder("");
			if ((story.title != null) && !(story.title.trim().isEmpty())) {
				storyContent.append(story.title);
				// The span covers exactly the title characters, which sit at the start because the
				// builder begins empty.
				storyContent.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 
			     		                            0, story.title.length(), 
	            		                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if (story.description != null) {
				storyContent.append(" ").append(story.description);
			}
			
			viewStoryText.setText(storyContent);
		}

		if (viewThumbnailImage != null) {
			// Click listeners are cleared on every bind; nothing in this method sets new ones.
			viewThumbnailImage.setOnClickListener(null);
			viewThumbnailImage.setOnLongClickListener(null);

			// The first photo wins over thumb_url; either one goes through
			// ImageUrlCache.getImageUrl before loading.
			String thumb_url = null;
			if ((story.photos != null) && !(story.photos.isEmpty())) {
				thumb_url = imageCache.getImageUrl(story.photos.get(0).url);
			} else if ((story.thumb_url != null) && !(story.thumb_url.isEmpty())) {
				thumb_url = imageCache.getImageUrl(story.thumb_url);
			}

			if (thumb_url != null) {
                try {
					// A new URL blanks the view so a recycled row does not show the previous
					// story's image while loading; the same URL keeps the current image and is
					// marked as animated so its reload shows without a fade.
					if (!thumb_url.equals(viewThumbnailImage.getTag())) {
						viewThumbnailImage.setTag(thumb_url);
						viewThumbnailImage.setImageDrawable(null);
					} else {
						if (!animatedImages.contains(thumb_url)) {
							animatedImages.add(thumb_url);
						}
					}
				} catch (Exception e) {
					// If the comparison throws, the view is reset as if it had no image.
					viewThumbnailImage.setTag(null);
					viewThumbnailImage.setImageDrawable(null);
				}
				imageLoader.displayImage(thumb_url,	viewThumbnailImage, OPTION_PHOTO, animatedImageLoadingListener);
				viewThumbnailImage.setVisibility(View.VISIBLE);
			} else {
				viewThumbnailImage.setTag(null);
				viewThumbnailImage.setImageDrawable(null);
				// GONE removes the thumbnail from the layout, and the cleared tag makes the next
				// bind treat any URL as new.
				viewThumbnailImage.setVisibility(View.GONE);
			}
		}
		
		if (viewPlaceText != null) {
			// INVISIBLE hides the place text but keeps its space in the layout.
			viewPlaceText.setVisibility(View.INVISIBLE);
		}
		
		// Counts are shown only when positive; zero hides the view with GONE.
		if (viewCommentCountText != null) {
			int comment_count = story.comment_count;
			viewCommentCountText.setText(String.format("%d", comment_count));
			if (comment_count > 0) {
				viewCommentCountText.setVisibility(View.VISIBLE);
			} else {
				viewCommentCountText.setVisibility(View.GONE);
			}
		}
		
		if (viewPhotoCountText != null) {
			// A null photo list counts as zero.
			int photo_count = 0;
			if (story.photos != null) {
				photo_count = story.photos.size();
			}
			viewPhotoCountText.setText(String.format("%d", photo_count));
			if (photo_count > 0) {
				viewPhotoCountText.setVisibility(View.VISIBLE);
			} else {
				viewPhotoCountText.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Passes an unread count of 0, so the count badge stays hidden.
	 */
	public static void fillChatPreview(View chatPreviewView, StateMessage talkItem) {
		fillChatPreview(chatPreviewView, talkItem, 0);
	}
	
	/**
	 * Fills a chat-list preview row with the sender's name and avatar, a text summary of the
	 * message and an unread badge.
	 */
	public static void fillChatPreview(View chatPreviewView, StateMessage talkItem, int unreadCount) {
		Context context = chatPreviewView.getContext();
		StateIconCache stateIconCache = StateIconCache.getInstance();
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		ImageView viewProfileIcon = (ImageView)chatPreviewView.findViewById(R.id.preview_profile_icon);
		ImageView viewMessageImage = (ImageView)chatPreviewView.findViewById(R.id.preview_image);
		TextView viewSenderName = (TextView)chatPreviewView.findViewById(R.id.preview_name);
		TextView viewMessageText = (TextView)chatPreviewView.findViewById(R.id.preview_text);
		TextView viewMessageCount = (TextView)chatPreviewView.findViewById(R.id.preview_count);
		
		if (viewSenderName != null) {
			String nickName = null;
			// Nicknames come from the app's private shared preferences, not from AppCache; a
			// missing key gives null, which leaves the name empty.
			if (talkItem.who == StateMessage.ME) {
				nickName = context.getSharedPreferences("SOGMAUM",
						Context.MODE_PRIVATE).getString("nickname", null);
			} else {
				nickName = context.getSharedPreferences("SOGMAUM",
						Context.MODE_PRIVATE).getString("partner_nickname", null);
			}
			viewSenderName.setText(nickName);
		}
		
		if (viewProfileIcon != null) {
			if (talkItem.who == StateMessage.ME) {
				imageLoader.displayImage(AppCache.getInstance().getUser()
						.getProfileIconUrl(), viewProfileIcon,
						LayoutUtil.OPTION_CIRCLE_PINK);
			} else {
				imageLoader.displayImage(AppCache.getInstance().getPartner()
						.getProfileIconUrl(), viewProfileIcon,
						LayoutUtil.OPTION_CIRCLE_PINK);
			}
		}
		
		if (viewMessageText != null) {
			// Clears the bind tag, so a late icon load for an earlier text message does not write to this view.
			viewMessageText.setTag(R.id.chatting_item_text, null);
			// Types other than these three leave the text and its visibility unchanged.
			switch (talkItem.type) {
			case StateMessage.TYPE_PLAIN:
				fillMessageWithIcon(viewMessageText, talkItem);
				// Visibility is switched only when the layout has an image view; text-only layouts
				// keep the text view's current visibility.
				if (viewMessageImage != null) {
					viewMessageText.setVisibility(View.VISIBLE);
					viewMessageImage.setVisibility(View.GONE);
				}
				break;
			case StateMessage.TYPE_PHOTO:
				viewMessageText.setText(context
						.getText(R.string.home_photo_sent));
				if (viewMessageImage != null) {
					viewMessageText.setVisibility(View.VISIBLE);
					viewMessageImage.setVisibility(View.GONE);
				}
				break;
			case StateMessage.TYPE_BIG_STICKER:
				viewMessageText.setText(context
						.getText(R.string.home_sticker_sent));
				if (viewMessageImage != null) {
					// Big stickers show the image from talkItem.extra and hide the summary text,
					// which is still set.
					imageLoader.displayImage(talkItem.extra, viewMessageImage,
							OPTION_PHOTO);
					viewMessageText.setVisibility(View.GONE);
					viewMessageImage.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
		
		if (viewMessageCount != null) {
			// The badge appears only for two or more, so 1 is hidden like 0 and 3 shows "3".
			if (unreadCount <= 1) {
				viewMessageCount.setVisibility(View.GONE);
			} else {
				viewMessageCount.setText(String.valueOf(unreadCount));
				viewMessageCount.setVisibility(View.VISIBLE);
			}
		}
		
	}

	public static void fillChatBalloon(View chatBalloonView, StateMessage talkItem) {
		fillChatBalloon(chatBalloonView, talkItem, DEFAULT_MESSAGE_BALLOON_FONT_SIZE_SP);
	}
	
	/**
	 * Binds one chat balloon; fontSize is in scaled pixels and applies only to the message text.
	 */
	public static void fillChatBalloon(View chatBalloonView, StateMessage talkItem, int fontSize) {
		StateIconCache stateIconCache = StateIconCache.getInstance();
		final ImageUrlCache imageUrlCache = ImageUrlCache.getInstance();
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		ImageView viewProfileIcon = (ImageView)chatBalloonView.findViewById(R.id.chatting_item_profile_icon);
		TextView viewMessageText = (TextView)chatBalloonView.findViewById(R.id.chatting_item_text);
		final ImageView viewMessageImage = (ImageView)chatBalloonView.findViewById(R.id.chatting_item_image);
		TextView viewMessageDate = (TextView)chatBalloonView.findViewById(R.id.chatting_item_date);
		ImageView viewUnreadIcon = (ImageView)chatBalloonView.findViewById(R.id.chatting_item_unread);
		
		if (viewProfileIcon != null) {
			AppCache appCache = AppCache.getInstance();
			// The avatar belongs to the current user for own messages and to the partner
			// otherwise.
			User writer = (talkItem.who == StateMessage.ME) 
					? appCache.getUser() 
					: appCache.getPartner(); 
			imageLoader.displayImage(writer.getProfileIconUrl(), viewProfileIcon, LayoutUtil.OPTION_CIRCLE);
		}
		
		if (viewMessageText != null) {
			viewMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			if (talkItem.type == StateMessage.TYPE_PLAIN) {
				fillMessageWithIcon(viewMessageText, talkItem);
				viewMessageText.setVisibility(View.VISIBLE);
			} else {
				viewMessageText.setVisibility(View.GONE);
			}
			if (talkItem.who == StateMessage.ME) {
				// Own messages still being sent are shown disabled; partner messages keep their
				// enabled state.
				viewMessageText.setEnabled(!talkItem.isSending);
			}
		}
		
		if (viewMessageImage != null) {
			viewMessageImage.setOnClickListener(null);
			viewMessageImage.setOnLongClickListener(null);
			switch (talkItem.type) {
			case StateMessage.TYPE_PHOTO:
			case StateMessage.TYPE_BIG_STICKER:
				// extra holds the image source for photos and big stickers and is resolved through
				// ImageUrlCache first.
				final String fullImage = imageUrlCache.getImageUrl(talkItem.extra);
				try {
					// The tag is the message time as month, day, hour and minute; a matching tag
					// keeps the current image instead of the loading placeholder and marks the URL
					// as animated so the reload is not faded in.
					String imageTag = talkItem.dateTime.toString("MMddHHmm");
					if (!imageTag.equals(viewMessageImage.getTag())) {
						viewMessageImage.setTag(imageTag);
						viewMessageImage.setImageResource(R.drawable.ic_chat_sticker_loading);
					} else {
						if (!animatedImages.contains(fullImage)) {
							animatedImages.add(fullImage);
						}
					}
				} catch (Exception e) {
					// A throwing tag step, for example with a null dateTime, clears the tag and
					// shows the placeholder.
					viewMessageImage.setTag(null);
					viewMessageImage.setImageResource(R.drawable.ic_chat_sticker_loading);
				}
				imageLoader.displayImage(fullImage, viewMessageImage, OPTION_PHOTO, chatImageLoadingListener);
				viewMessageImage.setVisibility(View.VISIBLE);
				break;
			default:
				// Non-image messages hide and clear the image view so a recycled balloon drops the
				// old picture and its tag.
				viewMessageImage.setVisibility(View.GONE);
				viewMessageImage.setImageDrawable(null);
				viewMessageImage.setTag(null);
			}
			if (talkItem.who == StateMessage.ME) {
				// Own messages being sent are faded to 35 percent opacity.
				viewMessageImage.setAlpha(talkItem.isSending ? 0.35F : 1.0F);
			}
		}
		
		if (viewMessageDate != null && talkItem.dateTime != null) {
			viewMessageDate.setText(Utils.get12hoursString(talkItem.dateTime));
		}
		
		if (viewUnreadIcon != null) {
			if (talkItem.isRead) {
				viewUnreadIcon.setVisibility(View.GONE);
			} else {
				viewUnreadIcon.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Puts a plain message into textview, replacing a trailing $stateName$ marker with its state
	 * icon once the icon loads.
	 */
	public static void fillMessageWithIcon(final TextView textview, StateMessage message) {
		final Context context = textview.getContext();
		StateIconCache stateIconCache = StateIconCache.getInstance();
		ImageLoader imageLoader = ImageLoader.getInstance();
		final Object bindTag = message;
		// The message object itself is the bind tag; callbacks compare by identity, so rebinding
		// to another message or clearing the tag discards late results.
		textview.setTag(R.id.chatting_item_text, bindTag);
		String trimmedMsg = message.msg.trim();
		// Messages of the form "text$stateName$" carry a state icon
		if (trimmedMsg.length()-1 == trimmedMsg.lastIndexOf("$")) {
			StateIcon stateIcon = null;
			try {
				// Example: "hi$smile$" gives text "hi" and stateName "smile". With a single $, as
				// in "hi$", the second lastIndexOf returns -1, substring throws and the catch
				// shows the raw message; an empty message also passes the check above (-1 equals
				// -1) and ends in the catch.
				int lastDollar = trimmedMsg.lastIndexOf("$");
				String msgBeforeLastDollar = trimmedMsg.substring(0, lastDollar);
				lastDollar = msgBeforeLastDollar.lastIndexOf("$");
				final String text = msgBeforeLastDollar.substring(0, lastDollar);
				final String stateName = msgBeforeLastDollar.substring(lastDollar+1);
				// An icon id in extra is tried before the name parsed from the text.
				if (message.extra != null) {
					stateIcon = stateIconCache.getChattingStateIconById(message.extra);
				}
				if (stateIcon == null) {
					stateIcon = stateIconCache.getChattingStateIconByName(stateName);
				}
				if (stateIcon != null) {
					// The text without the marker shows at once; the icon is added when loading
					// completes.
					textview.setText(text);
					imageLoader.loadImage(stateIcon.iconUrl, OPTION_EMOJI, new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (textview.getTag(R.id.chatting_item_text) != bindTag) {
								return;
							}
							SpannableStringBuilder messageContent = new SpannableStringBuilder();
							messageContent.append(text);
							messageContent.append(" ");
							// The icon side is the text size plus 6 dp: 39 px text at density 3
							// adds 18 px for a 57 px square.
							int textSize = (int)textview.getTextSize();
							int DP_6 = (int)TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 6.0f, context.getResources().getDisplayMetrics());
							textSize += DP_6;
							Drawable d = new BitmapDrawable(context.getResources(), loadedImage);
							d.setBounds(0, 0, textSize, textSize);
							// The span covers the trailing space; icon-only messages use a plain
							// ImageSpan, others the centred StickerSpan.
							messageContent.setSpan(text.isEmpty() 
										? new ImageSpan(d)
										: new StickerSpan(d, textSize), 
									messageContent.length()-1,	
									messageContent.length(), 
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							textview.setText("");
							textview.append(messageContent);
							
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							if (textview.getTag(R.id.chatting_item_text) != bindTag) {
								return;
							}
							// On failure the state name is shown in parentheses after the text.
							textview.setText(text + "(" + stateName + ")");
						}
					});
				} else if (message.extra != null) {
					// An id in extra with no icon found by id or name shows the name in
					// parentheses; without extra the raw message is shown, $ markers included.
					textview.setText(text + "(" + stateName + ")");
				} else {
					textview.setText(message.msg);
				}
			} catch (Exception e) {
				textview.setText(message.msg);
			}
		} else {
			textview.setText(message.msg);
		}
	}

	/**
	 * Plain mutable width and height pair, in whatever unit the caller uses.
	 */
	public static class Dimension {
		public int width;
		public int height;
		public Dimension(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Shrinks source to fit boundary while keeping its aspect ratio, never enlarging it. Example:
	 * 260 by 410 in 130 by 205 becomes 130 by 205 (130 * 410 / 260); 100 by 400 skips the width
	 * step, then height 205 gives width 205 * 100 / 400 = 51 after integer truncation.
	 */
	public static Dimension getScaledDimension(Dimension source, Dimension boundary) {
		int original_width = source.width;
		int original_height = source.height;
		int bound_width = boundary.width;
		int bound_height = boundary.height;
		int new_width = original_width;
		int new_height = original_height;

		// first check if we need to scale width
		if (original_width > bound_width) {
			//scale width to fit
			new_width = bound_width;
			//scale height to maintain aspect ratio
			new_height = (new_width * original_height) / original_width;
		}

		// then check if we need to scale even with the new height
		if (new_height > bound_height) {
			//scale height to fit instead
			new_height = bound_height;
			//scale width to maintain aspect ratio
			new_width = (new_height * original_width) / original_height;
		}

		return new Dimension(new_width, new_height);
	}
	
	
    /**
     * Image span drawn vertically centred on the line's text instead of sitting on the baseline;
     * fillMessageWithIcon passes as targetHeight the same size it sets as the drawable bounds.
     */
    private static class StickerSpan extends ImageSpan {

    	private int targetHeight = 0;
        private StickerSpan(Drawable d, int targetHeight) {
            super(d);
            this.targetHeight = targetHeight;
        }

        // Centers the drawable vertically against the font metrics
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getDrawable();
            // save and restore keep the translation from affecting later drawing on the canvas.
            canvas.save();
            int bCenter = targetHeight / 2;
            int fontTop = paint.getFontMetricsInt().top;
            int fontBottom = paint.getFontMetricsInt().bottom;
            // Example: bottom 100, drawable bottom and targetHeight 40, font top -30 and bottom 8
            // give 100 - 40 - (19 - 20) = 61.
            int transY = bottom - b.getBounds().bottom - ((fontBottom - fontTop) / 2 - bCenter);
            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }
    }
    
    
    
}
