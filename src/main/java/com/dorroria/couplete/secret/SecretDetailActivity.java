/*
 * Shows one board post passed in as a serialized SecretItem, loads its full body and comments from
 * the server through SecretRestClient, and lets the user vote on the post, like comments, write
 * comments, and edit or delete their own post. Each server response replaces the shared field si
 * with a freshly parsed item and rebuilds the comment rows in listView. onResume drives refresh():
 * the first resume calls getDetail or getNotice, and later resumes call the variants named
 * WithoutHit. Notice posts use notice-specific endpoints and hide the vote buttons. The floating
 * button toggles a comment box: one tap opens it, and the next tap sends it.
 */
package com.dorroria.couplete.secret;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.R;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.Utils;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecretDetailActivity extends AppCompatActivity {
    private TextView description;
    private TextView titleView;
    private TextView content;
    private TextView commentText;
    /**
     * Container for the comment rows built by addCommentItem; it is emptied at the start of every
     * server response, so rows are never duplicated across reloads.
     */
    private LinearLayout listView;
    private ScrollView scrollView;
    private LinearLayout buttonLayout;
    private FloatingActionButton fab;
    private EditText commentEdit;
    private FrameLayout commentLayout;

    private SharedPreferences pref;
    private Button btnEdit;
    private Button btnDelete;
    private Button btnLike;
    private Button btnHate;

    private LayoutInflater li;
    /**
     * The post being shown. It starts as the intent's item and is replaced by a new SecretItem on
     * each successful load. Handlers and click listeners always read the current value.
     */
    private SecretItem si;
    /**
     * True until the first onResume has dispatched its load. It makes only that load use the
     * getDetail or getNotice call instead of the WithoutHit variants.
     */
    private boolean first = true;
    /**
     * Comes from the intent and is passed as scrollToBottom on every resume, so when it is true
     * each reload ends scrolled to the comments' end.
     */
    private boolean refresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the framework restores no saved state
        // into this activity.
        super.onCreate(null);
        setContentView(R.layout.activity_secret_detail);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        Intent it = getIntent();
        if (it != null) {
            // Everything below dereferences si without a null check, so callers must supply the
            // "item" extra.
            si = (SecretItem) it.getSerializableExtra("item");
            refresh = it.getBooleanExtra("refresh", false);
        }

        li = getLayoutInflater();
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        titleView = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        content = (TextView) findViewById(R.id.content);
        listView = (LinearLayout) findViewById(R.id.list);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        commentLayout = (FrameLayout) findViewById(R.id.comment_layout);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        commentText = (TextView) findViewById(R.id.comment);
        btnLike = (Button) findViewById(R.id.btn_up);
        btnHate = (Button) findViewById(R.id.btn_down);
        btnEdit = (Button) findViewById(R.id.edit);
        btnDelete = (Button) findViewById(R.id.delete);
        buttonLayout = (LinearLayout) findViewById(R.id.button_layout);

        // Edit and delete are made visible only when the stored "secret_id" equals the post's
        // ownerId; otherwise they keep the layout's visibility.
        String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("secret_id", null);
        if (userId != null && userId.equals(si.ownerId)) {
            btnEdit.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
        }

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current si to the compose screen. After a reload this is the re-parsed
                // item, not the one from the intent.
                startActivity(new Intent(SecretDetailActivity.this, SecretComposeActivity.class).putExtra("item", si));
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is refused on the client whenever the last loaded comment count is
                // positive; no request is sent in that case.
                if (si.cmtCnt > 0) {
                    Toast.makeText(SecretDetailActivity.this, "댓글이 달린 글을 삭제하실 수 없어요.", Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(SecretDetailActivity.this)
                            .setMessage("정말 삭제하시겠어요?")
                            .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The post is deleted only after the user confirms in the
                                    // dialog.
                                    SecretRestClient.deletePost(pref.getString("secret_token", null), si.id, new ServerResponseHandler() {
                                        @Override
                                        public void handleResponse(Object response) {
                                            // The activity finishes only when Utils.checkError
                                            // returns false for the response; otherwise the screen
                                            // stays open.
                                            if (!Utils.checkError(SecretDetailActivity.this, (JSONObject) response)) finish();
                                        }
                                    });
                                }
                            }).setNegativeButton(getText(R.string.crop__cancel), new DialogInterface.OnClickListener() {
                                // The cancel button does nothing beyond the dialog's own
                                // dismissal.
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {}
                            }).create();
                    dialog.show();
                }
            }
        });

        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vote is sent and the page is then reloaded without scrolling, using the
                // WithoutHit variant. The response itself is not inspected.
                SecretRestClient.likePost(pref.getString("secret_token", null), si.id, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        refresh(false, false);
                    }
                });
            }
        });

        btnHate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the like button: the vote is sent, then a non-scrolling reload runs
                // regardless of the outcome.
                SecretRestClient.hatePost(pref.getString("secret_token", null), si.id, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        refresh(false, false);
                    }
                });
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has two states keyed on the box's visibility. When the box is open
                // the tap sends the comment; when it is closed the tap opens the box.
                if (commentLayout.getVisibility() == View.VISIBLE) {
                    // An empty box sends nothing and stays open, keeping its open-state margin.
                    if (commentEdit.getText().toString().isEmpty())
                        return;
                    // Restores the closed-state 32dp bottom margin, matching the 4dp open-state
                    // margin set in the other branch.
                    FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) fab.getLayoutParams();
                    mlp.bottomMargin = Utils.dpToPx(32);
                    fab.setLayoutParams(mlp);

                    // The box is closed before the request is sent. The typed text stays in
                    // commentEdit until a successful response clears it.
                    hideKeyboard();
                    fab.setImageResource(R.drawable.fab_chat_white);
                    commentLayout.setVisibility(View.GONE);

                    // Comments on notices go to a separate endpoint; both branches otherwise
                    // behave the same.
                    if (si.isNotice) {
                        SecretRestClient.writeCommentNotice(pref.getString("secret_token", null), si.id,
                                commentEdit.getText().toString(),
                                new ServerResponseHandler() {
                                    @Override
                                    public void handleResponse(Object response) {
                                        // The text is cleared only on success, so a failed comment
                                        // is still there when the box is reopened. The reload then
                                        // runs either way and scrolls to the bottom to reveal the
                                        // new comment.
                                        if (!Utils.checkError(SecretDetailActivity.this, (JSONObject) response)) commentEdit.setText("");
                                        refresh(true, false);
                                    }
                                });
                    } else {
                        // The text is read at call time. It is still the user's input because
                        // clearing happens only inside the callback.
                        SecretRestClient.writeComment(pref.getString("secret_token", null), si.id, commentEdit.getText().toString(),
                                new ServerResponseHandler() {
                                    @Override
                                    public void handleResponse(Object response) {
                                        if (!Utils.checkError(SecretDetailActivity.this, (JSONObject) response)) commentEdit.setText("");
                                        refresh(true, false);
                                    }
                                });
                    }
                } else {
                    // Opening path: the button drops to a 4dp margin so it sits against the
                    // now-visible comment box.
                    FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) fab.getLayoutParams();
                    mlp.bottomMargin = Utils.dpToPx(4);
                    fab.setLayoutParams(mlp);

                    // The scroll is posted with a 400 ms delay so it runs after this click's
                    // visibility and margin changes have been laid out.
                    fab.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 400);
                    fab.setImageResource(R.drawable.fab_send);
                    commentLayout.setVisibility(View.VISIBLE);
                    // Focus is requested before showKeyboard because the keyboard is shown for
                    // commentEdit specifically.
                    commentEdit.requestFocus();
                    showKeyboard();
                }
            }
        });

        initAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume passes firstTime true. Returning from the compose screen, for
        // example, reloads with the WithoutHit variant. first is cleared after the call because
        // refresh only dispatches an asynchronous request.
        refresh(refresh, first);
        first = false;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open comment box first, mirroring the button's closing path but sending
        // nothing and leaving the keyboard call out.
        if (commentLayout.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) fab.getLayoutParams();
            mlp.bottomMargin = Utils.dpToPx(32);
            fab.setLayoutParams(mlp);
            commentLayout.setVisibility(View.GONE);
            fab.setImageResource(R.drawable.fab_chat_white);
        } else {
            // Otherwise it returns to the list screen, reusing an existing one, and finishes this
            // activity.
            startActivity(new Intent(this, SecretActivity.class).putExtra("refresh", false)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }
    }

    private void initAd() {
        // Reads "ad_on" from the private "SOGMAUM" preferences, defaulting to true, and stores it
        // in the global AppConstants.AD_ON for other code to read.
        AppConstants.AD_ON = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE).getBoolean("ad_on", true);

        if (AppConstants.AD_ON) {
            AdRequest adRequest = new AdRequest.Builder().build();

            final AdView adViewBanner = (AdView)findViewById(R.id.adView);
            adViewBanner.loadAd(adRequest);

            // The banner becomes visible, with a slide-in animation, only once an ad has actually
            // loaded.
            adViewBanner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adViewBanner.startAnimation(AnimationUtils.loadAnimation(SecretDetailActivity.this, R.anim.slide_in_bottom));
                    adViewBanner.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        } else {
            // With ads off, the banner is removed from layout entirely rather than left invisible.
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses commentEdit's window token, so it works whichever view currently has focus in this
        // window.
        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though the request does not come from a direct
        // user touch on the field.
        imm.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Redraws the header immediately from the cached si, then picks one of four requests: notice
     * or regular post, times first load or later load. For example, a regular post on its second
     * resume uses getDetailWithoutHit. scrollToBottom is applied after the response is handled.
     */
    private void refresh(final boolean scrollToBottom, boolean firstTime) {
        // The immediate header needs both nickname and dateTime. The handlers later rebuild it
        // from the server data.
        if (si != null && si.nickname != null && si.dateTime != null) {
            titleView.setText(si.title);
            description.setText(si.nickname + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
        }

        // Notices cannot be voted on here, so the whole like/hate row is hidden.
        if (si.isNotice) {
            buttonLayout.setVisibility(View.GONE);
            if (firstTime) {
                SecretRestClient.getNotice(pref.getString("secret_token", null), si.id, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        try {
                            // Old rows are removed before parsing so each response fully replaces
                            // the comment list.
                            listView.removeAllViews();
                            JSONObject jo = ((JSONObject) response).getJSONObject("result");

                            // Only nickname and isNotice survive the swap. Every other field comes
                            // from the response, and a key that is absent or null leaves that
                            // field at SecretItem's default.
                            String nickname = si.nickname;
                            boolean isNotice = si.isNotice;
                            si = new SecretItem();
                            si.nickname = nickname;
                            si.isNotice = isNotice;

                            if (!jo.isNull("_id")) si.id = jo.getString("_id");
                            if (!jo.isNull("title")) si.title = jo.getString("title");
                            if (!jo.isNull("comment_count")) si.cmtCnt = jo.getInt("comment_count");
                            // The label uses the parsed count, or the default if "comment_count"
                            // was missing.
                            commentText.setText(getString(R.string.secret_comment) + " (" + si.cmtCnt + ")");
                            if (!jo.isNull("like_count")) si.like = jo.getInt("like_count");
                            if (!jo.isNull("hate_count")) si.hate = jo.getInt("hate_count");
                            // Both vote labels are set before the comments are parsed, so they
                            // update even if a later comment fails to parse.
                            btnLike.setText("추천 (" + si.like + ")");
                            btnHate.setText("반대 (" + si.hate + ")");
                            if (!jo.isNull("hits")) si.hit = jo.getInt("hits");
                            if (!jo.isNull("created_at"))
                                si.dateTime = new DateTime(jo.getString("created_at"));
                            if (!jo.isNull("body")) si.content = jo.getString("body");
                            if (!jo.isNull("comments")) {
                                JSONArray commentArray = jo.getJSONArray("comments");
                                for (int i = 0; i < commentArray.length(); i++) {
                                    // Inside the loop, si names the comment item and shadows the
                                    // field. After the loop, si refers to the post again.
                                    JSONObject co = (JSONObject) commentArray.get(i);
                                    SecretItem si = new SecretItem();

                                    // Only nickname is optional. A missing body, created_at,
                                    // like_count, hate_count or _id throws, which ends the loop
                                    // and skips the body, title and header updates below; rows
                                    // already added stay.
                                    if (!co.isNull("nickname")) si.nickname = co.getString("nickname");

                                    si.content = co.getString("body");
                                    si.dateTime = new DateTime(co.getString("created_at"));
                                    si.like = co.getInt("like_count");
                                    si.hate = co.getInt("hate_count");
                                    si.id = co.getString("_id");
                                    // Rows are appended in the array's order.
                                    addCommentItem(si);
                                }
                            }

                            // This si is the field again, the freshly parsed post.
                            content.setText(si.content);
                            titleView.setText(si.title);
                            // With no nickname carried over, the header falls back to the user's
                            // stored "secret_nickname". If "created_at" was absent, dateTime is
                            // null and this line throws into the catch below.
                            if (si.nickname == null) {
                                description.setText(pref.getString("secret_nickname", null) + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
                            } else {
                                description.setText(si.nickname + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The scroll runs even after a parse failure. Posting it lets the newly
                        // added rows be laid out before scrolling to their end.
                        if (scrollToBottom) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                });
            } else {
                // Same parsing and view updates as the first notice handler; only the request
                // differs, and it is used on every resume after the first.
                SecretRestClient.getNoticeWithoutHit(pref.getString("secret_token", null), si.id, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        try {
                            // Cleared here too, so repeated resumes and vote reloads never stack
                            // duplicate rows.
                            listView.removeAllViews();
                            JSONObject jo = ((JSONObject) response).getJSONObject("result");

                            String nickname = si.nickname;
                            boolean isNotice = si.isNotice;
                            // As in the handler above, nickname and isNotice are carried over and
                            // everything else is taken from the response.
                            si = new SecretItem();
                            si.nickname = nickname;
                            si.isNotice = isNotice;

                            if (!jo.isNull("_id")) si.id = jo.getString("_id");
                            if (!jo.isNull("title")) si.title = jo.getString("title");
                            if (!jo.isNull("comment_count")) si.cmtCnt = jo.getInt("comment_count");
                            commentText.setText(getString(R.string.secret_comment) + " (" + si.cmtCnt + ")");
                            if (!jo.isNull("like_count")) si.like = jo.getInt("like_count");
                            if (!jo.isNull("hate_count")) si.hate = jo.getInt("hate_count");
                            btnLike.setText("추천 (" + si.like + ")");
                            btnHate.setText("반대 (" + si.hate + ")");
                            if (!jo.isNull("hits")) si.hit = jo.getInt("hits");
                            if (!jo.isNull("created_at"))
                                si.dateTime = new DateTime(jo.getString("created_at"));
                            if (!jo.isNull("body")) si.content = jo.getString("body");
                            if (!jo.isNull("comments")) {
                                JSONArray commentArray = jo.getJSONArray("comments");
                                for (int i = 0; i < commentArray.length(); i++) {
                                    JSONObject co = (JSONObject) commentArray.get(i);
                                    // Here too, si shadows the field for the comment being built.
                                    SecretItem si = new SecretItem();

                                    if (!co.isNull("nickname")) si.nickname = co.getString("nickname");

                                    si.content = co.getString("body");
                                    si.dateTime = new DateTime(co.getString("created_at"));
                                    si.like = co.getInt("like_count");
                                    si.hate = co.getInt("hate_count");
                                    si.id = co.getString("_id");
                                    addCommentItem(si);
                                }
                            }

                            content.setText(si.content);
                            titleView.setText(si.title);
                            if (si.nickname == null) {
                                description.setText(pref.getString("secret_nickname", null) + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
                            } else {
                                description.setText(si.nickname + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The scroll is posted so it measures the rows just added.
                        if (scrollToBottom) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            if (firstTime) {
                // Regular-post counterpart of the notice handlers, used on the first resume only.
                // The parsing is identical.
                SecretRestClient.getDetail(pref.getString("secret_token", null), si.id, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        try {
                            listView.removeAllViews();
                            JSONObject jo = ((JSONObject) response).getJSONObject("result");
                            String nickname = si.nickname;
                            boolean isNotice = si.isNotice;
                            // The swap again keeps nickname and isNotice. The later owner check in
                            // onCreate has already run, so it is unaffected by this swap.
                            si = new SecretItem();
                            si.nickname = nickname;
                            si.isNotice = isNotice;

                            if (!jo.isNull("_id")) si.id = jo.getString("_id");
                            if (!jo.isNull("title")) si.title = jo.getString("title");
                            if (!jo.isNull("comment_count")) si.cmtCnt = jo.getInt("comment_count");
                            commentText.setText(getString(R.string.secret_comment) + " (" + si.cmtCnt + ")");
                            if (!jo.isNull("like_count")) si.like = jo.getInt("like_count");
                            if (!jo.isNull("hate_count")) si.hate = jo.getInt("hate_count");
                            btnLike.setText("추천 (" + si.like + ")");
                            btnHate.setText("반대 (" + si.hate + ")");
                            if (!jo.isNull("hits")) si.hit = jo.getInt("hits");
                            if (!jo.isNull("created_at"))
                                si.dateTime = new DateTime(jo.getString("created_at"));
                            if (!jo.isNull("body")) si.content = jo.getString("body");
                            if (!jo.isNull("comments")) {
                                JSONArray commentArray = jo.getJSONArray("comments");
                                for (int i = 0; i < commentArray.length(); i++) {
                                    JSONObject co = (JSONObject) commentArray.get(i);
                                    // si shadows the field for each comment inside this loop.
                                    SecretItem si = new SecretItem();

                                    if (!co.isNull("nickname")) si.nickname = co.getString("nickname");

                                    si.content = co.getString("body");
                                    si.dateTime = new DateTime(co.getString("created_at"));
                                    si.like = co.getInt("like_count");
                                    si.hate = co.getInt("hate_count");
                                    si.id = co.getString("_id");
                                    addCommentItem(si);
                                }
                            }

                            content.setText(si.content);
                            titleView.setText(si.title);
                            // Same fallback to the stored nickname when none was carried over from
                            // the intent's item.
                            if (si.nickname == null) {
                                description.setText(pref.getString("secret_nickname", null) + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
                            } else {
                                description.setText(si.nickname + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (scrollToBottom) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                });
            } else {
                // Used for every later reload of a regular post: returning to the screen, votes,
                // new comments and comment likes.
                SecretRestClient.getDetailWithoutHit(pref.getString("secret_token", null), si.id, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        try {
                            listView.removeAllViews();
                            JSONObject jo = ((JSONObject) response).getJSONObject("result");
                            String nickname = si.nickname;
                            boolean isNotice = si.isNotice;
                            // Same replacement of si as the other three handlers.
                            si = new SecretItem();
                            si.nickname = nickname;
                            si.isNotice = isNotice;

                            if (!jo.isNull("_id")) si.id = jo.getString("_id");
                            if (!jo.isNull("title")) si.title = jo.getString("title");
                            if (!jo.isNull("comment_count")) si.cmtCnt = jo.getInt("comment_count");
                            commentText.setText(getString(R.string.secret_comment) + " (" + si.cmtCnt + ")");
                            if (!jo.isNull("like_count")) si.like = jo.getInt("like_count");
                            if (!jo.isNull("hate_count")) si.hate = jo.getInt("hate_count");
                            btnLike.setText("추천 (" + si.like + ")");
                            btnHate.setText("반대 (" + si.hate + ")");
                            if (!jo.isNull("hits")) si.hit = jo.getInt("hits");
                            if (!jo.isNull("created_at"))
                                si.dateTime = new DateTime(jo.getString("created_at"));
                            if (!jo.isNull("body")) si.content = jo.getString("body");
                            if (!jo.isNull("comments")) {
                                JSONArray commentArray = jo.getJSONArray("comments");
                                for (int i = 0; i < commentArray.length(); i++) {
                                    JSONObject co = (JSONObject) commentArray.get(i);
                                    // si shadows the field for each comment here as well.
                                    SecretItem si = new SecretItem();

                                    if (!co.isNull("nickname")) si.nickname = co.getString("nickname");

                                    si.content = co.getString("body");
                                    si.dateTime = new DateTime(co.getString("created_at"));
                                    si.like = co.getInt("like_count");
                                    si.hate = co.getInt("hate_count");
                                    si.id = co.getString("_id");
                                    addCommentItem(si);
                                }
                            }

                            content.setText(si.content);
                            titleView.setText(si.title);
                            if (si.nickname == null) {
                                description.setText(pref.getString("secret_nickname", null) + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
                            } else {
                                description.setText(si.nickname + " | " + si.dateTime.toString("yyyy-MM-dd a hh:mm") + " | 조회 " + String.valueOf(si.hit));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After a new comment, scrollToBottom is true, so this brings the added
                        // row into view.
                        if (scrollToBottom) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds one comment row from a parsed comment item, wires its like button, and appends it to
     * listView. Each reload calls it once per comment after listView has been cleared.
     */
    private void addCommentItem(SecretItem si) {
        // Inflating with a null parent means the XML root's layout attributes are not applied; the
        // row takes listView's default params when added.
        View v = li.inflate(R.layout.listitem_secret_comment, null);
        final TextView content = (TextView) v.findViewById(R.id.content);
        final TextView description = (TextView) v.findViewById(R.id.description);
        final TextView like = (TextView) v.findViewById(R.id.like);
        final TextView likeBtn = (TextView) v.findViewById(R.id.like_button);

        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // comment clickable.
        content.setAutoLinkMask(Linkify.ALL);
        content.setText(si.content);

        // The time-only form shows only for a comment from today, same day of year and year.
        if (si.dateTime.getDayOfYear() == new DateTime().getDayOfYear()
                && si.dateTime.getYear() == new DateTime().getYear()) {
            // Today's comments show hours, minutes and seconds in the "a hh:mm:ss" pattern; older
            // ones show only "yyyy-MM-dd". Both end with a separator before the like count.
            description.setText(si.nickname + " | " + si.dateTime.toString("a hh:mm:ss") + " | ");
        } else {
            description.setText(si.nickname + " | " + si.dateTime.toString("yyyy-MM-dd") + " | ");
        }

        // Only the like count is shown in the row.
        like.setText(String.valueOf(si.like));
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment id is read from the clicked view's tag at click time. v here is the
                // tapped button, shadowing the row view.
                SecretRestClient.likeComment(pref.getString("secret_token", null), (String) v.getTag(), new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        // A comment like reloads the whole post without scrolling, which rebuilds
                        // every row including this one.
                        refresh(false, false);
                    }
                });
            }
        });
        // The tag can be set after the listener because it is only read when a click happens.
        likeBtn.setTag(si.id);

        // Rows are appended at the end, keeping the server's comment order.
        listView.addView(v);
    }
}
