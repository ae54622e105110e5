/*
 * Full-screen, swipeable viewer for photo chat messages. It loads the photo messages from
 * StateMessageDbAdapter and opens at the "Index" extra. A custom action-bar view shows the
 * sender's nickname and the send time of the current page. The menu can go back, switch to the
 * grid gallery built from the same messages, or copy the current photo from the image loader's
 * disk cache to external storage. Each page decodes the message's extra as a URL-encoded string,
 * resolves it through ImageUrlCache, and loads it into a zoomable PhotoView.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.PhotoViewPager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import uk.co.senab.photoview.PhotoView;

public class ChattingPhotoViewActivity extends AppCompatActivity {
    private Context ctx;
    private SharedPreferences pref;

    private PhotoViewPager pager;
    private PhotoPagerAdapter ppa;

    private TextView nameView;
    private TextView dateView;

    private LinearLayout actionBarCustomView;

    private ArrayList<StateMessage> photoMessages;
    private int index = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatting_photo_view);

        // Must be built before the adapter creates any page, because instantiateItem reads this
        // field. Disk caching is on, which saveImage depends on to find the file.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.bg_none).build();

        ctx = this;
        pref = getSharedPreferences("SOGMAUM", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            // The title is set here, but the custom view added below hides it. Failures in this
            // block are logged to Crashlytics instead of stopping the screen.
            toolbar.setTitle(pref.getString("partner_nickname", ""));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e){
            Crashlytics.logException(e);
        }

        Intent it = getIntent();

        // The one list shared by the adapter, the page listener and saveImage, so page positions
        // index straight into it.
        photoMessages = (ArrayList<StateMessage>)StateMessageDbAdapter.getInstance().getPhotoMessages();

        // Defaults to the first page when the extra is absent.
        index = it.getIntExtra("Index", 0);

        pager = (PhotoViewPager) findViewById(R.id.chatting_photo_view_pager);
        ppa = new PhotoPagerAdapter(photoMessages);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Read once when the listener is created. Index 0 is the user's own nickname and 1 is
            // the partner's, so msg.who must be 0 or 1 or the lookup throws.
            String[] nickname = { pref.getString("nickname", ""),
                    pref.getString("partner_nickname", "")};

            @Override
            public void onPageSelected(int position) {
                // A position past the end of the list closes the viewer. Otherwise the header
                // shows the sender and the formatted send time of the selected message.
                if (position < photoMessages.size()) {
                    StateMessage msg = photoMessages.get(position);
                    nameView.setText(nickname[msg.who]);
                    dateView.setText(msg.dateTime.toString(Utils.getSemiLongDateTimeFormatter()));
                }
                else {
                    finish();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This fires repeatedly during a drag with the left-most visible page, so the
                // header follows the page being dragged away from.
                if (position < photoMessages.size()) {
                    StateMessage msg = photoMessages.get(position);
                    nameView.setText(nickname[msg.who]);
                    dateView.setText(msg.dateTime.toString(Utils.getSemiLongDateTimeFormatter()));
                }
                else {
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // set customized action bar
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // width, height
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The same params object is given to both text views, so each gets weight 1.
        lp.weight = 1;

        nameView = new TextView(this);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setTextColor(getResources().getColor(R.color.white));
        nameView.setLayoutParams(lp);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);

        dateView = new TextView(this);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14 );
        dateView.setTextColor(getResources().getColor(R.color.white));
        dateView.setLayoutParams(lp);

        actionBarCustomView = new LinearLayout(this);
        actionBarCustomView.setOrientation(LinearLayout.VERTICAL);

        actionBarCustomView.addView(nameView);
        actionBarCustomView.addView(dateView);

        // Converts 4dp to pixels; for example, 8px at density 2.0.
        int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());

        actionBarCustomView.setPadding(paddingLeft, 0, 0, 0);

        // The custom two-line view replaces the title, while the home icon stays visible for the
        // up action.
        getSupportActionBar().setCustomView(actionBarCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        enableActionBarOverflow();

        // Tapping the header behaves like the back key, including recording the unlock time.
        actionBarCustomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Attached only after the listener and both text views exist, because setting the current
        // item can fire callbacks that write to nameView and dateView.
        pager.setAdapter(ppa);
        pager.setCurrentItem(index);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery, menu);

        return super.onCreateOptionsMenu(menu);
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private void enableActionBarOverflow() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflects on a private platform field. Any failure, such as the field being absent,
            // is swallowed, and the default menu-key behaviour remains.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // Stamps the current time into AppCache on every back action, including the home button
        // and header taps that route here.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_gallery:
                // Rebuilds the gallery list from the database instead of reusing photoMessages. It
                // keeps only TYPE_PHOTO entries and stores the raw, still-encoded extra as each
                // URL.
                ArrayList<Photo> photoMessagesGallery = new ArrayList<Photo>();

                List<StateMessage> photos = StateMessageDbAdapter.getInstance().getPhotoMessages();

                for (int i = 0; i < photos.size(); i++) {
                    StateMessage photo = photos.get(i);

                    if (photo.type == StateMessage.TYPE_PHOTO) {
                        Photo p = new Photo();
                        p.url = photo.extra;
                        photoMessagesGallery.add(p);
                    }
                }

                Intent intent = new Intent(this, ChattingPhotoGridviewActivity.class);
                // The viewer finishes right after launching, so the grid takes its place rather
                // than stacking above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("Photo", photoMessagesGallery);
                startActivity(intent);
                finish();
                break;
            case R.id.action_save:
                saveImage();
                break;
        }

        // Returns true for every item, including ids not matched above, so the superclass is never
        // consulted.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Decodes the current page's extra, resolves it through ImageUrlCache, and looks up the file
     * the image loader cached on disk. It then copies that file into a folder on external storage,
     * named by the current epoch milliseconds plus ".jpg". It returns the cache file, or null
     * after any exception, which also shows an error toast and logs to Crashlytics.
     */
    private File saveImage(){
        File file = null;
        try {
            String imageUrl = ImageUrlCache.getInstance().getImageUrl(URLDecoder.decode(photoMessages.get(pager.getCurrentItem()).extra, "UTF-8"));
            file = ImageLoader.getInstance().getDiscCache().get(imageUrl);

            File coupleteDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Couplete");
            // Creates the folder only when it is absent, one level deep under the storage root.
            if (!coupleteDir.exists())
                coupleteDir.mkdir();

            Utils.copyFile(this,
                    file,
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Couplete/" + String.valueOf(new DateTime().getMillis()) + ".jpg"),
                    true);

            Toast.makeText(this, getText(R.string.save_to_couplete), Toast.LENGTH_LONG).show();
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, getText(R.string.error_unknown), Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
            file = null;
        }

        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the Facebook session as well as the superclass.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Same teardown as the grid screen: recycle the view tree, then request a collection.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        super.onDestroy();
    }
    @SuppressWarnings("deprecation")
    private class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<StateMessage> messages = null;

        public PhotoPagerAdapter(ArrayList<StateMessage> data) {
            this.messages = data;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView imageView = new PhotoView(container.getContext());

            try {
                // Extras are stored URL-encoded; the decoded value is mapped to a loadable address
                // before display.
                String url = URLDecoder.decode(messages.get(position).extra, "UTF-8");

                String imageUrl = ImageUrlCache.getInstance().getImageUrl(url);
                ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
                container.addView(imageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Each page view is tagged with its position.
            imageView.setTag(position);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }



    /**
     * Assigned in onCreate before the adapter is attached.
     */
    DisplayImageOptions options;
}
