/*
 * Shows the couple's story timeline as a list under a square parallax cover header. Stories load
 * first from the local StoryDbAdapter and then page by page from the server through
 * ServerRequestProxy. A pull from the top clears the local table and reloads from the newest
 * story, while a pull from the bottom, or the footer coming into view, fetches the page after the
 * last story held. Background results reach the views through the main-thread Handler, and
 * mStoryItemList is changed inside synchronized(StoryFragment.this) blocks. Flags are set by
 * callers and by NotificationHandler events and are consumed in onResume. The inner
 * HeaderViewHolder draws the cover, profile, story count, toolbar and an event box whose state is
 * kept in SharedPreferences.
 */
package com.dorroria.couplete.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.BaseApplication;
import com.dorroria.couplete.ChangeCoverActivity;
import com.dorroria.couplete.ChattingActivity;
import com.dorroria.couplete.EventActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.StoryActivity;
import com.dorroria.couplete.StoryAdapter;
import com.dorroria.couplete.StoryComposeActivity;
import com.dorroria.couplete.StoryPhotoViewActivity;
import com.dorroria.couplete.dialogs.PopupDialog;
import com.dorroria.couplete.dialogs.ProfileDialog;
import com.dorroria.couplete.models.Couple;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.RefreshableInterface;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.SimpleDialogCallback;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.ParallaxWrappedSwipyRefreshLayout;
import com.dorroria.couplete.util.widgets.ParallaxZoomListView;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;

/**
 * Acts as the list's touch listener, the row click and long-click listener, and the adapter's
 * story and photo click callback, so one object handles every interaction with the timeline.
 */
