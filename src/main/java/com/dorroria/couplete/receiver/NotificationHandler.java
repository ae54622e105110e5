/*
 * Turns incoming partner events into local storage updates, on-screen alerts and listener
 * callbacks. processNewMessage is the path for chat messages: it drops repeats, reads the alert
 * settings from shared preferences, and then shows a toast, a popup activity, a vibration or a
 * status-bar notification. After that it hands the message to every registered listener. Listeners
 * sit in one static list shared by all threads; registration and each call* dispatch are
 * synchronized on the class. A built-in default listener, registered when the class loads, saves
 * messages and stories in the background and refreshes home-screen widgets.
 */
package com.dorroria.couplete.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorroria.couplete.BaseApplication;
import com.dorroria.couplete.ChattingActivity;
import com.dorroria.couplete.MessagePopupActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.appwidget.CoupleteWidget;
import com.dorroria.couplete.appwidget.CoupleteWidget1x1;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {

  private static final String TAG = "NotificationHandler";
  /**
   * Vibrator pattern in milliseconds, alternating off and on: start at once, buzz 100, pause 220,
   * buzz 120, then stop.
   */
  private static final long[] VIBE_PATTERN = {0, 100, 220, 120};

  /**
   * Ids of messages already seen in this process. The id is added before the message is stored in
   * the background, so a repeat that arrives before the database insert finishes is still caught
   * here.
   */
  private static final Set<String> sHandledMessageIdSet = new HashSet<String>();
  /**
   * Most recent toast, kept so the next toast can cancel it and toasts do not queue up behind each
   * other.
   */
  private static Toast sToast = null;

  /**
   * Listeners in the order they were registered; every call* method walks this list in that order.
   */
  static final List<OnNotificationListener> sNotificationListeners =
      new ArrayList<OnNotificationListener>();

  /**
   * Registered in the static block below. It keeps the local database and widgets in step with
   * incoming events, and each database write runs in an AsyncTask so callers on the main thread
   * are not blocked.
   */
  static final OnNotificationListener sDefaultNotificationListener = new OnNotificationListener() {
    @Override
    public void onNewMessage(final StateMessage message) {
      if (message != null) {
        AsyncTask<Void, Void, Void> asn = new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            StateMessageDbAdapter.getInstance().insertRecord(message);
            // Marks the chat as changed after the row is saved, so the flag is only raised once
            // the message can be read back.
            ServerRequestProxy.setChatFresh(true);
            return null;
          }
        };
        asn.execute();
      }
    }

    @Override
    public void onMessageRead() {
      AsyncTask<Void, Void, Void> asn = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          StateMessageDbAdapter.getInstance().removeUnreadFlags(StateMessage.ME);
          return null;
        }
      };
      asn.execute();
    }

    @Override
    public void onStoryAdded(final Story story) {
      // A story without an id is ignored, and one already stored under its id is not inserted a
      // second time.
      if (story != null && story.id != null) {
        AsyncTask<Void, Void, Void> asn = new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            if (StoryDbAdapter.getInstance().getStory(story.id) == null) {
              StoryDbAdapter.getInstance().insertStory(story);
            }
            return null;
          }
        };
        asn.execute();
      }
    }

    @Override
    public void onStoryRemoved(final String momentId) {
      AsyncTask<Void, Void, Void> asn = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          StoryDbAdapter.getInstance().deleteStory(momentId);
          return null;
        }
      };
      asn.execute();
    }

    @Override
    public void onProfileUpdated() {
      final Context context = BaseApplication.getContext();
      final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
      // With no widget manager there are no widgets to refresh, so nothing is posted.
      if (mgr == null) {
        return;
      }
      // Both broadcasts go through the main looper. The 1x1 widget is updated at once and the
      // larger widget 500 ms later.
      final Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run() {
          Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
          updateIntent.setClass(context, CoupleteWidget1x1.class);
          updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(
              new ComponentName(context, CoupleteWidget1x1.class)));
          context.sendBroadcast(updateIntent);
        }}
      );
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
          updateIntent.setClass(context, CoupleteWidget.class);
          updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(
              new ComponentName(context, CoupleteWidget.class)));
          context.sendBroadcast(updateIntent);
        }}, 500);
    }

  };

  static {
    // Runs on class load, so the default listener is at the front of the list before any other
    // listener can register.
    addOnNotificationListener(sDefaultNotificationListener);
  }

  /**
   * Adds the listener only if the list does not already contain an equal one, so registering twice
   * does not cause double callbacks.
   */
  public static synchronized void addOnNotificationListener(
      OnNotificationListener onNotificationListener) {
    if (!sNotificationListeners.contains(onNotificationListener)) {
      Utils.LOG(TAG, "addOnNotificationListener : " + onNotificationListener);
      sNotificationListeners.add(onNotificationListener);
    }
  }

  /**
   * Returns false when the listener was not registered.
   */
  public static synchronized boolean removeOnNotificationListener(
      OnNotificationListener onNotificationListener) {
    Utils.LOG(TAG, "removeOnNotificationListener : " + onNotificationListener);
    return sNotificationListeners.remove(onNotificationListener);
  }

  /**
   * Every notification posted here uses this one id, so each new one replaces the one before it in
   * the status bar.
   */
  public static final int NOTIFICATION_ID = 1;

  /**
   * Returns true only the first time a given message id is seen and the id is not already in the
   * database. Listeners are called even when notifications are turned off in the settings.
   */
  public static boolean processNewMessage(final Context context, final StateMessage message) {
    boolean handled = false;
    if (!sHandledMessageIdSet.contains(message.id)
            && StateMessageDbAdapter.getInstance().getMessage(message.id) == null) {
      sHandledMessageIdSet.add(message.id);

      SharedPreferences prefs = AppCache.getInstance().getSharedPreferences();

      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      PowerManager powerManager =
          (PowerManager) context.getSystemService(Context.POWER_SERVICE);

      // Popup mode works as two bits: values of 2 or more allow the popup activity, and odd values
      // allow the toast. The default 3 enables both, 2 only the popup, 1 only the toast, and 0
      // neither. A non-numeric stored value makes parseInt throw.
      final int popupMode = Integer
          .parseInt(prefs.getString("settings_notification_popup_alert_mode", "3"));
      final boolean isNotificationEnabled = prefs.getBoolean("settings_notification", true);
      final boolean isWakeupNotification = popupMode >= 2;
      final boolean isToastNotification = popupMode % 2 == 1;
      final boolean isChatForeground = prefs.getBoolean("chatting_foreground", false);
      final boolean isMessagePreview = prefs.getBoolean("settings_notification_message_preview",
          true);

      // Starts as the raw text. Photo and big-sticker messages replace it with a fixed string, and
      // text ending in '$' is reformatted below.
      String msg = message.msg;

      if (isNotificationEnabled) {
        // get alert message
        switch (message.type) {
          case StateMessage.TYPE_PHOTO:
            msg = context.getString(R.string.home_photo_sent);
            break;
          case StateMessage.TYPE_BIG_STICKER:
            msg = context.getString(R.string.home_sticker_sent);
            break;
          default:
            // "text$state$" is shown as "text(state)"
            if (message.msg.length() - 1 == message.msg.lastIndexOf("$")) {
              try {
                String newMsg;
                int i = message.msg.lastIndexOf("$");
                newMsg = message.msg.substring(0, i);
                i = newMsg.lastIndexOf("$");
                String strMsg = newMsg.substring(0, i);
                String strState = newMsg.substring(i + 1);

                newMsg = strMsg + "(" + strState + ")";
                msg = newMsg;
              } catch (Exception e) {
              }
            }
            break;
        }

        // With the screen on and no popup already showing, a toast is used, unless the chat screen
        // is in front. Otherwise (screen off or popup open) the popup activity is started, if
        // popup mode allows it.
        if (powerManager.isScreenOn() && !BaseApplication.isPopupMessageOn) {
          if (!isChatForeground && isToastNotification) {
            showToast(context, message);
          }
        } else if (isWakeupNotification) {
          Intent popupIntent = new Intent(context, MessagePopupActivity.class);
          popupIntent.putExtra("message", message);
          popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_NO_HISTORY);
          context.startActivity(popupIntent);
        }

        // notification
        String name = prefs.getString("partner_nickname", context.getString(R.string.app_name));
        // While the chat screen is in front, no notification is posted. The only signal is a 50 ms
        // buzz, when alert mode is 2 or higher.
        if (isChatForeground) {
          final int alertMode = Integer
              .parseInt(prefs.getString("settings_notification_alert_mode", "3"));
          boolean isVibrate = alertMode >= 2;
          if (isVibrate) {
            vibrator.vibrate(50);
          }
        } else {
          Intent intent = new Intent(context, ChattingActivity.class);
          // FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same intent before this
          // one is created.
          PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
              PendingIntent.FLAG_CANCEL_CURRENT);
          sendNotification(context, name, msg, pending, !isMessagePreview);
        }

      }
      // Reached even with notifications off, so the default listener still stores the message.
      callOnNewMessage(message);
      handled = true;
    }

    return handled;
  }

  /**
   * Shows a custom toast near the top of the screen. When the preview setting is on but no state
   * icons are cached yet, it fetches them first and then calls itself again, so the preview can
   * draw the message's state.
   */
  private static void showToast(final Context context, final StateMessage message) {

    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final SharedPreferences prefs = AppCache.getInstance().getSharedPreferences();
    final boolean usePreview = prefs.getBoolean("settings_notification_message_preview", true);
    final int layoutID;
    layoutID = R.layout.toast_mesage_white;
    final View toastLayout = inflater.inflate(layoutID, null);

    // After a successful fetch the icon list is filled, so the recursive call goes to the else
    // branch. If the JSON parse fails, no toast is shown.
    if (usePreview
        && (StateIconCache.getInstance().chatStateIconList == null ||
        StateIconCache.getInstance().chatStateIconList.isEmpty())) {
      // load the state icons first, then show the toast again
      ServerRequestHelper.getStateIcons(true, new ServerResponseHandler() {

        @Override
        public void handleResponse(Object response) {
          JSONObject res = (JSONObject) response;
          try {
            StateIconCache.getInstance().chatStateIconList = ServerResponseParser
                .parseStateIcons(res.getJSONArray("state-icon"));
            showToast(context, message);
          } catch (JSONException e) {
          }

        }
      });

    } else {

      // The preview and the toast are built only after the S3 client callback, and then on the
      // main looper, because views and toasts must be touched on the UI thread.
      Utils.AWS_initS3Client(new Callback<Boolean>() {

        @Override
        public void callback(Boolean object) {
          Handler mainHandler = new Handler(Looper.getMainLooper());
          mainHandler.post(new Runnable() {
            @Override
            public void run() {

              if (usePreview) {
                LayoutUtil.fillChatPreview(toastLayout, message);
                toastLayout.findViewById(R.id.toast_heart_icon)
                    .setVisibility(View.VISIBLE);
              }

              if (sToast != null) {
                sToast.cancel();
              }
              sToast = new Toast(context);
              int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
              // Centred horizontally, one fifth of the screen height down from the top. For
              // example, 1920 px tall gives an offset of 384 px.
              sToast.setGravity(Gravity.CENTER_HORIZONTAL |
                  Gravity.TOP, 0, screenHeight / 5);
              sToast.setDuration(Toast.LENGTH_SHORT);
              sToast.setView(toastLayout);
              sToast.show();
            }
          });
        }
      });
    }
  }

  /**
   * Always shows the content; only processNewMessage can ask for it to be hidden.
   */
  static void sendNotification(
      final Context context,
      final String title,
      final String content,
      final PendingIntent pending) {
    sendNotification(context, title, content, pending, false);
  }

  /**
   * Builds the notification with light, ticker and auto-cancel, then adds sound and vibration from
   * alert mode. When content is shown, posting waits for the partner's profile image to load so it
   * can be used as the large icon.
   */
  private static void sendNotification(
      final Context context,
      final String title,
      final String content,
      final PendingIntent pending,
      final boolean hideContent) {
    final NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);

    SharedPreferences prefs = AppCache.getInstance().getSharedPreferences();
    final int alertMode = Integer
        .parseInt(prefs.getString("settings_notification_alert_mode", "3"));
    // Same two-bit scheme as popup mode: odd values turn on sound, and values of 2 or more turn on
    // vibration. The default 3 enables both.
    final boolean isSound = alertMode % 2 == 1;
    final boolean isVibrate = alertMode >= 2;

    final NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(context);
    mBuilder.setSmallIcon(R.drawable.icon_noti)
        .setContentTitle(title)
        .setLights(0xFF0066, 500, 4000)
        .setTicker(content)
        .setAutoCancel(true)
        .setContentText(content)
        .setContentIntent(pending);
    if (isSound) {
      try {
        // A stored ringtone URI takes priority; with none stored, the system default notification
        // sound is used.
        final String notification = prefs.getString("settings_ringtone_uri", null);
        Uri notificationUri;
        if (notification == null) {
          notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
          notificationUri = Uri.parse(notification);
        }
        mBuilder.setSound(notificationUri);
      } catch (Exception e) {
        // If reading or parsing the URI throws, the platform default sound is used instead.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
      }
    }
    if (isVibrate) {
      mBuilder.setVibrate(VIBE_PATTERN);
    }

    // When content is shown, the notification is posted later, from the image loader callback, not
    // on this thread's path.
    if (!hideContent) {
      Utils.AWS_initS3Client(new Callback<Boolean>() {
        @Override
        public void callback(Boolean object) {
          String partnerImageUri = AppCache.getInstance().getPartner().getProfileIconUrl();

          ImageLoader.getInstance().loadImage(partnerImageUri,
              new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri,
                                              android.view.View view,
                                              android.graphics.Bitmap loadedImage) {
                  if (loadedImage != null) {
                    float scale = context.getResources().getDisplayMetrics().density;
                    // Scales the image to 64 dp. For example, at a density of 2.0 it becomes a
                    // 128x128 px square; the aspect ratio is not kept.
                    int targetSize = (int) (64 * scale);
                    Bitmap notificationImage = Bitmap.createScaledBitmap(loadedImage,
                        targetSize, targetSize, false);

                    mBuilder.setContentInfo(context.getString(R.string.app_name))
                        .setLargeIcon(notificationImage);
                  }
                  // Posted whether or not a bitmap came back; a null image just leaves out the
                  // large icon.
                  notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                }

                @Override
                public void onLoadingFailed(String imageUri,
                                            android.view.View view,
                                            FailReason failReason) {
                  // A failed image load still posts the notification, only without the partner
                  // image.
                  notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
              });

        }
      });

    } else {
      // With previews off, the title, text and ticker set above are all replaced with generic
      // strings, so the sender name and message text are not shown.
      String mesage_received = context.getString(R.string.message_received);

      mBuilder.setContentTitle(context.getString(R.string.app_name));
      mBuilder.setContentText(mesage_received);
      mBuilder.setTicker(mesage_received);
      notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
  }

  /**
   * Each call* method follows this pattern: it holds the class lock and calls one callback on
   * every listener in registration order. Listeners that do not override that callback get the
   * empty default.
   */
  public static synchronized void callOnNewMessage(StateMessage stateMessage) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onNewMessage(stateMessage);
    }
  }

  public static synchronized void callOnMessageRead() {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onMessageRead();
    }
  }

  public static synchronized void callOnProfileUpdated() {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onProfileUpdated();
    }
  }

  public static synchronized void callOnCoverUpdated() {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onCoverUpdated();
    }
  }

  public static synchronized void callOnStoryAdded(Story story) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onStoryAdded(story);
    }
  }

  public static synchronized void callOnStoryUpdated(Story story) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onStoryUpdated(story);
    }
  }

  public static synchronized void callOnStoryUpdated() {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onStoryUpdated();
    }
  }

  public static synchronized void callOnStoryRemoved(String momentId) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onStoryRemoved(momentId);
    }
  }

  public static synchronized void callOnStoryModified(String momentId) {
    // Sets the story refresh flag before any listener runs, so listeners already see it set.
    AppCache.getInstance().setStoryRefresh(true);
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onStoryModified(momentId);
    }
  }

  /**
   * Passes the comment to each listener's onCommentAdded.
   */
  public static synchronized void callOnCommentUpdated(String momentId, String photoId, String message) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onCommentAdded(momentId, photoId, message);
    }
  }

  public static synchronized void callOnWishAdded(Wish wish) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onWishAdded(wish);
    }
  }

  public static synchronized void callOnLoveletterAdded(LoveLetter loveLetter) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onLoveletterAdded(loveLetter);
    }
  }

  public static synchronized void callOnScheduleAdded(Schedule schedule) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onScheduleAdded(schedule);
    }
  }

  public static synchronized void callOnScheduleRemoved(Schedule schedule) {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onScheduleRemoved(schedule);
    }
  }

  public static synchronized void callOnAnniversaryUpdated() {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onAnniversaryUpdated();
    }
  }

  public static synchronized void callOnCoupleStarted() {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onCoupleStarted();
    }
  }

  public static synchronized void callOnLogout() {
    for (OnNotificationListener onGcmBroadcastListener : sNotificationListeners) {
      onGcmBroadcastListener.onLogout();
    }
  }
}
