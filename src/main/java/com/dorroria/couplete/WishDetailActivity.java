/*
 * Shows one wish passed in through the launching intent: its image, title, description, category
 * badge, counters and action buttons, and, for place wishes, reviews fetched from Foursquare.
 * onCreate does all the work in one pass. It reads the wish, binds the views, then wires listeners
 * whose behaviour depends on whether the wish is stored, whether it is done, its type and its
 * detail link. Later steps overwrite earlier ones, so their order matters: the link check after
 * the type switch hides buttons the switch made visible. Venue data fetched for places is written
 * back into the same wish object, which the map button reads on each click. The edit menu and the
 * back key both start another activity and finish this one.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.Review;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;

import java.net.URLDecoder;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * All state is set in onCreate from the intent; nothing is read from savedInstanceState, so a
 * recreated activity rebuilds everything from the intent extras.
 */
public class WishDetailActivity extends AppCompatActivity {
    private TextView                 title, description, reviewHeader;
    private TextView                 countAdd, countRating, countReview;
    private TextView                 addText, purchaseText;
    private Typeface                 typeface;
    private Context                  ctx;
    /**
     * The wish on display, read from the "Wish" extra. onCreate finishes at once when it is
     * absent, so every listener can rely on it being non-null.
     */
    private Wish                     wish;
    /**
     * True when the caller passed "Stored". It turns the add button into a completion action,
     * hides the counters and enables the edit menu.
     */
    private boolean                  isStoredWish = false;

    private ImageView                image, icon;
    private LinearLayout             purchaseButton, addButton;
    private LinearLayout             naverButton, daumButton, mapButton;
    private LinearLayout             countLayout;
    private LinearLayout             reviewLayout;
    private View                     buttonMargin;
    private ProgressBar              reviewLoading;

    private ImageLoader              imageLoader;
    private DisplayImageOptions      options;
    /**
     * Preferences file from which the Foursquare client credentials are read, with fixed fallbacks
     * when the keys are unset.
     */
    private SharedPreferences        pref;
    private LayoutInflater           li;

    /**
     * Assigned only when the edit menu is inflated for a stored wish; otherwise it stays null.
     */
    private MenuItem                 settingButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ctx = this;
        setContentView(R.layout.wish_detail);

        imageLoader = ImageLoader.getInstance();
        
        // Images are decoded to the view's exact size in RGB_565 and cached in memory only, not on
        // disk. A null or empty URI shows the placeholder drawable.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .showImageOnLoading(R.drawable.ic_chat_sticker_loading)
                .showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
                .build();

        pref = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
        li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        
        // Font loaded from the app assets and applied only to the three counter text views.
        typeface = Typeface.createFromAsset(getAssets() , "banda_regular.otf");
        
        Intent it = getIntent();
        if (it != null) {            
            wish = (Wish) it.getSerializableExtra("Wish");
            // Defaults to false when the extra is missing, so a wish opened from a list is treated
            // as not yet stored.
            isStoredWish = it.getBooleanExtra("Stored", false);
        }

