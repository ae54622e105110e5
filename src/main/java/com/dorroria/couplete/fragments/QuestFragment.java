/*
 * Shows one quest as a screen whose layout and actions depend on the quest's type string: the
 * invitation type gets its own holder and layout, and the other known types share a template
 * holder filled through builders with cover images and action buttons. The quest arrives as a
 * parcelable argument or saved state, and is swapped for the cached instance with the same id when
 * the cache delivers one. Each button hands off to another app or web page, sends an analytics
 * event and reports the action to the server. The progress the server returns is written into the
 * quest and may set a flag that onResume turns into a toast after refreshing the view. On stop the
 * progress is copied into the cached quest list, and an unknown type yields no view, so onResume
 * leaves the screen.
 */
package com.dorroria.couplete.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorroria.couplete.BaseApplication;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.Quest;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.RefreshableInterface;
import com.dorroria.couplete.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Depending on the quest type, the Quest fragment is built differently. VIRAL, COVER_SHARE, REVIEW,
 * FACEBOOK_PAGE, KAKAOSTORY_PAGE
 */
public class QuestFragment extends Fragment {

    /**
     * Set from the hosting activity in onCreate; the builders and the click handlers read it, so
     * no holder can be built before onCreate has run.
     */
    private Context context;
    /**
     * The quest on screen. It starts as the parcelled copy and is replaced by the cached object
     * with the same id whenever the cache callback finds one.
     */
    private Quest mQuest;
    /**
     * Chosen in onCreateView from the quest type; stays null for an unknown type, which is why
     * onResume checks it before refreshing.
     */
    private QuestViewHolder mQuestViewHolder;
    /**
     * Set by the server response handlers when the reported progress rises while still below the
     * goal; onResume shows the completion toast once and clears it, so the toast appears when the
     * user comes back from the launched activity.
     */
    private boolean isProgressUpdated = false;
    /**
     * Set only when onCreateView cannot build a view; onResume then shows the update message and
     * goes back instead of refreshing.
     */
    private boolean isUpdateNeeded = false;

    public QuestFragment() {
    }

