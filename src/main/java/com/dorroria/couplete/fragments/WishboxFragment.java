/*
 * Shows the user's and partner's wishes in a pull-to-refresh expandable list with undone and done
 * groups, and keeps a second page of events and curated items, both loaded through
 * ServerRequestHelper. On a good response the JSON is parsed into models and given to an adapter;
 * wish data is also saved to preferences and copied into the static BaseActivity.wishCache.
 * Tapping a wish opens WishDetailDialog with uiHandler, and its complete, edit and delete messages
 * act on selectedWish, so that field must be set before the dialog is shown. A long press skips
 * the dialog and goes straight to the delete confirmation. While attached, the fragment listens
 * for new wishes and reloads its list on the main thread.
 */
package com.dorroria.couplete.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshAnimatedExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.AnimatedExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.WishAddActivity;
import com.dorroria.couplete.WishCurationActivity;
import com.dorroria.couplete.dialogs.WishCompleteDialog;
import com.dorroria.couplete.dialogs.WishDetailDialog;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.models.WishEvent;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.WishComparator;
import com.dorroria.couplete.util.WishDoneComparator;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishboxFragment extends Fragment {
	/**
	 * Message.what codes that uiHandler receives. Only the complete, edit and delete codes have a
	 * case in its switch.
	 */
	public static final int WISH_COMMAND_COMPLETE = 1001;
    public static final int WISH_COMMAND_EDIT = 1002;
    public static final int WISH_COMMAND_DELETE = 1003;
    public static final int WISH_COMMAND_ADD = 1004;
    /**
     * Shared instance returned by getInstance. newInstance overwrites it on every call.
     */
    private static WishboxFragment instance;
    private Context ctx;

    private ViewFlipper flipper;
    private View wishbox, wishMy, wishEvent;
    private SharedPreferences pref;

    private LayoutInflater li;
    private Handler uiHandler;
    private PullToRefreshAnimatedExpandableListView myList, eventList;
    private MyWishAdapter myAdapter;
    private WishEventAdapter eventAdapter;
    private LinearLayout empty;
    private SegmentedGroup segGroup;

    private Wish selectedWish;

    /**
     * Creates the fragment on first use and then returns the same object each time, until
     * newInstance replaces it.
     */
    public static WishboxFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        } 
        return instance;
    }
    /**
     * Always builds a new fragment and stores it as the shared instance, so later getInstance
     * calls return this one.
     */
    public static WishboxFragment newInstance() {
        instance = new WishboxFragment();
        return instance;
    }
    
    public WishboxFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity is kept as the context for dialogs, intents, toasts and
        // preferences. onCreateView later casts it to BaseActivity, so the host must be one.
        ctx = getActivity();
        // Private preferences that refreshMyList uses to store the last raw wish response.
        pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in a field because wireWidgets looks up every widget from it.
        wishbox = inflater.inflate(R.layout.fragment_wishbox, container, false);
        li = inflater;

        // A Handler created here is bound to the main thread's looper. Dialogs send it command
        // messages, and the notification listener posts UI work to it.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The list is reloaded first so the item moves to the done group, and then the
                    // completion dialog is shown for the wish that was tapped.
                    case WISH_COMMAND_COMPLETE:
                        refreshMyList();
                        WishCompleteDialog wd = new WishCompleteDialog(ctx, selectedWish);
                        wd.show();
                        break;
                    case WISH_COMMAND_EDIT:
                        // WishAddActivity is opened in edit mode with the selected Wish as an
                        // extra. The list is not reloaded here.
                        Intent it = new Intent(ctx, WishAddActivity.class);
                        it.putExtra("Wish", selectedWish);
                        it.putExtra("Edit", true);
                        startActivity(it);
                        break;
                    case WISH_COMMAND_DELETE:
                        // Uses the same confirmation path as a long press, acting on selectedWish.
                        deleteWish();
                        break;
                }
            }
        };

        // Widgets must be wired before the first refresh, because the response callbacks use
        // myList, eventList and empty.
        wireWidgets();

        refreshMyList();
        refreshEventList();
        ((BaseActivity) ctx).attachFAB(myList.getRefreshableView());
        ((BaseActivity) ctx).attachFAB(eventList.getRefreshableView());

        return wishbox;
    }
    /**
     * Finds and configures the segmented tabs, the flipper and its two pages, and the
     * pull-to-refresh lists. The tab bar's layout is then hidden, so only the first page, the wish
     * list, is visible unless it is shown again.
     */
    private void wireWidgets() {
        segGroup = (SegmentedGroup)wishbox.findViewById(R.id.wishbox_radiogroup);
        segGroup.setTintColor(getResources().getColor(R.color.theme));
        segGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The flipper holds exactly two pages, so showPrevious and showNext each switch to
                // the other page. The empty view is then shown or hidden based on the adapter for
                // the new page.
                switch(i) {
                    case R.id.wishbox_radio_my:
                        // Locks on the flipper, so the page switch and the empty-view update
                        // happen together with respect to other code that locks on the same
                        // object.
                        synchronized(flipper) {
                            flipper.showPrevious();
                            if(myAdapter == null || myAdapter.isEmpty()) empty.setVisibility(View.VISIBLE);
                            else empty.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.wishbox_radio_event:
                        synchronized(flipper) {
                            flipper.showNext();
                            if(eventAdapter == null || eventAdapter.isEmpty()) empty.setVisibility(View.VISIBLE);
                            else empty.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });
        ((LinearLayout)wishbox.findViewById(R.id.wishbox_radiogroup_layout)).setVisibility(View.GONE);

        flipper = (ViewFlipper)wishbox.findViewById(R.id.wishbox_flipper);

        // The pages are inflated without a parent and then added to the flipper, which sets their
        // layout parameters.
        wishMy = li.inflate(R.layout.wishbox_my, null);
        wishEvent = li.inflate(R.layout.wishbox_event, null);

        // The order of adding matters: child 0 is the wish page and child 1 is the event page,
        // which matches the tab handling above.
        flipper.addView(wishMy);
        flipper.addView(wishEvent);
        myList = (PullToRefreshAnimatedExpandableListView)wishMy.findViewById(R.id.wishbox_my_list);
        // A pull reloads the data from the server. The spinner stops in the response callback.
        myList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<AnimatedExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<AnimatedExpandableListView> animatedExpandableListViewPullToRefreshBase) {
                refreshMyList();
            }
        });

        eventList = (PullToRefreshAnimatedExpandableListView)wishEvent.findViewById(R.id.wishbox_event_list);
        eventList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<AnimatedExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<AnimatedExpandableListView> animatedExpandableListViewPullToRefreshBase) {
                refreshEventList();
            }
        });

        // The empty view belongs to the wish page's layout, yet the tab handler also toggles it
        // for the event page.
        empty = (LinearLayout)wishMy.findViewById(R.id.wishbox_empty);
    }
    /**
     * Asks for confirmation and, on yes, deletes the wish on the server and then reloads the list.
     * No is a no-op, and the dialog can also be cancelled with back.
     */
    private void deleteWish() {
        // The selection is copied into a final local here so the click and response callbacks use
        // this wish, even if selectedWish changes while the dialog is open or the request is
        // running.
        final Wish wish = selectedWish;
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(ctx);
        alert_confirm.setMessage("<" + selectedWish.title + "> " + getText(R.string.remove_sure))
                .setCancelable(true)
                .setPositiveButton(getText(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 확인버튼을 클릭했을 때 처리 로직
                                ServerRequestHelper.deleteWish(wish.id, new ServerResponseHandler() {
                                    @Override
                                    public void handleResponse(Object response) {
                                        JSONObject res = (JSONObject)response;

                                        // Utils.checkError is called with the context and the
                                        // response, and a true result stops the handler before the
                                        // toast and the reload.
                                        if(Utils.checkError(ctx, res)) { return; }

                                        // The wish captured when the dialog was built is used,
                                        // not the selection at response time.
                                        Toast.makeText(ctx, "<" + wish.title + "> " + ctx.getText(R.string.wish_removed), Toast.LENGTH_SHORT).show();

                                        // The list is reloaded from the server instead of removing
                                        // the item locally, so the groups and counts match the
                                        // server's state.
                                        refreshMyList();
                                    }
                                });
                            }
                        }).setNegativeButton(getText(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 취소버튼을 클릭했을 때 처리 로직
                    }
                });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }
    /**
     * Registered in onAttach and removed in onDetach. Each callback is posted to uiHandler so the
     * refresh runs on the main thread. The isAdded check skips it if the fragment was detached
     * before the posted runnable ran.
     */
    private OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onWishAdded(Wish wish) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 여기서 프래그먼트 refresh 할 수 있음
                    if(!isAdded()) { return; }
                    refreshMyList();
                }
            });
        }
    };

    /**
     * Fetches the events and curated items. The pull spinner is stopped before the error check, so
     * it also stops when the request fails. A good response replaces the adapter through
     * setEventData.
     */
    public void refreshEventList() {
        ServerRequestHelper.getCuration(new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject)response;
                eventList.onRefreshComplete();
                if(Utils.checkError(ctx, res)) { return; }
                setEventData(res);
            }
        });
    }

    /**
     * Adapter for the event page with two fixed groups: group 0 is events and group 1 is curated
     * items. It also handles group taps to expand or collapse them with animation.
     */
    private class WishEventAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements ExpandableListView.OnGroupClickListener {
        private ImageLoader il = ImageLoader.getInstance();
        /**
         * Images are decoded as RGB_565 and cached in memory and on disk. An empty URL shows the
         * placeholder. No loading image is set, so the transparent image set in getRealChildView
         * stays until loading ends.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
                .build();

        /**
         * Filled in the constructor from one mixed list, split on WishEvent.isEvent.
         */
        private ArrayList<WishEvent> eventData = new ArrayList<>();
        private ArrayList<WishEvent> curationData = new ArrayList<>();

        private int height;

        public WishEventAdapter(ArrayList<WishEvent> data) {
            // An event is kept when it has no end date, or when midnight at the end of its end
            // date is later than now. So an event ending today stays for the whole day.
            // Non-event items are always kept as curations.
            for(WishEvent event : data) {
                if(event.isEvent) {
                    if(event.endDate == null) {
                        eventData.add(event);
                    } else {
                        if(event.endDate.plusDays(1).toDateMidnight().getMillis() > new DateTime().getMillis()) {
                            eventData.add(event);
                        }
                    }
                } else {
                    curationData.add(event);
                }
            }

            try {
                // Image height is 30% of the screen width, e.g. 1080 px wide gives 324 px.
                // getResources throws when the fragment is not attached; the exception is
                // swallowed and height stays 0, so rows keep the image height from the layout.
                height = (int) (getResources().getDisplayMetrics().widthPixels * 0.3);
            } catch (Exception e) { }
        }
        /**
         * Rebuilds the lists only when both already hold items. Unlike the constructor, it adds
         * every event without checking end dates. In both branches it notifies myAdapter, not this
         * adapter.
         */
        public void refreshData(ArrayList<WishEvent> data) {
            if(eventData.size() > 0 && curationData.size() > 0) {
                eventData.clear();
                curationData.clear();

                for(WishEvent event : data) {
                    if(event.isEvent) {
                        eventData.add(event);
                    } else {
                        curationData.add(event);
                    }
                }

                myAdapter.notifyDataSetChanged();
            } else {
                myAdapter.notifyDataSetInvalidated();
            }
        }
        @Override
        public int getGroupCount() {
            // Both groups are always present, even when empty, so each header shows a count of 0.
            return 2;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return String.valueOf(groupPosition);
        }

        /**
         * True only when both lists are empty. The tab handler uses it to decide whether to show
         * the empty view.
         */
        public boolean isEmpty() {
            return eventData.size() == 0 && curationData.size() == 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group 0 reads from eventData and any other group from curationData. Both lists are
            // created at construction, so the null branch is not reached.
            if(groupPosition == 0) {
                if (eventData != null)
                    return eventData.get(childPosition);
            } else {
                if (curationData != null)
                    return curationData.get(childPosition);
            }

            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are groupPosition * 10000 + childPosition, e.g. group 1, child 3 gives
            // 10003. They stay distinct as long as a group holds fewer than 10000 items.
            return groupPosition * 10000 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;

            // Header rows are reused when the list passes one in. Text and arrow are set on every
            // call, so a reused header never keeps the old values.
            if(v == null) {
                v = li.inflate(R.layout.wishbox_my_listitem_group, parent, false);
            }

            TextView name = (TextView)v.findViewById(R.id.wishbox_my_listitem_group_title);
            TextView count = (TextView)v.findViewById(R.id.wishbox_my_listitem_group_count);
            ImageView expandBtn = (ImageView)v.findViewById(R.id.wishbox_my_listitem_group_button);

            if(groupPosition == 0) {
                name.setText(ctx.getText(R.string.wish_event));
                count.setText(String.valueOf(eventData.size()));
            } else {
                name.setText(ctx.getText(R.string.wish_recommeded));
                count.setText(String.valueOf(curationData.size()));
            }

            if(isExpanded) {
                expandBtn.setImageResource(R.drawable.btn_treelist_opened);
            } else {
                expandBtn.setImageResource(R.drawable.btn_treelist_closed);
            }

            return v;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder vh;

            // A new row is inflated only when there is no recycled one. Its child views are stored
            // in a ViewHolder tag so reused rows skip the findViewById calls.
            if(v == null) {
                v = li.inflate(R.layout.wish_event_listitem, null);

                vh = new ViewHolder();
                vh.titleLayout = (LinearLayout)v.findViewById(R.id.wish_event_listitem_title_layout);
                vh.title = (TextView)v.findViewById(R.id.wish_event_listitem_title);
                vh.description = (TextView)v.findViewById(R.id.wish_event_listitem_description);
                vh.image = (ImageView)v.findViewById(R.id.wish_event_listitem_image);

                v.setTag(vh);
            } else {
                vh = (ViewHolder)v.getTag();
            }

            // Applied to every row, new or reused, so all images get the same height.
            if(height > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        height);
                vh.image.setLayoutParams(params);
            }

            // Clearing the image first stops a reused row from showing the previous item's picture
            // while the new one loads.
            vh.image.setImageResource(R.drawable.transparent);

            final WishEvent event;

            // Only event rows show the title block, and curated rows hide it. Both branches set
            // the visibility because rows are reused between groups.
            if(groupPosition == 0) { // 이벤트
                vh.titleLayout.setVisibility(View.VISIBLE);
                event = eventData.get(childPosition);
            } else {
                vh.titleLayout.setVisibility(View.GONE);
                event = curationData.get(childPosition);
            }

            vh.title.setText(event.title);
            vh.description.setText(event.description);

            il.displayImage(event.imgUrl, vh.image, options);

            // Events pass their id, an event flag, the count and the detail URL to
            // WishCurationActivity. Curated items pass only the id. The listener is set again on
            // each bind so it refers to the current item.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(ctx, WishCurationActivity.class);
                    if(groupPosition == 0) {
                        it.putExtra("id", eventData.get(childPosition).id);
                        it.putExtra("isEvent", true);
                        it.putExtra("count", event.count);
                        it.putExtra("detail_url", event.detailUrl);
                    } else {
                        it.putExtra("id", curationData.get(childPosition).id);
                    }
                    startActivity(it);
                }
            });

            return v;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Counts each group from its own list. The fallback of 0 is for a null list.
            if(groupPosition == 0) {
                if (eventData != null)
                    return eventData.size();
            } else {
                if (curationData != null)
                    return curationData.size();
            }

            return 0;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows handle taps through their own click listener, so the list's child selection is
            // turned off.
            return false;
        }

        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
            // For an AnimatedExpandableListView it toggles the group with animation and returns
            // true, which stops the default expand from also running. For any other list it
            // returns false, so the default behaviour runs.
            boolean handled = false;
            if (expandableListView instanceof AnimatedExpandableListView) {
                if (expandableListView.isGroupExpanded(i)) {
                    ((AnimatedExpandableListView) expandableListView).collapseGroupWithAnimation(i);
                } else {
                    ((AnimatedExpandableListView) expandableListView).expandGroupWithAnimation(i);
                }
                handled = true;
            }
            return handled;
        }

        private class ViewHolder {
            LinearLayout titleLayout;
            TextView title, description;
            ImageView image;
        }
    }
    /**
     * Each good response builds a new WishEventAdapter, which applies the end-date filter, and
     * sets it on the list along with its group-click handler.
     */
    private void setEventData(JSONObject res) {
        try {
            JSONArray json = res.getJSONArray("curations");

            ArrayList<WishEvent> eventData = ServerResponseParser.parseCurations(json);
            eventAdapter = new WishEventAdapter(eventData);
            eventList.getRefreshableView().setAdapter(eventAdapter);
            eventList.getRefreshableView().setOnGroupClickListener(eventAdapter);
        } catch (JSONException e) {
            // A missing or malformed "curations" array is only logged, and the list keeps its
            // previous adapter.
            e.printStackTrace();
        }
    }
    /**
     * Adapter for the wish page: group 0 holds undone wishes and group 1 holds done wishes. It
     * uses the same header layout and animated group toggling as the event adapter.
     */
    private class MyWishAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements ExpandableListView.OnGroupClickListener {
        private ImageLoader il = ImageLoader.getInstance();
        /**
         * Same image options as the event adapter, plus a loading image shown while a thumbnail
         * downloads.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_chat_sticker_loading)
                .showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
                .build();

        /**
         * These lists are not copied. The adapter holds the lists that setWishData builds, and it
         * sorts them in place.
         */
        private ArrayList<Wish> done;
        private ArrayList<Wish> undone;
        
        public MyWishAdapter(ArrayList<Wish> done, ArrayList<Wish> undone) {
            super();
            this.done = done;
            this.undone = undone;
        }

        /**
         * Replaces both lists. When both hold items, done is sorted again and myAdapter is told
         * its data changed. Otherwise myAdapter is invalidated.
         */
        public void refreshData(ArrayList<Wish> done, ArrayList<Wish> undone) {
            this.done = done;
            this.undone = undone;

            if(done.size() > 0 && undone.size() > 0) {
                Collections.sort(done, new WishDoneComparator());
                myAdapter.notifyDataSetChanged();
            } else {
                myAdapter.notifyDataSetInvalidated();
            }
        }
        
        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Undone wishes are group 0 and done wishes are group 1. A null list counts as 0
            // items.
            if(groupPosition == 0) {
                if(undone != null) {
                    return undone.size();
                }
            } else {
                if(done != null) {
                    return done.size();
                }
            }
            
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return String.valueOf(groupPosition);
        }

        public boolean isEmpty() {
            // True when both lists are empty. setWishData and the tab handler use it to choose
            // between the list and the empty view.
            return done.size() == 0 && undone.size() == 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if(groupPosition == 0) {
                if(undone != null) {
                    return undone.get(childPosition);
                }
            } else {
                if(done != null) {
                    return done.get(childPosition);
                }
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Same id scheme as the event adapter, e.g. the third done wish, group 1 and child 2,
            // gets 10002.
            return groupPosition * 10000 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses a header row when possible. The title and count are chosen per group: undone
            // for group 0, done for group 1.
            if(v == null) {
                v = li.inflate(R.layout.wishbox_my_listitem_group, parent, false);
            }
            
            TextView name = (TextView)v.findViewById(R.id.wishbox_my_listitem_group_title);
            TextView count = (TextView)v.findViewById(R.id.wishbox_my_listitem_group_count);
            ImageView expandBtn = (ImageView)v.findViewById(R.id.wishbox_my_listitem_group_button);

            if(groupPosition == 0) {
                name.setText(ctx.getText(R.string.wish_list_undone));
                count.setText(String.valueOf(undone.size()));
            } else {
                name.setText(ctx.getText(R.string.wish_list_done));
                count.setText(String.valueOf(done.size()));
            }

            if(isExpanded) {
                expandBtn.setImageResource(R.drawable.btn_treelist_opened);
            } else {
                expandBtn.setImageResource(R.drawable.btn_treelist_closed);
            }

            return v;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder vh;

            // Inflates a row only when none is recycled and stores its eight views in a ViewHolder
            // for later binds.
            if(v == null) {
                v = li.inflate(R.layout.wishbox_listitem, null);

                vh = new ViewHolder();
                vh.title = (TextView)v.findViewById(R.id.wishbox_listitem_title);
                vh.description = (TextView)v.findViewById(R.id.wishbox_listitem_description);
                vh.image = (ImageView)v.findViewById(R.id.wishbox_listitem_image);
                vh.catIcon = (ImageView)v.findViewById(R.id.wishbox_listitem_category_icon);
                vh.catTxt = (TextView)v.findViewById(R.id.wishbox_listitem_category_text);
                vh.completeMask = (ImageView)v.findViewById(R.id.wishbox_listitem_completed_mask);
                vh.stamp = (ImageView)v.findViewById(R.id.wishbox_listitem_stamp);
                vh.mark = (ImageView)v.findViewById(R.id.wishbox_listitem_mark);

                v.setTag(vh);
            } else {
                vh = (ViewHolder)v.getTag();
            }
            
            final Wish wish;

            // The completion mask and stamp appear only on done rows. Both branches set visibility
            // because a reused row may come from the other group.
            if(groupPosition == 0) { // undone wishes
                wish = undone.get(childPosition);
                vh.completeMask.setVisibility(View.GONE);
                vh.stamp.setVisibility(View.GONE);
            } else {
                wish = done.get(childPosition);
                vh.completeMask.setVisibility(View.VISIBLE);
                vh.stamp.setVisibility(View.VISIBLE);
            }

            vh.title.setText(wish.title);
            vh.description.setText(wish.description);

            // A thumbnail that starts with "http" is loaded as is. Any other non-null value is
            // first turned into a URL by ImageUrlCache. A null thumbnail shows the placeholder
            // right away, without the image loader.
            if(wish.imgThumb != null && wish.imgThumb.startsWith("http")) {
                il.displayImage(wish.imgThumb, vh.image, options);
            } else if(wish.imgThumb != null) {
            	il.displayImage(ImageUrlCache.getInstance().getImageUrl(wish.imgThumb), vh.image, options);
            } else {
                vh.image.setImageResource(R.drawable.bg_wish_detail_placeholder);
            }
            

            // Sets icon, label and label color for the eight listed types. A type not listed
            // leaves whatever the row showed before.
            switch(wish.type) { // category icon, label and color by wish type
                case Wish.WISH_TYPE_PLACE:
                    vh.catIcon.setImageResource(R.drawable.ic_wish_category_tiny_place);
                    vh.catTxt.setText(R.string.wish_place);
                    vh.catTxt.setTextColor(getResources().getColor(R.color.wish_category_place));
                    break;
                case Wish.WISH_TYPE_MOVIE:
                    vh.catIcon.setImageResource(R.drawable.ic_wish_category_tiny_movie);
                    vh.catTxt.setText(R.string.wish_movie);
                    vh.catTxt.setTextColor(getResources().getColor(R.color.wish_category_movie));
                    break;
                case Wish.WISH_TYPE_SHOP:
                    vh.catIcon.setImageResource(R.drawable.ic_wish_category_tiny_shop);
                    vh.catTxt.setText(R.string.wish_shop);
                    vh.catTxt.setTextColor(getResources().getColor(R.color.wish_category_shop));
                    break;
                case Wish.WISH_TYPE_CUSTOM:
                    vh.catIcon.setImageResource(R.drawable.ic_wish_category_tiny_affection);
                    vh.catTxt.setText(R.string.wish_affection);
                    vh.catTxt.setTextColor(getResources().getColor(R.color.wish_category_affection));
                    break;
                case Wish.WISH_TYPE_FOOD:
                    vh.catIcon.setImageResource(R.drawable.ic_wish_category_tiny_food);
                    vh.catTxt.setText(R.string.wish_food);
                    vh.catTxt.setTextColor(getResources().getColor(R.color.wish_category_food));
                    break;
                case Wish.WISH_TYPE_FESTIVAL:
                    vh.catIcon.setImageResource(R.drawable.ic_wish_category_tiny_fest);
                    vh.catTxt.setText(R.string.wish_festival);
                    vh.catTxt.setTextColor(getResources().getColor(R.color.wish_category_festival));
                    break;
                case Wish.WISH_TYPE_TRAVEL:
                    vh.catIcon.setImageResource(R.drawable.ic_wish_category_tiny_trip);
                    vh.catTxt.setText(R.string.wish_travel);
                    vh.catTxt.setTextColor(getResources().getColor(R.color.wish_category_travel));
                    break;
                case Wish.WISH_TYPE_PERFORMANCE:
                    vh.catIcon.setImageResource(R.drawable.ic_wish_category_tiny_arts);
                    vh.catTxt.setText(R.string.wish_performance);
                    vh.catTxt.setTextColor(getResources().getColor(R.color.wish_category_performance));
                    break;
            }
            
            // The mark is shown only when detailLink contains this substring, and it is hidden
            // again for every other row.
            if(wish.detailLink != null && wish.detailLink.contains("gsshop")) {
                vh.mark.setVisibility(View.VISIBLE);
            } else {
                vh.mark.setVisibility(View.GONE);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectedWish is set before the dialog is shown because the uiHandler
                    // commands that the dialog sends read this field.
                    selectedWish = wish;
                    WishDetailDialog wd = new WishDetailDialog(ctx, WishDetailDialog.WISH_DIALOG_TYPE_COMPLETE, uiHandler, wish);
                    wd.show();
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ((Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                    
                    // getChild returns the same wish this row was bound to, since the group and
                    // child positions were captured when the row was bound.
                    selectedWish = (Wish)myAdapter.getChild(groupPosition, childPosition);
                    deleteWish();
                    // Returning true consumes the long press, so the normal click and its detail
                    // dialog do not also fire.
                    return true;
                }
            });

            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
            boolean handled = false;
            if (expandableListView instanceof AnimatedExpandableListView) {
                if (expandableListView.isGroupExpanded(i)) {
                    ((AnimatedExpandableListView) expandableListView).collapseGroupWithAnimation(i);
                } else {
                    ((AnimatedExpandableListView) expandableListView).expandGroupWithAnimation(i);
                }
                handled = true;
            }
            return handled;
        }
        private class ViewHolder {
            TextView title, description, catTxt;
            ImageView image, catIcon, completeMask, stamp, mark;
        }
    }
    /**
     * Does nothing when the fragment is not attached. Otherwise it fetches the wish list, stops
     * the pull spinner, and on a good response stores the raw JSON before passing it to
     * setWishData.
     */
    public void refreshMyList() {
    	if(!isAdded()) return;
        ServerRequestHelper.getWish(new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject)response;

                // The spinner is stopped before the error check, so it also stops when the request
                // fails.
                myList.onRefreshComplete();

                if(Utils.checkError(ctx, res)) { return; }

                // The whole response is stored as a string under this key. commit writes it to
                // storage before returning.
                pref.edit().putString("caache_wish_my", res.toString()).commit();

                setWishData(res);
            }
        });
    }
    /**
     * Parses the "user" and "partner" arrays, merges them into BaseActivity.wishCache, and splits
     * them by isDone into done and undone lists. Each list is sorted by its own comparator, then
     * the lists are given to the adapter and the page switches between list and empty view.
     */
    private void setWishData(JSONObject res) {
        try {
            // A missing "user" or "partner" array throws JSONException, and the catch below leaves
            // the screen as it was.
            ArrayList<Wish> myWish = ServerResponseParser.parseWishlist(false, res.getJSONArray("user"));
            ArrayList<Wish> yourWish = ServerResponseParser.parseWishlist(false, res.getJSONArray("partner"));

            // The static cache is emptied and refilled, not replaced, so any code holding a
            // reference to the list sees the new contents. It is created only on first use.
            if(BaseActivity.wishCache != null) {
                BaseActivity.wishCache.clear();
            } else {
                BaseActivity.wishCache = new ArrayList<>();
            }

            BaseActivity.wishCache.addAll(myWish);
            BaseActivity.wishCache.addAll(yourWish);

            ArrayList<Wish> done = new ArrayList<>();
            ArrayList<Wish> undone = new ArrayList<>();

            // Wishes from both people go into one pair of lists, split only by isDone, so the two
            // groups mix the user's and the partner's wishes.
            for(int i = 0; i < BaseActivity.wishCache.size(); i++) {
                Wish w = BaseActivity.wishCache.get(i);
                if(w.isDone) {
                    done.add(w);
                } else {
                    undone.add(w);
                }
            }

            // Done wishes are ordered by WishDoneComparator and undone wishes by WishComparator.
            // Empty lists are not sorted.
            if(done != null && done.size() > 0) {
                Collections.sort(done, new WishDoneComparator());
            }

            if(undone != null && undone.size() > 0) {
                Collections.sort(undone, new WishComparator());
            }

            // The first response creates the adapter, and later responses pass new lists to the
            // same adapter through refreshData.
            if(myAdapter != null) {
                myAdapter.refreshData(done, undone);
            } else {
                myAdapter = new MyWishAdapter(done, undone);
            }
            ExpandableListView el = myList.getRefreshableView();
            // The adapter is set again on every refresh. Setting it resets the groups' expanded
            // state, so both groups are expanded again below.
            el.setAdapter(myAdapter);
            el.setOnGroupClickListener(myAdapter);
            el.expandGroup(0);
            el.expandGroup(1);

            // With no wishes at all, the list is hidden and the empty view is shown; otherwise the
            // list is shown and the empty view hidden.
            if(myAdapter.isEmpty()) {
                myList.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            } else {
                myList.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is registered for as long as the fragment is attached, and onDetach removes
        // it.
        NotificationHandler.addOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the listener here stops later wish notifications from posting refreshes to a
        // detached fragment.
        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }
}
