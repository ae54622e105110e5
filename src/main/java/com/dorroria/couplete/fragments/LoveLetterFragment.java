/*
 * Shows love letters on three pages that a segmented tab control switches between: new letters
 * from the partner in a swipe pager, a received box and a sent box as pull-to-refresh lists. Each
 * page fetches its letters through ServerRequestHelper.getLoveLetter with its own pair of flags
 * and array key, parses them with ServerResponseParser, and replaces its adapter with a new one. A
 * new letter opens in LoveletterViewActivity only once its seal condition is met: a single tap, a
 * tap countdown kept in SharedPreferences, or a day offset from its date. Opening one removes it
 * from the shared newLetterList and rebuilds the pager. A notification listener, registered in
 * onAttach and removed in onDetach, posts background and new-letter refreshes to the fragment's
 * Handler.
 */
package com.dorroria.couplete.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.LoveletterViewActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveLetterFragment extends Fragment {
    /**
     * Shared by getInstance and newInstance, so both return the most recently created fragment.
     */
    private static LoveLetterFragment instance;

    private Context ctx;

    private View llview;
    private ViewFlipper vf;
    private ImageView coverImageView;
    private SegmentedGroup radioGroupAbove;
    private RadioButton radioButtonNew;
    private LayoutInflater li;
    /**
     * 0 when the stored gender is "male" or missing, 1 otherwise; picks which envelope drawables
     * stand for the user and for the partner.
     */
    private int meIdx = 0;
    private int lastFirstVisibleItem = 0;
    private int lastFirstVisibleItemSent = 0;
    private SharedPreferences pref;

    /**
     * Shared by refreshNewLoveletter and removeLetterItem and passed by reference to
     * LetterPagerAdapter. When the server returns no letters it holds one blank LoveLetter whose
     * null date stands for "nothing yet", so after a load it is never empty.
     */
    private ArrayList<LoveLetter> newLetterList;

    ViewPager newLetterPager;

    LinearLayout placeHolder;
    PullToRefreshListView boxList;
    LetterBoxItemAdapter boxAdapter;

    LinearLayout placeHolderSent;
    PullToRefreshListView boxSentList;
    LetterBoxItemAdapter boxSentAdapter;
    /**
     * Created with the fragment, so posted runnables run on the Looper of the thread that
     * constructed it; async callbacks post UI work through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Caches a box row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class LetterViewHoler{
        public FrameLayout letterBg;
        public ImageView icon;
        public TextView date;
    }
    /**
     * Creates the fragment lazily on first call and returns the same object afterwards until
     * newInstance replaces it.
     */
    public static LoveLetterFragment getInstance() {
        if (instance == null){
            instance = LoveLetterFragment.newInstance();
        }
        return instance;
    }

    /**
     * Every call replaces the shared instance, so a later getInstance returns this newest
     * fragment.
     */
    public static LoveLetterFragment newInstance() {
        instance = new LoveLetterFragment();

        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume because the blurred cover may have changed while the fragment
        // was hidden.
        setBackgroundImage();

        // Fetches only when nothing is loaded yet. After a load the list holds at least the
        // placeholder, so later resumes skip this; new letters then come through the tab or the
        // notification listener.
        if (newLetterList == null || newLetterList.isEmpty())
            refreshNewLoveletter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ctx = getActivity();
        pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
        // A missing "gender" preference defaults to "male", giving meIdx 0.
        if (pref.getString("gender", "male").equals("male")) {
            meIdx = 0;
        } else {
            meIdx = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        llview = inflater.inflate(R.layout.fragment_loveletter, container, false);
        // Kept for wireWidgets and for LetterPagerAdapter.instantiateItem, which inflates pages
        // with it.
        li = inflater;
        wireWidgets();
        return llview;
    }

    private void wireWidgets() {
        // The three pages are added to the flipper in this order, so child indexes 0, 1 and 2
        // match the setDisplayedChild calls in the tab listener.
        View llViewNew = li.inflate(R.layout.fragment_loveletter_new, null);
        View llViewBox = li.inflate(R.layout.fragment_loveletter_box, null);
        View llViewBoxSent = li.inflate(R.layout.fragment_loveletter_box_sent, null);

        vf = (ViewFlipper) llview.findViewById(R.id.loveletter_flipper);
        vf.addView(llViewNew);
        vf.addView(llViewBox);
        vf.addView(llViewBoxSent);

        coverImageView = (ImageView) llview.findViewById(R.id.loveletter_background);

        radioGroupAbove = (SegmentedGroup) llview.findViewById(R.id.loveletter_radiogroup);
        radioButtonNew = (RadioButton) llview.findViewById(R.id.loveletter_radio_new);

            radioGroupAbove.setTintColor(getResources().getColor(R.color.theme));
        // Each tab selection both shows its page and fetches that page's data again, so switching
        // tabs always reloads.
        radioGroupAbove.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.loveletter_radio_new:
                        vf.setDisplayedChild(0);
                        refreshNewLoveletter();
                        break;

                    case R.id.loveletter_radio_box:
                        vf.setDisplayedChild(1);
                        refreshLetterbox();
                        break;
                    case R.id.loveletter_radio_box_sent:
                        vf.setDisplayedChild(2);
                        refreshLetterboxSent();
                        break;
                    default:
                        break;
                }
            }
        });

        newLetterPager = (ViewPager) llViewNew.findViewById(R.id.loveletter_new_pager);

        placeHolder = (LinearLayout) llViewBox.findViewById(R.id.loveletter_box_placeholder);
        boxList = (PullToRefreshListView) llViewBox.findViewById(R.id.loveletter_box_list);
        // A pull runs the same fetch as the tab; the response handler calls onRefreshComplete to
        // stop the spinner.
        boxList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshLetterbox();
            }
        });

        placeHolderSent = (LinearLayout) llViewBoxSent.findViewById(R.id.loveletter_box_placeholder_sent);
        boxSentList = (PullToRefreshListView) llViewBoxSent.findViewById(R.id.loveletter_box_list_sent);
        boxSentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshLetterboxSent();
            }
        });

        ((BaseActivity)ctx).attachFAB(boxList.getRefreshableView());
        ((BaseActivity)ctx).attachFAB(boxSentList.getRefreshableView());
    }

    /**
     * Loads the received box with flags (false, true) and reads the "partner" array. Each
     * successful load builds a new adapter; a null or empty result hides the list and shows the
     * placeholder. It also runs after a letter is deleted from this box.
     */
    public void refreshLetterbox(){
        ServerRequestHelper.getLoveLetter(false, true, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;
                // Runs before the error check so the pull spinner stops even when the response
                // reports an error.
                boxList.onRefreshComplete();
                // Proceeds only when Utils.checkError returns false; otherwise the views keep
                // their previous state.
                if (!Utils.checkError(ctx, res)){
                    try {
                        ArrayList<LoveLetter> letterList = ServerResponseParser.parseLoveletters(false,res.getJSONArray("partner"));
                        if (letterList != null && letterList.size()!=0){
                            boxList.setVisibility(View.VISIBLE);
                            placeHolder.setVisibility(View.GONE);
                            boxAdapter = new LetterBoxItemAdapter(ctx, letterList);
                            boxList.setAdapter(boxAdapter);
                            boxList.onRefreshComplete();
                        } else {
                            boxList.setVisibility(View.GONE);
                            placeHolder.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same steps as refreshLetterbox, but with flags (true, false), the "user" array, and true
     * passed to the parser.
     */
    public void refreshLetterboxSent(){
        ServerRequestHelper.getLoveLetter(true, false, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;
                boxSentList.onRefreshComplete();
                if (!Utils.checkError(ctx, res)){
                    try {
                        ArrayList<LoveLetter> letterList = ServerResponseParser.parseLoveletters(true,res.getJSONArray("user"));
                        if (letterList != null && letterList.size()!=0){
                            boxSentList.setVisibility(View.VISIBLE);
                            placeHolderSent.setVisibility(View.GONE);
                            boxSentAdapter = new LetterBoxItemAdapter(ctx, letterList);
                            boxSentList.setAdapter(boxSentAdapter);
                            boxSentList.onRefreshComplete();
                        } else {
                            boxSentList.setVisibility(View.GONE);
                            placeHolderSent.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Requests the blurred cover image from AppCache and applies it through mHandler. The isAdded
     * check drops the result if the fragment has left its activity in the meantime. A null or
     * recycled bitmap cannot be drawn, so the default theme background is used instead.
     */
    private void setBackgroundImage() {
        AppCache.getInstance().getBlurredCoverImageAsync(new Callback<Bitmap>() {
            @Override
            public void callback(final Bitmap object) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && coverImageView != null) {
                            if (object != null && !object.isRecycled())
                                coverImageView.setImageDrawable(new BitmapDrawable(getResources(), object));
                            else
                                coverImageView.setImageResource(R.drawable.bg_theme_default);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads unopened letters with flags (false, false) from the "partner" array. Unlike the box
     * refreshes it checks isAdded, since it can also run from a notification. With letters, the
     * tab label gets a count, e.g. three letters give the tab text followed by "(3)". With none,
     * one blank letter is added so the pager shows a single "preparing" page. Either way a new
     * LetterPagerAdapter replaces the old one.
     */
    public void refreshNewLoveletter(){
        ServerRequestHelper.getLoveLetter(false, false, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;
                if (isAdded() && !Utils.checkError(ctx, res)){
                    try {
                        // If parsing throws, newLetterList keeps whatever it held before this
                        // response.
                        newLetterList = ServerResponseParser.parseLoveletters(false, res.getJSONArray("partner"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (newLetterList != null && newLetterList.size()!=0) {
                        try{
                            // Any exception from reading the label string or setting it is only
                            // logged.
                            radioButtonNew.setText(getText(R.string.loveletter_tab_new)
                                + "(" + newLetterList.size() + ")" );
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    else {
                        // The parser may yield null, so a list is created before the placeholder
                        // is added.
                        if (newLetterList == null)
                            newLetterList = new ArrayList<LoveLetter>();
                        // An empty letter shows the "preparing" placeholder page
                        LoveLetter letter = new LoveLetter();
                        newLetterList.add(letter);
                        try{
                            radioButtonNew.setText(getText(R.string.loveletter_tab_new));
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // A new adapter also rebuilds tapCount, which reloads remaining taps from
                    // preferences.
                    LetterPagerAdapter lpa = new LetterPagerAdapter(newLetterList);
                    newLetterPager.setAdapter(lpa);
                }
            }
        });
    }

    /**
     * Backs both box lists. Tapping a row opens the letter in LoveletterViewActivity;
     * long-pressing a letter that is not the user's own offers to delete it.
     */
    private class LetterBoxItemAdapter extends BaseAdapter {
        /**
         * Receives the fragment's context from its caller and hides the fragment's field of the
         * same name inside this class.
         */
        private Context ctx;
        private ArrayList<LoveLetter> lettertList;
        private DisplayImageOptions options;
        private ImageLoader imageloader;
        private Vibrator vibrator;

        public LetterBoxItemAdapter(Context c, ArrayList<LoveLetter> list) {
            ctx = c;
            lettertList = list;
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Icons are cached in memory and on disk; an empty URI shows the mood0 drawable.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .showImageForEmptyUri(R.drawable.mood0)
                    .build();
            imageloader = ImageLoader.getInstance();
        }

        public int getCount() {
            // A null list gives zero rows rather than an exception.
            return lettertList != null ? lettertList.size() : 0;
        }

        public Object getItem(int position) {
                return lettertList != null ? lettertList.get(position) : null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View v = convertView;

            LetterViewHoler vh;
            // A row is inflated only when the ListView has none to recycle; the holder stored in
            // its tag is reused afterwards.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.loveletter_box_item, null);

                vh = new LetterViewHoler();
                vh.letterBg = (FrameLayout)v.findViewById(R.id.loveletter_box_item_bg);
                vh.icon = (ImageView)v.findViewById(R.id.loveletter_box_item_icon);
                vh.date = (TextView)v.findViewById(R.id.loveletter_box_item_date);

                v.setTag(vh);
            } else {
                vh = (LetterViewHoler)v.getTag();
            }

            // Box letters are expected to carry a date; it is formatted with the app's semi-long
            // date-time format.
            vh.date.setText(lettertList.get(pos).date.toString(Utils.getSemiLongDateTimeFormatter()));

            final LoveLetter letter = lettertList.get(pos);

            // The envelope shows the sender's gender. With meIdx 0, the user's own letter gets the
            // male opened envelope and a partner's letter the female one; meIdx 1 swaps them.
            if (letter.isMine)
            {
                if (meIdx == 0)
                    vh.letterBg.setBackgroundResource(R.drawable.img_letter_default_opened_m);
                else
                    vh.letterBg.setBackgroundResource(R.drawable.img_letter_default_opened_f);

            } else {
                if (meIdx == 0)
                    vh.letterBg.setBackgroundResource(R.drawable.img_letter_default_opened_f);
                else
                    vh.letterBg.setBackgroundResource(R.drawable.img_letter_default_opened_m);
            }

            // The click listener is set on every bind because recycled rows would otherwise still
            // open the letter they showed before.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Intent it = new Intent(ctx, LoveletterViewActivity.class);
                    // The whole LoveLetter goes into the intent as the "LoveLetter" extra, so the
                    // view activity needs no further server call to show it.
                    it.putExtra("LoveLetter", letter);
                    ctx.startActivity(it);
                    ((Activity)ctx).overridePendingTransition(android.R.anim.fade_in, R.anim.none);

                }
            });

            // Only letters written by the partner can be deleted from here.
            if (!letter.isMine) {
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A 30 ms vibration confirms the long press before the dialog appears.
                        vibrator.vibrate(30);

                        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(ctx);
                        alert_confirm.setMessage(getText(R.string.loveletter_remove_sure)).setCancelable(true).setPositiveButton(getText(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes on the server by letter id; on success it shows
                                        // a toast and reloads the received box, which replaces
                                        // this adapter.
                                        ServerRequestHelper.removeLoveLetter(letter.id, new ServerResponseHandler() {
                                            @Override
                                            public void handleResponse(Object response) {
                                                JSONObject res = (JSONObject) response;
                                                if (!Utils.checkError(ctx, res)){
                                                    Toast.makeText(ctx, ctx.getText(R.string.loveletter_removed), Toast.LENGTH_SHORT).show();
                                                    refreshLetterbox();
                                                }

                                            }
                                        });
                                    }
                                }).setNegativeButton(getText(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    // "No" does nothing more; the dialog closes itself when a
                                    // button is pressed.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog alert = alert_confirm.create();

                        alert.show();
                        // Returning true consumes the long press so the row's click does not also
                        // open the letter.
                        return true;
                    }
                });
            }

            // Any exception here, such as from an icon lookup that finds nothing, is logged
            // locally and through Utils.LOG_REMOTE, and the row is still returned.
            try {
                imageloader.displayImage(StateIconCache.getInstance().getLoveletterStateIconById(letter.icon).iconUrl, vh.icon, options);
            } catch (Exception e){
                e.printStackTrace();
                Utils.LOG_REMOTE(e);
            }

            return v;

        }
    }
    /**
     * Builds one page per entry of newLetterList. Each page shows the envelope and a seal whose
     * behaviour depends on the letter type.
     */
    private class LetterPagerAdapter extends PagerAdapter{
        /**
         * Maps letter id to remaining taps for TYPE_TAP letters and is written through to the
         * "letter_<id>" preference.
         */
        private HashMap<String, Integer> tapCount;
        private ImageLoader imageLoader;
        private DisplayImageOptions options;
        private Vibrator vibrator;

        private ArrayList<LoveLetter> letters = null;
        public LetterPagerAdapter(ArrayList<LoveLetter> data){
            letters = data;
            tapCount = new HashMap<String, Integer>();
            imageLoader = ImageLoader.getInstance();
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .showImageForEmptyUri(R.drawable.mood0)
                    .build();
        }
        @Override
        public int getCount() {
            // Never zero after a refresh or removal, since both add a placeholder to an empty
            // list.
            return letters.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // A new view is inflated for every page with no recycling; destroyItem detaches it
            // again.
            View v = li.inflate(R.layout.loveletter_new_item, null);
            TextView title = (TextView) v.findViewById(R.id.loveletter_new_item_title);
            final TextView description = (TextView) v.findViewById(R.id.loveletter_new_item_description);
            ImageView envelope = (ImageView) v.findViewById(R.id.loveletter_new_item_envelope);
            ImageView seal = (ImageView) v.findViewById(R.id.loveletter_new_item_seal);
            ImageView icon = (ImageView) v.findViewById(R.id.loveletter_new_item_icon);

            final LoveLetter letter = letters.get(position);
            // A null date marks the placeholder added when no letters exist.
            if (letter.date == null) {
                title.setText(getText(R.string.loveletter_preparing));
                description.setText(R.string.loveletter_preparing_2);
                envelope.setImageResource(R.drawable.img_letter_none);
                icon.setVisibility(View.GONE);
            } else {
                // Falls back to a generic string when no partner nickname is stored.
                title.setText("From " + pref.getString("partner_nickname", getText(R.string.loveletter_the_one).toString())
                        + "\n" + letter.date.toString(Utils.getSemiLongDateTimeFormatter()));

                // The closed envelope shows the partner's gender: female when meIdx is 0, male
                // otherwise.
                if (meIdx == 0)
                    envelope.setImageResource(R.drawable.img_letter_default_closed_f);
                else
                    envelope.setImageResource(R.drawable.img_letter_default_closed_m);

                switch (letter.type) {
                    case LoveLetter.TYPE_NONE:
                        description.setText(getText(R.string.loveletter_open));
                        seal.setImageResource(R.drawable.ic_stk_default);

                        // A plain letter opens on the first tap of its seal.
                        seal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Removing first also rebuilds the pager, so on return the opened
                                // letter is gone.
                                removeLetterItem(position);
                                Intent it = new Intent(ctx, LoveletterViewActivity.class);
                                it.putExtra("LoveLetter", letter);
                                ctx.startActivity(it);
                                ((Activity)ctx).overridePendingTransition(android.R.anim.fade_in, R.anim.none);
                            }
                        });
                        break;

                    case LoveLetter.TYPE_TAP:
                        // Restores the saved countdown; -1 means no saved progress, so it starts
                        // from conditionTap. For example, with conditionTap 5 and two earlier taps
                        // the preference holds 3 and the page shows 3.
                        tapCount.put(letter.id, pref.getInt("letter_" + letter.id, -1));
                        if (tapCount.get(letter.id) == null || tapCount.get(letter.id) == -1)
                            tapCount.put(letter.id, letter.conditionTap);

                        description.setText(getText(R.string.loveletter_tap_description_1) + " " + String.valueOf(tapCount.get(letter.id)) + " " + getText(R.string.loveletter_tap_description_2));
                        seal.setImageResource(R.drawable.ic_seal_touch);
                        seal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (vibrator == null)
                                    vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(30);

                                // Each tap lowers the count by one and saves it, so leaving and
                                // coming back resumes the countdown.
                                tapCount.put(letter.id, tapCount.get(letter.id) - 1);
                                int tapRemains =  tapCount.get(letter.id);

                                description.setText(getText(R.string.loveletter_tap_description_1) + " " + String.valueOf(tapRemains) + " " + getText(R.string.loveletter_tap_description_2));

                                pref.edit().putInt("letter_" + letter.id, tapRemains).apply();

                                // When the count reaches 0 the saved key is removed and the letter
                                // opens, as for a plain letter.
                                if (tapRemains <= 0) {
                                    pref.edit().remove("letter_" + letter.id).apply();
                                    removeLetterItem(position);
                                    Intent it = new Intent(ctx, LoveletterViewActivity.class);
                                    it.putExtra("LoveLetter", letter);
                                    ctx.startActivity(it);
                                    ((Activity)ctx).overridePendingTransition(android.R.anim.fade_in, R.anim.none);
                                }
                            }
                        });
                        break;

                    case LoveLetter.TYPE_TIME:
                        // The unlock day is the letter's date plus conditionDay days.
                        description.setText(getText(R.string.loveletter_time_description_1) + " "
                                + letter.date.plusDays(letter.conditionDay).toString(Utils.getSemiLongDateTimeFormatter()) + "\n"
                                + getText(R.string.loveletter_time_description_2));
                        seal.setImageResource(R.drawable.ic_seal_time);
                        seal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Compares now with midnight at the start of the unlock day. A
                                // letter dated day 10 at 15:00 with conditionDay 2 opens at any
                                // time after 00:00 on day 12, even though the text shows 15:00.
                                // Before that, tapping repeats the unlock date in a toast.
                                if ((new DateTime()).compareTo(letter.date.plusDays(letter.conditionDay).withHourOfDay(0).withMinuteOfHour(0)) > 0)
                                {
                                    removeLetterItem(position);
                                    Intent it = new Intent(ctx, LoveletterViewActivity.class);
                                    it.putExtra("LoveLetter", letter);
                                    ctx.startActivity(it);
                                    ((Activity)ctx).overridePendingTransition(android.R.anim.fade_in, R.anim.none);
                                } else
                                {
                                    Toast.makeText(ctx, getText(R.string.loveletter_time_description_1) + " "
                                            + letter.date.plusDays(letter.conditionDay).toString(Utils.getSemiLongDateTimeFormatter()) + "\n"
                                            + getText(R.string.loveletter_time_description_2),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        break;
                    // Location letters get the time seal image and only show the need_to_update
                    // toast; they cannot be opened here.
                    case LoveLetter.TYPE_LOCATION:
                        seal.setImageResource(R.drawable.ic_seal_time);
                        seal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(ctx, R.string.need_to_update, Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    // Unrecognised types behave like location letters, but with the default seal
                    // image.
                    default:
                        seal.setImageResource(R.drawable.ic_stk_default);
                        seal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(ctx, R.string.need_to_update, Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                }

                // If no icon is found for the letter, the icon view is left without an image;
                // loading errors are ignored.
                StateIcon stateIcon = StateIconCache.getInstance().getLoveletterStateIconById(letter.icon);
                if (stateIcon != null)
                {
                    try {
                        imageLoader.displayImage(StateIconCache.getInstance().getLoveletterStateIconById(letter.icon).iconUrl, icon, options);
                    } catch (Exception e){
                    }
                }
            }

            // The -1 values are MATCH_PARENT for width and height, so each page fills the pager.
            container.addView(v, -1, -1);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pairs with instantiateItem: the view added there is the object removed here.
            container.removeView((View)object);
        }

        /**
         * Removes the entry at position from the shared newLetterList and re-adds the placeholder
         * if it was the last one. It then updates the tab count (two letters with one opened give
         * "(1)") and installs a fresh adapter so the pager rebuilds. Any exception is swallowed
         * and the list stays as it was.
         */
        public void removeLetterItem(int position){
            try {
                newLetterList.remove(position);
                if (newLetterList.size() == 0) {
                    newLetterList.add(new LoveLetter());
                    radioButtonNew.setText(getText(R.string.loveletter_tab_new));
                }
                else {
                    radioButtonNew.setText(getText(R.string.loveletter_tab_new)
                            + "(" + newLetterList.size() + ")" );
                }

                newLetterPager.setAdapter(new LetterPagerAdapter(newLetterList));
            }catch(Exception e){

            }

        }

    }

    /**
     * Both callbacks post to mHandler and act only while the fragment is added. A profile update
     * reloads the background; an added letter triggers a full reload of new letters rather than
     * inserting the passed letter.
     */
    private OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onProfileUpdated() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        setBackgroundImage();
                }
            });
        }

        @Override
        public void onLoveletterAdded(LoveLetter loveLetter) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        refreshNewLoveletter();
                }
            });
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered on attach and removed on detach, so notifications reach this fragment only
        // while it belongs to an activity.
        NotificationHandler.addOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }
 }