        // finish() does not stop onCreate from running on, which is why every later step sits in
        // the else branch.
        if (wish == null) {
            finish();
        } else {
            this.image = (ImageView) findViewById(R.id.wish_detail_image);
            this.title = (TextView) findViewById(R.id.wish_detail_title);
            this.description = (TextView) findViewById(R.id.wish_detail_description);
            this.icon = (ImageView) findViewById(R.id.wish_detail_category_icon);
            this.purchaseButton = (LinearLayout) findViewById(R.id.wish_detail_button_purchase);
            this.buttonMargin = findViewById(R.id.wish_detail_button_margin);
            this.addButton = (LinearLayout) findViewById(R.id.wish_detail_button_add);
            this.reviewLayout = (LinearLayout) findViewById(R.id.wish_detail_review_container);
            this.reviewLoading = (ProgressBar) findViewById(R.id.wish_detail_review_loading);
            this.reviewHeader = (TextView) findViewById(R.id.wish_detail_review_header);
            this.naverButton = (LinearLayout) findViewById(R.id.wish_detail_button_naver);
            this.daumButton = (LinearLayout) findViewById(R.id.wish_detail_button_daum);
            this.mapButton = (LinearLayout) findViewById(R.id.wish_detail_button_map);
            this.countAdd = (TextView) findViewById(R.id.wish_detail_count_add);
            this.countReview = (TextView) findViewById(R.id.wish_detail_count_review);
            this.countRating = (TextView) findViewById(R.id.wish_detail_count_rating);
            this.countLayout = (LinearLayout) findViewById(R.id.wish_detail_count_layout);
            this.addText = (TextView) findViewById(R.id.wish_detail_button_add_text);
            this.purchaseText = (TextView) findViewById(R.id.wish_detail_button_purchase_text);
            
            // Values starting with "http" are loaded as given. Any other non-null value is a key
            // that ImageUrlCache turns into a URL. With no image at all, the placeholder is set
            // directly.
            if (wish.imgOriginal != null && wish.imgOriginal.startsWith("http")) {
                imageLoader.displayImage(wish.imgOriginal, image, options);
            } else {
                if (wish.imgOriginal != null) {
                    imageLoader.displayImage(ImageUrlCache.getInstance().getImageUrl(wish.imgOriginal), image, options);
                } else {
                    this.image.setImageResource(R.drawable.bg_wish_detail_placeholder);
                }
            }
            
            FlurryAgent.logEvent("WISH_CLICK");

            // Each opening parenthesis starts a new line, so "Cafe Moon (Seoul)" shows as "Cafe
            // Moon " above "(Seoul)".
            if (wish.title.contains("(")) {
                title.setText(wish.title.replace("(", "\n("));
            } else {
                title.setText(wish.title);
            }
            
            // A description that begins with the wish_starts_with text is skipped, and the view
            // keeps whatever the layout holds.
            if (wish.description != null && !wish.description.startsWith(getText(R.string.wish_starts_with).toString())) {
                description.setText(wish.description);
            }
            
            // Default action: add this wish through the server. The loading dialog is dismissed on
            // both outcomes. Utils.checkError returns true for an error response; only on success
            // does a toast confirm the add and the screen close.
            addButton. setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final LoadingDialog pd = new LoadingDialog(ctx);
                    pd.setMessage(ctx.getText(R.string.wish_adding));
                    pd.show();

                    ServerRequestHelper.addWish(wish, true, new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object response) {
                            JSONObject res = (JSONObject)response;
                            
                            if (Utils.checkError(ctx, res)) {
                                pd.dismiss();
                            } else {
                                pd.dismiss();
                                
                                Toast.makeText(ctx, ctx.getText(R.string.wish_added), Toast.LENGTH_SHORT).show();
                                
                                finish();
                            }
                        }
                    });
                }
            });
            
            // Stored wishes replace the default listener. An unfinished wish turns the button into
            // a completion action. A finished wish loses the add button, and the purchase button
            // takes the full width at 50dp.
            if (isStoredWish) {
                if (!wish.isDone) {
                    addText.setText(R.string.wish_succex);

                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is set on the in-memory wish before the request is sent.
                            // The screen closes only when checkError reports no error.
                            wish.isDone = true;
                            
                            ServerRequestHelper.setWish(wish, new ServerResponseHandler() {
                                @Override
                                public void handleResponse(Object response) {
                                    JSONObject res = (JSONObject)response;
                                    
                                    if (!Utils.checkError(ctx, res)) {
                                        finish();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    addButton.setVisibility(View.GONE);
                    purchaseButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(50)));
                }
                
                // Counters are hidden for every stored wish, finished or not.
                countLayout.setVisibility(View.GONE);
            }
            
            this.countAdd.setTypeface(typeface);
            this.countReview.setTypeface(typeface);
            this.countRating.setTypeface(typeface);

            // The add count is shown doubled and is abbreviated with K only when the doubled value
            // exceeds 10000. A count of 6000 gives 12000, which is divided by 1000 and shown as
            // 12K. A count of 5000 gives exactly 10000 and is shown in full.
            if ((wish.count * 2) > 10000) {
                this.countAdd.setText(String.valueOf((wish.count * 2) / 1000) + "K");
            } else {
                this.countAdd.setText(String.valueOf(wish.count * 2));
            }

            // Types 0 to 3 set the category badge and turn the purchase button into a "more" link;
            // only type 0 also shows the map button. Any other type value keeps the layout's
            // defaults for all of these.
            switch (wish.type) {
            case 0:
                icon.setImageResource(R.drawable.img_wish_badge_category_place);

                purchaseButton.setVisibility(View.VISIBLE);
                purchaseText.setText(getText(R.string.wish_more));
                mapButton.setVisibility(View.VISIBLE);
                buttonMargin.setVisibility(View.VISIBLE);

                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens when the wish has no link. Otherwise each click logs an
                        // event before opening the link.
                        if (wish.detailLink != null) {
                            FlurryAgent.logEvent("WISH_LINK_CLICK");

                            Intent it = new Intent(Intent.ACTION_VIEW);
                            try {
                                // A bare link is a Foursquare venue id
                                if (!wish.detailLink.startsWith("http")) {
                                    it.setData(Uri.parse("https://foursquare.com/v/" + wish.detailLink));
                                } else if (wish.detailLink.startsWith("http://") || wish.detailLink.startsWith("https://")) {
                                    it.setData(Uri.parse(wish.detailLink));
                                } else {
                                    it.setData(Uri.parse(URLDecoder.decode(wish.detailLink, "UTF-8")));
                                }
                                
                                ctx.startActivity(it);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                break;
            case 1:
                icon.setImageResource(R.drawable.img_wish_badge_category_movie);
                
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseText.setText(getText(R.string.wish_more));
                buttonMargin.setVisibility(View.VISIBLE);
                 
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wish.detailLink != null) {
                            FlurryAgent.logEvent("WISH_LINK_CLICK");

                            Intent it = new Intent(Intent.ACTION_VIEW);
                            try {
                                if (wish.detailLink.startsWith("http://") || wish.detailLink.startsWith("https://")) {
                                    it.setData(Uri.parse(wish.detailLink));
                                } else {
                                    it.setData(Uri.parse(URLDecoder.decode(wish.detailLink, "UTF-8")));
                                }
                                
                                startActivity(it);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                
                // Movie ratings are halved for display: 8.6 shows as 4.30. String.format uses the
                // default locale, so the decimal separator may be a comma. A zero rating leaves
                // the layout text in place.
                if (wish.rating != 0) {
                    countRating.setText(String.format("%.2f", wish.rating / 2));
                }
                break;
            case 2:
                icon.setImageResource(R.drawable.img_wish_badge_category_shop);
                
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseText.setText(getText(R.string.wish_more));
                buttonMargin.setVisibility(View.VISIBLE);
                 
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wish.detailLink != null) {
                            FlurryAgent.logEvent("WISH_LINK_CLICK");

                            Intent it = new Intent(Intent.ACTION_VIEW);
                            try {
                                // Same link handling as for movies; only the badge differs.
                                if (wish.detailLink.startsWith("http://") || wish.detailLink.startsWith("https://")) {
                                    it.setData(Uri.parse(wish.detailLink));
                                } else {
                                    it.setData(Uri.parse(URLDecoder.decode(wish.detailLink, "UTF-8")));
                                }
                                
                                startActivity(it);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                break;
            case 3:
                icon.setImageResource(R.drawable.img_wish_badge_category_affection);
                
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseText.setText(getText(R.string.wish_more));
                buttonMargin.setVisibility(View.VISIBLE);
                 
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wish.detailLink != null) {
                            FlurryAgent.logEvent("WISH_LINK_CLICK");

                            Intent it = new Intent(Intent.ACTION_VIEW);
                            try {
                                // Same link handling as for movies and shops.
                                if (wish.detailLink.startsWith("http://") || wish.detailLink.startsWith("https://")) {
                                    it.setData(Uri.parse(wish.detailLink));
                                } else {
                                    it.setData(Uri.parse(URLDecoder.decode(wish.detailLink, "UTF-8")));
                                }
                                
                                startActivity(it);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
            }
            
            if (wish.detailLink == null || wish.detailLink.isEmpty() || wish.detailLink.equals("http://")) {
                purchaseButton.setVisibility(View.GONE);
                buttonMargin.setVisibility(View.GONE);
                addButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(50)));
            }

            naverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    
                    try {
                        // Spaces become plus signs, and everything from the first parenthesis on
                        // is cut: "Cafe Moon (Seoul)" becomes "Cafe+Moon+".
                        String query = wish.title.replace(" ", "+");
                        
                        if (query.contains("(")) {
                            query = query.substring(0,query.indexOf("("));
                        }
                        
                        it.setData(Uri.parse("http://m.search.naver.com/search.naver?where=m_blog&query=" + query));
                        startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
            daumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    
                    try {
                        // Builds the query the same way as the Naver button, then sends it to
                        // Daum's blog search.
                        String query = wish.title.replace(" ", "+");
                        
                        if (query.contains("(")) {
                            query = query.substring(0,query.indexOf("("));
                        }
                        
                        it.setData(Uri.parse("http://search.daum.net/search?w=blog&f=section&SA=tistory&lpp=10&nil_profile=vsearch&nil_src=tistory&q=" + query));
                        startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;

                    try {
                        // When both coordinates are non-zero, the map opens at that point.
                        // Otherwise the title is added as a query so the map app can look the
                        // place up by name. A click made after the venue details arrive uses the
                        // fetched coordinates.
                        if (wish.latitude != 0 && wish.longitude != 0) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + wish.latitude + "," + wish.longitude));
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + wish.latitude + "," + wish.longitude + "?q=" + wish.title));
                        }

                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Only place wishes fetch venue details. detailLink is passed as the venue id,
            // together with the client credentials from preferences and the device language code.
            if (wish.type == Wish.WISH_TYPE_PLACE) {
                reviewLoading.setVisibility(View.VISIBLE);
                ServerRequestHelper.foursquareVenueDetails(wish.detailLink, pref.getString("api_foursquare_client_id", "YOUR_FOURSQUARE_CLIENT_ID"), pref.getString("api_foursquare_client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET"), Locale.getDefault().getLanguage(), new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        View v;
                        TextView body, name, date;
                        ImageView icon;

                        JSONObject res = (JSONObject)response;
                        
                        // The spinner is hidden before parsing, so it also disappears when the
                        // response yields no venue.
                        reviewLoading.setVisibility(View.GONE);
                        
                        // A null parse result leaves the rest of the screen unchanged.
                        Wish wishOne = ServerResponseParser.parseFoursquareVenue(res);
                        if (wishOne != null) {
                            // Copied onto the shared wish so that later map clicks use the venue
                            // coordinates.
                            wish.latitude = wishOne.latitude;
                            wish.longitude = wishOne.longitude;
                            wish.reviewList = wishOne.reviewList;

                            wish.count = wishOne.count;
                            wish.rating = wishOne.rating;
                            
                            // Venue ratings are shown as parsed, without the halving applied to
                            // movies.
                            if (wish.rating != 0) {
                                countRating.setText(String.format("%.2f", wish.rating));
                            }

                            if (wish.reviewList != null && wish.reviewList.size() != 0) {
                                countReview.setText(String.valueOf(wish.reviewList.size()));
                                
                                reviewLayout.setVisibility(View.VISIBLE);
                                // The review count is prepended to the header's existing text, so
                                // a header reading " reviews" becomes "3 reviews" for three
                                // reviews.
                                reviewHeader.setText(wish.reviewList.size() + reviewHeader.getText().toString());
                                
                                for(int i=0; i < wish.reviewList.size(); i++) {
                                    // Inflated without a parent, then appended to the container in
                                    // list order.
                                    v = li.inflate(R.layout.review_item, null);
                                    icon = (ImageView) v.findViewById(R.id.comment_item_icon);
                                    body = (TextView) v.findViewById(R.id.comment_item_content);
                                    name = (TextView) v.findViewById(R.id.comment_item_username);
                                    date = (TextView) v.findViewById(R.id.comment_item_date);
                                    
                                    Review rv = wish.reviewList.get(i);
                                    name.setText(rv.nickname);
                                    body.setText(rv.body);
                                    icon.setImageResource(R.drawable.ic_wish_review_thumb_4s);
                                    
                                    // A review without a date keeps the layout's date text.
                                    if (rv.date != null) {
                                        int thisYear = new DateTime().getYear();
                                        int year = rv.date.getYear();
                                        
                                        // Reviews from this year are shown without the year
                                        if (thisYear == year) {
                                            if (Locale.getDefault().getLanguage().equals("ko")) {
                                                date.setText(rv.date.toString("MM/dd"));
                                            } else {
                                                // Takes the locale's short date pattern and strips
                                                // the year token together with its separator, so
                                                // "M/d/yy" becomes "M/d". The time is then appended
                                                // as HH:mm.
                                                String pattern = DateTimeFormat.patternForStyle("S-", Locale.getDefault())
                                                        .replace("/yy", "")
                                                        .replace("yy.", "")
                                                        .replace("yy/", "")
                                                        .replace("yy", "").trim();
                                                
                                                date.setText(rv.date.toString(DateTimeFormat.forPattern(pattern + " HH:mm")));
                                            }
                                        } else {
                                            // Korean uses fixed patterns, with the year only for
                                            // past years.
                                            if (Locale.getDefault().getLanguage().equals("ko")) {
                                                date.setText(rv.date.toString("yyyy/MM/dd"));
                                            } else {
                                                // For other years, two-digit years are widened, so
                                                // "M/d/yy" becomes "M/d/yyyy" before the time is
                                                // appended.
                                                String pattern = DateTimeFormat.patternForStyle("S-", Locale.getDefault())
                                                        .replace("yy", "yyyy");
                                                
                                                date.setText(rv.date.toString(DateTimeFormat.forPattern(pattern + " HH:mm")));
                                            }
                                        }
                                        
                                    }
                                    
                                    reviewLayout.addView(v);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Records the current time as the last unlock time before leaving. BaseActivity is started
        // with CLEAR_TOP, so activities above an existing BaseActivity in the task are removed,
        // and then this screen finishes.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        
        Intent it = new Intent(this, BaseActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        
        finish();
    }
    
    @Override
    protected void onDestroy() {
        // Recycles the resources held by the whole view tree and requests garbage collection
        // before the base class tears down.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only stored wishes get the edit menu; for other wishes the menu is left empty.
        if (isStoredWish) {
            getMenuInflater().inflate(R.menu.wish_detail, menu);
            settingButton = menu.findItem(R.id.action_settings);
        }

        return super.onPrepareOptionsMenu(menu);
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Editing hands the wish to WishAddActivity in edit mode, fades it in and finishes this
        // screen. Any other item goes to the base class.
        case R.id.action_settings:
            Intent it = new Intent(this, WishAddActivity.class);
            it.putExtra("Wish", wish);
            it.putExtra("Edit", true);
            
            startActivity(it);
            overridePendingTransition(android.R.anim.fade_in, R.anim.none);
            
            finish();
            
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
