/*
 * Holds the process-wide session state of the signed-in user, the partner and their couple, plus
 * in-memory bitmaps, quests and counters, backed by the "SOGMAUM" shared preferences. getInstance
 * builds the single instance lazily from the context given to setContext, and construction reads
 * the persisted profile fields through loadPreferences; savePreferences writes them back. Cover
 * and background images load asynchronously through Universal Image Loader from stored file paths
 * and fall back to the default theme drawable. refreshHomeInfoAsync fetches home data, and
 * parseHomeInfo merges it into the cached objects, downloads a changed shared cover and persists
 * the result.
 */
package com.dorroria.couplete.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.Couple;
import com.dorroria.couplete.models.Quest;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerErrorResponse;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class AppCache {

	private static AppCache sInstance;
	/**
	 * Static, so it outlives clear(); set by setContext and again by the constructor.
	 */
	private static Context sContext;
	private SharedPreferences mSharedPreferences;
	private User mUser;
	private User mPartner;
	private Couple mCouple;
	private Bitmap mCoverImage;
	private Bitmap mBackgroundImage;
	private Bitmap mBlurredCoverImage;
	/**
	 * -1 means not yet counted; getStoryCount then asks StoryDbAdapter once and keeps the answer
	 * until setStoryCount replaces it.
	 */
	private int mStoryCount = -1;
	/**
	 * -1 until setDailyChatCount runs; increaseDailyChatCount from -1 gives 0.
	 */
	private int mDailyChatCount = -1;
	private String mMqttHost;
	private String mAccessToken;
	private List<Quest> mQuests;

	/**
	 * Public and also reachable through its getter and setter; held in memory only, never
	 * persisted.
	 */
	public DateTime mLastUnlockTime;
	/**
	 * Mirrors the "refresh_story" preference; change it through setStoryRefresh so the stored
	 * value stays in step.
	 */
	public boolean shouldRefreshStory = false;
	/**
	 * Raw file path as stored under "chatting_background"; getCoverImagePath turns it into a file
	 * URI for the image loader.
	 */
	private String mCoverImagePath;
	private String mBackgroundImagePath;


	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * setContext must have run first, because the constructor reads preferences through sContext.
	 */
	public static AppCache getInstance() {
		if (sInstance == null)
			sInstance = new AppCache(sContext);

		return sInstance;
	}

	private AppCache(Context context) {
		sContext = context;
		mSharedPreferences = sContext.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		loadPreferences();
	}

	public void clear() {
		// Swaps in a fresh instance reloaded from preferences; callers holding the old object keep
		// seeing its state, and nothing is removed from storage.
		sInstance = new AppCache(sContext);
	}

	/**
	 * Builds new User, Partner and Couple objects, so references handed out earlier by the getters
	 * stop tracking the cache, and unsaved in-memory edits are lost.
	 */
	public void loadPreferences() {
		mUser = new User();
		mUser.id = mSharedPreferences.getString("user_id", null);
		mUser.username =  mSharedPreferences.getString("username", null);
		mUser.gender = mSharedPreferences.getString("gender", null);		
		mUser.nickname = mSharedPreferences.getString("nickname", null);
		mUser.phoneNum = mSharedPreferences.getString("phone", null);
		mUser.profile_pic = mSharedPreferences.getString("profile_pic", null);
		mUser.state_icon = mSharedPreferences.getString("state_id", null);

		String birthday;
		birthday = mSharedPreferences.getString("birthday", null);
		if (birthday != null) {
			try {
				// Birthdays are stored with UTC fields; withZoneRetainFields keeps the wall-clock
				// fields. For example, "1990-05-01T00:00:00.000Z" loads as midnight of 1 May in
				// the device zone. A string that fails to parse leaves the birthday unset.
				mUser.birthday = new DateTime(birthday, DateTimeZone.UTC).withZoneRetainFields(DateTimeZone.getDefault());
			} catch(Exception e) {}
		}

		mPartner = new User();
		mPartner.id = mSharedPreferences.getString("user_id_partner", null);
		mPartner.username = mSharedPreferences.getString("username_partner", null);		
		mPartner.gender = mSharedPreferences.getString("gender_partner", null);
		mPartner.nickname = mSharedPreferences.getString("partner_nickname", null);
		mPartner.phoneNum = mSharedPreferences.getString("phone_partner", null);
		mPartner.profile_pic = mSharedPreferences.getString("profile_pic_partner", null);
		mPartner.state_icon = mSharedPreferences.getString("state_id_partner", null);

		birthday = mSharedPreferences.getString("birthday_partner", null);
		if (birthday != null) {
			try {
				mPartner.birthday = new DateTime(birthday, DateTimeZone.UTC).withZoneRetainFields(DateTimeZone.getDefault());
			} catch(Exception e) {}
		}
		
		// The partner's username is replaced by the profile_pic text before the first "/". For
		// example, "abc/pic.jpg" gives "abc". Without a "/", indexOf returns -1, substring throws,
		// and the stored username is kept.
		if (mPartner.profile_pic != null) {
			try {
				mPartner.username = mPartner.profile_pic.substring(0, mPartner.profile_pic.indexOf("/"));
			} catch(Exception e) {
			}
		}

		mCouple = new Couple();
		mCouple.id = mSharedPreferences.getString("couple_id", null);
		// Joda treats a null instant as the current time, so a missing start date loads as the
		// moment of loading.
		mCouple.started_at = new DateTime(mSharedPreferences.getString("couple_started_at", null));
		mCouple.mense_period = mSharedPreferences.getInt("settings_menses_period", 0);
		
		mCoverImagePath = mSharedPreferences.getString("chatting_background", null);
		mBackgroundImagePath = mSharedPreferences.getString("settings_chat_background_src", null);

		mMqttHost = mSharedPreferences.getString("mqtt_host_address", null);
		shouldRefreshStory = mSharedPreferences.getBoolean("refresh_story", false);
	}

	public void setStoryRefresh(boolean should){
		shouldRefreshStory = should;
		// apply() writes to disk asynchronously; the in-memory flag is updated first.
		mSharedPreferences.edit().putBoolean("refresh_story", should).apply();
	}

	/**
	 * mUser, mPartner and mCouple must be non-null. Birthdays are written with fields moved to
	 * UTC, the reverse of loadPreferences. Null values remove their keys. "couple_cover_url" is
	 * written here but read back only by parseHomeInfo.
	 */
	public void savePreferences() {
		mSharedPreferences.edit()
				.putString("user_id", mUser.id)
				.putString("username", mUser.username)
				.putString("nickname", mUser.nickname)
				.putString("profile_pic", mUser.profile_pic)
				.putString("state_id", mUser.state_icon)
				.putString("gender", mUser.gender)
				.putString("phone", mUser.phoneNum)
				.putString("birthday", mUser.birthday != null ? mUser.birthday.withZoneRetainFields(DateTimeZone.UTC).toString() : null)

				.putString("user_id_partner", mPartner.id)
				.putString("username_partner", mPartner.username)
				.putString("partner_nickname", mPartner.nickname)
				.putString("profile_pic_partner", mPartner.profile_pic)
				.putString("state_id_partner", mPartner.state_icon)
				.putString("phone_partner", mPartner.phoneNum)
				.putString("gender_partner", mPartner.gender)
				.putString("birthday_partner", mPartner.birthday != null ? mPartner.birthday.withZoneRetainFields(DateTimeZone.UTC).toString() : null)

				.putString("couple_id", mCouple.id)
				.putString("couple_started_at", mCouple.started_at != null ? mCouple.started_at.toString() : null)
				.putInt("settings_menses_period", mCouple.mense_period)
				.putString("couple_cover_url", mCouple.cover_url)
				.putString("chatting_background", mCoverImagePath)
				.putString("settings_chat_background_src", mBackgroundImagePath)
				.apply();
	}

	public SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public User getPartner() {
		return mPartner;
	}

	public void setPartner(User partner) {
		mPartner = partner;
	}

	public Couple getCouple() {
		return mCouple;
	}

	public String getMqttHost() {
		return mMqttHost;
	}

	public void setMqttHost(String mqttHost) {
		mMqttHost = mqttHost;
		getSharedPreferences().edit().putString("mqtt_host_address", mqttHost).apply();
	}
	
	public int getStoryCount() {
		if (mStoryCount < 0)
			mStoryCount = StoryDbAdapter.getInstance().getStoryCount();
		return mStoryCount;
	}

	public void setStoryCount(int storyCount) {
		mStoryCount = storyCount;
	}

	public int getDailyChatCount() {
		return mDailyChatCount;
	}

	public void setDailyChatCount(int dailyChatCount) {
		mDailyChatCount = dailyChatCount;
	}

	public void increaseDailyChatCount() {
		mDailyChatCount++;
	}

	/**
	 * Counts entries in BaseActivity.wishCache and gives 0 when that cache is null.
	 */
	public int getWishCount() {
		int wishCount = 0;
		if (BaseActivity.wishCache != null)
			wishCount = BaseActivity.wishCache.size();

		return wishCount;
	}

	public DateTime getLastUnlockTime() {
		return mLastUnlockTime;
	}

	public void setLastUnlockTime(DateTime lastUnlockTime) {
		mLastUnlockTime = lastUnlockTime;
	}
	
	public Bitmap getCoverImage() {
		return mCoverImage;
	}
	
	public Bitmap getBlurredCoverImage() {
		return mBlurredCoverImage;
	}
	
	/**
	 * The callback runs at once when a blurred bitmap is cached; otherwise it runs after the cover
	 * loads. Either the cover or the default theme drawable is blurred with radius 12 and cached.
	 */
	public void getBlurredCoverImageAsync(final Callback<Bitmap> callback) {
		if (getBlurredCoverImage() != null)
			callback.callback(getBlurredCoverImage());
		else {
			getCoverImageAsync(new Callback<Bitmap>() {
				@Override
				public void callback(Bitmap object) {
					if (object != null) {
						Bitmap blurredBitmap = Utils.blur(object, 12);
						setBlurredCoverImage(blurredBitmap);
						callback.callback(blurredBitmap);
					}
					else {
						// stock default theme background
						Bitmap stockCoverImage = Utils.drawable2Bitmap(sContext, R.drawable.bg_theme_default);
						Bitmap blurredStockCoverImage = Utils.blur(stockCoverImage, 12);
						setBlurredCoverImage(blurredStockCoverImage);
						callback.callback(blurredStockCoverImage);
					}
				}
			});
		}
	}
	
	/**
	 * The callback runs synchronously on a cached bitmap; otherwise it runs from the loader's
	 * listener once the file or the fallback drawable is decoded.
	 */
	public void getCoverImageAsync(final Callback<Bitmap> callback) {
		if (getCoverImage() != null)
			callback.callback(getCoverImage());
		else {
			AppCache appCache = AppCache.getInstance();
			// Memory and disk caching are turned off, so the bitmap kept in mCoverImage is the
			// only copy held here.
			ImageLoader.getInstance().loadImage(appCache.getCoverImagePath(),
					new DisplayImageOptions.Builder()
						.bitmapConfig(Bitmap.Config.RGB_565)
						.cacheInMemory(false)
						.cacheOnDisk(false)
						.build(),
					new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// A null bitmap is treated as a failure, so the default-drawable fallback
					// still runs.
					if (loadedImage != null) {
						setCoverImage(loadedImage);
						callback.callback(loadedImage);
					}
					else
						onLoadingFailed(imageUri, view, null);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// The retry below reuses this listener, so a failed drawable URI ends here by
					// decoding the drawable directly instead of retrying again.
					if (imageUri != null && imageUri.startsWith("drawable://")) {
						// stock default theme background
						Bitmap stockCoverImage = Utils.drawable2Bitmap(sContext, R.drawable.bg_theme_default);
						setCoverImage(stockCoverImage);
						callback.callback(stockCoverImage);
					}
					else {
						// A null or file URI that failed is retried once with the default theme
						// drawable URI.
						ImageLoader.getInstance().loadImage("drawable://" + R.drawable.bg_theme_default, new DisplayImageOptions.Builder()
							.bitmapConfig(Bitmap.Config.RGB_565)
							.cacheInMemory(false)
							.cacheOnDisk(false)
							.build(), this);
					}
				}

			});
		}
	}

	/**
	 * Below API 11 the replaced bitmap is recycled when it is a different object, so callers must
	 * not keep using a cover bitmap they fetched earlier.
	 */
	public void setCoverImage(Bitmap coverImage) {
		if (Build.VERSION.SDK_INT < 11) {
			if (mCoverImage != null && !mCoverImage.equals(coverImage))
				mCoverImage.recycle();
		}
		mCoverImage = coverImage;
	}

	public void setBlurredCoverImage(Bitmap blurredCoverImage) {
		if (Build.VERSION.SDK_INT < 11) {
			if (mBlurredCoverImage != null && !mBlurredCoverImage.equals(blurredCoverImage))
				mBlurredCoverImage.recycle();
		}
		mBlurredCoverImage = blurredCoverImage;
	}

	public String getCoverImagePath() {
		String coverImagePath = null;

		if (mCoverImagePath == null)
			mCoverImagePath = mSharedPreferences.getString("chatting_background", null);

		if (mCoverImagePath != null) {
			try {
				coverImagePath = Uri.fromFile(new File(mCoverImagePath)).toString();
			} catch (Exception e) {
			}
		}

		return coverImagePath;
	}

	/**
	 * Always drops both cached cover bitmaps, so the next async call reloads from the new path.
	 * Recycling happens only below API 11, and only when the path changes.
	 */
	public void setCoverImagePath(String mCoverImagePath) {
		if (Build.VERSION.SDK_INT < 11) {
			if (this.mCoverImagePath != null && !this.mCoverImagePath.equals(mCoverImagePath)) {
				if (mCoverImage != null)
					mCoverImage.recycle();
				if (mBlurredCoverImage != null)
					mBlurredCoverImage.recycle();
			}
		}
		mCoverImage = null;
		mBlurredCoverImage = null;
		// Passing null removes the key, and getCoverImagePath then returns null.
		mSharedPreferences.edit().putString("chatting_background", mCoverImagePath).apply();
		this.mCoverImagePath = mCoverImagePath;
	}

	public void getBackgroundImageAsync(final Callback<Bitmap> callback) {
		if (getBackgroundImage() != null)
			callback.callback(getBackgroundImage());
		else {
			Point targetSize = Utils.getWindowSize(sContext);
			// The decode target is 1.5 times the window. For example, 1080x1920 becomes 1620x2880;
			// the compound assignment truncates back to int.
			targetSize.x *= 1.5f;
			targetSize.y *= 1.5f;

			AppCache appCache = AppCache.getInstance();
			ImageLoader.getInstance().loadImage(appCache.getBackgroundImagePath(),
					new DisplayImageOptions.Builder()
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.preProcessor(new ScaledBitmapProcessor(targetSize))
						.build(),
					new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if (loadedImage != null) {
						setBackgroundImage(loadedImage);
						callback.callback(loadedImage);
					}
					else
						onLoadingFailed(imageUri, view, null);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					if (imageUri != null && imageUri.startsWith("drawable://")) {
						// stock default theme background
						Bitmap stockCoverImage = Utils.drawable2Bitmap(sContext, R.drawable.bg_theme_default);
						setBackgroundImage(stockCoverImage);
						callback.callback(stockCoverImage);
					}
					else {
						Point targetSize = Utils.getWindowSize(sContext);
						targetSize.x *= 1.5f;
						targetSize.y *= 1.5f;

						ImageLoader.getInstance().loadImage("drawable://" + R.drawable.bg_theme_default, new DisplayImageOptions.Builder()
							.bitmapConfig(Bitmap.Config.RGB_565)
							.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.preProcessor(new ScaledBitmapProcessor(targetSize))
							.build(), this);
					}
				}

			});
		}
	}

	public void setBackgroundImagePath(String backgroundImagePath) {
		// The cached bitmap is dropped only when an earlier path existed and differs. When the
		// earlier path was null, any cached bitmap is kept.
		if (mBackgroundImagePath != null && !mBackgroundImagePath.equals(backgroundImagePath)) {
			if (Build.VERSION.SDK_INT < 11) {
				if (mBackgroundImage != null)
					mBackgroundImage.recycle();
			}
			mBackgroundImage = null;
		}
		mSharedPreferences.edit().putString("settings_chat_background_src", backgroundImagePath).apply();
		mBackgroundImagePath = backgroundImagePath;
	}

	public Bitmap getBackgroundImage() {
		return mBackgroundImage;
	}

	public String getBackgroundImagePath() {
		String backgroundImagePath = null;

		if (mBackgroundImagePath == null)
			mBackgroundImagePath = mSharedPreferences.getString("settings_chat_background_src", null);

		if (mBackgroundImagePath != null) {
			try {
				backgroundImagePath = Uri.fromFile(new File(mBackgroundImagePath)).toString();
			} catch (Exception e) {
			}
		}

		return backgroundImagePath;
	}

	public void setBackgroundImage(Bitmap backgroundImage) {
		if (Build.VERSION.SDK_INT < 11) {
			if (mBackgroundImage != null && !mBackgroundImage.equals(backgroundImage))
				mBackgroundImage.recycle();
		}
		mBackgroundImage = backgroundImage;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public List<Quest> getQuests() {
		return mQuests;
	}

	/**
	 * Fetches quests for the device language code, such as "en", then overlays their progress. The
	 * callback receives null or an empty list unchanged.
	 */
	public void getQuestsAsync(final Callback<List<Quest>> callback) {
		if (getQuests() != null) {
			callback.callback(getQuests());
		}
		else {
			ServerRequestHelper.getQuests(Locale.getDefault().getLanguage(), new ServerResponseHandler<List<Quest>>() {
				@Override
				public void handleResponse(List<Quest> quests) {
					// Cached before progress arrives, so getQuests may return quests without
					// progress in the meantime.
					AppCache.this.setQuests(quests);

					if (quests == null || quests.isEmpty()) {
						callback.callback(quests);
					}
					else {
						ServerRequestHelper.getQuestProgress(new ServerResponseHandler<Map<String, Integer>>() {
							@Override
							public void handleResponse(Map<String, Integer> progresses) {
								if (progresses != null) {
									// Progress is matched by quest type. Quests whose type is
									// absent, or every quest when the map is null, keep their
									// current progress.
									for (Quest quest: getQuests()) {
										if (progresses.containsKey(quest.type)) {
											quest.progress = progresses.get(quest.type);
										}
									}
								}

								callback.callback(getQuests());
							}
						});
					}
				}
			});
		}
	}

	public void setQuests(List<Quest> quests) {
		this.mQuests = quests;
	}

	/**
	 * Parsing runs on an AsyncTask background thread, so the callback is invoked off the UI
	 * thread.
	 */
	public void refreshHomeInfoAsync(final Callback<Boolean> callback) {
		ServerRequestHelper.getHomeInfo(new ServerResponseHandler() {
			@Override
			public void handleResponse(final Object response) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void[] params) {
						JSONObject jsonObject = (JSONObject) response;

						// In this branch the callback fires only with false, and only for an error
						// of type "UserNotExistsError". Other errors never reach the callback.
						if(Utils.checkError(sContext, jsonObject)){
							if(jsonObject != null && jsonObject.has("error")){
								try {
									ServerErrorResponse errorResponse = ServerResponseParser.parseErrorResponse(jsonObject.getJSONObject("error"));
									if (errorResponse.type != null && errorResponse.type.equals("UserNotExistsError")) {
										if (callback != null) callback.callback(false);
									}
								} catch (Exception e){
									e.printStackTrace();
								}
							}
						}
						else{
							boolean result = parseHomeInfo(jsonObject);
							if(callback != null)
								callback.callback(result);
						}

						return null;
					}
				}.execute();
			}
		});
	}

	/**
	 * Fills the existing cached user, partner and couple objects in place from the present
	 * sections. It returns false on any exception, before savePreferences runs.
	 */
	public boolean parseHomeInfo(JSONObject jsonObject){
		try {
			if (!jsonObject.isNull("user")) {
				User user = AppCache.getInstance().getUser();
				JSONObject userObject = jsonObject.getJSONObject("user");
				ServerResponseParser.parseUser(user, userObject);
			}
			if (!jsonObject.isNull("partner")) {
				User partner = AppCache.getInstance().getPartner();
				JSONObject partnerObject = jsonObject.getJSONObject("partner");
				ServerResponseParser.parseUser(partner, partnerObject);
			}
			if (!jsonObject.isNull("couple")) {
				Utils.LOG("AppCache", "parseCouple");
				final Couple couple = AppCache.getInstance().getCouple();
				JSONObject coupleObject = jsonObject.getJSONObject("couple");
				ServerResponseParser.parseCouple(couple, coupleObject);
				// The ad flag is stored and also copied into AppConstants.AD_ON for immediate use.
				mSharedPreferences.edit().putBoolean("ad_on", couple.show_ad).apply();
				AppConstants.AD_ON = couple.show_ad;

				// Cover sharing defaults to on when the setting was never saved.
				if (getInstance().getSharedPreferences().getBoolean("settings_share_cover", true)) {
					// "EXPIRED" marks that no shared cover is stored, and it is also the default
					// when the key is missing.
					String previousCoverUrl = mSharedPreferences.getString("couple_cover_url", "EXPIRED");

					// If the server has no cover, the local cover path is cleared. The
					// notification fires only when a cover was previously recorded.
					if (couple.cover_url == null || "EXPIRED".equals(couple.cover_url)) {
						couple.cover_url = null;
						setCoverImagePath(null);
						if (!"EXPIRED".equals(previousCoverUrl)) {
							getSharedPreferences().edit().putString("couple_cover_url", "EXPIRED").commit();
							NotificationHandler.callOnCoverUpdated();
						}

					}
					else if (!mSharedPreferences.getString("couple_cover_url", "EXPIRED").equals(couple.cover_url)) {
						// Reached only when the server cover URL differs from the stored one, so
						// an unchanged cover is not downloaded again.
						Point targetSize = Utils.getWindowSize(sContext);
						targetSize.x *= 1.5f;
						targetSize.y *= 1.5f;

						DisplayImageOptions options = new DisplayImageOptions.Builder()
								.bitmapConfig(Bitmap.Config.RGB_565)
								.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
								.preProcessor(new ScaledBitmapProcessor(targetSize))
								.build();

						ImageLoader.getInstance().loadImage(ImageUrlCache.getInstance().getImageUrl(couple.cover_url), options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									try {
										// The download is saved as a PNG at "Couplete/cover" under
										// external storage, and each new cover overwrites the same
										// file.
										File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Couplete");
										if(!dir.exists())
											dir.mkdir();

										File coverFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Couplete/cover");
										if(!coverFile.exists())
											coverFile.createNewFile();

										FileOutputStream fos = new FileOutputStream(coverFile);
										try {
											// PNG is lossless, so Android ignores the quality
											// value 95 for this format.
											loadedImage.compress(Bitmap.CompressFormat.PNG, 95, fos);
											fos.flush();
										} finally {
											fos.close();
										}

										// The new path is set before the bitmap, because
										// setCoverImagePath clears the cached bitmaps.
										setCoverImagePath(coverFile.getPath());
										setCoverImage(loadedImage);
										NotificationHandler.callOnCoverUpdated();
									} catch (IOException e) {
										onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.IO_ERROR, e));
									}
								}
								else {
									onLoadingFailed(imageUri, view, null);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								// Any download or save failure clears the cover and records
								// "EXPIRED" synchronously with commit, so a later parse tries the
								// URL again.
								getCouple().cover_url = null;
								setCoverImagePath(null);
								getSharedPreferences().edit().putString("couple_cover_url", "EXPIRED").commit();
								NotificationHandler.callOnCoverUpdated();
							}
						});
					}
				}
			}
			// This runs while the cover download is still pending and stores the new cover_url at
			// once. A later refresh with the same URL therefore skips downloading unless the
			// failure handler has reset it.
			AppCache.getInstance().savePreferences();
			Utils.LOG("DEBUG_SMU_HOME", 	"getHomeInfo parsing done.");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Utils.LOG("DEBUG_SMU_HOME", 	"getHomeInfo parsing error!");
		}

		return false;
	}

}
