/*
 * Shows the anonymous board: a paged list of posts, an optional pinned notice, a compose button, a
 * settings button and a banner ad. refresh() requests page 1 and replaces the adapter, and the
 * adapter requests each further page itself when its last row is drawn and appends the results.
 * The current page number is shared between these two paths in the page field. Every request
 * carries secret_token from the default preferences. onResume opens ProfileActivity whenever that
 * token is missing, so the list is only usable once a profile has been saved.
 */
package com.dorroria.couplete.secret;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.R;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.GcmManager;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecretActivity extends AppCompatActivity {

    private ScrollInterfacedListView list;
    private SecretAdapter adapter;
    private FloatingActionButton fab;
    private LinearLayout pinnedLayout;
    private TextView notice;
    private SwipeRefreshLayout swipe;
    private SharedPreferences pref;
    private ImageButton settings;
    private ProgressBar progress;
    /**
     * Built from the first notice in the latest refresh reply; the pinned layout is made visible
     * in the same step.
     */
    private SecretItem pinnedItem;
    /**
     * Highest page requested so far. refresh() resets it to 1, the adapter increments it before
     * fetching the next page, and it is rolled back when that fetch fails.
     */
    private int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A null bundle means no saved view state is restored on recreation.
        super.onCreate(null);
        setContentView(R.layout.activity_secret);

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.secret_title));

        list = (ScrollInterfacedListView) findViewById(R.id.list);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        pinnedLayout = (LinearLayout) findViewById(R.id.pinned_layout);
        notice = (TextView) findViewById(R.id.notice);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        settings = (ImageButton) findViewById(R.id.settings);
        progress = (ProgressBar) findViewById(R.id.progress);

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // back=true lets ProfileActivity prefill the current profile and be left with the
                // back key.
                startActivity(new Intent(SecretActivity.this, ProfileActivity.class).putExtra("back", true));
            }
        });

        pinnedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notice flag is set on the shared pinnedItem just before it is serialized
                // into the intent, so the detail screen can tell a notice from a regular post.
                pinnedItem.isNotice = true;
                startActivity(new Intent(SecretActivity.this, SecretDetailActivity.class).putExtra("item", pinnedItem));
            }
        });

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SecretActivity.this, SecretComposeActivity.class));
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, because the ids reported
                // by the adapter are all 0.
                SecretItem si = (SecretItem) adapterView.getItemAtPosition(position);
                startActivity(new Intent(SecretActivity.this, SecretDetailActivity.class).putExtra("item", si));
            }
        });

        initAd();

        // Uses the "SOGMAUM" preference file, which is separate from the default preferences that
        // hold the secret_* keys.
        new GcmManager(getApplicationContext(), getSharedPreferences("SOGMAUM", MODE_PRIVATE)).ensureRegistrationIdSyncForSecret();

        // This first load runs before onResume, so on a first launch it is sent with a null token
        // while ProfileActivity is being opened.
        refresh();
    }

    private void ensureProfile() {
        // A missing secret_token is the only sign of "no profile" used here. The check runs on
        // every resume, so coming back without having saved a profile opens the profile screen
        // again.
        String token = pref.getString("secret_token", null);
        if (token == null) {
            startActivity(new Intent(this, ProfileActivity.class));
        }
    }

    private void initAd() {
        // The ad switch is read from the "SOGMAUM" preferences, defaulting to on, into a static
        // field shared with other screens such as SecretComposeActivity.
        AppConstants.AD_ON = getSharedPreferences("SOGMAUM", MODE_PRIVATE).getBoolean("ad_on", true);
        if (AppConstants.AD_ON) {
            AdRequest adRequest = new AdRequest.Builder().build();
            final AdView adViewBanner = (AdView) findViewById(R.id.adView);
            adViewBanner.loadAd(adRequest);
            adViewBanner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner becomes visible only after an ad has loaded, so a failed load
                    // leaves it in whatever visibility the layout gives it.
                    adViewBanner.startAnimation(AnimationUtils.loadAnimation(SecretActivity.this, R.anim.slide_in_bottom));
                    adViewBanner.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewIntent(Intent it) {
        super.onNewIntent(it);
        // ProfileActivity and SecretComposeActivity send refresh=true after saving, so new data is
        // shown when this instance is brought back.
        if (it.getBooleanExtra("refresh", false)) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called after onCreate as well, so a user without a token is sent to the profile screen
        // right after the first refresh request.
        ensureProfile();
    }

    private void refresh() {
        // Resetting the page here makes the paging check in getView restart from page 1 for the
        // new adapter.
        page = 1;
        SecretRestClient.getList(pref.getString("secret_token", null), page, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                // On a null reply the list is left as it is, but the refresh indicators are cleared.
                if (response != null) {
                    JSONObject res = (JSONObject) response;
                    ArrayList<SecretItem> data = new ArrayList<>();
                    try {
                        // Fields missing or null in a post keep the SecretItem defaults (null
                        // strings, zero counts, null date). The "hate" count is not read, so it
                        // stays 0.
                        JSONArray ja = res.getJSONArray("result");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.get(i);
                            SecretItem si = new SecretItem();

                            if (!jo.isNull("_id")) {
                                si.id = jo.getString("_id");
                            }
                            if (!jo.isNull("title")) {
                                si.title = jo.getString("title");
                            }
                            if (!jo.isNull("comment_count")) {
                                si.cmtCnt = jo.getInt("comment_count");
                            }
                            if (!jo.isNull("like_count")) {
                                si.like = jo.getInt("like_count");
                            }
                            if (!jo.isNull("created_at")) {
                                si.dateTime = new DateTime(jo.getString("created_at"));
                            }
                            if (!jo.isNull("owner")) {
                                JSONObject owner = jo.getJSONObject("owner");
                                si.nickname = owner.getString("nickname");
                                si.ownerId = owner.getString("_id");
                            }
                            if (!jo.isNull("hits")) {
                                si.hit = jo.getInt("hits");
                            }

                            data.add(si);
                        }

                        // Only the first notice is shown. With no notices, or an empty array, the
                        // pinned layout is hidden and pinnedItem keeps its previous value.
                        if (!res.isNull("notices")) {
                            JSONArray pinnedArray = res.getJSONArray("notices");
                            if (pinnedArray.length() > 0) {
                                pinnedLayout.setVisibility(View.VISIBLE);
                                JSONObject pinned = (JSONObject) pinnedArray.get(0);
                                notice.setText(pinned.getString("title"));
                                pinnedItem = new SecretItem();
                                if (!pinned.isNull("_id")) {
                                    pinnedItem.id = pinned.getString("_id");
                                }
                                if (!pinned.isNull("title")) {
                                    pinnedItem.title = pinned.getString("title");
                                }
                                if (!pinned.isNull("nickname")) {
                                    pinnedItem.nickname = pinned.getString("nickname");
                                }
                                if (!pinned.isNull("hits")) {
                                    pinnedItem.hit = pinned.getInt("hits");
                                }
                                if (!pinned.isNull("created_at")) {
                                    pinnedItem.dateTime = new DateTime(pinned.getString("created_at"));
                                }
                            } else {
                                pinnedLayout.setVisibility(View.GONE);
                            }
                        } else {
                            pinnedLayout.setVisibility(View.GONE);
                        }


                        // Each refresh installs a new adapter instead of clearing the old one.
                        // Page requests still in flight append to the old adapter, and the checks
                        // in their handlers rely on this identity.
                        adapter = new SecretAdapter(data);
                        list.setAdapter(adapter);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The swipe spinner is only active when the refresh came from a pull gesture, and
                // the progress bar may have been shown by a page request.
                if (swipe != null && swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }

                progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Adapter over one parsed result list. It formats rows, and when the last row of a full page
     * appears it fetches the next page and appends it to its own list.
     */
    class SecretAdapter extends BaseAdapter {

        private LayoutInflater li;
        private ArrayList<SecretItem> data;

        public SecretAdapter(ArrayList<SecretItem> items) {
            this.data = items;
            this.li = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // A null list is treated as empty; refresh() always passes a non-null list.
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return data != null ? data.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so row identity comes only from its position.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Recycled row views are reused as they are, so every field shown below is set again
            // on each call.
            if (view == null) {
                view = li.inflate(R.layout.listitem_secret, null);
            }

            TextView title = (TextView) view.findViewById(R.id.title);
            TextView comment = (TextView) view.findViewById(R.id.comment);
            TextView description = (TextView) view.findViewById(R.id.description);

            SecretItem si = data.get(i);
            title.setText(si.title);
            comment.setText(String.valueOf(si.cmtCnt));

            // The comment badge colour depends on the count: 50 or more uses login_button_signup,
            // 10 to 49 uses button_blue, and fewer than 10 uses login_button_login. For example,
            // 12 comments gives button_blue.
            if (si.cmtCnt >= 50) {
                comment.setBackgroundResource(R.drawable.login_button_signup);
            } else if (si.cmtCnt >= 10) {
                comment.setBackgroundResource(R.drawable.button_blue);
            } else {
                comment.setBackgroundResource(R.drawable.login_button_login);
            }

            // Posts from today show the time, older ones the date
            DateTime now = new DateTime();
            // Both day-of-year and year must match, so the same date in an earlier year still
            // shows the date. "a hh:mm:ss" is a 12-hour time with an AM/PM marker. A post without a
            // creation time shows neither.
            if (si.dateTime == null) {
                description.setText(si.nickname + " | 조회 " + String.valueOf(si.hit) + " | 추천 " + String.valueOf(si.like) + " | 반대 " + String.valueOf(si.hate));
            } else if (si.dateTime.getDayOfYear() == now.getDayOfYear() && si.dateTime.getYear() == now.getYear()) {
                description.setText(si.nickname + " | " + si.dateTime.toString("a hh:mm:ss") + " | 조회 " + String.valueOf(si.hit) + " | 추천 " + String.valueOf(si.like) + " | 반대 " + String.valueOf(si.hate));
            } else {
                description.setText(si.nickname + " | " + si.dateTime.toString("yyyy-MM-dd") + " | 조회 " + String.valueOf(si.hit) + " | 추천 " + String.valueOf(si.like) + " | 반대 " + String.valueOf(si.hate));
            }

            // Load the next page when the last row of a full page is shown
            if (i == data.size() - 1 && (data.size() / 100) >= page) {
                // Shown while the next page loads and hidden again in the handler below.
                progress.setVisibility(View.VISIBLE);
                // The page is advanced before the request is made. With 100 posts on page 1, the
                // last row passes the check (100/100 = 1 ≥ 1) and page becomes 2, so redrawing
                // that row while the request is in flight fails the check (1 ≥ 2 is false) and
                // sends no duplicate request. After 200 rows, 2 ≥ 2 fetches page 3. If page 2 had
                // returned only 50 rows, 150/100 = 1 < 2 and paging stops. This assumes 100 posts
                // per full page.
                final int requested = ++page;
                SecretRestClient.getList(pref.getString("secret_token", null), requested, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        // Hidden first so a failed or empty reply does not leave the spinner
                        // running.
                        progress.setVisibility(View.GONE);
                        if (response != null) {
                            JSONObject res = (JSONObject) response;
                            ArrayList<SecretItem> data = new ArrayList<SecretItem>();
                            try {
                                JSONArray ja = res.getJSONArray("result");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo = (JSONObject) ja.get(i);
                                    SecretItem si = new SecretItem();

                                    if (!jo.isNull("_id")) {
                                        si.id = jo.getString("_id");
                                    }
                                    if (!jo.isNull("title")) {
                                        si.title = jo.getString("title");
                                    }
                                    if (!jo.isNull("comment_count")) {
                                        si.cmtCnt = jo.getInt("comment_count");
                                    }
                                    if (!jo.isNull("like_count")) {
                                        si.like = jo.getInt("like_count");
                                    }
                                    if (!jo.isNull("created_at")) {
                                        si.dateTime = new DateTime(jo.getString("created_at"));
                                    }
                                    if (!jo.isNull("owner")) {
                                        JSONObject owner = jo.getJSONObject("owner");
                                        si.nickname = owner.getString("nickname");
                                        si.ownerId = owner.getString("_id");
                                    }
                                    if (!jo.isNull("hits")) {
                                        si.hit = jo.getInt("hits");
                                    }

                                    data.add(si);
                                }

                                // Appends to the adapter that made this request, which a later
                                // refresh may have replaced on screen.
                                SecretAdapter.this.addItems(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The page is rolled back only when this adapter is still the one
                                // on screen and no other request has moved the page since.
                                // Otherwise a refresh that reset the page to 1 would be pushed
                                // back to 0.
                                if (adapter == SecretAdapter.this && page == requested) {
                                    page--;
                                }
                            }
                        } else if (adapter == SecretAdapter.this && page == requested) {
                            // A null reply is treated as a failure, so the same page is requested
                            // again the next time the last row is drawn.
                            page--;
                        }
                    }
                });
            }

            return view;
        }

        private void addItems(ArrayList<SecretItem> data) {
            // New rows are added to this adapter's own list and the view is told to redraw, which
            // also re-runs the paging check on the new last row.
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }
}