    /**
     * Returns null for a null quest, so callers must check the result before adding it; otherwise
     * the quest travels in the arguments under the same key that setArguments and the saved state
     * read.
     */
    public static QuestFragment createFrom(Quest quest) {
        QuestFragment fragment = null;
        if (quest != null) {
            fragment = new QuestFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("Quest", quest);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // Keeps the parcelled quest first, so mQuest is usable even if the cache never answers
            // or has no entry with this id.
            mQuest = args.getParcelable("Quest");

            AppCache.getInstance().getQuestsAsync(new Callback<List<Quest>>() {
                @Override
                public void callback(List<Quest> result) {
                    if (result != null && !result.isEmpty()) {
                        for (Quest quest : result) {
                            // Matching is by id only; every cached quest needs a non-null id, and
                            // mQuest must already be set, or this comparison throws.
                            if (quest.id.equals(mQuest.id)) {
                                mQuest = quest;
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null quest or null type skips the switch entirely and falls through to the
        // update-needed path below.
        if (mQuest != null && mQuest.type != null) {
            switch (mQuest.type) {
                case "VIRAL":
                    mQuestViewHolder = new ViralQuestViewHolder(mQuest);
                    break;
                case "COVER_SHARE":
                    mQuestViewHolder = buildCoverShareQuestView(mQuest);
                    break;
                case "REVIEW":
                    mQuestViewHolder = buildReviewQuestView(mQuest);
                    break;
                case "FACEBOOK_PAGE":
                    mQuestViewHolder = buildFacebookPageQuestView(mQuest);
                    break;
                case "KAKAOSTORY_PAGE":
                    mQuestViewHolder = buildKakaoPageQuestView(mQuest);
                    break;
                default:
                    // Unknown types leave the holder null, which sends control to the
                    // update-needed path rather than showing an empty screen.
                    mQuestViewHolder = null;
            }

            if (mQuestViewHolder != null) {
                return mQuestViewHolder.getView();
            }
        }

        // Reached for a null quest, a null type or an unrecognised type; returning null leaves the
        // fragment without a view, and onResume uses this flag to leave.
        isUpdateNeeded = true;

        return null;
    }

    /**
     * Builds the cover-sharing quest: goal 1, one image per cover URL, and two buttons that share
     * one click listener told apart by their view tags.
     */
    private QuestViewHolder buildCoverShareQuestView(final Quest quest) {
        QuestViewHolderTemplate.Builder builder = new QuestViewHolderTemplate.Builder(context);
        builder.setQuest(quest);
        builder.setGoal(1);

        if (quest.cover_urls != null) {
            for (String url : quest.cover_urls) {
                builder.addImage(new QuestViewHolderTemplate.QuestImage.Builder(context)
                        .imageUrl(url)
                        .build());
            }
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover is written to a file first; a null file means nothing can be attached,
                // so the handler stops before any intent, analytics event or server call.
                File file = StoryFragment.getInstance().saveCoverView();
                if (file == null) {
                    Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    Intent intent = null;
                    String eventTag = null;
                    if ("INSTAGRAM".equals(v.getTag())) {
                        // Today is truncated to midnight so the day count does not depend on the
                        // time of day.
                        DateTime today = DateTime.now().withTime(0, 0, 0, 0);
                        // The +1 counts the start day itself: a couple that started yesterday gets
                        // daysBetween 1, so the text says day 2; started today gives 0 + 1 = 1.
                        int dateDiff = Days.daysBetween(AppCache.getInstance().getCouple().started_at, today).getDays() + 1;
                        // The "@" placeholder in the resource string receives the day count.
                        String text = getString(R.string.quest_share_on_instagram_text).replace("@", String.valueOf(dateDiff));

                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        intent.setType("image/*");
                        // Setting the package sends the intent to that one app, so no chooser is
                        // shown, and the availability check below fails when that app is not
                        // installed.
                        intent.setPackage("com.instagram.android");
                        eventTag = "COVER_Instagram";
                    } else if ("FACEBOOK".equals(v.getTag())) {
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.friend_invitation_text));
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        intent.setType("image/*");
                        intent.setPackage("com.facebook.katana");
                        eventTag = "COVER_Facebook";
                    }

                    // Only a resolvable intent is started; when nothing handles it the handler
                    // returns early, so no analytics event or server progress is recorded.
                    if (Utils.isIntentAvailable(getActivity(), intent)) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Track event
                    BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder("Quest", eventTag).build());

                    // Runs only after the activity was started; the server's answer is the new
                    // progress value, and a null answer leaves the quest unchanged.
                    ServerRequestHelper.processQuest(mQuest.id, new ServerResponseHandler<Integer>() {
                        @Override
                        public void handleResponse(Integer response) {
                            if (response != null) {
                                // With goal 1: progress 0 and response 1 sets the flag, so
                                // onResume shows the completion toast; progress already 1 never
                                // sets it again, even if the server returns more.
                                if (quest.progress < 1) {
                                    if (response > quest.progress)
                                        isProgressUpdated = true;
                                }
                                // The progress is stored even when no flag is raised, so
                                // refreshView and onStop see the latest server value.
                                quest.progress = response;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while building or starting the intent is reported with the same
                    // not-installed message as a missing app.
                    Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The tag is what the shared listener compares, so it must match the string checked in
        // onClick exactly.
        builder.addButton(new QuestViewHolderTemplate.QuestButton.Builder(context)
                .tag("INSTAGRAM")
                .text(R.string.quest_share_on_instagram)
                .icon(R.drawable.ic_quest_instagram)
                .onClick(onClickListener)
                .build());

        builder.addButton(new QuestViewHolderTemplate.QuestButton.Builder(context)
                .tag("FACEBOOK")
                .text(R.string.quest_share_on_facebook)
                .icon(R.drawable.ic_quest_viral_facebook)
                .onClick(onClickListener)
                .build());

        // build() creates the holder from everything collected above, so images and buttons appear
        // in the order they were added.
        return builder.build();
    }

    /**
     * Builds the page-follow quest with goal 1; unlike the cover quest, the analytics event is
     * sent before the intent is started.
     */
    private QuestViewHolder buildKakaoPageQuestView(final Quest quest) {
        QuestViewHolderTemplate.Builder builder = new QuestViewHolderTemplate.Builder(context);
        builder.setQuest(quest);
        builder.setGoal(1);

        if (quest.cover_urls != null) {
            for (String url : quest.cover_urls) {
                builder.addImage(new QuestViewHolderTemplate.QuestImage.Builder(context)
                        .imageUrl(url)
                        .build());
            }
        }

        builder.addButton(new QuestViewHolderTemplate.QuestButton.Builder(context)
                .text(R.string.quest_kakaostory_follow)
                .icon(R.drawable.ic_quest_kakaostory)
                .onClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Track event
                        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                                .send(new HitBuilders.EventBuilder("Quest", "KAKAOSTORY_PAGE").build());

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("storylink://profile?id=@couplete&ref=URL"));
                        // When no app handles the custom scheme, the same intent is retargeted to
                        // a web page, so startActivity below always has something to run.
                        if (!Utils.isIntentAvailable(getActivity(), intent)) {
                            // Kakao app not available, go to web
                            intent.setData(Uri.parse("https://story.kakao.com/ch/couplete"));
                        }
                        startActivity(intent);

                        // The quest is reported as done right after the page is opened; no follow
                        // action is checked.
                        ServerRequestHelper.processQuest(mQuest.id, new ServerResponseHandler<Integer>() {
                            @Override
                            public void handleResponse(Integer response) {
                                if (response != null) {
                                    if (quest.progress < 1) {
                                        if (response > quest.progress)
                                            isProgressUpdated = true;
                                    }
                                    quest.progress = response;
                                }
                            }
                        });
                    }
                })
                .build());

        return builder.build();
    }

    /**
     * Same shape as the page-follow quest above: goal 1, cover images, one button that opens a
     * page in its app or falls back to the browser.
     */
    private QuestViewHolder buildFacebookPageQuestView(final Quest quest) {
        QuestViewHolderTemplate.Builder builder = new QuestViewHolderTemplate.Builder(context);
        builder.setQuest(quest);
        builder.setGoal(1);

        if (quest.cover_urls != null) {
            for (String url : quest.cover_urls) {
                builder.addImage(new QuestViewHolderTemplate.QuestImage.Builder(context)
                        .imageUrl(url)
                        .build());
            }
        }

        builder.addButton(new QuestViewHolderTemplate.QuestButton.Builder(context)
                .text(R.string.quest_facebook_like)
                .icon(R.drawable.ic_quest_facebook_like)
                .onClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Track event
                        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                                .send(new HitBuilders.EventBuilder("Quest", "FACEBOOK_PAGE").build());

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the page through the app's own URI scheme first; the web address
                        // below is the fallback.
                        intent.setData(Uri.parse("fb://page/163211873857447"));
                        if (!Utils.isIntentAvailable(getActivity(), intent)) {
                            intent.setData(Uri.parse("https://www.facebook.com/couplete"));
                        }
                        startActivity(intent);

                        // Reports the quest by the captured quest's id; the response updates that
                        // same object, which is the one the template holder refreshes from.
                        ServerRequestHelper.processQuest(quest.id, new ServerResponseHandler<Integer>() {
                            @Override
                            public void handleResponse(Integer response) {
                                if (response != null) {
                                    if (quest.progress < 1) {
                                        if (response > quest.progress)
                                            isProgressUpdated = true;
                                    }
                                    quest.progress = response;
                                }
                            }
                        });
                    }
                })
                .build());

        return builder.build();
    }

    /**
     * Builds the rating quest; its button also shows a trailing image beside the text, and
     * reaching the goal marks the rating as done in preferences inside refreshView.
     */
    private QuestViewHolder buildReviewQuestView(final Quest quest) {
        QuestViewHolderTemplate.Builder builder = new QuestViewHolderTemplate.Builder(context);
        builder.setQuest(quest);
        builder.setGoal(1);

        if (quest.cover_urls != null) {
            for (String url : quest.cover_urls) {
                builder.addImage(new QuestViewHolderTemplate.QuestImage.Builder(context)
                        .imageUrl(url)
                        .build());
            }
        }

        builder.addButton(new QuestViewHolderTemplate.QuestButton.Builder(context)
                .text(R.string.quest_review_rating)
                .icon(R.drawable.ic_quest_review_google_play)
                .textDrawable(R.drawable.ic_quest_review_stars)
                .onClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Track event
                        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                                .send(new HitBuilders.EventBuilder("Quest", "REVIEW").build());

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The store scheme opens the installed store app directly on the details
                        // page.
                        intent.setData(Uri.parse("market://details?id=com.dorroria.couplete"));
                        // Like the other buttons, the web page is opened when no store app handles it.
                        if (!Utils.isIntentAvailable(getActivity(), intent)) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorroria.couplete"));
                        }
                        // Progress is reported right after the store page opens; nothing confirms
                        // that a rating was given.
                        startActivity(intent);

                        ServerRequestHelper.processQuest(quest.id, new ServerResponseHandler<Integer>() {
                            @Override
                            public void handleResponse(Integer response) {
                                if (response != null) {
                                    if (quest.progress < 1) {
                                        if (response > quest.progress)
                                            isProgressUpdated = true;
                                    }
                                    quest.progress = response;
                                }
                            }
                        });
                    }
                })
                .build());

