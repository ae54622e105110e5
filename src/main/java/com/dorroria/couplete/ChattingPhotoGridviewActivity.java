/*
 * Shows a three-column grid of photos handed over in the launching intent under "Photo", and opens
 * the full-screen viewer at the tapped position. Item height is set after layout to one third of
 * the grid's width, so row height follows the column width. Stopping the screen clears the image
 * loader's memory cache, and destroying it records the last unlock time and recycles the view
 * tree.
 */
package com.dorroria.couplete;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.RecycleUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class ChattingPhotoGridviewActivity extends AppCompatActivity {
    private GridView photoGrid;
    private PhotoGridAdapter photoGridAdapter;

    private ArrayList<Photo> photoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatting_photo_grid);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.gallery));

        try {
            setSupportActionBar(toolbar);
        } catch (Exception e){
            Crashlytics.logException(e);
        }

        photoGrid = (GridView) findViewById(R.id.gridView);

        photoGridAdapter = new PhotoGridAdapter(this);
        photoGridAdapter.setColumn(3);

        // The cast is unchecked. The same list object is later forwarded to the viewer when a cell
        // is tapped.
        photoList = (ArrayList<Photo>)getIntent().getSerializableExtra("Photo");
        photoGridAdapter.setItems(photoList);

        photoGrid.setAdapter(photoGridAdapter);

        // The grid's width is zero until it has been laid out, so item height is computed in a
        // layout listener. The listener is never removed and recomputes on every layout pass; for
        // example, a 1080px-wide grid gives 360px items.
        photoGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int columnWidth = photoGrid.getWidth() / 3;
                photoGridAdapter.setItemHeight(columnWidth);
            }
        });

        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent photoViewIntent = new Intent(ChattingPhotoGridviewActivity.this, ChattingPhotoViewActivity.class);

                // The viewer reads only "Index" and builds its own list from the database. The
                // tapped position therefore has to line up with that list.
                photoViewIntent.putExtra("Photo", photoList);
                photoViewIntent.putExtra("Index", position);
                // Brings an existing viewer instance to the front instead of stacking a second
                // one.
                photoViewIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(photoViewIntent);
            }
        });

        // Starts scrolled to the last item in the list.
        photoGrid.setSelection(photoGridAdapter.getCount()-1);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only decoded bitmaps held in memory are dropped, so the disk cache still serves images
        // when the grid returns.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    protected void onDestroy() {
        // Recorded before the views are torn down.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());

        // Recycles the drawables in the whole view tree, then requests a collection before the
        // superclass finishes teardown.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        super.onDestroy();
    }
}
