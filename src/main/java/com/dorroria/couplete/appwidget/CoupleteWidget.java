/*
 * Drives a 4x1 home-screen widget with five controls: the partner's profile picture plus call,
 * chat, poke and wish buttons. onUpdate waits for Utils.AWS_initS3Client to report success, then
 * posts initUI, which binds each control to a broadcast of one of the ACTION_ strings and pushes
 * the layout; the partner's picture is loaded afterwards and pushed again once ready. Those
 * broadcasts come back into onReceive, which opens an activity, places a call or sends a poke, and
 * passes every other action to AppWidgetProvider's own dispatch. Both callbacks share the partner
 * data in AppCache and the "SOGMAUM" preferences.
 */
package com.dorroria.couplete.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.ChattingActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.Utils;

import org.json.JSONObject;

public class CoupleteWidget extends AppWidgetProvider {


	/**
	 * Filled on demand at the start of onReceive and onUpdate, since either may be the first
	 * callback this instance gets.
	 */
	private ImageLoader imageLoader;
	private SharedPreferences pref;
	private DisplayImageOptions options;
	private ImageUrlCache ic;

	@Override
	public void onReceive(final Context context, Intent intent) {

		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		if (pref == null) {
			pref = context.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		}

		if (ic == null) {
			ic = ImageUrlCache.getInstance();
		}


		// Restores the stored session token into the static field used for server calls when it is
		// not yet set, so the poke request below can carry it.
		if (ServerRequestHelper.accessToken == null) {
			ServerRequestHelper.accessToken = pref.getString("token", null);
		}

		// 위젯버튼 클릭시 수행될 액션을 판별
		if (intent.getAction().equals(ACTION_APP)) {
			// APP 이동
			Intent it = new Intent(context, BaseActivity.class);
			// NEW_TASK is needed because a receiver context has no task of its own; CLEAR_TOP
			// brings an existing BaseActivity forward and drops activities above it.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(it);
		} else if (intent.getAction().equals(ACTION_CALL)) {
			// Call
			final String phoneNum = AppCache.getInstance().getPartner().phoneNum;

			// A null number means the partner data in AppCache holds no phone, so an error toast
			// is shown instead of dialing.
			if (phoneNum != null) {
				Toast.makeText(context, context.getText(R.string.call_loading), Toast.LENGTH_LONG).show();
				// Intent.ACTION_CALL dials at once instead of opening the dialer, which Android
				// allows only with the CALL_PHONE permission.
				Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			} else {
				Toast.makeText(context, context.getText(R.string.call_error), Toast.LENGTH_LONG).show();
			}

		} else if (intent.getAction().equals(ACTION_MESSAGE)) {
			// Chat
			Intent it = new Intent(context, ChattingActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(it);
		} else if (intent.getAction().equals(ACTION_POKE)) {
			// Poke
			final String partnername = pref.getString("partner_nickname", null);
			// The toast confirms the poke before the server answers, so it appears even if the
			// request later fails.
			Toast.makeText(context, partnername + context.getText(R.string.home_poke_done), Toast.LENGTH_LONG).show();
			ServerRequestHelper.poke(new ServerResponseHandler() {
				@Override
				public void handleResponse(Object response) {

					JSONObject res = (JSONObject) response;
					// The response is only handed to Utils.checkError; nothing else is done with
					// it either way.
					if (Utils.checkError(context, res))
						return;

				}
			});
		} else if (intent.getAction().equals(ACTION_WISH)) {
			// App + Wish 페이지로 이동
			Intent it = new Intent(context, BaseActivity.class);
			// Carries BaseActivity.FRAGMENT_WISHBOX under the "redirect" key for BaseActivity to
			// read.
			it.putExtra("redirect", BaseActivity.FRAGMENT_WISHBOX);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(it);
		} else {
			// Standard widget broadcasts, such as the update that leads to onUpdate, go through
			// AppWidgetProvider's dispatch.
			super.onReceive(context, intent);
		}
	}

	// 위젯 업데이트 시 화면 구성처리
	@Override
	public void onUpdate(final Context context, final AppWidgetManager man, final int[] ids) {

		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		if (pref == null) {
			pref = context.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		}

		if (ic == null) {
			ic = ImageUrlCache.getInstance();
		}

		Utils.AWS_initS3Client(new Callback<Boolean>() {
			@Override
			public void callback(Boolean object) {
				// The widget is drawn only when this callback reports true; on false the widget
				// keeps its current content.
				if (object) {
					// The Handler binds to the looper of the thread running this callback, so
					// initUI runs as a separate message on that thread.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							initUI(context, man, ids);
						}
					});
				}
			}
		});
	}

	// 액션 버튼 클릭 시 수행될 액션을 설정한 인텐트 정의
	private static final String ACTION_APP = "com.dorroria.couplete.widget.APP";
	private static final String ACTION_CALL = "com.dorroria.couplete.widget.CALL";
	private static final String ACTION_MESSAGE = "com.dorroria.couplete.widget.MESSAGE";
	private static final String ACTION_POKE = "com.dorroria.couplete.widget.POKE";
	private static final String ACTION_WISH = "com.dorroria.couplete.widget.WISH";

	// UI 분리처리
	public void initUI(final Context context, final AppWidgetManager man, final int[] ids) {

		// One RemoteViews instance is built and pushed twice: first with the click bindings only,
		// then again with the profile bitmap added.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
		Intent myIntent;
		PendingIntent pendingIntent;

		// 각 버튼 클릭 시 위에서 정의한 액션이 브로드캐스트되도록 연결
		// ACTION_APP
		myIntent = new Intent(ACTION_APP);
		// Request code 0 is shared by all five PendingIntents; their distinct action strings keep
		// them apart, and FLAG_UPDATE_CURRENT updates a matching existing one instead of making a
		// new one.
		pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_4x1_profile, pendingIntent);

		// ACTION_CALL
		myIntent = new Intent(ACTION_CALL);
		pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_4x1_button_call, pendingIntent);

		// ACTION_MESSAGE
		myIntent = new Intent(ACTION_MESSAGE);
		pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_4x1_button_message, pendingIntent);

		// ACTION_POKE
		myIntent = new Intent(ACTION_POKE);
		pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_4x1_button_poke, pendingIntent);

		// ACTION_WISH
		myIntent = new Intent(ACTION_WISH);
		pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_4x1_button_wish, pendingIntent);

		// Pushing before the image loads makes the buttons usable at once, even if the picture
		// never arrives.
		for (int id : ids) {
			man.updateAppWidget(id, views);
		}

		// 프로파일 사진 적용
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageForEmptyUri(R.drawable.ic_menu_my_circle).showImageOnFail(R.drawable.ic_menu_my_circle).build();
		// load partner profile image
		final String picUrl = AppCache.getInstance().getPartner().getProfileIconUrl();
		// With no URL the layout's own profile image stays in place.
		if (picUrl != null) {
			try {
				imageLoader.loadImage(picUrl, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							// 62 dp converted to pixels for the clipping call; at a density of 2.0
							// this gives 124 px, with any fraction dropped by the int cast.
							int borderSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, context.getResources().getDisplayMetrics());
							views.setImageViewBitmap(R.id.widget_4x1_profile, Utils.GetBitmapClippedCircle(loadedImage, borderSize));
							// Every widget id is updated again because the earlier push did not
							// carry the bitmap.
							for (int id : ids) {
								man.updateAppWidget(id, views);
							}
						}
					}
				});
			} catch (Exception e) {
				Utils.LOG_REMOTE(e);

				// If loadImage throws, the exception is logged remotely and the layout without the
				// bitmap is pushed once more.
				for (int id : ids) {
					man.updateAppWidget(id, views);
				}
			}
		}
	}
}