public class StoryFragment extends Fragment implements RefreshableInterface, AdapterView.OnItemClickListener,
        StoryAdapter.OnStoryClickListener, AdapterView.OnItemLongClickListener,
        ParallaxZoomListView.OnTouchEventListener {

    /**
     * Set both by the constructor and by newInstance, so it holds the most recently constructed
     * fragment, including one the system re-creates.
     */
    private static StoryFragment instance = null;
    private ParallaxZoomListView mListView;
    private StoryAdapter mAdapter;
    /**
     * Public so that other classes can start a refresh directly; the notification listener also
     * calls onRefresh on it.
     */
    public ParallaxWrappedSwipyRefreshLayout mSwipyRefreshLayout;
    /**
     * The same list object is handed to the adapter through setItem, so later updates clear and
     * refill it in place instead of replacing it. It stays null until the first load from the
     * database.
     */
    private List<Story> mStoryItemList;
    private HeaderViewHolder mHeaderViewHolder;
    private View mHeaderContentView;
    /**
     * Spinner inside the footer view; refreshStory hides it once the proxy reports that no more
     * moments remain.
     */
    private View mFooterProgressView;
    private ProfileDialog profileDialog;
    /**
     * Page size for each server fetch; refreshView asks for twice this, 40, when the list is still
     * empty.
     */
    public static final int STORY_REFRESH_AMOUNT = 20;
    private ImageView noticeClose;
    private RelativeLayout noticeLayout;

    private SharedPreferences pref;

    /**
     * Records itself in the static instance, so a fragment built by the system also becomes the
     * one getInstance returns.
     */
    public StoryFragment() {
        instance = this;
    }

    /**
     * Builds a fragment only on the first call; later calls return whatever instance was last
     * stored.
     */
    public static StoryFragment getInstance() {
        if (instance == null) {
            instance = StoryFragment.newInstance();
        }
        return instance;
    }

    public static StoryFragment newInstance() {
        StoryFragment fragment = new StoryFragment();
        instance = fragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view in order: notice banner, header, list settings, pull-to-refresh listener,
     * then header and footer, then the adapter. The adapter and the story list can survive from an
     * earlier view, so this method reattaches them instead of reloading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_story, container, false);
        mListView = (ParallaxZoomListView) view.findViewById(R.id.story_listview);
        mSwipyRefreshLayout = (ParallaxWrappedSwipyRefreshLayout) view.findViewById(R.id.swipy_refresh_layout);

        noticeLayout = (RelativeLayout) view.findViewById(R.id.notice_layout);
        noticeClose = (ImageView) view.findViewById(R.id.notice_close);

        // Opened under the same file name that HeaderViewHolder reads, so both parts share the
        // event-box and notice keys.
        pref = getActivity().getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);

        noticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).switchContent(BaseActivity.FRAGMENT_SETTINGS);
            }
        });

        noticeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the dismissal under its key before hiding the banner in the view on
                // screen.
                pref.edit().putBoolean("PREFERENCE_TIMELINE_NOTICE_CLOSED", true).apply();
                noticeLayout.setVisibility(View.GONE);
            }
        });

        // Inflated without a parent so that it takes ListView layout parameters when it is added
        // as a header; the holder is built only when inflation returned a view.
        mHeaderContentView = inflater.inflate(R.layout.fragment_story_header, null);
        if (mHeaderContentView != null) {
            mHeaderViewHolder = new HeaderViewHolder(mHeaderContentView);
        }

        mListView.setSelectionAfterHeaderView();
        mListView.setItemsCanFocus(true);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Lets onTouchEvent collapse the header toolbar once the list has scrolled past the
        // header.
        mListView.addOnTouchListener(this);

        ((BaseActivity) getActivity()).attachFAB(mListView);

        // Each listener instance keeps at most one task in its asyncTask field. The synchronized
        // block locks the anonymous listener, not the fragment, so it guards only that field.
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            AsyncTask asyncTask = null;

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                synchronized (this) {
                    if (asyncTask == null) {
                        if (direction.equals(SwipyRefreshLayoutDirection.TOP)) {
                            // Top pull: in the background, resets the proxy's fresh and no-more
                            // flags, clears the story table and starts an async home-info reload.
                            // It then posts refreshStory(null, 20, true) to the main thread, which
                            // empties the list and refills it from the newest story.
                            asyncTask = new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    ServerRequestProxy.setMomentFresh(false);
                                    // Clearing the no-more flag is what lets refreshStory query
                                    // the server again after an earlier bottom paging reached the
                                    // end.
                                    ServerRequestProxy.setNoMoreMoment(false);
                                    StoryDbAdapter.getInstance().clearTable();
                                    AppCache.getInstance().refreshHomeInfoAsync(new Callback<Boolean>() {
                                        @Override
                                        public void callback(Boolean object) {
                                            // A true result means the home info was reloaded, so
                                            // the profile and anniversary listeners are told to
                                            // redraw.
                                            if (object) {
                                                NotificationHandler.callOnProfileUpdated();
                                                NotificationHandler.callOnAnniversaryUpdated();
                                            }
                                        }
                                    });
                                    // Posted because refreshStory and the adapter touch views and
                                    // must run on the main thread, not on this worker thread.
                                    mRefreshHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.setLastAnimatedPosition(1);
                                            refreshStory(null, STORY_REFRESH_AMOUNT, true);
                                        }
                                    });
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    // Runs right after doInBackground posts its runnable, so the
                                    // guard is released before the server answers; isRefreshing
                                    // inside refreshStory is what blocks overlapping fetches.
                                    asyncTask = null;
                                }
                            };
                        } else if (direction.equals(SwipyRefreshLayoutDirection.BOTTOM)) {
                            // Bottom pull: the last story in the list is the paging anchor, and
                            // the results are appended without clearing.
                            asyncTask = new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    mRefreshHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshStory(mStoryItemList.get(mStoryItemList.size() - 1), STORY_REFRESH_AMOUNT, false);
                                        }
                                    });
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    asyncTask = null;
                                }
                            };
                        }
                        // Only a newly created, still pending task is started; a direction other
                        // than TOP or BOTTOM leaves the field null and nothing runs.
                        if (asyncTask != null && asyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                            asyncTask.execute();
                        }
                    } else {
                        // While a task is still in flight, a new gesture just ends the spinner so
                        // that it does not stay on screen with no work behind it.
                        mSwipyRefreshLayout.finishRefresh();
                    }
                }
            }
        });

        // A freshly inflated list has no headers, so this block adds the header and footer once
        // per list view.
        if (mListView.getHeaderViewsCount() == 0) {
            mListView.addHeaderView(mHeaderContentView, mHeaderViewHolder, false);
            View coverLayout = mHeaderContentView.findViewById(R.id.cover_layout);

            // Makes the cover square: on a 1080 px wide screen the cover layout becomes 1080 px
            // tall, and the list's minimum height is set to the same value. Display.getSize is
            // used from API 13 and getWidth before it.
            WindowManager wm = (WindowManager) BaseApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int screenWidth = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
            } else {
                screenWidth = display.getWidth();  // deprecated
            }
            if (screenWidth > 0) {
                coverLayout.getLayoutParams().height = screenWidth;
                coverLayout.requestLayout();
                mListView.setMinimumHeight(screenWidth);
                mListView.setMaximumHeight(mListView.getHeight());
            }
            // Gives the list the cover to zoom on overscroll and gives the refresh wrapper the
            // list it watches.
            mListView.setViewToParallax(coverLayout);
            mSwipyRefreshLayout.setListView(mListView);

            View footerView = View.inflate(mListView.getContext(), R.layout.progressbar, null);
            // Auto-paging trigger: each time the footer is laid out while the list is non-empty,
            // the adapter reports its last item shown, no fetch is running and more moments
            // remain, it fires the same bottom refresh as a pull gesture.
            footerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mStoryItemList != null && mAdapter != null && !mStoryItemList.isEmpty()) {
                        if (mAdapter.isLastItemShown() && !isRefreshing && !ServerRequestProxy.isNoMoreMoment()) {
                            mSwipyRefreshLayout.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
                        }
                    }
                }
            });
            mFooterProgressView = footerView.findViewById(R.id.refreshing_progress);
            mListView.addFooterView(footerView);
            // Fills the header from cached data at once, before any server result arrives.
            mHeaderViewHolder.refreshView();
        }

        // The adapter is set after the header and footer are added. ListView before KitKat throws
        // if addHeaderView is called once an adapter is set. When the adapter already exists,
        // it is attached to this new list.
        if (mAdapter == null) {
            // Created on the application context and kept in the field, so a later onCreateView
            // reuses the same adapter and its items.
            mAdapter = new StoryAdapter(BaseApplication.getContext());
            mAdapter.setOnStoryClickListener(this);
            mListView.setAdapter(mAdapter);
        } else {
            mListView.setAdapter(mAdapter);
        }

        return view;
    }

    /**
     * Reloads when shouldRefresh is set (true for a new fragment) or when the adapter or list is
     * missing. It also resets the header toolbar, and runs a full top refresh if AppCache asks for
     * one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (shouldRefresh || mAdapter == null || mStoryItemList == null) {
            shouldRefresh = false;
            AsyncTask refreshTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    if (mStoryItemList == null) {
                        // First load: the list is assigned here on the worker thread and reaches
                        // the adapter only later through setItem in onPostExecute.
                        mStoryItemList = StoryDbAdapter.getInstance().getStories();
                        if (mHeaderViewHolder != null) {
                            mHeaderViewHolder.setStoryCount(StoryDbAdapter.getInstance().getStoryCount());
                        }
                    } else {
                        // Later loads read the database here but change the shared list on the
                        // main thread under the fragment lock, so the adapter's list object stays
                        // the same.
                        final List<Story> localStories = StoryDbAdapter.getInstance().getStories();
                        mRefreshHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment can be detached by the time the runnable runs, and
                                // then nothing is touched.
                                if (StoryFragment.this.isAdded()) {
                                    synchronized (StoryFragment.this) {
                                        mStoryItemList.clear();
                                        mStoryItemList.addAll(localStories);
                                    }
                                    if (mHeaderViewHolder != null) {
                                        mHeaderViewHolder.setStoryCount(StoryDbAdapter.getInstance().getStoryCount());
                                    }
                                }
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // onPostExecute already runs on the main thread; posting again queues this
                    // behind the clear-and-refill runnable posted from doInBackground, so
                    // refreshView sees the new contents.
                    mRefreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (StoryFragment.this.isAdded()) {
                                // The adapter receives the list only when it has none, which keeps
                                // it bound to the single shared list.
                                if (mAdapter.getItems() == null) {
                                    mAdapter.setItem(mStoryItemList);
                                }
                                // Ends by asking the server for a page on top of the database
                                // contents.
                                refreshView();
                            }
                        }
                    });
                }
            };
            refreshTask.execute();
        }
        if (mHeaderViewHolder != null) {
            // The cover toolbar is collapsed on each resume, so the header comes back in its
            // headline state.
            mHeaderViewHolder.forceDisactivate();
            if (shouldRefreshHeader) {
                shouldRefreshHeader = false;
                mHeaderViewHolder.refreshView();
            }
        }
        // A pending story-refresh request from AppCache runs a full top refresh and is then
        // cleared. It waits until the view exists, because it needs the refresh layout.
        if (AppCache.getInstance().shouldRefreshStory) {
            if (mSwipyRefreshLayout != null) {
                mSwipyRefreshLayout.onRefresh(SwipyRefreshLayoutDirection.TOP);
                AppCache.getInstance().setStoryRefresh(false);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the removal in onDetach, so the listener is registered only while the
        // fragment is attached.
        NotificationHandler.addOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Recycles the view tree through RecycleUtils before unregistering; the cover drawables
        // below skip drawing recycled bitmaps for this reason.
        RecycleUtils.recursiveRecycle(getView());
        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }

    /**
     * Starts true so that the first onResume loads stories; set again by postRefresh and by the
     * edit menu action.
     */
    private boolean shouldRefresh = true;
    /**
     * Consumed by onResume; HeaderViewHolder.refreshView clears it whenever the header is redrawn.
     */
    private boolean shouldRefreshHeader = true;
    /**
     * Set for the span of one refreshStory call and cleared on the main thread when its result is
     * applied, so at most one fetch runs at a time.
     */
    private boolean isRefreshing = false;
    /**
     * Bound to the looper of the thread that builds the fragment; every result and listener
     * callback reaches the views through posts to it.
     */
    private Handler mRefreshHandler = new Handler();

    @Override
    public void postRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
        if (!isDetached() && isResumed()) {
            refreshView();
        }
    }

    /**
     * Same pattern for the header only; the redraw is posted and checks isAdded again when it
     * runs.
     */
    public void postRefreshHeader(boolean shouldRefresh) {
        this.shouldRefreshHeader = shouldRefresh;
        if (!isDetached() && isResumed()) {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StoryFragment.this.isAdded() && mHeaderViewHolder != null) {
                        mHeaderViewHolder.refreshView();
                    }
                }
            });
        }
    }

    /**
     * Renders the cover to a file through the header holder, or returns null when the header was
     * never built.
     */
    public File saveCoverView() {
        return mHeaderViewHolder != null ? mHeaderViewHolder.saveView() : null;
    }

    /**
     * Fills in whatever is missing in turn: the list from the database, the adapter, the list view
     * lookup and the adapter link. It then fetches one page from the newest story without clearing
     * the list.
     */
    @Override
    public void refreshView() {
        if (isAdded()) {
            if (mHeaderViewHolder != null) {
                mHeaderViewHolder.refreshView();
            }
            if (mStoryItemList == null) {
                mStoryItemList = StoryDbAdapter.getInstance().getStories();
            }
            if (mAdapter == null) {
                mAdapter = new StoryAdapter(BaseApplication.getContext());
                mAdapter.setOnStoryClickListener(this);
                mAdapter.setItem(mStoryItemList);
            }
            if (mListView == null) {
                if (getView() != null) {
                    mListView = (ParallaxZoomListView) getView().findViewById(R.id.story_listview);
                }
            }
            if (mListView != null) {
                if (mListView.getAdapter() == null) {
                    mListView.setAdapter(mAdapter);
                }
            }
            // With a null base the fetch starts from the newest story; an empty list asks for 40,
            // otherwise 20.
            refreshStory(null, mStoryItemList.isEmpty() ? STORY_REFRESH_AMOUNT * 2 : STORY_REFRESH_AMOUNT, false);
        }
    }

    /**
     * When no more moments remain, no server call is made and only the UI is brought back in line.
     * Otherwise the page is merged into the list on the main thread.
     */
    public void refreshStory(final Story baseStory, final int limit, final boolean clear) {
        if (!isRefreshing) {
            isRefreshing = true;
            if (!ServerRequestProxy.isNoMoreMoment()) {
                // The callback can arrive on any thread, so every change is posted to the
                // main-thread handler.
                ServerRequestProxy.getMoments(BaseApplication.getContext(), baseStory, limit, new ServerResponseHandler<Collection<Story>>() {
                    @Override
                    public void handleResponse(final Collection<Story> response) {
                        mRefreshHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (StoryFragment.this.isAdded()) {
                                    synchronized (StoryFragment.this) {
                                        // A clear is set only by the top pull, so the new first
                                        // page replaces everything held.
                                        if (clear) {
                                            mStoryItemList.clear();
                                        }
                                        if (response != null) {
                                            // Removing then adding replaces stories already
                                            // present (matched by equals) and moves them to the
                                            // end. For example, [A,B,C] with a response [C,D]
                                            // becomes [A,B] and then [A,B,C,D].
                                            mStoryItemList.removeAll(response);
                                            mStoryItemList.addAll(response);
                                        }

                                        if(mAdapter !=null) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        // The cached count only grows here: a cache of 15 with 20
                                        // listed becomes 20, while a cache of 30 with 20 listed
                                        // stays 30.
                                        if (AppCache.getInstance().getStoryCount() < mStoryItemList.size()) {
                                            AppCache.getInstance().setStoryCount(mStoryItemList.size());
                                        }

                                        if (mHeaderViewHolder != null) {
                                            mHeaderViewHolder.setStoryCount(AppCache.getInstance().getStoryCount());
                                        }

                                        if (mSwipyRefreshLayout != null) {
                                            // Both calls are made so that the wrapper's own state
                                            // and the spinner are ended.
                                            mSwipyRefreshLayout.finishRefresh();
                                            mSwipyRefreshLayout.setRefreshing(false);
                                        }

                                        if (mFooterProgressView != null) {
                                            // The footer spinner shows while more pages may exist
                                            // and disappears after the last page.
                                            if (ServerRequestProxy.isNoMoreMoment()) {
                                                mFooterProgressView.setVisibility(View.GONE);
                                            } else {
                                                mFooterProgressView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                                // Cleared even when the fragment is no longer added, so a later
                                // refresh is not blocked.
                                isRefreshing = false;
                            }
                        });
                    }
                });
            } else {
                // No async work on this path, so the guard is released before the UI sync is
                // posted.
                isRefreshing = false;
                // Same sync as after a server reply but with the list unchanged: adapter redraw,
                // count, spinners and footer.
                mRefreshHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (StoryFragment.this.isAdded()) {
                            synchronized (StoryFragment.this) {
                                if(mAdapter!=null) {
                                    mAdapter.notifyDataSetChanged();
                                }

                                if (AppCache.getInstance().getStoryCount() < mStoryItemList.size()) {
                                    AppCache.getInstance().setStoryCount(mStoryItemList.size());
                                }

                                if (mHeaderViewHolder != null) {
                                    mHeaderViewHolder.setStoryCount(AppCache.getInstance().getStoryCount());
                                }

                                if (mSwipyRefreshLayout != null) {
                                    mSwipyRefreshLayout.finishRefresh();
                                    mSwipyRefreshLayout.setRefreshing(false);
                                }

                                if (mFooterProgressView != null) {
                                    if (ServerRequestProxy.isNoMoreMoment()) {
                                        mFooterProgressView.setVisibility(View.GONE);
                                    } else {
                                        mFooterProgressView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A smooth scroll to the top, followed 300 ms later by a direct setSelection(0), so the list
     * ends at position 0 even if the smooth scroll has not reached it.
     */
    public void scrollUp() {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollToPosition(0);
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(0);
                        }
                    }, 300);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item through the adapter the list reports, so the position is used as given,
        // header included.
        final Story story = (Story) parent.getAdapter().getItem(position);
        onStoryClick(story);
    }

    @Override
    public void onStoryClick(Story story) {
        if (story != null) {
            Intent it = new Intent(getActivity(), StoryActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            it.putExtra("Moment", story);
            startActivity(it);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup needs the row's anchor view; the click counts as handled only when both a
        // story and the anchor were found.
        final Story story = (Story) parent.getAdapter().getItem(position);
        View anchor = view.findViewById(R.id.context_menu_anchor);
        if (story != null) {
            if (anchor != null) {
                onStoryLongClick(anchor, story);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStoryLongClick(View view, final Story story) {
        if (story != null) {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.getMenuInflater().inflate(R.menu.menu_story, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.action_remove) {
                        Dialog dialog = new AlertDialog.Builder(getActivity())
                                .setIcon(null)
                                .setMessage(R.string.remove_sure)
                                .setCancelable(true)
                                .setPositiveButton(R.string.yes_real, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The story leaves the list only after the server accepts
                                        // the delete request. The removal matches by equals.
                                        ServerRequestProxy.deleteMoment(story, new ServerResponseHandler<Story>() {
                                            @Override
                                            public void handleResponse(Story response) {
                                                // A null reply is treated as failure, and the list
                                                // is left unchanged.
                                                if (response == null) return;
                                                // Posted to the list's thread because the reply's
                                                // thread is not fixed; the story is removed by
                                                // equals.
                                                mListView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mStoryItemList.remove(story);
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(R.string.no_real, null)
                                .create();
                        dialog.show();
                        return true;
                    } else if (id == R.id.action_edit) {
                        // Setting the flag means that returning from the compose screen reloads
                        // the list in onResume; postRefresh also reloads now if the fragment is
                        // resumed.
                        shouldRefresh = true;
                        postRefresh(true);
                        Intent it = new Intent(getActivity(), StoryComposeActivity.class);
                        it.putExtra("Moment", story);
                        startActivity(it);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            popup.show();
        }
    }

    @Override
    public void onStoryPhotoClick(Story story, Photo photo) {
        Intent it = new Intent(getActivity(), StoryPhotoViewActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        it.putExtra("Moment", story);
        it.putExtra("photo_id", photo.id);
        startActivity(it);
    }

    /**
     * Finds the first story whose id equals the given id and removes it on the list's UI thread.
     * Nothing happens when the list, the match or the list view is missing.
     */
    public void postRemoved(String moment_id) {
        if (isAdded()) {
            if (mStoryItemList != null) {
                Story removedStory = null;
                for (Story story : mStoryItemList) {
                    if (story.id.equals(moment_id)) {
                        removedStory = story;
                        break;
                    }
                }
                if (removedStory != null) {
                    final Story finalRemovedStory = removedStory;
                    if (mListView != null) {
                        mListView.post(new Runnable() {
                            @Override
                            public void run() {
                                mStoryItemList.remove(finalRemovedStory);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Every callback except onStoryModified is posted to the main thread and checks isAdded before
     * touching state.
     */
    private OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onProfileUpdated() {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StoryFragment.this.isAdded()) {
                        postRefreshHeader(true);
                    }
                }
            });
        }

        @Override
        public void onCoverUpdated() {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StoryFragment.this.isAdded()) {
                        if (mHeaderViewHolder != null) {
                            mHeaderViewHolder.refreshCoverImage();
                        }
                    }
                }
            });
        }

        @Override
        public void onStoryAdded(final Story story) {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StoryFragment.this.isAdded()) {
                        if (story != null) {
                            synchronized (StoryFragment.this) {
                                if (mStoryItemList != null) {
                                    int targetIndex = mStoryItemList.indexOf(story);
                                    if (targetIndex >= 0) {
                                        mStoryItemList.set(targetIndex, story);
                                    } else {
                                        mStoryItemList.add(story);
                                        postRefresh(true);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            });
        }
        @Override
        public void onStoryUpdated(final Story story) {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StoryFragment.this.isAdded()) {
                        if (story != null) {
                            synchronized (StoryFragment.this) {
                                if (mStoryItemList == null) {
                                    return;
                                }
                                int targetIndex = mStoryItemList.indexOf(story);
                                if (targetIndex >= 0) {
                                    mStoryItemList.set(targetIndex, story);
                                } else {
                                    mStoryItemList.add(story);
                                    postRefresh(true);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onStoryRemoved(final String momentId) {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StoryFragment.this.isAdded()) {
                        postRemoved(momentId);
                    }
                }
            });
        }

        @Override
        public void onStoryModified(String momentId) {
            mSwipyRefreshLayout.onRefresh(SwipyRefreshLayoutDirection.TOP);
            AppCache.getInstance().setStoryRefresh(false);
        }

        @Override
        public void onCommentAdded(final String momentId, String commentId, String content) {
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StoryFragment.this.isAdded()) {
                        if (momentId != null) {
                            synchronized (StoryFragment.this) {
                                Story story = StoryDbAdapter.getInstance().getStory(momentId);
                                if (mStoryItemList == null) {
                                    mStoryItemList = StoryDbAdapter.getInstance().getStories();
                                }
                                if (story != null && mStoryItemList != null) {
                                    int targetIndex = mStoryItemList.indexOf(story);
                                    if (targetIndex >= 0) {
                                        mStoryItemList.set(targetIndex, story);
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        postRefresh(true);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onTouchEvent(MotionEvent ev) {
        if (mListView.getFirstVisiblePosition() > 0) {
            if (mHeaderViewHolder != null) {
                mHeaderViewHolder.forceDisactivate();
            }
        }
    }

    /**
     * Non-static inner class that reads and writes fragment fields such as mAdapter,
     * mRefreshHandler, profileDialog and shouldRefreshHeader. isActivated records whether the
     * interaction toolbar is shown over the blurred cover instead of the headline.
     */
    public class HeaderViewHolder implements View.OnClickListener {
        protected View mContentView;
        protected ImageView mCoverChangeButton;
        protected ImageView mCoverImage;
        protected ImageView mCoverImageBlurred;
        protected ImageView mCoverShareButton;
        protected TextView mCoverTextH1;
        protected TextView mCoverTextH2;
        protected InterstitialAd interstitial;

        protected ViewGroup mCoverHeadlineLayout;
        protected ViewGroup mCoverTextLayout;
        protected ViewGroup mCoverInteractionLayout;
        protected ViewGroup mCoverLayout;
        protected ImageView mProfileIcon;
        protected ImageView mProfileIconPartner;
        protected ImageView mWatermarkView;
        protected TextView mProfileNicknameUser;
        protected TextView mProfileNicknamePartner;
        protected TextView mStoryTotalCount;
        protected TextView mStoryButtonSort;
        protected ImageView mProfileStateIcon;
        protected ImageView mProfileStateIconPartner;

        protected TextView mButtonCall;
        protected TextView mButtonPoke;
        protected TextView mButtonChat;

        protected FrameLayout eventLayout;
        protected TextView eventText;
        protected ImageView eventButton;
        protected ImageView eventClose;
        protected ImageView eventNew1;
        protected ImageView eventNew2;

        /**
         * Runs the delayed re-enable of the poke button; its queue is cleared before each new
         * delay.
         */
        private Handler mPokeHandler = new Handler();

        private boolean isActivated = false;

        /**
         * Looks up the views, sets listeners, starts with the toolbar hidden and loads the ad
         * flag. The event box is shown only for a Korean-language locale with ads on, and is
         * hidden otherwise.
         */
        public HeaderViewHolder(View headerView) {
            mContentView = headerView;
            injectViews();

            // Assigns the holder's own pref field, which shadows the fragment's inside this class;
            // both open the same file.
            pref = getActivity().getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);

            mCoverImage.setOnClickListener(this);
            mStoryButtonSort.setOnClickListener(this);
            mCoverInteractionLayout.setVisibility(View.GONE);

            eventClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideEventText();
                }
            });

            eventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles the event text: hidden (INVISIBLE or GONE) slides it in,
                    // visible slides it out.
                    if (eventText.getVisibility() == View.INVISIBLE || eventText.getVisibility() == View.GONE) {
                        showEventText();
                    } else {
                        hideEventText();
                    }
                }
            });

            // Copies the stored ad flag, true by default, into the shared AppConstants field
            // before it is tested below.
            AppConstants.AD_ON = pref.getBoolean("ad_on", true);

            if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().equals("ko") && AppConstants.AD_ON) {
                getEventPopup();
            } else {
                eventLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Slides the text in and hides the small badge; when the slide ends, the text badge
         * appears only while the box was never clicked. Writing closed=false makes the next header
         * build show the text unfolded.
         */
        private void showEventText() {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            eventText.startAnimation(anim);
            eventText.setVisibility(View.VISIBLE);
            eventNew1.setVisibility(View.GONE);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(!pref.getBoolean("sweetbox_clicked", false)) {
                        eventNew2.setVisibility(View.VISIBLE);
                        Utils.logEventGA("EVENTBOX_IMP","EVENTBOX_IMP_NEW_UNFOLD",null);
                    }
                    else {
                        Utils.logEventGA("EVENTBOX_IMP","EVENTBOX_IMP_OLD_UNFOLD",null);
                    }
                    eventClose.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            pref.edit().putBoolean("sweetbox_closed",false).apply();
        }

        /**
         * Mirror of showEventText: the close icon and text badge go at once, the text disappears
         * when the slide ends, and the small badge returns if the box was never clicked. Writing
         * closed=true makes the next build start folded.
         */
        private void hideEventText() {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            eventText.startAnimation(anim);
            eventClose.setVisibility(View.GONE);
            eventNew2.setVisibility(View.GONE);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    eventText.setVisibility(View.GONE);
                    if(!pref.getBoolean("sweetbox_clicked", false)) {
                        eventNew1.setVisibility(View.VISIBLE);
                        Utils.logEventGA("EVENTBOX_FOLD","EVENTBOX_FOLD_NEW",null);
                    }
                    else {
                        Utils.logEventGA("EVENTBOX_FOLD","EVENTBOX_FOLD_OLD",null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            pref.edit().putBoolean("sweetbox_closed",true).apply();
        }

        /**
         * The analytics label records whether the click is the first; the clicked flag is then
         * set. Play Store and market: links open through ACTION_VIEW, other links open
         * EventActivity with a slide-in, and the text folds afterwards.
         */
        private void processEventClick(String url) {
            if(!pref.getBoolean("sweetbox_clicked", false)) {
                Utils.logEventGA("EVENTBOX_CLICK","EVENTBOX_CLICK_NEW",null);
            }
            else {
                Utils.logEventGA("EVENTBOX_CLICK","EVENTBOX_CLICK_OLD",null);
            }

            pref.edit().putBoolean("sweetbox_clicked",true).apply();
            if (url != null && url.startsWith("https://play.google.com") || url.startsWith("http://play.google.com") || url.startsWith("market:")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                startActivity(new Intent(getActivity(), EventActivity.class).putExtra("url", url));
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
            }
            hideEventText();
        }

        /**
         * Draws the cached event from preferences at once, which needs both description and url,
         * then asks the server. A reply with view false hides the box and drops the cached keys. A
         * known version only updates a changed icon or url, and anything else is shown unfolded as
         * a new event and cached.
         */
        private void getEventPopup() {

            String versionPrev = pref.getString("sweetbox_version", null);
            String descriptionPrev = pref.getString("sweetbox_description", null);
            String urlPrev = pref.getString("sweetbox_url", null);
            String iconUrlPrev = pref.getString("sweetbox_icon_url", null);

            if(descriptionPrev!=null&&urlPrev!=null) {
                final String url = urlPrev;

                // Defaults of closed true and clicked false make a cached event start folded with
                // the small badge showing.
                boolean eventTextClosed = pref.getBoolean("sweetbox_closed", true);
                boolean eventTextClicked = pref.getBoolean("sweetbox_clicked", false);

                eventLayout.setVisibility(View.VISIBLE);
                if(eventTextClosed) {
                    eventText.setVisibility(View.GONE);
                    eventClose.setVisibility(View.GONE);
                    if(!eventTextClicked) {
                        Utils.logEventGA("EVENTBOX_IMP","EVENTBOX_IMP_NEW_FOLD",null);
                        eventNew1.setVisibility(View.VISIBLE);
                    }
                    else {
                        Utils.logEventGA("EVENTBOX_IMP","EVENTBOX_IMP_OLD_FOLD",null);
                        eventNew1.setVisibility(View.GONE);
                    }
                }
                else {
                    showEventText();
                }

                eventText.setText(descriptionPrev);
                eventText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        processEventClick(url);
                    }
                });

                if (iconUrlPrev != null) {
                    ImageLoader.getInstance().displayImage(iconUrlPrev, eventButton, LayoutUtil.OPTION_EVENT_BUTTON);
                }
            }

            ServerRequestHelper.getEventPopup(new ServerResponseHandler() {
                @Override
                public void handleResponse(Object response) {
                    JSONObject res = (JSONObject) response;
                    try {
                        if (res != null) {
                            // Missing keys make getJSONObject or getString throw; the catch below
                            // logs it and leaves the box as already drawn.
                            JSONObject jo = res.getJSONObject("result").getJSONObject("button_popup");
                            final String description = jo.getString("description");
                            final String url = jo.getString("detail_url");
                            String iconUrl = null;
                            if (!jo.isNull("icon_url")) {
                                iconUrl = jo.getString("icon_url");
                            }
                            String version = null;
                            if (!jo.isNull("version")) {
                                version = jo.getString("version");
                            }
                            if (description != null && url != null) {
                                eventLayout.setVisibility(View.VISIBLE);
                                eventText.setText(description);
                                eventText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        processEventClick(url);
                                    }
                                });

                                // A missing "view" key also throws, after the text and listener
                                // above are already set.
                                if (!jo.getBoolean("view")) {
                                    eventLayout.setVisibility(View.INVISIBLE);
                                    pref.edit().putBoolean("sweetbox_clicked",false).apply();
                                    pref.edit().putBoolean("sweetbox_closed",false).apply();
                                    // Putting null removes a SharedPreferences key, so the
                                    // cached-event check at the next header build fails. The icon
                                    // url key is not cleared here.
                                    pref.edit().putString("sweetbox_description",null).apply();
                                    pref.edit().putString("sweetbox_url",null).apply();
                                    pref.edit().putString("sweetbox_version",null).apply();

                                } else {
                                    eventLayout.setVisibility(View.VISIBLE);

                                    // Known-version path: cached "3" with server "3", or cached
                                    // "3" with no server version. A first event with no cached
                                    // version, or server "4" against cached "3", takes the
                                    // new-event path.
                                    if (versionPrev != null && (version == null || version.equals(versionPrev))) {
                                        if (iconUrl != null && !iconUrl.equals(iconUrlPrev)) {
                                            ImageLoader.getInstance().displayImage(iconUrl, eventButton, LayoutUtil.OPTION_EVENT_BUTTON);
                                            pref.edit().putString("sweetbox_icon_url", iconUrl).apply();
                                        }
                                        if (url != null && !url.equals(urlPrev)) {
                                            pref.edit().putString("sweetbox_url", url).apply();
                                            eventText.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    processEventClick(url);
                                                }
                                            });
                                        }
                                    } else {
                                        // The new-event path logs through the tracker directly,
                                        // then unfolds the text and resets the flags so the event
                                        // counts as unseen.
                                        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder("EVENTBOX", "IMP_NEW_UNFOLD").build());
                                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                                        eventText.startAnimation(anim);
                                        eventText.setVisibility(View.VISIBLE);
                                        anim.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                eventClose.setVisibility(View.VISIBLE);
                                                eventNew2.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }
                                        });

                                        pref.edit().putBoolean("sweetbox_clicked", false).apply();
                                        pref.edit().putBoolean("sweetbox_closed", false).apply();
                                        pref.edit().putString("sweetbox_description", description).apply();
                                        pref.edit().putString("sweetbox_url", url).apply();
                                        pref.edit().putString("sweetbox_version", version).apply();

                                        if (iconUrl != null) {
                                            ImageLoader.getInstance().displayImage(iconUrl, eventButton, LayoutUtil.OPTION_EVENT_BUTTON);
                                            pref.edit().putString("sweetbox_icon_url", iconUrl).apply();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Holder-level preferences that the constructor assigns; every pref use inside the holder
         * reads this field.
         */
        SharedPreferences pref;

        /**
         * Every lookup is made against the header view; this must run before the constructor sets
         * any listener.
         */
        private void injectViews() {
            mCoverImage = (ImageView) mContentView.findViewById(R.id.cover_image);
            mCoverHeadlineLayout = (ViewGroup) mContentView.findViewById(R.id.cover_headline_layout);
            mCoverTextLayout = (ViewGroup) mContentView.findViewById(R.id.cover_text_layout);
            mCoverTextH1 = (TextView) mContentView.findViewById(R.id.cover_text_h1);
            mCoverTextH2 = (TextView) mContentView.findViewById(R.id.cover_text_h2);
            mCoverLayout = (ViewGroup) mContentView.findViewById(R.id.cover_layout);
            mCoverInteractionLayout = (ViewGroup) mContentView.findViewById(R.id.cover_interaction_layout);
            mCoverImageBlurred = (ImageView) mContentView.findViewById(R.id.cover_image_blurred);
            mProfileIcon = (ImageView) mContentView.findViewById(R.id.profile_icon);
            mProfileNicknameUser = (TextView) mContentView.findViewById(R.id.profile_nickname_user);
            mProfileIconPartner = (ImageView) mContentView.findViewById(R.id.profile_icon_partner);
            mProfileNicknamePartner = (TextView) mContentView.findViewById(R.id.profile_nickname_partner);
            mStoryTotalCount = (TextView) mContentView.findViewById(R.id.story_total_count);
            mStoryButtonSort = (TextView) mContentView.findViewById(R.id.story_button_sort);
            mProfileStateIcon = (ImageView) mContentView.findViewById(R.id.profile_state_icon);
            mProfileStateIconPartner = (ImageView) mContentView.findViewById(R.id.profile_state_icon_partner);
            mButtonCall = (TextView) mContentView.findViewById(R.id.button_call);
            mButtonChat = (TextView) mContentView.findViewById(R.id.button_chat);
            mButtonPoke = (TextView) mContentView.findViewById(R.id.button_poke);
            mCoverChangeButton = (ImageView) mContentView.findViewById(R.id.button_change_cover);
            mCoverShareButton = (ImageView) mContentView.findViewById(R.id.button_share_cover);
            mWatermarkView = (ImageView) mContentView.findViewById(R.id.watermark);

            eventLayout = (FrameLayout) mContentView.findViewById(R.id.cover_event_layout);
            eventText = (TextView) mContentView.findViewById(R.id.cover_event_text);
            eventButton = (ImageView) mContentView.findViewById(R.id.cover_event_button);
            eventClose = (ImageView) mContentView.findViewById(R.id.cover_event_close);
            eventNew1 = (ImageView) mContentView.findViewById(R.id.cover_event_new_button);
            eventNew2 = (ImageView) mContentView.findViewById(R.id.cover_event_new_text);
        }

        /**
         * The text is set through a post, so this can be called from the worker thread in
         * onResume.
         */
        public void setStoryCount(final int count) {
            if (mStoryTotalCount != null) {
                mStoryTotalCount.post(new Runnable() {
                    @Override
                    public void run() {
                        mStoryTotalCount.setText(String.valueOf(count));
                    }
                });
            }
        }

        /**
         * Uses the cached cover and blurred bitmaps at once when both exist; otherwise it loads
         * the cover asynchronously, applies it on the main thread, then loads the blurred one.
         * Each drawable skips drawing once its bitmap is recycled, since drawing a recycled bitmap
         * throws.
         */
        public void refreshCoverImage() {
            if (AppCache.getInstance().getCoverImage() != null && AppCache.getInstance().getBlurredCoverImage() != null) {
                mCoverImage.setImageDrawable(new BitmapDrawable(getResources(), AppCache.getInstance().getCoverImage()) {
                    @Override
                    public void draw(Canvas canvas) {
                        if (!this.getBitmap().isRecycled()) {
                            super.draw(canvas);
                        }
                    }
                });

                mCoverImageBlurred.setImageDrawable(new BitmapDrawable(getResources(), AppCache.getInstance().getBlurredCoverImage()) {
                    @Override
                    public void draw(Canvas canvas) {
                        if (!this.getBitmap().isRecycled()) {
                            super.draw(canvas);
                        }
                    }
                });
            } else {
                AppCache.getInstance().getCoverImageAsync(new Callback<Bitmap>() {
                    @Override
                    public void callback(final Bitmap object) {
                        mRefreshHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (StoryFragment.this.isAdded()) {
                                    if (object != null && !object.isRecycled()) {
                                        mCoverImage.setImageDrawable(new BitmapDrawable(getResources(), object) {
                                            @Override
                                            public void draw(Canvas canvas) {
                                                if (!this.getBitmap().isRecycled()) {
                                                    super.draw(canvas);
                                                }
                                            }
                                        });
                                        // The tag records which cover_url is on screen;
                                        // refreshView compares it so that it reloads the image
                                        // only when the couple's cover changes.
                                        mCoverImage.setTag(AppCache.getInstance().getCouple().cover_url);
                                    } else {
                                        // A missing or recycled bitmap falls back to the default
                                        // background and clears the tag, so the next refreshView
                                        // tries again.
                                        mCoverImage.setImageResource(R.drawable.bg_chat_default);
                                        mCoverImage.setTag(null);
                                    }

                                    AppCache.getInstance().getBlurredCoverImageAsync(new Callback<Bitmap>() {

                                        @Override
                                        public void callback(final Bitmap object) {
                                            if (object != null && !object.isRecycled()) {
                                                mCoverImageBlurred.setImageDrawable(new BitmapDrawable(getResources(), object) {
                                                    @Override
                                                    public void draw(Canvas canvas) {
                                                        if (!this.getBitmap().isRecycled()) {
                                                            super.draw(canvas);
                                                        }
                                                    }
                                                });
                                            } else {
                                                mCoverImageBlurred.setImageResource(R.drawable.bg_chat_default);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        }

        /**
         * Redraws the whole header from AppCache: cover only when its tag does not match, story
         * count, day count, nicknames, icons and click listeners. Clearing shouldRefreshHeader
         * first marks the pending header refresh as done.
         */
        public void refreshView() {
            shouldRefreshHeader = false;

            if (mCoverImage.getTag() == null || !mCoverImage.getTag().equals(AppCache.getInstance().getCouple().cover_url)) {
                refreshCoverImage();
            }

            setStoryCount(AppCache.getInstance().getStoryCount());
            Couple couple = AppCache.getInstance().getCouple();
            String day = "0";
            if (couple.started_at != null) {
                DateTime today = new DateTime();
                // Counts days between the two midnights plus one, so a start of today gives 1 and
                // a start of yesterday gives 2. No start date leaves "0".
                int count = Days.daysBetween(couple.started_at.toDateMidnight(), today.toDateMidnight()).getDays() + 1;
                day = String.valueOf(count);
            }

            // Formats the count followed by the days label, for example "125 " and the label.
            String headline1 = String.format("%s " + getText(R.string.days_small), day);
            String headline2 = String.format("%s ♥ %s", AppCache.getInstance().getUser().nickname, AppCache.getInstance().getPartner().nickname);

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(headline1);
            // Both spans cover only the first day.length() characters; for "125" that is
            // characters 0 to 3, shown bold at 2.5 times size.
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, day.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            stringBuilder.setSpan(new RelativeSizeSpan(2.5f), 0, day.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCoverTextH1.setTypeface(Typeface.createFromAsset(BaseApplication.getContext().getAssets(), "banda_regular.otf"));
            mCoverTextH1.setText(stringBuilder);
            mCoverTextH2.setText(headline2);

            User user = AppCache.getInstance().getUser();
            User partner = AppCache.getInstance().getPartner();
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(user.getProfileIconUrl(), mProfileIcon, LayoutUtil.OPTION_CIRCLE_PINK);
            imageLoader.displayImage(partner.getProfileIconUrl(), mProfileIconPartner, LayoutUtil.OPTION_CIRCLE_PINK);
            imageLoader.displayImage(user.getStateIconUrl(), mProfileStateIcon, LayoutUtil.OPTION_EMOJI);
            imageLoader.displayImage(partner.getStateIconUrl(), mProfileStateIconPartner, LayoutUtil.OPTION_EMOJI);

            // The tags carry the model for the shared profile listener, which dispatches on the
            // tag's type.
            mProfileIcon.setTag(user);
            mProfileIcon.setOnClickListener(profileClickListener);
            mProfileIconPartner.setTag(partner);
            mProfileIconPartner.setOnClickListener(profileClickListener);
            mProfileStateIcon.setTag(user.getStateIcon());
            mProfileStateIcon.setOnClickListener(profileClickListener);
            mProfileNicknameUser.setText(user.nickname);
            mProfileNicknamePartner.setText(partner.nickname);

            mButtonCall.setOnClickListener(toolbarClickListener);
            mButtonChat.setOnClickListener(toolbarClickListener);
            mButtonPoke.setOnClickListener(toolbarClickListener);
            mCoverChangeButton.setOnClickListener(toolbarClickListener);
            mCoverShareButton.setOnClickListener(toolbarClickListener);
            mCoverTextLayout.setOnClickListener(toolbarClickListener);
        }

        /**
         * A User tag opens a profile dialog after dismissing any one still showing, so only one is
         * open, and dismiss errors are ignored. A StateIcon tag opens the feeling picker, whose
         * positive result sets the user's state_icon locally and redraws the header.
         */
        View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object != null && object instanceof User) {
                    final User user = (User) object;
                    if (profileDialog != null && profileDialog.isShowing()) {
                        try {
                            profileDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    profileDialog = new ProfileDialog(getActivity(), user);
                    profileDialog.show();
                }
                if (object != null && object instanceof StateIcon) {
                    PopupDialog popupDialog = new PopupDialog.Builder(getActivity())
                            .setType(PopupDialog.POPUP_TYPE_FEELING)
                            .setCallback(new SimpleDialogCallback() {
                                @Override
                                public void onPositive(Object object) {
                                    if (object != null && object instanceof StateIcon) {
                                        AppCache.getInstance().getUser().state_icon = ((StateIcon) object).id;
                                        refreshView();
                                    }
                                }
                            })
                            .build();
                    popupDialog.show();
                }
            }
        };

        /**
         * Uses AdRequest gender code 1 for "male" and 2 for anything else. A load already in
         * progress stops here; a loaded ad is shown, after which a new interstitial is created and
         * loaded. The shared listener shows each ad when it finishes loading.
         */
        private void requestInterstitialAd() {
            int gender = 2;
            String g = AppCache.getInstance().getUser().gender;
            if (g != null && g.equals("male")) {
                gender = 1;
            }

            if (interstitial != null) {
                if (interstitial.isLoading()) {
                    return;
                }
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }

            interstitial = new InterstitialAd(getContext());
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdRequest adRequest = new AdRequest.Builder()
                    .setGender(gender)
                    .build();

            // One listener is built per holder and reused; each new interstitial starts with none,
            // so the check below attaches it.
            if (adListener == null) {
                adListener = new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Utils.logEventGA("POKE","AD_FAIL",null);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Utils.logEventGA("POKE","AD_OPENED",null);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        interstitial.show();
                    }
                };
            }

            if (interstitial.getAdListener() == null) {
                interstitial.setAdListener(adListener);
            }

            interstitial.loadAd(adRequest);
        }
        protected AdListener adListener;
        protected AdListener adListenerForLazy;

        /**
         * Dispatches on which header view was clicked, compared by equals against the stored
         * references.
         */
        View.OnClickListener toolbarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.equals(mButtonCall)) {
                    String number = AppCache.getInstance().getPartner().phoneNum;
                    if (number != null && !number.isEmpty()) {
                        // ACTION_CALL dials at once, without a confirm screen, which needs the
                        // CALL_PHONE permission; an empty or null number shows an error and shakes
                        // the button.
                        Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                        getActivity().startActivity(it);
                    } else {
                        Toast.makeText(getActivity(), getText(R.string.call_error), Toast.LENGTH_SHORT).show();
                        shakeView(view);
                    }
                } else if (view.equals(mButtonChat)) {
                    Intent intent = new Intent(getActivity(), ChattingActivity.class);
                    intent.putExtra("from_home", true);
                    getActivity().startActivity(intent);
                } else if (view.equals(mButtonPoke)) {
                    // The tag debounces pokes: null on the first click or true allows one, false
                    // blocks further clicks while a request is pending.
                    Boolean pokable = (Boolean) view.getTag();
                    if (pokable == null || pokable) {

                        Utils.logEventGA("POKE","POKED",null);

                        Random rand = new Random();
                        // nextInt(4)+1 yields 1 to 4, and only 3 passes the check below.
                        int n = rand.nextInt(4)+1;

                        if(n%3 == 0) { //event with 1/4 probability
                            requestInterstitialAd();
                        }

                        view.setTag(false);
                        ServerRequestHelper.poke(new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                JSONObject res = (JSONObject) response;
                                // A reply without error while attached shows the toast and shakes
                                // the button; otherwise the button is enabled again at once.
                                if (!Utils.checkError(getActivity(), res) && !isDetached()) {
                                    try {
                                        String partnerNick = AppCache.getInstance().getPartner().nickname;
                                        if (partnerNick == null) {
                                            Toast.makeText(getActivity(), getText(R.string.home_poke_done_a), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), partnerNick + getText(R.string.home_poke_done), Toast.LENGTH_SHORT).show();
                                        }
                                        // Earlier pending re-enables are dropped, so the button
                                        // comes back 500 ms after the latest success.
                                        mPokeHandler.removeCallbacksAndMessages(null);
                                        mPokeHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setTag(true);
                                            }
                                        }, 500);
                                        shakeView(view);
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                } else {
                                    view.setTag(true);
                                }
                            }
                        });
                    }
                } else if (view.equals(mCoverChangeButton)) {
                    Intent intent = new Intent(getActivity(), ChangeCoverActivity.class);
                    startActivity(intent);
                } else if (view.equals(mCoverShareButton)) {
                    // Renders the cover to a file and offers it to a chooser as an image stream; a
                    // null file shows an error.
                    File file = saveView();
                    if (file != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        shareIntent.setType("image/*");
                        startActivity(Intent.createChooser(shareIntent, getText(R.string.share_where)));
                    } else {
                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                    }
                } else if (view.equals(mCoverTextLayout)) {
                    ((BaseActivity) getActivity()).toggleDrawer();
                }
            }
        };


        /**
         * Plays the wiggle animation on the given view; used on call errors and after a successful
         * poke.
         */
        private void shakeView(View view) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.wiggle);
            view.startAnimation(shakeAnimation);
        }

        @Override
        public void onClick(View view) {
            if (view.equals(mCoverImage) || view.equals(mCoverImageBlurred)) {
                mRefreshHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (StoryFragment.this.isAdded()) {
                            if (!isActivated) {
                                forceDisactivate();
                            }
                            if (mCoverInteractionLayout.getAnimation() == null) {
                                toggleToolbar(true);
                            } else {
                                toggleToolbar(false);
                            }
                        }
                    }
                });
            } else if (view.equals(mStoryButtonSort)) {
                // Switches between list and grid adapter types; nothing happens while no adapter
                // exists.
                if(mAdapter!=null) {
                    // Switches between the list and grid adapter types. The button's icon and label are
                    // swapped to match the type just set.
                    if (mAdapter.getAdapterType() == StoryAdapter.TYPE_LIST) {
                        mAdapter.setAdapterType(StoryAdapter.TYPE_GRID);
                        mStoryButtonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_cardview, 0, 0, 0);
                        mStoryButtonSort.setText(getString(R.string.story_viewtype_cardview));
                    } else {
                        mAdapter.setAdapterType(StoryAdapter.TYPE_LIST);
                        mStoryButtonSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_gridview, 0, 0, 0);
                        mStoryButtonSort.setText(getString(R.string.story_viewtype_gridview));
                    }
                }
            }
        }

        /**
         * Clears earlier animations, then swaps between the headline and the interaction toolbar.
         * Animated mode fades both over 300 ms and moves the click listener between the cover and
         * the blurred cover. The listener that the fade restores is attached only when the fade
         * ends.
         */
        public void toggleToolbar(boolean animate) {
            mCoverInteractionLayout.clearAnimation();
            mCoverHeadlineLayout.clearAnimation();
            mCoverInteractionLayout.setAnimation(null);
            mCoverHeadlineLayout.setAnimation(null);
            mCoverInteractionLayout.requestFocus();
            mCoverInteractionLayout.requestLayout();
            if (animate) {
                if (isToolbarActivated()) {
                    isActivated = false;
                    // Hiding: the blurred cover stops taking clicks at once, and the cover image
                    // gets them back only after the fade-out ends.
                    mCoverImageBlurred.setOnClickListener(null);
                    Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeOutAnimation.setFillBefore(true);
                    fadeOutAnimation.setFillAfter(true);
                    fadeOutAnimation.setDuration(300);
                    fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mCoverInteractionLayout.setAnimation(null);
                            mCoverInteractionLayout.setVisibility(View.GONE);
                            mCoverImage.setOnClickListener(HeaderViewHolder.this);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    mCoverInteractionLayout.clearAnimation();
                    mCoverInteractionLayout.startAnimation(fadeOutAnimation);

                    Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeInAnimation.setFillAfter(true);
                    fadeInAnimation.setDuration(300);
                    mCoverHeadlineLayout.clearAnimation();
                    mCoverHeadlineLayout.startAnimation(fadeInAnimation);
                } else {
                    isActivated = true;
                    // Showing: the cover image stops taking clicks, and the blurred cover takes
                    // them once the fade-in ends.
                    mCoverImage.setOnClickListener(null);
                    mCoverInteractionLayout.setVisibility(View.VISIBLE);
                    Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeInAnimation.setFillBefore(true);
                    fadeInAnimation.setFillAfter(true);
                    fadeInAnimation.setDuration(300);
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mCoverInteractionLayout.setAnimation(null);
                            mCoverImageBlurred.setOnClickListener(HeaderViewHolder.this);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    mCoverImageBlurred.clearAnimation();
                    // Copies the cover image's layout height so the blurred copy covers the same
                    // area under the toolbar.
                    mCoverImageBlurred.getLayoutParams().height = mCoverImage.getLayoutParams().height;
                    mCoverImageBlurred.requestLayout();
                    mCoverInteractionLayout.clearAnimation();
                    mCoverInteractionLayout.startAnimation(fadeInAnimation);

                    Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeOutAnimation.setFillAfter(true);
                    fadeOutAnimation.setDuration(300);
                    mCoverHeadlineLayout.clearAnimation();
                    mCoverHeadlineLayout.startAnimation(fadeOutAnimation);
                }
            } else {
                // Unanimated mode: an active toolbar is reset through forceDisactivate; otherwise
                // the toolbar snaps visible, the headline goes, and the blurred cover is set to
                // half alpha and made clickable.
                if (isToolbarActivated()) {
                    forceDisactivate();
                } else {
                    isActivated = true;
                    mCoverInteractionLayout.setVisibility(View.VISIBLE);
                    mCoverInteractionLayout.setAlpha(1.0f);
                    mCoverHeadlineLayout.setVisibility(View.GONE);
                    mCoverImageBlurred.clearAnimation();
                    mCoverImageBlurred.getLayoutParams().height = mCoverImage.getLayoutParams().height;
                    mCoverImageBlurred.requestLayout();
                    mCoverImageBlurred.setOnClickListener(this);
                    mCoverImageBlurred.setAlpha(0.5f);
                }
            }
        }

        /**
         * Snaps straight back to the headline state with no animation and gives the cover image
         * its click listener again.
         */
        public void forceDisactivate() {
            isActivated = false;
            mCoverInteractionLayout.clearAnimation();
            mCoverHeadlineLayout.clearAnimation();
            mCoverInteractionLayout.setAnimation(null);
            mCoverHeadlineLayout.setAnimation(null);
            mCoverInteractionLayout.setVisibility(View.GONE);
            mCoverHeadlineLayout.setVisibility(View.VISIBLE);
            mCoverImage.setOnClickListener(this);
        }

        public boolean isToolbarActivated() {
            return isActivated;
        }

        /**
         * Before rendering the cover layout to "coverview", it hides the event box and the change
         * and share buttons and shows the watermark. It then restores the buttons and watermark.
         * The null check reads the fragment's holder field.
         */
        public File saveView() {
            if (mHeaderViewHolder != null) {
                int eventVisibility = eventLayout.getVisibility();
                eventLayout.setVisibility(View.INVISIBLE);
                mCoverChangeButton.setVisibility(View.INVISIBLE);
                mCoverShareButton.setVisibility(View.INVISIBLE);
                mWatermarkView.setVisibility(View.VISIBLE);

                File file = Utils.saveView(mCoverLayout, "coverview");

                mCoverChangeButton.setVisibility(View.VISIBLE);
                mCoverShareButton.setVisibility(View.VISIBLE);
                mWatermarkView.setVisibility(View.INVISIBLE);

                // The event box returns to its earlier visibility only under the same locale and
                // ad condition that shows it when the header is built.
                if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().equals("ko") && pref.getBoolean("ad_on", true)) {
                    eventLayout.setVisibility(eventVisibility);
                }

                Utils.LOG("StoryFragment", "view saved");

                return file;
            }
            return null;
        }
    }
}
