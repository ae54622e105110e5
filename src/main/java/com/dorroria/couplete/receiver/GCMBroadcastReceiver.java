/*
 * Handles incoming cloud-messaging broadcasts: a registration id is posted to the server in the
 * background, send-error and deleted-message notices become plain notifications, and every other
 * payload is dispatched on its "type" extra by processBundle. Before any of this, onReceive checks
 * for an access token and the S3 client; if either is missing it restores the token from
 * preferences and runs itself again once the client initialises. processBundle either passes the
 * event to NotificationHandler listeners and returns, or builds a notification whose wording and
 * target screen depend on the type. Promotional pushes go through sendPushAd, and chat messages
 * become StateMessage objects in parseMessage. The ctx and pref fields are set on each delivery
 * and read later by asynchronous callbacks.
 */
package com.dorroria.couplete.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.BaseApplication;
import com.dorroria.couplete.PokeActivity;
import com.dorroria.couplete.PushClickActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.secret.SecretDetailActivity;
import com.dorroria.couplete.secret.SecretItem;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.services.MqttService;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.GcmManager;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.Utils;

import java.util.Locale;

import org.joda.time.DateTime;

public class GCMBroadcastReceiver extends BroadcastReceiver{
    private static final String TAG = "DEBUG_SMU_PUSH";
    /**
     * Static, so every receiver instance shares it. onReceive and sendPushAd both reassign it to
     * the "SOGMAUM" preferences, and sendPushAd's image-loader callbacks read it later to save the
     * last shown push version.
     */
    private static SharedPreferences pref;
    /**
     * Vibration timings in milliseconds, in the form NotificationCompat expects: wait 0, vibrate
     * 100, pause 220, vibrate 120.
     */
    private static final long[] VIBE_PATTERN = { 0, 100, 220, 120 };
    /**
     * Context of the latest delivery. The background task and sendPushAd's image callbacks run
     * after onReceive has returned, and they use it to reach system services and resources.
     */
    private Context ctx;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ctx = context;
        Utils.LOG(getClass().getSimpleName(), "onReceive");

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        pref = context.getSharedPreferences("SOGMAUM", 0);