        return builder.build();
    }

    /**
     * Runs on first display and again when returning from a launched app, so progress changes from
     * the server show up here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // getActivity is null-checked only before going back; the toast is shown first either way.
        if (isUpdateNeeded) {
            Toast.makeText(getActivity(), R.string.need_to_update, Toast.LENGTH_SHORT).show();
            if (getActivity() != null)
                getActivity().onBackPressed();
            return;
        }

        // Refresh first, so the stamp animation and the completion toast appear together.
        if (mQuestViewHolder != null)
            mQuestViewHolder.refreshView();

        if (isProgressUpdated) {
            Toast.makeText(getActivity(), R.string.quest_complete, Toast.LENGTH_SHORT).show();
            isProgressUpdated = false;
        }
    }

    /**
     * Copies the progress into the cached quest with the same id, so the cached list stays in step
     * with the object this screen changed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Uses the synchronous cache getter; if the cache holds no list nothing is copied.
        if (mQuest != null && AppCache.getInstance().getQuests() != null) {
            for (Quest quest : AppCache.getInstance().getQuests()) {
                if (quest.id.equals(mQuest.id)) {
                    quest.progress = mQuest.progress;
                    break;
                }
            }
        }
    }

    /**
     * Saves the current quest object, including any progress received, under the same key used by
     * createFrom.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null)
            outState.putParcelable("Quest", mQuest);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the saved quest and again looks up the cached instance by id, mirroring
     * setArguments.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved state without the key leaves mQuest null, and the cache callback would then
            // fail on mQuest.id.
            mQuest = savedInstanceState.getParcelable("Quest");

            AppCache.getInstance().getQuestsAsync(new Callback<List<Quest>>() {
                @Override
                public void callback(List<Quest> result) {
                    if (result != null && !result.isEmpty()) {
                        for (Quest quest : result) {
                            if (quest.id.equals(mQuest.id)) {
                                mQuest = quest;
                                break;
                            }
                        }
                    }
                }
            });
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Adds access to the root view to the refresh contract, so onCreateView can return any
     * holder's view the same way.
     */
    private interface QuestViewHolder extends RefreshableInterface {
        View getView();
    }

    /**
     * Inner holder for the invitation quest with a fixed layout: two cover images, a progress text
     * and four sharing buttons, with a goal of 10 used by both the response handlers and
     * refreshView.
     */
    private class ViralQuestViewHolder implements QuestViewHolder {
        /**
         * Shadows the fragment's quest field; the handlers and refreshView of this holder read and
         * update only this object.
         */
        private Quest mQuest;
        private View mContentView;
        private ImageView mCoverImage1;
        private ImageView mCoverImage2;
        private TextView mTextView1;
        private TextView mTextView2;
        private LinearLayout mButtonKakao;
        private LinearLayout mButtonLine;
        private LinearLayout mButtonWhatsapp;
        private LinearLayout mButtonFacebook;
        private ImageView mCompleteStamp;

        public ViralQuestViewHolder(Quest quest) {
            mQuest = quest;
            // Inflates without a parent, because the view is returned from onCreateView and
            // attached by the fragment manager.
            mContentView = getLayoutInflater(getArguments()).inflate(R.layout.fragment_quest_friend_invitation, null);
            mCoverImage1 = (ImageView) mContentView.findViewById(R.id.cover_image);
            mCoverImage2 = (ImageView) mContentView.findViewById(R.id.cover_image_2);
            mTextView1 = (TextView) mContentView.findViewById(R.id.textView1);
            mTextView2 = (TextView) mContentView.findViewById(R.id.textView2);
            mButtonKakao = (LinearLayout) mContentView.findViewById(R.id.button_kakao);
            mButtonLine = (LinearLayout) mContentView.findViewById(R.id.button_line);
            mButtonWhatsapp = (LinearLayout) mContentView.findViewById(R.id.button_whatsapp);
            mButtonFacebook = (LinearLayout) mContentView.findViewById(R.id.button_facebook);
            mCompleteStamp = (ImageView) mContentView.findViewById(R.id.complete_stamp);

            mButtonKakao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPackageInfo throws NameNotFoundException when the messaging app is
                    // absent, which the second catch turns into the not-installed toast before any
                    // message is built.
                    try {
                        // Check if Kakaotalk is installed
                        getActivity().getPackageManager().getPackageInfo("com.kakao.talk", PackageManager.GET_ACTIVITIES);
                        final KakaoLink kakaoLink = KakaoLink.getKakaoLink(getActivity());

                        // The message carries text, an image from a string resource URL and an app
                        // button whose actions open the app with a referrer marker or fall back to
                        // a URL.
                        String message = kakaoLink.createKakaoTalkLinkMessageBuilder()
                                .addText(context.getString(R.string.friend_invitation_kakao_text))
                                .addImage(context.getString(R.string.friend_invitation_kakao_image_url), 766, 600)
                                .addAppButton(context.getString(R.string.friend_invitation_kakao_button),
                                        new AppActionBuilder().
                                                addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
                                                        .setMarketParam("referrer=kakaotalklink").build()
                                                ).addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder()
                                                        .build()
                                                ).setUrl("http://couplete.me")
                                                .build()
                                ).build();

                        // The analytics event and the server call follow the send, so an exception
                        // from building the message skips both.
                        kakaoLink.sendMessage(message, getActivity());

                        // Track event
                        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                                .send(new HitBuilders.EventBuilder("Quest", "VIRAL_KakaoTalk").build());

                        ServerRequestHelper.processQuest(mQuest.id, new ServerResponseHandler<Integer>() {
                            @Override
                            public void handleResponse(Integer response) {
                                if (response != null) {
                                    // With goal 10: progress 9 and response 10 sets the flag;
                                    // progress 3 and response 4 also sets it, since any rise below
                                    // the goal counts; progress 10 never sets it.
                                    if (mQuest.progress < 10) {
                                        if (response > mQuest.progress)
                                            isProgressUpdated = true;
                                    }
                                    mQuest.progress = response;
                                }
                            }
                        });

                    } catch (KakaoParameterException e) {
                        // Errors from the link library's message parameters are shown as the
                        // not-installed message too.
                        Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mButtonLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The invitation text is URL-encoded so spaces and symbols survive inside
                        // the URI; the single-argument encode uses the platform default charset.
                        intent.setData(Uri.parse("line://msg/text/" + URLEncoder.encode(context.getString(R.string.friend_invitation_text))));
                        if (Utils.isIntentAvailable(getActivity(), intent)) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Track event
                        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                                .send(new HitBuilders.EventBuilder("Quest", "VIRAL_Line").build());

                        ServerRequestHelper.processQuest(mQuest.id, new ServerResponseHandler<Integer>() {
                            @Override
                            public void handleResponse(Integer response) {
                                if (response != null) {
                                    if (mQuest.progress < 10) {
                                        if (response > mQuest.progress)
                                            isProgressUpdated = true;
                                    }
                                    mQuest.progress = response;
                                }
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mButtonWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Same flow as the previous button with a different URI scheme: encode
                        // text, check for a handler, launch, then track and report.
                        intent.setData(Uri.parse("whatsapp://send?text=" + URLEncoder.encode(context.getString(R.string.friend_invitation_text))));
                        if (Utils.isIntentAvailable(getActivity(), intent)) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Track event
                        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                                .send(new HitBuilders.EventBuilder("Quest", "VIRAL_Whatsapp").build());

                        ServerRequestHelper.processQuest(mQuest.id, new ServerResponseHandler<Integer>() {
                            @Override
                            public void handleResponse(Integer response) {
                                if (response != null) {
                                    if (mQuest.progress < 10) {
                                        if (response > mQuest.progress)
                                            isProgressUpdated = true;
                                    }
                                    mQuest.progress = response;
                                }
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mButtonFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        // Plain-text send restricted to one package below, so only that app can
                        // receive it and the availability check depends on it being installed.
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.friend_invitation_text));
                        intent.setType("text/plain");
                        intent.setPackage("com.facebook.orca");
                        if (Utils.isIntentAvailable(getActivity(), intent)) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Track event
                        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER)
                                .send(new HitBuilders.EventBuilder("Quest", "VIRAL_Facebook").build());

                        ServerRequestHelper.processQuest(mQuest.id, new ServerResponseHandler<Integer>() {
                            @Override
                            public void handleResponse(Integer response) {
                                if (response != null) {
                                    if (mQuest.progress < 10) {
                                        if (response > mQuest.progress)
                                            isProgressUpdated = true;
                                    }
                                    mQuest.progress = response;
                                }
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * The root view built in the constructor; the same view is returned on every call.
         */
        @Override
        public View getView() {
            return mContentView;
        }

        /**
         * Defers the refresh to the view's message queue; the argument is not used.
         */
        @Override
        public void postRefresh(boolean shouldRefresh) {
            mContentView.post(new Runnable() {
                @Override
                public void run() {
                    // refreshView calls getString, which needs an attached fragment, so a posted
                    // refresh after detaching is dropped.
                    if (isAdded())
                        refreshView();
                }
            });
        }

        @Override
        public void refreshView() {
            // RGB_565 uses two bytes per pixel instead of four and memory caching is off, so the
            // cover bitmaps are only cached on disk.
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .build();

            // A non-null tag marks a finished load, so each cover loads once and later refreshes
            // skip it; a failed load leaves the tag null and retries on the next refresh.
            if (mCoverImage1 != null && mCoverImage1.getTag() == null && mQuest.cover_urls != null && mQuest.cover_urls.size() > 0) {
                ImageLoader.getInstance().displayImage(mQuest.cover_urls.get(0), mCoverImage1, displayImageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mCoverImage1.setTag(imageUri);
                    }
                });
            }

            if (mCoverImage2 != null && mCoverImage2.getTag() == null && mQuest.cover_urls != null && mQuest.cover_urls.size() > 1) {
                ImageLoader.getInstance().displayImage(mQuest.cover_urls.get(1), mCoverImage2, displayImageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mCoverImage2.setTag(imageUri);
                    }
                });
            }

            SpannableStringBuilder string = new SpannableStringBuilder();
            // Caps the shown count at the goal: progress 12 is displayed as 10.
            int progress = mQuest.progress > 10 ? 10 : mQuest.progress;
            String text = getString(R.string.quest_friend_invitation_description_2).replace("@", String.valueOf(progress));
            // The lazy group matches the first bracketed span only, for example "[3]" in "[3]/10
            // invited".
            Pattern pattern = Pattern.compile("\\[(.*?)\\]", 0);
            Matcher matcher = pattern.matcher(text);
            // Expects the bracketed part at the start of the text: the rest is taken by skipping
            // as many characters as the group has. With "[3]/10 invited", "3" is appended and
            // enlarged 2.5 times, then "/10 invited" follows.
            if (matcher.find()) {
                String match = matcher.group().replaceAll("[\\[\\]]*", "");
                string.append(match);
                string.setSpan(new RelativeSizeSpan(2.5f), 0, match.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                string.append(text.substring(matcher.group().length()));
            } else {
                // Without a bracketed span the text is shown as is, with any stray brackets
                // removed.
                string.append(text.replaceAll("[\\[\\]]*", ""));
            }

            mTextView2.setText(string);

            // The GONE check makes the stamp animation run once; later refreshes with progress at
            // or above 10 leave it alone.
            if (mQuest.progress >= 10 && mCompleteStamp.getVisibility() == View.GONE) {
                mCompleteStamp.setVisibility(View.VISIBLE);
                // On newer releases the stamp shrinks from double size while fading in and the
                // covers fade to half; older ones only dim the covers without animation.
                if (Build.VERSION.SDK_INT > 11) {
                    mCompleteStamp.setScaleX(2);
                    mCompleteStamp.setScaleY(2);
                    mCompleteStamp.setAlpha(0f);
                    mCompleteStamp.animate()
                            .alpha(1)
                            .scaleX(1)
                            .scaleY(1)
                            .setDuration(1000)
                            .setInterpolator(new AccelerateInterpolator(2));
                    mCoverImage1.animate()
                            .alpha(0.5f)
                            .setDuration(1000)
                            .setInterpolator(new AccelerateInterpolator(2));
                    mCoverImage2.animate()
                            .alpha(0.5f)
                            .setDuration(1000)
                            .setInterpolator(new AccelerateInterpolator(2));
                } else {
                    mCoverImage1.setAlpha(0.5f);
                    mCoverImage2.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Template holder for the goal-1 quest types: a generic layout whose image and button rows are
     * filled by the builders below, with the stamp shown once progress reaches the goal.
     */
    private static class QuestViewHolderTemplate implements QuestViewHolder {
        private Quest mQuest;
        /**
         * The builder always passes its own goal, so this default of 1 is overwritten on every
         * build.
         */
        private int mGoal = 1;
        private View mContentView;
        private LinearLayout mCoverLayout;
        private LinearLayout mButtonLayout;
        private ImageView mCompleteStamp;

        /**
         * Inflates without a parent; the image and button rows are empty until addImage and
         * addButton fill them.
         */
        public QuestViewHolderTemplate(Context context) {
            mContentView = View.inflate(context, R.layout.fragment_quest_template, null);
            mCoverLayout = (LinearLayout) mContentView.findViewById(R.id.image_layout);
            mButtonLayout = (LinearLayout) mContentView.findViewById(R.id.button_layout);
            mCompleteStamp = (ImageView) mContentView.findViewById(R.id.complete_stamp);
        }

        public void setQuest(Quest quest) {
            mQuest = quest;
        }

        public void setGoal(int goal) {
            mGoal = goal;
        }

        /**
         * Views are appended, so buttons appear in the order they are added.
         */
        public void addButton(QuestButton questButton) {
            mButtonLayout.addView(questButton.getView());
        }

        public void addImage(QuestImage image) {
            mCoverLayout.addView(image.getView());
        }

        @Override
        public View getView() {
            return mContentView;
        }

        /**
         * Posts the refresh to the view's queue; unlike the invitation holder there is no
         * attachment check here, since this holder keeps no reference to the fragment.
         */
        @Override
        public void postRefresh(boolean shouldRefresh) {
            mContentView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }

        @Override
        public void refreshView() {
            // The GONE check makes the completion effects, including the preference write, happen
            // once per holder; a goal of 1 is met by any progress of 1 or more.
            if (mQuest.progress >= mGoal && mCompleteStamp.getVisibility() == View.GONE) {
                mCompleteStamp.setVisibility(View.VISIBLE);
                // Compares the quest id, not its type, so only a quest whose id is exactly this
                // string records the rating flag.
                if ("REVIEW".equals(mQuest.id))
                    AppCache.getInstance().getSharedPreferences().edit().putBoolean("rating_done", true).apply();

                // Newer releases animate the stamp in from double size and fade the whole image
                // row to half; older ones just dim the row.
                if (Build.VERSION.SDK_INT > 11) {
                    mCompleteStamp.setScaleX(2);
                    mCompleteStamp.setScaleY(2);
                    mCompleteStamp.setAlpha(0f);
                    mCompleteStamp.animate()
                            .alpha(1)
                            .scaleX(1)
                            .scaleY(1)
                            .setDuration(1000)
                            .setInterpolator(new AccelerateInterpolator(2));
                    mCoverLayout.animate()
                            .alpha(0.5f)
                            .setDuration(1000)
                            .setInterpolator(new AccelerateInterpolator(2));
                } else {
                    mCoverLayout.setAlpha(0.5f);
                }
            }
        }

        /**
         * Collects the quest, goal, images and buttons, and only creates the holder in build, so
         * views are added after all settings are known.
         */
        public static class Builder {
            private Context context;
            private Quest mQuest;
            private int mQuestGoal;
            private List<QuestButton> mQuestButtons;
            private List<QuestImage> mQuestImages;

            /**
             * Private, but still reachable from the fragment because nested classes share access
             * within the outer class.
             */
            private Builder(Context context) {
                this.context = context;
                mQuestImages = new ArrayList<>();
                mQuestButtons = new ArrayList<>();
            }

            public Builder addButton(QuestButton questButton) {
                mQuestButtons.add(questButton);
                return this;
            }

            public Builder addImage(QuestImage questImage) {
                mQuestImages.add(questImage);
                return this;
            }

            public Builder setGoal(int goal) {
                mQuestGoal = goal;
                return this;
            }

            public Builder setQuest(Quest quest) {
                mQuest = quest;
                return this;
            }

            /**
             * Each call makes a new holder, yet the same image and button objects are added again;
             * a view can only have one parent, so build is meant to be called once.
             */
            public QuestViewHolder build() {
                QuestViewHolderTemplate questViewHolder = new QuestViewHolderTemplate(context);
                questViewHolder.setQuest(mQuest);
                // Without setGoal the goal passed here is 0, which a progress of 0 already meets,
                // so each builder in this fragment sets 1.
                questViewHolder.setGoal(mQuestGoal);
                for (QuestImage image : mQuestImages) {
                    questViewHolder.addImage(image);
                }
                for (QuestButton button : mQuestButtons) {
                    questViewHolder.addButton(button);
                }
                return questViewHolder;
            }
        }

        /**
         * One inflated button row with an icon and a label; all setters act on the views at once.
         */
        private static class QuestButton {
            private View mButtonView;
            private ImageView mButtonIcon;
            private TextView mButtonText;

            public QuestButton(Context context) {
                mButtonView = View.inflate(context, R.layout.fragment_quest_template_button, null);
                mButtonIcon = (ImageView) mButtonView.findViewById(R.id.button_icon);
                mButtonText = (TextView) mButtonView.findViewById(R.id.button_text);
            }

            public void setButtonIcon(@DrawableRes int drawableRes) {
                mButtonIcon.setImageResource(drawableRes);
            }

            public void setButtonText(@StringRes int stringRes) {
                mButtonText.setText(stringRes);
            }

            public void setButtonTextDrawable(@DrawableRes int drawableRes) {
                // Places the drawable at the right of the label at its own size, leaving the other
                // sides empty.
                mButtonText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
            }

            public void setButtonOnClickListener(View.OnClickListener onClickListener) {
                mButtonView.setOnClickListener(onClickListener);
            }

            /**
             * The tag is stored on the whole row view, which is the view passed to the click
             * listener, so a shared listener can tell buttons apart.
             */
            public void setTag(String string) {
                mButtonView.setTag(string);
            }

            public View getView() {
                return mButtonView;
            }

            /**
             * Creates the button eagerly, so each call below changes the real views immediately.
             */
            public static class Builder {
                QuestButton mQuestButton;

                public Builder(Context context) {
                    mQuestButton = new QuestButton(context);
                }

                public Builder tag(String tag) {
                    mQuestButton.setTag(tag);
                    return this;
                }

                public Builder icon(@DrawableRes int drawableRes) {
                    mQuestButton.setButtonIcon(drawableRes);
                    return this;
                }

                public Builder text(@StringRes int stringRes) {
                    mQuestButton.setButtonText(stringRes);
                    return this;
                }

                public Builder textDrawable(@DrawableRes int drawableRes) {
                    mQuestButton.setButtonTextDrawable(drawableRes);
                    return this;
                }

                public Builder onClick(View.OnClickListener onClickListener) {
                    mQuestButton.setButtonOnClickListener(onClickListener);
                    return this;
                }

                /**
                 * Returns the same instance every time, so one builder gives exactly one button.
                 */
                public QuestButton build() {
                    return mQuestButton;
                }
            }
        }

        /**
         * One inflated image row whose picture loads as soon as a URL is set.
         */
        private static class QuestImage {
            private View mView;
            private ImageView mImageView;

            public QuestImage(Context context) {
                mView = View.inflate(context, R.layout.fragment_quest_template_image, null);
                mImageView = (ImageView) mView.findViewById(R.id.cover_image);
            }

            public void setImageUrl(final String url) {
                // The tag guard means only the first URL set on a row ever loads; the tag stays
                // null until a load completes.
                if (mImageView != null && mImageView.getTag() == null) {
                    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build();

                    ImageLoader.getInstance().displayImage(url, mImageView, displayImageOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Marks the image as loaded with the URI that finished, which later
                            // calls check before loading again.
                            mImageView.setTag(imageUri);
                        }
                    });
                }
            }

            public View getView() {
                return mView;
            }

            /**
             * Creates the image row eagerly; setting the URL starts the download at build time,
             * before the row is added to any layout.
             */
            public static class Builder {
                QuestImage mQuestImage;

                public Builder(Context context) {
                    mQuestImage = new QuestImage(context);
                }

                public Builder imageUrl(String url) {
                    mQuestImage.setImageUrl(url);
                    return this;
                }

                public QuestImage build() {
                    return mQuestImage;
                }
            }
        }
    }

}
