/*
 * Runs the form that creates a new wish or edits one passed in as the "Wish" extra, with the
 * "Edit" flag choosing between the two. The text fields, the category context menu, the photo
 * pick-crop-upload chain and suggestion picks all write into the one shared wish field, which the
 * send click posts through ServerRequestHelper.addWish or setWish. A picked photo is cropped to
 * 480x360, resized and uploaded, and handler then stores the returned filename in wish and unlocks
 * the send button. The title field uses AutoCompleteAdapter, which keeps row 0 as a quick-add row
 * for the typed text and, after a 500 ms pause in typing, fills the rows below from server
 * searches. Back and each successful send go through onBackPressed, which reopens BaseActivity on
 * the wishbox.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.soundcloud.android.crop.Crop;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.MemorySafetyCheckProsessor;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All editing state lives in wish. It starts as the intent's parcel or a fresh Wish, and a picked
 * search suggestion replaces it as a whole object.
 */
public class WishAddActivity extends AppCompatActivity {

    /**
     * These ids serve as context menu item ids and as the values stored in wish.type, so
     * onCreateContextMenu, onContextItemSelected and setCategory all depend on them being 0 to 7;
     * the send click rejects wish.type == -1, which is none of them.
     */
    public static final int CONTEXT_MENU_CATEGORY_PLACE = 0;
    public static final int CONTEXT_MENU_CATEGORY_MOVIE = 1;
    public static final int CONTEXT_MENU_CATEGORY_SHOP = 2;
    public static final int CONTEXT_MENU_CATEGORY_AFFECTION = 3;
    public static final int CONTEXT_MENU_CATEGORY_FOOD = 4;
    public static final int CONTEXT_MENU_CATEGORY_FESTIVAL = 5;
    public static final int CONTEXT_MENU_CATEGORY_TRAVEL = 6;
    public static final int CONTEXT_MENU_CATEGORY_PERFORMANCE = 7;

    /**
     * Read from the "Edit" extra; it picks setWish over addWish on send, pre-fills description,
     * link and photo, and hides the searchable checkbox.
     */
    private boolean isEditMode = false;
    /**
     * Replaced in onCreate by the device's language code; searchShop and searchMovie only send
     * requests when it equals "ko".
     */
    private String locale = "ko";

    private Context ctx;
    private SharedPreferences pref;
    private ParallaxScrollView scrollView;

    private Wish wish;

    private ImageView photo;
    private AutoCompleteTextView title;
    private EditText desc;
    private EditText link;

    private ImageView icon;
    private TextView category;
    private LinearLayout send;
    private CheckBox searchable;
    private TextView sendText;
    private TextView warningText;

    /**
     * Path of the resized image from the last crop; the upload handler deletes this file once the
     * server has returned a filename.
     */
    private String tmpPath;
    /**
     * Receives upload results from Utils.uploadWishImagePublic; it is created in onCreate on the
     * main thread, so handleMessage may touch views directly.
     */
    private Handler handler;

    private AutoCompleteAdapter titleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners and server callbacks below can reach a Context from
        // inside their inner classes.
        ctx = this;

