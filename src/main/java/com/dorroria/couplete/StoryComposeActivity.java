/*
 * Lets the user write a new story, or edit one passed in the launching intent under "Moment", with
 * text, an optional title, a date and photos, and saves it to the server. On confirm, newly picked
 * photos are resized to local files and uploaded through Utils, and mUploadHandler collects one
 * file name per finished upload; once the count reaches photoCount, addMoment or editMoment sends
 * the story with those names. A story with no new photo files skips the upload and goes straight
 * to those methods. The inner EditPhotoAdapter shows the photo strip with a trailing add tile and
 * handles removals, sharing the activity's photo lists and counters. For new stories, unsaved
 * text, date and photo paths are kept as a draft in shared preferences and offered back on the
 * next open.
 */
package com.dorroria.couplete;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.fendanex.imagepicker.model.ImageEntry;
import net.fendanex.imagepicker.util.Picker;

import org.joda.time.DateTime;
import org.lucasr.twowayview.TwoWayView;

/**
 * Registers itself as a global layout listener in wireWidgets, so onGlobalLayout runs on every
 * layout pass to stretch the content to the scroll view's height.
 */
public class StoryComposeActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    private View mContentView;
    private View mStoryTitleDivider;
    private ViewGroup mStoryPhotoListLayout;
    private EditText mStoryItemTitle;
    private EditText mStoryItemText;
    private TextView mStoryItemDate;
    private TextView mStoryItemPlace;
    private TwoWayView mStoryPhotoList;
    private ViewGroup mComposeToolLayout;
    private CheckBox mComposeButtonPhoto;
    private CheckBox mComposeButtonPlace;
    private ViewGroup mStoryComposeContentLayout;
    private ScrollView mStoryComposeContentScrollView;

    /**
     * Created in wireWidgets; it displays mEditingPhotoList directly, so changes to that list show
     * after notifyDataSetChanged.
     */
    private EditPhotoAdapter mEditPhotoAdapter;

    /**
     * Null means a new story is being composed; wireWidgets, the confirm checks, onBackPressed and
     * the upload handler all branch on it.
     */
    private Story mStory = null;
    private SharedPreferences pref;
    private LoadingDialog mLoadingDialog;

    /**
     * Set in both branches of wireWidgets, so the date picker and draft saving can read it without
     * a null check afterwards.
     */
    private DateTime dateSelected;
    /**
     * True for 100 ms after onGlobalLayout changes the minimum height, so the layout pass that
     * change triggers does not run the sizing again.
     */
    private boolean isLayoutChanging = false;

    /**
     * Resized local file paths of newly picked photos; these are what get uploaded and what a
     * draft stores.
     */
    private final ArrayList<String> mImageFilePath = new ArrayList<>();
    /**
     * File names reported by the upload handler, URL-encoded, in the order uploads finish; passed
     * as the photo list to addMoment or editMoment.
     */
    private final ArrayList<Photo> mAWSFileNames = new ArrayList<>();
    private final ArrayList<Photo> mEditingPhotoList = new ArrayList<>();
    /**
     * Photos of the edited story that the user removed; they are dropped from the story before
     * sending and deleted from storage and caches only after the server accepts the edit.
     */
    private final ArrayList<Photo> mRemovedPhotoList = new ArrayList<>();

    /**
     * Number of new local files to upload; kept equal to mImageFilePath's size, and the handler
     * submits the story when uploadedCount reaches it.
     */
    private int photoCount = 0;
    private int uploadedCount = 0;
    /**
     * Guards against a second submit while an upload or server request is in flight; cleared by
     * each response handler and by a failed upload.
     */
    private boolean isUploading = false;

    /**
     * Kept so each progress toast cancels the previous one instead of queueing behind it.
     */
    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.story_add);
        // Views must be bound before wireWidgets, which reads them all.
        injectViews();

        pref = getSharedPreferences("SOGMAUM",Context.MODE_PRIVATE);
        // If either static value is missing, the token is reloaded from the same preferences file
        // and the storage client is set up again before any upload can use them.
        if(ServerRequestHelper.accessToken == null || BaseApplication.awsS3client == null){
            ServerRequestHelper.accessToken = getSharedPreferences("SOGMAUM",Context.MODE_PRIVATE).getString("token", null);
            Utils.AWS_initS3Client();
        }

        //get the Moment
        mStory = getIntent().getParcelableExtra("Moment");

        // init toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title text depends on mStory, so the story must be read from the intent before this
        // line.
        toolbar.setTitle(mStory == null ? getString(R.string.story_add) : getString(R.string.story_edit));
        try{
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e){
            // A toolbar failure is only logged; the screen still opens without the up button.
            Crashlytics.logException(e);
        }

        wireWidgets();

        //show ads if needed
        AppConstants.AD_ON = pref.getBoolean("ad_on", true);
        // The banner stays hidden until an ad loads, then slides in from the bottom; with ads off
        // it is removed from layout.
        if(AppConstants.AD_ON){
            AdRequest adRequest = new AdRequest.Builder().build();
            final AdView adViewBanner = (AdView)findViewById(R.id.adView);
            adViewBanner.loadAd(adRequest);
            adViewBanner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adViewBanner.startAnimation(AnimationUtils.loadAnimation(StoryComposeActivity.this, R.anim.slide_in_bottom));
                    adViewBanner.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });

        }else{
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

    }

    private void injectViews(){
        mContentView = findViewById(R.id.content_frame);
        mStoryTitleDivider = findViewById(R.id.story_item_title_divider);
        mStoryPhotoListLayout = (ViewGroup) findViewById(R.id.story_photo_list_layout);
        mStoryItemTitle = (EditText) findViewById(R.id.story_item_title);
        mStoryItemText = (EditText) findViewById(R.id.story_item_text);
        mStoryItemDate = (TextView)findViewById(R.id.story_item_date);
        mStoryItemPlace = (TextView) findViewById(R.id.story_item_place);
        mStoryPhotoList = (TwoWayView)findViewById(R.id.story_photo_list);
        mComposeToolLayout = (ViewGroup)findViewById(R.id.compose_tool_layout);
        mComposeButtonPhoto = (CheckBox)findViewById(R.id.compose_button_photo);
        mComposeButtonPlace = (CheckBox)findViewById(R.id.compose_button_place);
        mStoryComposeContentLayout = (ViewGroup)findViewById(R.id.compose_content_layout);
        mStoryComposeContentScrollView = (ScrollView)findViewById(R.id.compose_content_scrollview);
    }

    private void wireWidgets(){

        // Edit mode: fields are filled from the existing story, and its photos are shown but not
        // added to mImageFilePath, so photoCount stays 0 until new photos are picked.
        if(mStory != null){
            // editing
            if (BaseApplication.useStoryTitle) {
                mStoryTitleDivider.setVisibility(View.VISIBLE);
                mStoryItemTitle.setVisibility(View.VISIBLE);
                if (mStory.title != null && !mStory.title.isEmpty()) {
                    mStoryItemTitle.setText(mStory.title);
                }
                mStoryItemText.setText(mStory.description);
            } else {
                // combine story title and description if title is supplied
                mStoryTitleDivider.setVisibility(View.GONE);
                mStoryItemTitle.setVisibility(View.GONE);

                // Without a separate title field, the title is shown bold ahead of the text; for
                // title "Trip" the bold span covers 0 to 4, then a space and the description
                // follow. Saving later stores the whole text as the description.
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                if (mStory.title != null && !mStory.title.isEmpty()) {
                    stringBuilder.append(mStory.title);
                    stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, mStory.title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stringBuilder.append(" ");
                }
                if (mStory.description != null) {
                    stringBuilder.append(mStory.description);
                }
                mStoryItemText.setText(stringBuilder);
            }

            mStoryItemDate.setText(mStory.date.toString(Utils.getSemiLongDateTimeFormatter()));

            //set the date time
            dateSelected = mStory.date;
            if(mStory.photos != null && !mStory.photos.isEmpty()){
                // Existing photos already have server URLs, so only the display list gets them;
                // the photo toggle is checked to match the visible strip.
                mEditingPhotoList.addAll(mStory.photos);
                mStoryPhotoListLayout.setVisibility(View.VISIBLE);
                mComposeButtonPhoto.setChecked(true);
            }else{
                mStoryPhotoListLayout.setVisibility(View.GONE);
            }
        }else{
            // add new story
            if (!BaseApplication.useStoryTitle) {
                mStoryTitleDivider.setVisibility(View.GONE);
                mStoryItemTitle.setVisibility(View.GONE);
            }
            final SharedPreferences preferences = AppCache.getInstance().getSharedPreferences();
            final String storedText = preferences.getString("story_draft_text", null);

            // A stored draft is offered only for new stories; declining or cancelling the dialog
            // deletes it.
            if(!TextUtils.isEmpty(storedText)){
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.story_restore_draft))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    mStoryItemText.setText(storedText);
                                    // The date string was written by DateTime.toString in
                                    // saveDraft, so the DateTime constructor parses it back.
                                    dateSelected = new DateTime(preferences.getString("story_draft_date", null));
                                    mStoryItemDate.setText(dateSelected.toString(Utils.getSemiLongDateTimeFormatter()));
                                    // Order of the restored paths follows the stored set, not the
                                    // order they were picked.
                                    mImageFilePath.addAll(preferences.getStringSet("story_draft_photo", null));
                                    photoCount = mImageFilePath.size();
                                    for (String path : mImageFilePath) {
                                        Photo item = new Photo();
                                        if(!path.startsWith("file://")){
                                            path = "file://" + path;
                                        }
                                        item.url = path;
                                        mEditingPhotoList.add(item);
                                    }
                                    if(!mEditingPhotoList.isEmpty()){
                                        mStoryPhotoListLayout.setVisibility(View.VISIBLE);
                                        mComposeButtonPhoto.setChecked(true);
                                    }
                                    mEditPhotoAdapter.notifyDataSetChanged();
                                }
                                catch (Exception e){
                                    // Any failure while restoring, such as a missing key or bad
                                    // date, shows a generic error; fields already set before the
                                    // failure keep their restored values.
                                    Toast.makeText(StoryComposeActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDraft();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                removeDraft();
                            }
                        })
                        .show();
            }

            // The dialog does not block, so these defaults for today's date and a hidden strip are
            // applied first and the OK handler overwrites them if the draft is restored.
            mStoryItemDate.setText(new DateTime().toString(Utils.getSemiLongDateTimeFormatter()));
            mStoryPhotoListLayout.setVisibility(View.GONE);
            dateSelected = new DateTime();
        }

        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // The place button and field are turned off and hidden here, so the listener below has no
        // visible effect.
        mComposeButtonPlace.setEnabled(false);
        mComposeButtonPlace.setVisibility(View.GONE);
        mEditPhotoAdapter = new EditPhotoAdapter(this);
        mEditPhotoAdapter.setItems(mEditingPhotoList);
        mStoryPhotoList.setAdapter(mEditPhotoAdapter);
        // 8 dp converted to pixels for the strip's item spacing; at density 2.0 this gives 16 px.
        mStoryPhotoList.setItemMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

        mStoryItemPlace.setVisibility(View.GONE);

        mStoryItemDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePickerDialog();
            }
        });

        mComposeButtonPlace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mStoryItemPlace.setVisibility(View.VISIBLE);
                } else {
                    mStoryItemPlace.setVisibility(View.GONE);
                }
            }
        });

        mComposeButtonPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the toggle shows the strip and opens the picker at once; unchecking
                // only hides the strip and keeps already chosen photos.
                if (mComposeButtonPhoto.isChecked()) {
                    mStoryPhotoListLayout.setVisibility(View.VISIBLE);
                    openAddPhotoDialog();
                } else {
                    mStoryPhotoListLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_confirm:

                // Checks run in order and stop at the first failure, each returning true so the
                // menu event counts as handled.
                if(mStoryItemText.getText().toString().trim().isEmpty()){
                    Toast.makeText(this, getText(R.string.error_input_text), Toast.LENGTH_SHORT).show();
                    return true;
                }

                if(mStoryItemDate.getText().toString().isEmpty()){
                    Toast.makeText(this, getText(R.string.error_input_date), Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (BaseApplication.useStoryTitle && mStoryItemTitle.getText().toString().trim().isEmpty()) {
                    Toast.makeText(this, getText(R.string.error_input_title), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Photos are required only for a new story when text-only stories are off; edits
                // are never blocked here.
                if (!BaseApplication.allowTextOnlyStory && photoCount <= 0 && mStory == null) {
                    Toast.makeText(this, getText(R.string.error_input_photo), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // New photo files must be uploaded first; the story is sent from mUploadHandler
                // once every upload has reported back.
                if(mImageFilePath != null && mImageFilePath.size()>0){
                    if(!isUploading){
                        isUploading = true;
                        mLoadingDialog = new LoadingDialog(StoryComposeActivity.this);
                        mLoadingDialog.setMessage(getText(R.string.photo_uploading));
                        mLoadingDialog.show();
                        isUploading = true;
                        // Counters and names are reset so a retry after a failed upload starts
                        // counting from zero.
                        uploadedCount = 0;
                        mAWSFileNames.clear();
                        // The paths, a yyyyMMddHHmmss timestamp of now and the handler are passed;
                        // results arrive on mUploadHandler.
                        Utils.uploadImage(mImageFilePath, new DateTime().toString("yyyyMMddHHmmss"), mUploadHandler);
                        return true;
                    }
                }else{
                    if(!isUploading){
                        isUploading = true;
                        mLoadingDialog = new LoadingDialog(StoryComposeActivity.this);
                        mLoadingDialog.setMessage(getString(R.string.uploading_story));
                        mLoadingDialog.show();
                        // With no new files, an edit sends null to keep the current photo list
                        // minus removals, and a new story is sent without photos.
                        if(mStory != null){
                            editMoment(null);
                        }else{
                            addMoment(null);
                        }
                        return true;
                    }
                }
                // Reached when a submit is already running, so the tap is ignored and false is
                // returned.
                break;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs the sizing check once on start as well as on later layout passes.
        onGlobalLayout();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        AppCache.getInstance().setLastUnlockTime(DateTime.now());

        // A new story leaves with a draft saved when text is present and any old draft removed
        // when it is blank; an edit uses the default back behaviour and keeps no draft.
        if(mStory == null){
            AppCache.getInstance().getSharedPreferences();
            String text = mStoryItemText.getText().toString().trim();
            if(!TextUtils.isEmpty(text)){
                saveDraft();
            }else{
                removeDraft();
            }
            // Plays a slide-down exit animation instead of the default transition.
            overridePendingTransition(com.dorroria.couplete.R.anim.none, com.dorroria.couplete.R.anim.slide_out_bottom);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Walks the view tree from the decor view to free drawables before the activity is torn
        // down.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    private void saveDraft(){
        final SharedPreferences preferences = AppCache.getInstance().getSharedPreferences();

        // Photo paths are stored as a string set, so duplicates collapse and order is not kept;
        // the date is stored as the full DateTime string.
        preferences.edit()
                .putString("story_draft_text", mStoryItemText.getText().toString().trim())
                .putString("story_draft_date", dateSelected.toString())
                .putStringSet("story_draft_photo", new HashSet<String>(mImageFilePath))
                .apply();
    }

    private void removeDraft(){
        final SharedPreferences preferences = AppCache.getInstance().getSharedPreferences();
        preferences.edit()
                .remove("story_draft_text")
                .remove("story_draft_date")
                .remove("story_draft_photo")
                .apply();
    }

    private void openDatePickerDialog(){

        // The picker starts on dateSelected; its month is zero-based, so "MM" of 03 becomes 2. On
        // set, the chosen month 2 becomes Joda month 3, and the time of day comes from now rather
        // than the previous date.
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateSelected = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                mStoryItemDate.setText(dateSelected.toString(Utils.getSemiLongDateTimeFormatter()));
            }

        },Integer.valueOf(dateSelected.toString("yyyy")),Integer.valueOf(dateSelected.toString("MM"))-1,Integer.valueOf(dateSelected.toString("dd")));
        // Shows only the spinner-style date fields, not the calendar view.
        dpd.getDatePicker().setCalendarViewShown(false);
        dpd.show();
    }

    private void removePhotoFromAWS(Photo photo){
        if(photo!=null){
            Utils.removeImage(photo.url,null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private void editMoment(ArrayList<Photo> photoList){

        // Set again here because editMoment is also called from the upload handler, not only from
        // the confirm path.
        isUploading = true;
        if (BaseApplication.useStoryTitle) {
            mStory.title = mStoryItemTitle.getText().toString().trim();
            mStory.description = mStoryItemText.getText().toString().trim();
        } else {
            // Without a title field the title is stored as an empty string for edits, while
            // addMoment uses null.
            mStory.title = "";
            mStory.description = mStoryItemText.getText().toString().trim();
        }
        mStory.date = dateSelected;
        // Copy of the photo list before changes, restored if the server rejects the edit.
        final List<Photo> photosBefore = new ArrayList<>(mStory.photos);

        if(photoList != null){
            if (photoList.size() > 0 && photoList.get(0).url.startsWith("http")) {
                photoList.remove(0);
            }
            mStory.photos.addAll(photoList);
        }
        // Removal matches by Photo.equals, the same test the adapter used when recording removed
        // photos.
        mStory.photos.removeAll(mRemovedPhotoList);

        ServerRequestProxy.editMoment(mStory, new ServerResponseHandler<Story>(){

            @Override
            public void handleResponse(Story response) {
                isUploading = false;
                // The dialog is dismissed whatever the result; a dismiss failure is ignored and
                // the reference is always cleared.
                if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                    try{
                        mLoadingDialog.dismiss();
                    }catch(Exception e){
                    }finally{
                        mLoadingDialog = null;
                    }
                }
                // Only after the server accepts the edit are removed photos deleted from remote
                // storage, the local database and the image disk cache.
                if(response != null) {
                    for(Photo photo : mRemovedPhotoList) {
                        removePhotoFromAWS(photo);
                        // remove downloaded cache
                        StoryDbAdapter.getInstance().deletePhoto(photo);
                        // The disk cache is keyed by the resolved image URL, so the stored URL is
                        // looked up first and nothing is removed if none is cached.
                        String cachedUrl = ImageUrlCache.getInstance().getImageUrl(photo.url);
                        if (cachedUrl != null) {
                            ImageLoader.getInstance().getDiskCache().remove(cachedUrl);
                        }
                    }
                    Toast.makeText(StoryComposeActivity.this, getText(R.string.story_edited), Toast.LENGTH_SHORT).show();
                    removeDraft();
                    finish();
                }else{
                    // The story's photos go back to what they were, so a retry appends its uploads once.
                    mStory.photos = photosBefore;
                    Toast.makeText(StoryComposeActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /*
    * add story
    * */
    private void addMoment(ArrayList<Photo> photos){
        isUploading = true;
        Story story = new Story();
        if (BaseApplication.useStoryTitle) {
            story.title = mStoryItemTitle.getText().toString().trim();
            story.description = mStoryItemText.getText().toString().trim();
        } else {
            // Title stays null here when titles are not used; the full text goes into the
            // description.
            story.title = null;
            story.description = mStoryItemText.getText().toString().trim();
        }
        story.date = dateSelected;
        // Null for a text-only story, otherwise the uploaded file names from mUploadHandler.
        story.photos = photos;
        story.type = Story.TYPE_ETC;
        ServerRequestProxy.addMoment(story, new ServerResponseHandler<Story>() {

            @Override
            public void handleResponse(Story response) {
                isUploading = false;
                if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                    try{
                        mLoadingDialog.dismiss();
                    }catch(Exception e){
                    }finally{
                        mLoadingDialog = null;
                    }
                }
                if(response != null) {
                    Toast.makeText(StoryComposeActivity.this, getText(R.string.story_added), Toast.LENGTH_SHORT).show();
                    removeDraft();
                    // Records now as the last unlock time in AppCache, as onBackPressed also does.
                    AppCache.getInstance().setLastUnlockTime(DateTime.now());
                    finish();
                }else{
                    Toast.makeText(StoryComposeActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Created on the activity's thread, so messages are handled on that thread and can touch views
     * and fields directly.
     */
    private Handler mUploadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A failed upload ends the wait, so the story can be sent again.
            if (msg.what == 8) {
                isUploading = false;
                if (mLoadingDialog != null) mLoadingDialog.dismiss();
                return;
            }

            // A message without data or without a "filename" entry is ignored and does not count
            // toward the total.
            Bundle bundle = msg.getData();
            if (bundle != null) {
                String result = bundle.getString("filename");
                if (result != null) {
                    try{
                        Photo item = new Photo();
                        // The file name is stored URL-encoded as UTF-8.
                        item.url = URLEncoder.encode(result, "UTF-8");
                        mAWSFileNames.add(item);
                        uploadedCount ++;

                        if(mToast != null){
                            mToast.cancel();
                        }
                        mToast = Toast.makeText(getApplicationContext(), uploadedCount + "/" + photoCount, Toast.LENGTH_SHORT);
                        mToast.show();

                        // With three new photos, the third reported name makes uploadedCount 3 and
                        // the story is sent once.
                        if(uploadedCount == photoCount){
                            if(mStory != null){
                                editMoment(mAWSFileNames);
                            }else{
                                addMoment(mAWSFileNames);
                            }
                        }

                    }catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    public void openAddPhotoDialog(){

        // Launches the image picker; each picked image is added to both the upload list and the
        // display list.
        new Picker.Builder(StoryComposeActivity.this, new Picker.PickListener() {
            @Override
            public void onPickedSuccessfully(ArrayList<ImageEntry> images) {

                for (ImageEntry image: images) {
                    // Stays 0 when the EXIF data cannot be read, so the image is resized without
                    // rotation.
                    int rotate = 0;
                    String photoPath = image.path;
                    try {
                        ExifInterface exif = new ExifInterface(photoPath);
                        int exifOrientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);

                        // rotate image if necessary
                        rotate = Utils.exifToDegrees(exifOrientation);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Produces a resized copy rotated by the EXIF angle; the copy's path, not the
                    // original, is uploaded.
                    String tempPath = Utils.resizeImageFile(StoryComposeActivity.this, photoPath, rotate);

                    mImageFilePath.add(tempPath);
                    // photoCount grows with each added path so it matches mImageFilePath's size.
                    photoCount += 1;

                    Photo item = new Photo();
                    if(!tempPath.startsWith("file://")) {
                        tempPath = "file://" + tempPath;
                    }
                    item.url = tempPath;
                    mEditingPhotoList.add(item);
                    mEditPhotoAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onCancel() {
            }
        }, R.style.SogmaumTheme_WhiteText).build().startActivity();
    }

    /**
     * Extends the photo grid adapter with a trailing add tile and a remove button on every photo
     * cell.
     */
    private class EditPhotoAdapter extends PhotoGridAdapter implements View.OnClickListener {

        public EditPhotoAdapter(Context context) {
            super(context);
            setLayoutResource(R.layout.photo_item);

            setImageLoadingListener(new LayoutUtil.AnimatedImageLoadingListener());

            // Images are not cached in memory or on disk, and RGB_565 uses 2 bytes per pixel
            // instead of the 4 of ARGB_8888.
            displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisc(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageOnLoading(R.drawable.transparent)
                    .resetViewBeforeLoading(true)
                    .build();
        }

        @Override
        public int getCount() {
            // One extra cell past the photos serves as the add tile.
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertedView = super.getView(position, convertView, parent);

            ImageView imageView = (ImageView) convertedView.findViewById(R.id.imageView);
            View removeButton = convertedView.findViewById(R.id.button_remove);

            // With three photos, super.getCount() is 3, so position 3 is the add tile, which opens
            // the picker and has no remove button.
            if (position == super.getCount()) {
                imageView.setImageResource(R.drawable.ic_story_thumb_none);
                removeButton.setVisibility(View.GONE);
                removeButton.setOnClickListener(null);
                convertedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddPhotoDialog();
                    }
                });
            } else {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setTag(null);
                // The remove button carries its Photo as a tag, since recycled views may be reused
                // for other positions.
                removeButton.setTag(getItem(position));
                removeButton.setOnClickListener(this);
                convertedView.setOnClickListener(null);
            }

            return convertedView;
        }

        @Override
        public void onClick(View v) {
            // The Photo comes from the clicked remove button's tag; a button without one does
            // nothing.
            final Photo photo = (Photo) v.getTag();
            if(photo!=null){
                synchronized (mImageFilePath) {
                    final List<String> pathToremove = new ArrayList<>();
                    for (String path : mImageFilePath) {
                        if (photo.url.contains(path)) {
                            pathToremove.add(path);
                        }
                    }
                    mImageFilePath.removeAll(pathToremove);
                    // Recounted from the list so a removed new photo is no longer waited for
                    // during upload.
                    photoCount = mImageFilePath.size();
                    // A photo that belongs to the original story is recorded so editMoment drops
                    // it and its stored copies after a successful save.
                    if (mStory != null && mStory.photos != null) {
                        for (Photo p : mStory.photos) {
                            if (p.equals(photo)) {
                                mRemovedPhotoList.add(photo);
                            }
                        }
                    }
                    mEditingPhotoList.remove(photo);
                    mEditPhotoAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // Skipped while the guard is on, which stops the minimum height change from retriggering
        // this method in a loop.
        if (mStoryComposeContentScrollView != null && mStoryComposeContentLayout != null && !isLayoutChanging) {
            int contentHeight = mStoryComposeContentLayout.getHeight();
            int containerHeight = mStoryComposeContentScrollView.getHeight();
            isLayoutChanging = true;
            // Content 400 px tall in a 600 px scroll view gets a minimum height of 600; content
            // taller than the view gets 0 and scrolls.
            if (contentHeight <= containerHeight) {
                mStoryComposeContentLayout.setMinimumHeight(containerHeight);
                mStoryComposeContentLayout.requestLayout();
            } else {
                mStoryComposeContentLayout.setMinimumHeight(0);
                mStoryComposeContentLayout.requestLayout();
            }
            // The guard is cleared after 100 ms, once the layout pass this change triggers has had
            // time to run.
            mStoryComposeContentLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLayoutChanging = false;
                }
            }, 100);
        }
    }
}
