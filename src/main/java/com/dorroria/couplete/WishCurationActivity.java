/*
 * Displays one curated wish collection. onCreate reads the launch intent, builds the header and
 * grid in wireWidgets, then requests the curation detail from the server and fills the cover
 * image, texts and grid adapter from the reply. In event mode a button counts down how many wishes
 * the user still has to add. The Handler passed to each wish dialog raises userCount, and
 * updateEventButton saves that progress in shared preferences under a key made from the curation
 * id. Once the target is reached, the button opens detailUrl.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.StaggeredGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorroria.couplete.dialogs.WishDetailDialog;
import com.dorroria.couplete.fragments.WishboxFragment;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.MemorySafetyCheckProsessor;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class WishCurationActivity extends AppCompatActivity
{
	private ImageView cover;
	private TextView title;
	private TextView description;
	private StaggeredGridView gridList;
	private Button eventButton;
	
	private Context ctx;
	private LayoutInflater li;
	private DisplayImageOptions options;
	
	/**
	 * Set from the "isEvent" extra; every event-only branch below depends on it.
	 */
	private boolean isEvent = false;
	/**
	 * eventCount is the target taken from the intent; userCount is the progress so far, restored
	 * from preferences in wireWidgets.
	 */
	private int eventCount = 0;
	private int userCount = 0;
	private String detailUrl;
	private String id;

	private Handler handler;
	private SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		ctx = this;
		
		pref = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showImageOnLoading(R.drawable.img_cover_default)
			.postProcessor(new MemorySafetyCheckProsessor()).build();
		setContentView(R.layout.wishbox_curation);
		
		// The extras must be read before wireWidgets, because it uses isEvent and id to restore
		// the stored progress.
		Intent it = getIntent();
		if (it != null)
		{
			isEvent = it.getBooleanExtra("isEvent", false);
			eventCount = it.getIntExtra("count", 0);
			detailUrl = it.getStringExtra("detail_url");
			id = it.getStringExtra("id");
		}
		wireWidgets();
		
		ServerRequestHelper.getCurationDetail(id, new ServerResponseHandler()
		{
			@Override
			public void handleResponse(Object response) 
			{
				JSONObject res = (JSONObject) response;
				if (!Utils.checkError(ctx, res))
				{
					try
					{
						JSONObject jo = res.getJSONObject("curation");
						ImageLoader.getInstance().displayImage(jo.getString("cover_url"), cover, options);
						// In event mode the server's title and description are not applied, so
						// those header views keep whatever the layout gives them.
						if (!isEvent)
						{
							// The server text carries a literal backslash followed by n, which is
							// turned into a real line break here.
							title.setText(jo.getString("title").replace("\\n", "\n"));
							description.setText(jo.getString("description").replace("\\n", "\n"));
						}
						ArrayList<Wish> data = ServerResponseParser.parseWishlist(false, jo.getJSONArray("wishes"));
						// Before a new adapter replaces the old one, the old adapter's view
						// references are handed to RecycleUtils.
						if (gridList.getAdapter() != null)
							RecycleUtils.postRecycleIfDetached(((WishItemAdapter) gridList.getAdapter()).getViewReferences());
						gridList.setAdapter(new WishItemAdapter(ctx, WishItemAdapter.WISH_LIST_VIEW, data));
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		AppCache.getInstance().setLastUnlockTime(DateTime.now());
		// Pressing back does not return to the previous screen; it starts BaseActivity redirected
		// to the wishbox fragment and finishes this activity.
		Intent it = new Intent(ctx, BaseActivity.class);
		it.putExtra("redirect", BaseActivity.FRAGMENT_WISHBOX);
		startActivity(it);
		finish();
	}

	@Override
    protected void onDestroy() 
	{
		// The whole view tree is passed to RecycleUtils before the superclass teardown runs.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
        super.onDestroy();
    }
	
	private void wireWidgets()
	{
		// The header is inflated without a parent and only attached to the grid at the
		// addHeaderView call, so cover, title and description are looked up in it and not in the
		// activity layout.
		View header = li.inflate(R.layout.wishbox_curation_header, null);
		cover = (ImageView) header.findViewById(R.id.wishbox_curation_image);
		title = (TextView) header.findViewById(R.id.wishbox_curation_title);
		description = (TextView) header.findViewById(R.id.wishbox_curation_description);
		gridList = (StaggeredGridView) findViewById(R.id.wishbox_curation_grid);
		eventButton = (Button) findViewById(R.id.wishbox_curation_event_button);
		
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// Outside event mode, messages from the dialog are ignored.
				if (isEvent)
					switch (msg.what)
					{
						// sent by the wish detail dialog when the user takes part in the event
						case WishboxFragment.WISH_COMMAND_ADD:
							userCount++;
							updateEventButton();
							break;
					}
			}	
		};
		
		gridList.addHeaderView(header);
		gridList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The item is fetched through the parent's adapter, and a null item shows no
				// dialog.
				Wish wishSelected = (Wish) parent.getAdapter().getItem(position);
				if (wishSelected != null)
				{
					WishDetailDialog wd = new WishDetailDialog(ctx, WishDetailDialog.WISH_DIALOG_TYPE_ADD, handler,wishSelected);
					wd.show();
				}
			}
		});
		
		if (cover != null)
		{
			cover.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			cover.setScaleType(ImageView.ScaleType.FIT_START);
			cover.setAdjustViewBounds(true);
		}
		
		if (isEvent)
		{
			eventButton.setVisibility(View.VISIBLE);
			// Progress is restored from the key "wish_event_" plus id, so id "12" reads
			// "wish_event_12", with 0 if nothing is stored.
			userCount = pref.getInt("wish_event_" + id, 0);
			updateEventButton();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateEventButton()
	{
		// With eventCount 5 and userCount 2, the "@" in the string becomes 3. At userCount 5 or
		// more, the button switches to the complete text and colour and becomes clickable.
		if (eventCount > userCount)
			eventButton.setText(getText(R.string.wish_event_count).toString().replace("@", String.valueOf(eventCount-userCount)));
		else
		{
			eventButton.setText(getText(R.string.wish_event_complete));
			eventButton.setBackgroundColor(Color.parseColor("#E6FF5A5A"));
			eventButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent it = new Intent(Intent.ACTION_VIEW);
					try
					{
						// non-http links arrive URL-encoded
						if (!detailUrl.startsWith("http://") && !detailUrl.startsWith("https://"))
							it.setData(Uri.parse(URLDecoder.decode(detailUrl, "UTF-8")));
						else
							it.setData(Uri.parse(detailUrl));
						ctx.startActivity(it);
						// The analytics event is logged only after startActivity returns without
						// throwing.
						FlurryAgent.logEvent("wish_event_" + id);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			});
		}
		// Progress is saved only while it does not exceed the target. With eventCount 5, a
		// userCount of 6 is never written, so the stored value stays at 5.
		if (eventCount >= userCount)
			pref.edit().putInt("wish_event_" + id, userCount).commit();
	}
}