        // If the token or the S3 client is missing, the token is reloaded from preferences and the
        // S3 client is initialised asynchronously. This call then returns, and onReceive runs
        // again from the start only if initialisation reports true; on false the push is dropped.
        if (ServerRequestHelper.accessToken==null || ServerRequestHelper.accessToken.isEmpty() || BaseApplication.awsS3client==null) {
            ServerRequestHelper.accessToken = pref.getString("token", null);
            Utils.AWS_initS3Client(new Callback<Boolean>() {
                @Override
                public void callback(final Boolean object) {
                    // The retry is posted to a Handler instead of being called inside the
                    // callback, so the second onReceive pass runs as its own message on that
                    // Handler's looper.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (object) {
                                onReceive(context, intent);
                            }
                        }
                    });
                }
            });
            return;
        }

        // A non-empty registration_id extra means this broadcast carries a registration result,
        // not a message. It takes its own branch, which sets no result code.
        final String regId = intent.getExtras().getString("registration_id");
        if(regId!=null && !regId.equals("")) {
            Utils.LOG(TAG, "push registraion_id received: "+regId);

            // Posting the id through GcmManager runs on an AsyncTask, so onReceive returns without
            // waiting for it. The task uses the shared ctx and pref fields.
            new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... voids) {
                    GcmManager gm = new GcmManager(ctx, pref);
                    gm.postRegistrationId(regId);
                    return null;
                }
            }.execute();
        } else {
            // getMessageType classifies the intent. Only the send-error and deleted types are
            // special-cased; anything else, including a null type, goes to processBundle.
            String messageType = gcm.getMessageType(intent);

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                NotificationHandler.sendNotification(context, "Error", "Send error: " + intent.getExtras().toString(), null);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                NotificationHandler.sendNotification(context, "Delete", "Deleted messages on server: " + intent.getExtras().toString(), null);
            } else {
                processBundle(context, intent.getExtras());
            }
            // Reports success to the broadcast sender for every non-registration delivery, even
            // when processBundle returned early.
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Shows a promotional notification described by the bundle. The push is ignored unless its
     * "local" language matches the device locale, ad blocking has not been purchased, and its
     * "version" differs from the last one shown. The notification is posted only from inside an
     * image-loader callback, so nothing appears unless "icon_url" is set and loads. When
     * "image_url" is also set, the banner must load first and becomes the big-picture style. Any
     * exception goes to Crashlytics instead of propagating.
     */
    @SuppressWarnings("deprecation")
    private void sendPushAd(final Bundle bundle) {
        // 지역 체크
        try {
            // Compares the device language code (for example "ko") with the "local" extra. A
            // missing extra makes equals false, so the push is dropped.
            if(!Locale.getDefault().getLanguage().equals(bundle.getString("local"))) {
                return;
            }

            //noti
            final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);

            pref = ctx.getSharedPreferences("SOGMAUM", 0);
            // Buyers of ad blocking never see these pushes; the check comes after the locale test
            // but before any builder setup matters.
            if(pref.getBoolean("ad_block_purchased", false)) {
                return;
            }

            SharedPreferences _pref = AppCache.getInstance().getSharedPreferences();
            // Alert mode is stored as a string. Odd values enable sound and values of 2 or more
            // enable vibration, so 0 is silent, 1 is sound only, 2 is vibrate only, and the
            // default 3 is both.
            int alertMode = Integer.parseInt(_pref.getString("settings_notification_alert_mode", "3"));
            final boolean isSound = (alertMode % 2) == 1;
            final boolean isVibrate = alertMode >= 2;

            // Deduplicates by version: a push whose version equals the one saved in
            // "global_push_previous" is skipped. The saved value is written only after a
            // notification is actually posted, so a push whose icon failed to load can still be
            // shown when the same version arrives again.
            String prevNotiId = pref.getString("global_push_previous", null);
            if(prevNotiId==null || !(prevNotiId.equals(bundle.getString("version")))) {
                // A "test" version is only counted as an analytics event; it is never shown or
                // saved.
                if(bundle.getString("version")!=null && bundle.getString("version").equals("test")) {
                    Utils.logEventGA("PUSH_CLICK", "PUSH_CLICK_TEST", null);
                    return;
                }

                //message
                Intent it = new Intent(ctx, PushClickActivity.class);
                it.putExtra("uri", bundle.getString("detail_url"));
                it.putExtra("version", bundle.getString("version"));

                // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier ad PendingIntent,
                // so PushClickActivity receives this push's uri and version rather than stale
                // extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 1, it, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setSmallIcon(R.drawable.icon_noti).setContentTitle(bundle.getString("title"))
                        .setTicker(bundle.getString("description"))
                        .setContentText(bundle.getString("description"))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true).setShowWhen(false);

                if(isSound) {
                    // Uses the ringtone chosen in settings, or the default notification sound when
                    // none is stored. If building the sound throws, DEFAULT_SOUND is requested
                    // instead.
                    try {
                        Uri notification_sound;
                        String notification = _pref.getString("settings_ringtone_uri", null);
                        if (notification == null) {
                            notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            notification_sound = Uri.parse(notification);
                        }
                        mBuilder.setSound(notification_sound);
                    } catch (Exception e) {
                        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    }
                }
                if(isVibrate) {
                    mBuilder.setVibrate(VIBE_PATTERN);
                }

                String bannerUrl = bundle.getString("image_url");
                if(bannerUrl!=null && !bannerUrl.isEmpty()) {
                    // Banner path: the big-picture style is attached only after the banner loads.
                    // If the banner fails or is cancelled, these callbacks do nothing and no
                    // notification is shown.
                    ImageLoader.getInstance().loadImage(bannerUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {}
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {}

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            NotificationCompat.BigPictureStyle notiStyle =
                                    new NotificationCompat.BigPictureStyle();
                            notiStyle.setBigContentTitle(bundle.getString("title"));
                            notiStyle.setSummaryText(bundle.getString("description"));

                            notiStyle.bigPicture(loadedImage);
                            mBuilder.setStyle(notiStyle);

                            // Without an icon_url, the loaded banner is discarded and nothing is
                            // posted.
                            if(bundle.getString("icon_url")!=null) {
                                ImageLoader.getInstance().loadImage(bundle.getString("icon_url"), new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {}
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        Utils.logEventGA("PUSH_IMP", "PUSH_IMP_IMAGE_FAILED_" + bundle.getString("version"), null);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        Utils.logEventGA("PUSH_IMP", "PUSH_IMP_IMAGE_CANCELED_" + bundle.getString("version"), null);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // Scales the icon to 64dp square, ignoring the source
                                        // aspect ratio. At density 2.0 that is (int)(64 * 2.0) =
                                        // 128 pixels per side.
                                        float density  = ctx.getResources().getDisplayMetrics().density;
                                        int size = (int)(64.0f * density);

                                        Bitmap resizedImage = Bitmap.createScaledBitmap(loadedImage, size, size, false);

                                        mBuilder.setContentInfo(ctx.getString(R.string.app_name))
                                                .setLargeIcon(resizedImage);

                                        Utils.logEventGA("PUSH_IMP", "PUSH_IMP_" + bundle.getString("version"), null);
                                        // The version is saved before notify, so the check above
                                        // suppresses any later push with this version.
                                        pref.edit().putString("global_push_previous", bundle.getString("version")).apply();
                                        // The fixed id 88 makes each ad replace the previous ad
                                        // notification instead of stacking.
                                        notificationManager.notify(88, mBuilder.build());
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Without a banner the notification still waits for the icon, so a missing
                    // icon_url means no notification at all.
                    if(bundle.getString("icon_url")!=null) {
                        ImageLoader.getInstance().loadImage(bundle.getString("icon_url"), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {}
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                Utils.logEventGA("PUSH_IMP", "PUSH_IMP_IMAGE_FAILED_" + bundle.getString("version"), null);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                Utils.logEventGA("PUSH_IMP", "PUSH_IMP_IMAGE_CANCELED_" + bundle.getString("version"), null);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Same 64dp sizing, version saving and id 88 as the banner path;
                                // only the big-picture style is absent.
                                float density  = ctx.getResources().getDisplayMetrics().density;
                                int size = (int)(64.0f * density);

                                Bitmap resizedImage = Bitmap.createScaledBitmap(loadedImage, size, size, false);
                                mBuilder.setContentInfo(ctx.getString(R.string.app_name))
                                        .setLargeIcon(resizedImage);

                                pref.edit().putString("global_push_previous", bundle.getString("version")).apply();
                                Utils.logEventGA("PUSH_IMP", "PUSH_IMP_" + bundle.getString("version"), null);

                                notificationManager.notify(88, mBuilder.build());
                            }
                        });
                    }
                }
            } //prev check
        } catch(Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Dispatches a data push on its "type" extra. Types that only update state (chat messages,
     * ads, profile, anniversary and story changes) are handled in the first switch and return. The
     * other types pass the notification-enabled setting. The second switch then notifies listeners
     * and picks the text and target intent for a shared notification. A type that sets neither
     * text nor intent, such as message_read or an unknown type, ends without a notification.
     */
    private void processBundle(final Context context, final Bundle bundle) {
        SharedPreferences settings = context.getSharedPreferences("SOGMAUM", 0);
        // Only the nudge case uses the vibrator directly; the other types vibrate through their
        // notification builders.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if(bundle == null) {
            Log.i(TAG, "Invalid bundle. bundle should not be null.");
            return;
        } else {
            Utils.LOG(TAG, "push received:" + bundle.toString());
        }

        // Without a type there is nothing to dispatch on, so the push is only logged.
        final String type = bundle.getString("type");
        if(type == null) {
            Log.i(TAG, "Invalid bundle.");
            Log.i(TAG, "Bundle should have type, event and message properies");
            return;
        }

        // Secret-board comments get their own notification, posted here regardless of the
        // settings_notification switch. It uses id 69 and request code 76, so it neither replaces
        // nor is replaced by the other notifications. Afterwards the type matches no case below,
        // and the method ends at the generic checks without a second notification.
        if(type.equals("community_new_comment")) {
            int alertMode = Integer.parseInt(settings.getString("settings_notification_alert_mode", "3"));
            boolean isSound = (alertMode % 2) == 1;
            boolean isVibrate = alertMode >= 2;

            String body = bundle.getString("body");
            SecretItem si = new SecretItem();
            si.id = bundle.getString("object_id");
            // The SecretItem carries only the id taken from object_id; "refresh" is passed along
            // as an extra.
            Intent intent = new Intent(context, SecretDetailActivity.class)
                    .putExtra("item", si).putExtra("refresh", true);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 76, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            // setLights takes an ARGB colour and on/off times in milliseconds, here 500 on and
            // 4000 off.
            mBuilder.setSmallIcon(R.drawable.ic_more_secret).setContentTitle(context.getString(R.string.secret_title))
                    .setLights(0xFF0066, 500, 4000)
                    .setTicker(body).setAutoCancel(true)
                    .setContentText(context.getString(R.string.secret_comment_new) + " " + body)
                    .setContentIntent(pendingIntent);

            if(isSound) {
                try {
                    Uri notification_sound;
                    String notification = settings.getString("settings_ringtone_uri", null);
                    if (notification == null) {
                        notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        notification_sound = Uri.parse(notification);
                    }
                    mBuilder.setSound(notification_sound);
                } catch (Exception e) {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }
            if(isVibrate) mBuilder.setVibrate(VIBE_PATTERN);

            // ctx was set to this same context by onReceive.
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(69, mBuilder.build());
        }

        // First switch: these types return after updating state. The exception is message_read,
        // which breaks out and continues to the settings checks below.
        switch(type) {
            case "message_read":
                NotificationHandler.callOnMessageRead();
                break;
            case "state_message":
                StateMessage stateMessage = parseMessage(bundle);
                // Analytics and the MQTT service start happen only when processNewMessage returns
                // true. The service is started only if it is not already running.
                if(NotificationHandler.processNewMessage(context, stateMessage)) {
                    BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder().setCategory("Push").setAction("GCM").build());

                    if(!MqttService.isRunning()) {
                        MqttService.startService(context);
                    }
                }
                return;
            case "push_ad":
                try {
                    sendPushAd(bundle);
                } catch(Exception e) {
                    Crashlytics.logException(e);
                }
                return;
            case "profile_modified":
                // Home info is refreshed asynchronously. Listeners hear of profile and anniversary
                // changes only when the refresh reports true.
                AppCache.getInstance().refreshHomeInfoAsync(new Callback<Boolean>() {
                    @Override
                    public void callback(Boolean object) {
                        if(object) {
                            NotificationHandler.callOnProfileUpdated();
                            NotificationHandler.callOnAnniversaryUpdated();
                        }
                    }
                });
                return;
            case "event_add":
                NotificationHandler.callOnAnniversaryUpdated();
                return;
            case "moment_removed":
                NotificationHandler.callOnStoryRemoved(bundle.getString("moment_id"));
                return;
            case "moment_modified":
                NotificationHandler.callOnStoryModified(bundle.getString("moment_id"));
                return;
        }

        //noti show check
        int popupMode       = Integer.parseInt(settings.getString("settings_notification_popup_alert_mode","3"));
        int alertMode       = Integer.parseInt(settings.getString("settings_notification_alert_mode","3"));
        boolean isNotificationEnabled = settings.getBoolean("settings_notification", true);
        boolean isWakeupNotification    = popupMode >= 2;
        boolean isSound     = (alertMode % 2) == 1;
        boolean isVibrate    = alertMode >= 2;

        // When notifications are switched off, the listener calls in the second switch do not run
        // either, because they all come after this return.
        if(!isNotificationEnabled) {
            return;
        }

        //noti
        final String partnerNickName = AppCache.getInstance().getPartner().nickname;
        String title = partnerNickName==null? context.getString(R.string.app_name): partnerNickName;
        String text = null;
        Intent intent = null;
        // id, moment_id, photo_id and message are read once here, and each case uses only the ones
        // its type carries.
        String id = bundle.getString("id");
        final String momentId = bundle.getString("moment_id");
        String photoId = bundle.getString("photo_id");
        final String message = bundle.getString("message");

        switch(type) {
            case "nudge":
                // Listeners hear about the poke before any popup, sound or vibration. Nudge builds
                // no notification and returns.
                for(OnNotificationListener gcmBroadcastListener : NotificationHandler.sNotificationListeners) {
                    gcmBroadcastListener.onPokeReceived();
                }

                // popup~
                if(isWakeupNotification) {
                    intent = new Intent(context, PokeActivity.class);
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP reuses a PokeActivity already on
                    // top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }

                //sound
                if (isSound) {
                    try {
                        Uri notification_sound;
                        String notification = settings.getString("settings_ringtone_uri", null);
                        if (notification == null) {
                            notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            notification_sound = Uri.parse(notification);
                        }

                        // The sound is played directly on the notification stream, not through a
                        // notification. The player releases itself on completion; if setup fails,
                        // it is released here.
                        MediaPlayer mediaPlayer = null;
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                            mediaPlayer.setDataSource(context, notification_sound);
                            mediaPlayer.setLooping(false);
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e) {
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                    }
                }

                //vibrate
                if (isVibrate) {
                    // Alternating off/on durations in milliseconds. A repeat index of -1 plays the
                    // pattern once.
                    long[] pattern = {
                            0,  80, 100, 100, 200, 80, 300, 100
                    };
                    vibrator.vibrate(pattern,-1);
                }
                return;
            case "couple_start":
                // Each case that ends in break sets text and intent. Both must be non-null for the
                // shared notification at the end.
                intent = new Intent(context, BaseActivity.class);
                text = context.getText(R.string.matching_succex).toString();
                NotificationHandler.callOnCoupleStarted();
                break;
            case "photo_comment_add":
            case "moment_comment_add":
                intent = new Intent(context, BaseActivity.class);
                // The redirect extra is the home page for moments, comments and state icons, the
                // wishbox for wishes, the letter page for love letters and the calendar for schedules.
                intent.putExtra("redirect", BaseActivity.FRAGMENT_HOME);
                // photo_id may be null for a moment comment; the extra is put either way.
                intent.putExtra("moment_id", momentId);
                intent.putExtra("photo_id", photoId);
                for(OnNotificationListener gcmBroadcastListener : NotificationHandler.sNotificationListeners) {
                    gcmBroadcastListener.onCommentAdded(momentId, photoId, message);
                }
                if (partnerNickName != null) {
                    text = partnerNickName + context.getText(R.string.someone)
                            + " " + context.getText(R.string.comment_added_noti)
                            + " \"" + message + "\"";
                } else {
                    text = context.getText(R.string.comment_added_noti) + " \"" + message + "\"";
                }
                break;
            case "moment_add":
                // title is not final, so it is copied into s for use inside the asynchronous
                // response handler.
                final String s = title;
                // The moment is fetched from the server before notifying, so listeners get the
                // full Story. If the response is null, a minimal Story is built from the push's
                // moment_id, message and image_url.
                ServerRequestProxy.getMoment(momentId, new ServerResponseHandler<Story>() {
                    @Override
                    public void handleResponse(Story story) {
                        if (story == null) {
                            story = new Story();
                            story.id = momentId;
                            story.title = message;
                            story.thumb_url = bundle.getString("image_url");
                        }

                        for (OnNotificationListener gcmBroadcastListener : NotificationHandler.sNotificationListeners) {
                            gcmBroadcastListener.onStoryAdded(story);
                        }

                        String title2;
                        // A blank or missing title falls back to the story's date, formatted with
                        // the semi-long pattern.
                        if (story.title != null && !story.title.trim().isEmpty()) {
                            title2 = story.title;
                        } else {
                            title2 = story.date.toString(Utils.getSemiLongDateTimeFormatter());
                        }

                        String text;
                        if (partnerNickName != null) {
                            text = partnerNickName + context.getText(R.string.someone)
                                    + " " + context.getText(R.string.story_added_noti)
                                    + " \"" + title2 + "\"";
                        } else {
                            text = context.getText(R.string.story_added_noti) + " \"" + title2 + "\"";
                        }

                        Intent intent = new Intent(context, BaseActivity.class);
                        intent.putExtra("redirect", BaseActivity.FRAGMENT_HOME);
                        intent.putExtra("moment_id", momentId);
                        // The notification is sent from the callback, so this case returns instead
                        // of reaching the shared notification code.
                        NotificationHandler.sendNotification(context, s, text, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                });
                return;
            case "wish_add":
                intent = new Intent(context, BaseActivity.class);
                intent.putExtra("redirect", BaseActivity.FRAGMENT_WISHBOX);
                // The Wish given to listeners is built from the push alone: message as title, id,
                // and image_url as thumbnail.
                Wish wish = new Wish();
                wish.title = message;
                wish.id = id;
                wish.imgThumb = bundle.getString("image_url");
                for(OnNotificationListener gcmBroadcastListener : NotificationHandler.sNotificationListeners) {
                    gcmBroadcastListener.onWishAdded(wish);
                }

                if(partnerNickName!=null) {
                    text = partnerNickName + context.getText(R.string.someone)
                            + " " + context.getText(R.string.wish_added_noti)
                            + " \"" + message + "\"";
                } else {
                    text = context.getText(R.string.wish_added_noti) + " \"" + message + "\"";
                }
                break;
            case "schedule_add":
                intent = new Intent(context, BaseActivity.class);
                intent.putExtra("redirect", BaseActivity.FRAGMENT_SCHEDULE);
                // The Schedule carries only title and id from the push and reaches listeners
                // through NotificationHandler.
                Schedule schedule = new Schedule();
                schedule.title = message;
                schedule.id = id;
                NotificationHandler.callOnScheduleAdded(schedule);

                if(partnerNickName!=null) {
                    text = partnerNickName + context.getText(R.string.someone)
                            + " " + context.getText(R.string.schedule_added2)
                            + " \"" + message + "\"";
                } else {
                    text = context.getText(R.string.schedule_added2) + " \"" + message + "\"";
                }
                break;
            case "loveletter_add":
                intent = new Intent(context, BaseActivity.class);
                intent.putExtra("redirect", BaseActivity.FRAGMENT_LOVELETTER);
                LoveLetter loveLetter = new LoveLetter();
                loveLetter.id = bundle.getString("object_id");
                loveLetter.body = message;
                for(OnNotificationListener gcmBroadcastListener : NotificationHandler.sNotificationListeners) {
                    gcmBroadcastListener.onLoveletterAdded(loveLetter);
                }
                // The letter body goes to listeners but is not shown; the notification uses a
                // fixed string.
                text = context.getString(R.string.loveletter_new);
                break;
            case "state_icon":
                intent = new Intent(context, BaseActivity.class);
                intent.putExtra("redirect", BaseActivity.FRAGMENT_HOME);
                // Updates the cached partner's state icon in place before listeners are told to
                // redraw the profile.
                AppCache.getInstance().getPartner().state_icon = message;
                NotificationHandler.callOnProfileUpdated(); //update profile image

                String stateString = bundle.getString("description");
                // When a description is present, it is shown in the text. Otherwise a generic
                // string is used, with or without the nickname.
                if(stateString!=null) {
                    if (partnerNickName != null) {
                        text = partnerNickName + context.getText(R.string.home_noti_now_she_is) + " " + stateString;
                    } else {
                        text = context.getText(R.string.now) + " " + stateString + ".";
                    }
                } else {
                    if (partnerNickName != null) {
                        text = partnerNickName + context.getText(R.string.feeling_changed);
                    } else {
                        text = context.getText(R.string.feeling_changed2).toString();
                    }
                }
                break;
        }

        // Types that set nothing end here, such as message_read, community_new_comment and unknown
        // types.
        if(text==null || intent==null) {
            return;
        }

        // Every type here targets BaseActivity with request code 0 and FLAG_CANCEL_CURRENT. Each
        // new push therefore cancels the earlier pending intent, and a tap opens the latest
        // target.
        NotificationHandler.sendNotification(context, title, text, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Turns a chat push into a StateMessage from the partner. The message is marked read when the
     * "chatting_foreground" preference is true. Quotes are stripped from the text. A message
     * starting with "&" carries a URL after it and becomes a big sticker or a photo, depending on
     * whether the URL contains the sticker host. Any other message is plain text with icon_id as
     * its extra.
     */
    private StateMessage parseMessage(Bundle bundle) {
        boolean isOnForeground = AppCache.getInstance().getSharedPreferences().getBoolean("chatting_foreground", false);

        String mId = bundle.getString("id");
        String sentAt = bundle.getString("sent_at");
        String iconId = bundle.getString("icon_id");
        String message = bundle.getString("message"); // message, image, sticker

        StateMessage stateMessage = new StateMessage();
        stateMessage.id = mId;
        stateMessage.isRead = isOnForeground;
        stateMessage.msg = message.replaceAll("\"","");
        stateMessage.senderId = "PARTNER";
        stateMessage.who = StateMessage.PARTNER;

        if(stateMessage.msg.startsWith("&")) { //image
            try {
                // For "&" followed by a URL, split gives ["", url], so index 1 is the URL. A bare
                // "&" splits to an empty array, the index throws, and the message falls back to
                // plain text.
                String url = stateMessage.msg.split("&")[1];
                if(url.contains("emoticon.dorroria.net"))
                    stateMessage.type = StateMessage.TYPE_BIG_STICKER;
                else
                    stateMessage.type = StateMessage.TYPE_PHOTO;
                stateMessage.extra = url;
            } catch(Exception e) {
                stateMessage.type = StateMessage.TYPE_PLAIN;
                stateMessage.extra = iconId;
            }
        } else {
            stateMessage.type = StateMessage.TYPE_PLAIN;
            stateMessage.extra = iconId;
        }

        if(sentAt != null) {
            // sent_at is parsed as an ISO-8601 string by Joda's DateTime constructor; without it,
            // the current time is used.
            stateMessage.dateTime = new DateTime(sentAt);
        } else {
            stateMessage.dateTime = new DateTime();
        }

        return stateMessage;
    }
}