        setContentView(R.layout.wish_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // A failure while setting up the toolbar is only reported to Crashlytics, so the form
        // still opens.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // A language code such as "ko"; it gates the shop and movie searches in
        // AutoCompleteAdapter.
        locale = Locale.getDefault().getLanguage();

        Intent it = getIntent();

        if (it != null) {
            // Either extra may be missing: wish then stays null until wireWidgets creates an empty
            // Wish, and isEditMode stays false.
            wish = it.getParcelableExtra("Wish");
            isEditMode = it.getBooleanExtra("Edit", false);
        }

        // Only the "username" key is read from these preferences, to pick the upload path in
        // onActivityResult.
        pref = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();

                // A message with a "filename" entry counts as a finished upload whatever its what
                // value; otherwise only what == 8 is handled, and other messages are ignored.
                if (bundle != null && bundle.getString("filename") != null) {
                    String filename = bundle.getString("filename");

                    try {
                        if (wish == null) {
                            wish = new Wish();
                        }
                        // The uploaded name is stored as both original and thumbnail, and the send
                        // click posts both fields as they stand.
                        wish.imgOriginal = filename;
                        wish.imgThumb = filename;

                        send.setEnabled(true);
                        sendText.setText(getText(R.string.create));
                        // tmpPath points at the resized local copy made in onActivityResult, which
                        // is not needed once the server holds the image.
                        File file = new File(tmpPath);
                        file.delete();

                    } catch (Exception e) {
                        // The send button is re-enabled here as well, so an error while handling
                        // the result does not leave the form locked.
                        Utils.LOG_REMOTE(e);
                        send.setEnabled(true);
                    }
                } else if (msg.what == 8) {
                    // A failed upload unlocks the form as well.
                    send.setEnabled(true);
                    sendText.setText(getText(R.string.create));
                }
            }
        };

        wireWidgets();
    }

    @Override
    public void onBackPressed() {
        // 마지막 잠금 해제 시간을 갱신하여 앱 잠금이 다시 실행되지 않도록 함
        AppCache.getInstance().setLastUnlockTime(DateTime.now());

        // Back always reopens BaseActivity with the wishbox redirect instead of returning to the previous
        // screen. Both successful send paths go through here too.
        Intent it = new Intent(ctx, BaseActivity.class);
        // BaseActivity reads this extra to pick the fragment it opens on.
        it.putExtra("redirect", BaseActivity.FRAGMENT_WISHBOX);
        startActivity(it);
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);

        // Closing this activity after starting BaseActivity keeps the form off the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        // memory clear
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        // Runs after the view tree's bitmaps have been released by RecycleUtils, asking the VM to
        // reclaim them before the activity is gone.
        System.gc();

        super.onDestroy();
    }

    /**
     * 각종 Component 와 각종 설정을 해준다
     */
    private void wireWidgets() {
        // Every view is looked up before any listener is attached, because the listeners below
        // capture these fields and the final locals.
        scrollView = (ParallaxScrollView) findViewById(R.id.wish_add_scroll);

        FrameLayout photoLayout = (FrameLayout) findViewById(R.id.wish_add_photo_layout);

        photo = (ImageView) findViewById(R.id.wish_add_photo);
        title = (AutoCompleteTextView) findViewById(R.id.wish_add_edit_title);
        desc = (EditText) findViewById(R.id.wish_add_edit_description);
        link = (EditText) findViewById(R.id.wish_add_edit_link);
        category = (TextView) findViewById(R.id.wish_add_edit_category);

        // These four views underline the category, title, description and link fields; each turns
        // theme-colored while its field has focus and story_line-colored when focus leaves.
        final View catLine = findViewById(R.id.wish_add_line_0);
        final View titleLine = findViewById(R.id.wish_add_line_1);
        final View descLine = findViewById(R.id.wish_add_line_2);
        final View linkLine = findViewById(R.id.wish_add_line_3);

        icon = (ImageView) findViewById(R.id.wish_add_edit_category_icon);

        send = (LinearLayout) findViewById(R.id.wish_add_send);
        searchable = (CheckBox) findViewById(R.id.wish_add_checkbox);
        sendText = (TextView) findViewById(R.id.wish_add_send_text);
        warningText = (TextView) findViewById(R.id.wish_add_warning);

        // clear button
        final ImageView titleClear = (ImageView) findViewById(R.id.wish_add_edit_title_clear);
        // Each clear icon empties its field and hides itself; the focus listeners show it again
        // only while its field has focus, and for desc and link only when the field already has
        // text.
        final ImageView descClear = (ImageView) findViewById(R.id.wish_add_edit_description_clear);
        final ImageView linkClear = (ImageView) findViewById(R.id.wish_add_edit_link_clear);

        // Title is focused before its focus listener exists, so its underline is colored by hand
        // here.
        title.requestFocus();
        titleLine.setBackgroundResource(R.color.theme);

        // A tap on the photo area starts the gallery pick; onActivityResult then chains the crop
        // and the upload.
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                it.setType("image/*");
                // Crop.REQUEST_PICK must match the first case in onActivityResult.
                startActivityForResult(it, Crop.REQUEST_PICK);
            }
        });

        // The adapter does the filtering for the title field and also draws the suggestion rows.
        titleAdapter = new AutoCompleteAdapter();
        title.setAdapter(titleAdapter);

        title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    titleLine.setBackgroundResource(R.color.theme);
                    titleClear.setVisibility(View.VISIBLE);
                } else {
                    titleLine.setBackgroundResource(R.color.story_line);
                    titleClear.setVisibility(View.GONE);
                }
            }
        });

        title.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's current state, so after a pick it hides a
                // visible keyboard.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // Rows are Wish objects: row 0 is the placeholder holding the typed text, the rest
                // are search results.
                final Wish wishSelected = (Wish) parent.getAdapter().getItem(position);

                // A real result replaces the whole wish, including type, image and link, and the
                // form is refilled from it; the placeholder only puts its text back into title and
                // leaves wish as it was.
                if (!wishSelected.isPlaceHolder) {
                    wish = wishSelected;
                    applyWishData();

                } else {
                    title.setText(wishSelected.title);

                    if (wishSelected.title != null && !wishSelected.title.isEmpty()) {
                        // Moves the cursor to the end of the restored text so typing continues
                        // after it.
                        title.setSelection(title.getText().length());
                    }
                }
            }
        });

        desc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    descLine.setBackgroundResource(R.color.theme);
                    // The clear icon appears only if there is text to clear; an empty description
                    // keeps it hidden even with focus.
                    if (!desc.getText().toString().isEmpty()) {
                        descClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    descLine.setBackgroundResource(R.color.story_line);
                    descClear.setVisibility(View.GONE);
                }
            }
        });

        link.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    linkLine.setBackgroundResource(R.color.theme);
                    if (!link.getText().toString().isEmpty()) {
                        linkClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    linkLine.setBackgroundResource(R.color.story_line);
                    linkClear.setVisibility(View.GONE);
                }
            }
        });

        category.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    catLine.setBackgroundResource(R.color.theme);
                } else {
                    catLine.setBackgroundResource(R.color.story_line);
                }
            }
        });

        // A plain tap opens the same menu a long press would, because registerForContextMenu below
        // attaches it to category.
        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(category);
            }
        });
        registerForContextMenu(category);

        // For any passed-in wish only title and category are filled here; description, link and
        // photo are filled only in edit mode below. A clear icon is shown here only for a field
        // that already has focus, since the focus listeners react to later changes alone.
        if (wish != null) {
            title.setText(wish.title);
            setCategory(wish.type);

            if (title.hasFocus() && wish.title != null && !wish.title.isEmpty()) {
                titleClear.setVisibility(View.VISIBLE);
            }

            if (desc.hasFocus() && wish.description != null && !wish.description.isEmpty()) {
                descClear.setVisibility(View.VISIBLE);
            }

            if (link.hasFocus() && wish.detailLink != null && !wish.detailLink.isEmpty()) {
                linkClear.setVisibility(View.VISIBLE);
            }

        } else {
            // Makes sure wish is non-null for every listener set up below.
            wish = new Wish();
        }

        /*
         * 수정모드일 경우
         */
        if (isEditMode) {
            // Values starting with "http" are shown as they are. Otherwise the stored name goes
            // through ImageUrlCache, with the original preferred over the thumbnail even though
            // only the thumbnail is null-checked; e.g. original "a.jpg" and thumb "b.jpg" loads
            // the URL built for "a.jpg".
            if (wish.imgOriginal != null && wish.imgOriginal.startsWith("http")) {
                ImageLoader.getInstance().displayImage(wish.imgOriginal, photo);

            } else if (wish.imgThumb != null) {
                ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(wish.imgOriginal != null ? wish.imgOriginal : wish.imgThumb), photo);
            }

            getSupportActionBar().setTitle(getText(R.string.wish_edit));

            // A description starting with the wish_starts_with text is not shown, and because send
            // copies desc into wish.description, saving then replaces it with whatever is typed.
            if (wish.description != null && !wish.description.startsWith(getText(R.string.wish_starts_with).toString()))
                desc.setText(wish.description);
            if (wish.detailLink != null && wish.detailLink.startsWith("http")) {
                try {
                    link.setText(URLDecoder.decode(wish.detailLink, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Editing shows the private-upload warning and hides the searchable checkbox, since
            // setWish takes no visibility flag.
            warningText.setText(R.string.wish_create_upload_warning_private);
            ((LinearLayout) findViewById(R.id.wish_add_checkbox_layout)).setVisibility(View.GONE);

            // With the title already filled from the wish, focus moves on to the description.
            desc.requestFocus();
        }

        /*
         * 위시 등록 / 수정 전송
         */
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text fields are copied into wish only here; until send, wish holds only what
                // the category menu, the upload handler and suggestion picks put in it.
                if (title.getText() != null) {
                    wish.title = title.getText().toString();
                } else {
                    wish.title = "";
                }

                // The title is checked before the category, so e.g. a title of only spaces is
                // rejected even when a category is set.
                if (wish.title == null || wish.title.trim().isEmpty()) {
                    Toast.makeText(ctx, getText(R.string.error_input_title), Toast.LENGTH_LONG).show();

                } else if (wish.type == -1) {
                    Toast.makeText(ctx, getText(R.string.wish_add_category_select), Toast.LENGTH_LONG).show();

                } else {

                    if (link.getText() != null) {
                        wish.detailLink = link.getText().toString();
                    } else {
                        wish.detailLink = "";
                    }

                    if (desc.getText() != null) {
                        wish.description = desc.getText().toString();
                    } else {
                        wish.description = "";
                    }

                    // Image fields are never sent as null: a wish with no uploaded photo posts ""
                    // for both.
                    if (wish.imgOriginal == null) {
                        wish.imgOriginal = "";
                    }

                    if (wish.imgThumb == null) {
                        wish.imgThumb = "";
                    }

                    // Each response handler dismisses the dialog before checking for errors, so it
                    // closes on a failed response too.
                    final LoadingDialog pd = new LoadingDialog(ctx);
                    pd.setMessage(ctx.getText(R.string.wish_adding));
                    pd.show();

                    if (isEditMode) {
                        ServerRequestHelper.setWish(wish, new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                final JSONObject res = (JSONObject) response;
                                pd.dismiss();

                                // checkError returns true when the response holds an error and
                                // handles it itself, so only a false result goes on to notify and
                                // leave.
                                if (!Utils.checkError(ctx, res)) { // 성공했을 때만 처리

                                    Toast.makeText(ctx, ctx.getText(R.string.wish_edited), Toast.LENGTH_SHORT).show();
                                    // The same added-wish notification is fired for edits as for
                                    // new wishes.
                                    NotificationHandler.callOnWishAdded(wish);

                                    onBackPressed();
                                }
                            }
                        });

                    } else {
                        // addWish gets the negation of the checkbox, so its second argument is
                        // true when the searchable box is left unchecked.
                        ServerRequestHelper.addWish(wish, !searchable.isChecked(), new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                final JSONObject res = (JSONObject) response;
                                pd.dismiss();

                                if (!Utils.checkError(ctx, res)) { // 성공했을 때만 처리

                                    Toast.makeText(ctx, ctx.getText(R.string.wish_added), Toast.LENGTH_SHORT).show();
                                    NotificationHandler.callOnWishAdded(wish);

                                    onBackPressed();
                                }
                            }
                        });
                    }
                }
            }
        });

        titleClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title.setText("");
                titleClear.setVisibility(View.GONE);
            }
        });

        descClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desc.setText("");
                descClear.setVisibility(View.GONE);
            }
        });

        linkClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                link.setText("");
                linkClear.setVisibility(View.GONE);
            }
        });

        // Posting defers the scroll until the layout has been measured; calling fullScroll right
        // away would scroll a view with no height yet.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Refills the form from a picked suggestion. Unlike the edit-mode prefill, image fields are
     * loaded as given without ImageUrlCache, and a field keeps its current text when the wish
     * value is null or empty, because setText is only called for non-empty values.
     */
    private void applyWishData() {
        if (wish.imgOriginal != null && !wish.imgOriginal.isEmpty()) {
            ImageLoader.getInstance().displayImage(wish.imgOriginal, photo);
        } else if (wish.imgThumb != null && !wish.imgThumb.isEmpty()) {
            ImageLoader.getInstance().displayImage(wish.imgThumb, photo);
        }

        if (wish.title != null && !wish.title.isEmpty()) {
            title.setText(wish.title);
            title.setSelection(title.getText().length());
        }

        if (wish.description != null && !wish.description.isEmpty()
                && !wish.description.startsWith(getText(R.string.wish_starts_with).toString())) {
            desc.setText(wish.description);
        }

        // 인코딩된 링크는 디코딩하여 표시
        if (wish.detailLink != null && !wish.detailLink.isEmpty()) {
            if (wish.detailLink.contains("%3A%2F")) {
                try {
                    link.setText(URLDecoder.decode(wish.detailLink, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                link.setText(wish.detailLink);
            }

        }

        // Updates the category label, icon and description hint for the picked wish's type.
        setCategory(wish.type);
    }

    /**
     * Maps a category id to its label, icon and description hint: PLACE uses the address hint,
     * MOVIE and SHOP use speciality, the others effect. Any other value, such as -1, leaves all
     * three as they were.
     */
    private void setCategory(int type) {
        switch (type) {
            case CONTEXT_MENU_CATEGORY_PLACE:
                category.setText(getText(R.string.wish_place));
                icon.setImageResource(R.drawable.ic_wish_menu_category_place);
                desc.setHint(getText(R.string.address));
                break;
            case CONTEXT_MENU_CATEGORY_MOVIE:
                category.setText(getText(R.string.wish_movie));
                icon.setImageResource(R.drawable.ic_wish_menu_category_movie);
                desc.setHint(getText(R.string.speciality));
                break;
            case CONTEXT_MENU_CATEGORY_SHOP:
                category.setText(getText(R.string.wish_shop));
                icon.setImageResource(R.drawable.ic_wish_menu_category_shop);
                desc.setHint(getText(R.string.speciality));
                break;
            case CONTEXT_MENU_CATEGORY_AFFECTION:
                category.setText(getText(R.string.wish_affection));
                icon.setImageResource(R.drawable.ic_wish_menu_category_affection);
                desc.setHint(getText(R.string.effect));
                break;
            case CONTEXT_MENU_CATEGORY_FOOD:
                category.setText(getText(R.string.wish_food));
                icon.setImageResource(R.drawable.ic_wish_menu_category_food);
                desc.setHint(getText(R.string.effect));
                break;
            case CONTEXT_MENU_CATEGORY_FESTIVAL:
                category.setText(getText(R.string.wish_festival));
                icon.setImageResource(R.drawable.ic_wish_menu_category_fest);
                desc.setHint(getText(R.string.effect));
                break;
            case CONTEXT_MENU_CATEGORY_TRAVEL:
                category.setText(getText(R.string.wish_travel));
                icon.setImageResource(R.drawable.ic_wish_menu_category_trip);
                desc.setHint(getText(R.string.effect));
                break;
            case CONTEXT_MENU_CATEGORY_PERFORMANCE:
                category.setText(getText(R.string.wish_performance));
                icon.setImageResource(R.drawable.ic_wish_menu_category_arts);
                desc.setHint(getText(R.string.effect));
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids are the category constants, so onContextItemSelected can store getItemId
        // directly as wish.type; the order argument lists them in id order.
        menu.add(Menu.NONE, CONTEXT_MENU_CATEGORY_PLACE, 0, getText(R.string.wish_place)); // 장소
        menu.add(Menu.NONE, CONTEXT_MENU_CATEGORY_MOVIE, 1, getText(R.string.wish_movie)); // 영화
        menu.add(Menu.NONE, CONTEXT_MENU_CATEGORY_SHOP, 2, getText(R.string.wish_shop)); // 물품
        menu.add(Menu.NONE, CONTEXT_MENU_CATEGORY_AFFECTION, 3, getText(R.string.wish_affection)); //애정표현
        menu.add(Menu.NONE, CONTEXT_MENU_CATEGORY_FOOD, 4, getText(R.string.wish_food)); //음식
        menu.add(Menu.NONE, CONTEXT_MENU_CATEGORY_FESTIVAL, 5, getText(R.string.wish_festival)); //축제
        menu.add(Menu.NONE, CONTEXT_MENU_CATEGORY_TRAVEL, 6, getText(R.string.wish_travel)); //여행
        menu.add(Menu.NONE, CONTEXT_MENU_CATEGORY_PERFORMANCE, 7, getText(R.string.wish_performance)); //공연
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        closeContextMenu();
        // Every item id here is one of the category constants, because onCreateContextMenu adds
        // only those.
        wish.type = item.getItemId();
        setCategory(wish.type);

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A picked image goes to the cropper, which writes to a fixed "cropped" file in the
            // image cache directory, so each crop overwrites the last one. The aspect is 480:360
            // and the output is at most 480x360 pixels.
            case Crop.REQUEST_PICK:
                if (resultCode == RESULT_OK && data != null) {
                    Uri inputUri = data.getData();
                    Uri outputUri = Uri.fromFile(new File(StorageUtils.getCacheDirectory(ctx), "cropped"));

                    if (inputUri != null && outputUri != null) {
                        new Crop(inputUri).output(outputUri).withAspect(480, 360).withMaxSize(480, 360).start(WishAddActivity.this);
                    }
                }
                break;
            case Crop.REQUEST_CROP:
                if (resultCode == RESULT_OK && data != null) {
                    // Crop.getOutput returns the file Uri given to output() above.
                    Uri result = Crop.getOutput(data);

                    try {
                        // 사진 회전 정보
                        ExifInterface exif = new ExifInterface(result.getPath());
                        // The EXIF orientation tag is turned into degrees so resizeImageFile can
                        // rotate the pixels; images without the tag count as ORIENTATION_NORMAL.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationInDegrees = Utils.exifToDegrees(orientation);

                        // 사이즈 줄임
                        String outpath = Utils.resizeImageFile(ctx, result.getPath(), rotationInDegrees);
                        tmpPath = outpath;

                        // 화면에 표시
                        sendText.setText(getText(R.string.photo_uploading_wish));
                        // Send stays disabled until handler reports the upload result; both the
                        // success and the what == 8 branch enable it again.
                        send.setEnabled(false);

                        Bitmap bm = BitmapFactory.decodeFile(outpath);
                        photo.setImageBitmap(bm);

                        // 서버로 전송
                        String username = pref.getString("username", null);
                        if (username == null) { // public image
                            // The remote name is the date as yyyyMMdd followed by the milliseconds
                            // since midnight, e.g. at exactly noon the suffix is 43200000; a
                            // stored username is added as a leading "username/" folder.
                            Utils.uploadWishImagePublic(outpath, new DateTime().toString("yyyyMMdd") + new DateTime().getMillisOfDay(), handler);
                        } else {
                            Utils.uploadWishImagePublic(outpath, username + "/" + new DateTime().toString("yyyyMMdd") + new DateTime().getMillisOfDay(), handler);
                        }

                    } catch (Exception e) {
                        // Failures here, such as an unreadable EXIF block, are only printed to the
                        // log.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics counts the time this screen is
        // visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Keeps row 0 as the placeholder echoing the typed text, with search results after it.
     * Filtering returns that placeholder at once while a delayed Runnable on dataHandler clears
     * old rows and starts the server searches, whose callbacks add rows through addData.
     */
    private class AutoCompleteAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater li = getLayoutInflater();
        private ImageLoader il = ImageLoader.getInstance();

        /**
         * Display options for suggestion thumbnails: RGB_565 uses 2 bytes per pixel instead of 4,
         * and the default cover image stands in for failed or empty URIs.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .postProcessor(new MemorySafetyCheckProsessor())
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.img_cover_default)
                .showImageForEmptyUri(R.drawable.img_cover_default)
                .showImageOnLoading(R.drawable.ic_chat_sticker_loading)
                .build();

        private Runnable dataFetcher;
        /**
         * Sampled once when the adapter is built in wireWidgets, so a later network change does
         * not change whether shop and movie searches run.
         */
        private boolean wifi = isWiFi();

        private ArrayList<Wish> data;

        // handler runnable
        private Handler dataHandler = new Handler();

        public AutoCompleteAdapter() {
            data = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return data != null ? data.get(position) : null;
        }

        /**
         * Adds rows on the UI thread under the activity lock, which the fetch Runnable also takes
         * while clearing. With addFront, rows go in at index 1 behind the placeholder, e.g. [P, A]
         * plus [B, C] gives [P, B, C, A]; into an empty list they go at 0. Otherwise they are
         * appended; a null list changes nothing.
         */
        public void addData(final ArrayList<Wish> dataAdded, final boolean addFront) {
            if (data != null && data != null) {
                WishAddActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (WishAddActivity.this) {
                            if (dataAdded != null) {
                                if (addFront) {
                                    if (data.size() == 0) {
                                        data.addAll(dataAdded);
                                    } else {
                                        data.addAll(1, dataAdded);
                                    }
                                } else {
                                    data.addAll(dataAdded);
                                }

                                notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used by this screen, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder vh;

            // recycling를 위해
            if (v == null) {
                // Inflated without a parent; the holder below caches the child views so recycled
                // rows skip findViewById.
                v = li.inflate(R.layout.wishbox_listitem_mini, null);

                vh = new ViewHolder();
                vh.image = (ImageView) v.findViewById(R.id.wishbox_listitem_mini_image);
                vh.title = (TextView) v.findViewById(R.id.wishbox_listitem_mini_title);
                vh.description = (TextView) v.findViewById(R.id.wishbox_listitem_mini_description);
                vh.mark = (ImageView) v.findViewById(R.id.wishbox_listitem_mini_mark);

                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            // Guards against a position beyond the list after rows were cleared between counting
            // and drawing.
            if (position < data.size()) {
                final Wish wish = data.get(position);

                // Row 0 is the quick-add row: the wish_add_direct_mini text with "@" replaced by
                // the typed title, e.g. a template "Add @" with "coffee" typed reads "Add coffee".
                if (position == 0) {
                    vh.image.setImageResource(R.drawable.ic_wish_quickadd);
                    vh.title.setText(getText(R.string.wish_add_direct_mini).toString().replace("@", wish.title));
                    vh.description.setText(R.string.wish_add_direct_mini_desc);
                    vh.mark.setVisibility(View.GONE);

                } else {
                    // Descriptions starting with the wish_starts_with text are blanked here just
                    // as in the form.
                    il.displayImage(wish.imgThumb, vh.image, options);
                    vh.title.setText(wish.title);
                    if (wish.description != null && !wish.description.startsWith(getText(R.string.wish_starts_with).toString())) {
                        vh.description.setText(wish.description);
                    } else {
                        vh.description.setText("");
                    }

                    // gsshop 링크인 경우 마크 표시
                    if (wish.detailLink != null && wish.detailLink.contains("gsshop")) {
                        vh.mark.setVisibility(View.VISIBLE);
                    } else {
                        vh.mark.setVisibility(View.GONE);
                    }
                }
            }

            return v;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults filterResults = new Filter.FilterResults();

                    // Runs on the filter's worker thread; a null constraint returns count 0, which
                    // publishResults treats as nothing to show.
                    if (constraint != null) {
                        final String keyword = constraint.toString();

                        // 서칭 결과가 아닌 하나의 아이템 만이 추가되어야 하는 경우
                        if (keyword == null || keyword.length() > 16) {
                            // cancel previous runnable
                            dataHandler.removeCallbacks(dataFetcher);

                            if (data != null) {
                                Wish just = new Wish();
                                just.title = keyword;
                                just.isPlaceHolder = true;

                                // Assign the data to the FilterResults
                                filterResults.values = just;
                                filterResults.count = 1;
                            }
                        } else {

                            // cancel previous runnable
                            dataHandler.removeCallbacks(dataFetcher);

                            dataFetcher = new Runnable() {
                                @Override
                                public void run() {
                                    // Old results are cleared and the placeholder re-added under
                                    // the same lock addData uses, so a late callback cannot
                                    // interleave with the clear.
                                    synchronized (WishAddActivity.this) {
                                        data.clear();
                                        Wish just = new Wish();
                                        just.title = keyword;
                                        just.isPlaceHolder = true;
                                        data.add(0, just);
                                    }
                                    notifyDataSetChanged();

                                    /*
                                     * 검색 결과를 가져온다
                                     */

                                    getData(keyword);

                                    // Shop and movie searches also need Wi-Fi, besides the "ko"
                                    // locale check inside each; the general search in getData runs
                                    // on any network.
                                    if (wifi) {
                                        searchShop(keyword);
                                        searchMovie(keyword);
                                    }
                                }
                            };

                            dataHandler.postDelayed(dataFetcher, 500);

                            // The placeholder is returned at once, so row 0 follows the typed text
                            // without waiting for the delayed search.
                            if (data != null) {
                                Wish just = new Wish();
                                just.title = keyword;
                                just.isPlaceHolder = true;

                                // Assign the data to the FilterResults
                                filterResults.values = just;
                                filterResults.count = 1;

                            }
                        }
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A null constraint leaves count at 0. The adapter is then invalidated instead
                    // of refreshed; otherwise the placeholder built in performFiltering is put
                    // into row 0 here and the list is redrawn.
                    if (results != null && results.count > 0) {
                        // Runs on the UI thread; row 0 is overwritten rather than inserted, so
                        // search results already below it keep their places.
                        Wish just = (Wish) results.values;
                        if (data.size() > 0) {
                            data.set(0, just);
                        } else {
                            data.add(0, just);
                        }
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };

            return filter;
        }

        private void getData(final String keyword) {
            // Searches every wish type; the results go in right behind the placeholder.
            ServerRequestHelper.searchWish(keyword, Wish.WISH_TYPE_ALL, new ServerResponseHandler() {
                @Override
                public void handleResponse(Object response) {
                    JSONObject res = (JSONObject) response;

                    if (!Utils.checkError(ctx, res)) {
                        try {
                            // parse wish list
                            ArrayList<Wish> resultList = ServerResponseParser.parseWishlist(true, res.getJSONArray("results"));
                            addData(resultList, true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * 쇼핑 검색
         */
        private void searchShop(final String keyword) {
            // Shop results are appended after all other rows.
            if (locale.equals("ko")) {
                ServerRequestHelper.searchWish(keyword, Wish.WISH_TYPE_SHOP, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object response) {
                        JSONObject res = (JSONObject) response;

                        if (!Utils.checkError(ctx, res)) {
                            try {
                                // parse wish list
                                ArrayList<Wish> resultList = ServerResponseParser.parseWishlist(false, res.getJSONArray("results"));
                                addData(resultList, false);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        /**
         * 네이버 무비 검색
         */
        private void searchMovie(String keyword) {
            if (locale.equals("ko")) {
                // Each result's imgThumb holds a value from which parseNaverMovieId extracts a
                // movie id; for each id found, a second request fetches 160x240 poster paths. The
                // results are added at the front right away, and the poster callbacks update those
                // same objects later.
                ServerRequestHelper.naverSearch(keyword, "YOUR_NAVER_API_KEY", "movie", new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object res) {
                        if (res != null) {
                            final ArrayList<Wish> resultList = ServerResponseParser.parseNaverResponse((String) res, "movie");

                            if (resultList != null && !resultList.isEmpty()) {

                                for (int i = 0; i < resultList.size(); i++) {
                                    final Wish wishLocal = resultList.get(i);

                                    if (wishLocal.imgThumb != null) {
                                        final String movieId = ServerRequestHelper.parseNaverMovieId(wishLocal.imgThumb);
                                        Utils.LOG("naverMovieImageParsing", "movieId: " + movieId);

                                        if (movieId != null && !movieId.isEmpty()) {

                                            final int pos = i;
                                            // When this callback fires, it changes fields on the
                                            // same Wish objects that addData passes on to the
                                            // adapter, because addAll copies references. The list
                                            // is redrawn with the new poster paths.
                                            ServerRequestHelper.parseNaverMovieImage(movieId, 160, 240, new ServerResponseHandler() {
                                                @Override
                                                public void handleResponse(Object response) {
                                                    if (response != null && response instanceof Bundle) {
                                                        String thumbPath = ((Bundle) response).getString("thumbPath");
                                                        String originPath = ((Bundle) response).getString("originPath");

                                                        if (thumbPath != null)
                                                            wishLocal.imgThumb = thumbPath;
                                                        if (originPath != null)
                                                            wishLocal.imgOriginal = originPath;

                                                        resultList.set(pos, wishLocal);
                                                        notifyDataSetChanged();

                                                        Utils.LOG("naverMovieImageParsing", "movieImage: " + response.toString());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                            addData(resultList, true);
                        }
                    }
                });
            }
        }

        /**
         * Caches a recycled row's four child views so getView can refill them without looking them
         * up again.
         */
        private class ViewHolder {
            ImageView image;
            TextView title;
            TextView description;
            ImageView mark;
        }

        /**
         * To check network status
         */
        private boolean isWiFi() {
            // Reports Wi-Fi as usable while it is CONNECTED or still CONNECTING.
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            //wifi
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

            return wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
        }
    }
}
