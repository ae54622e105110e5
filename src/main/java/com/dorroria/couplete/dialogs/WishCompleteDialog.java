/*
 * Shows a completion popup with a wish's title and a confirm button that closes it. On start it
 * finds an activity, from the owner or else from the context, and picks a slot name by wish type.
 * addMoment turns a wish into a story dated now and sends it to the server. On a response it shows
 * a toast and opens BaseActivity asking it to refresh stories.
 */
package com.dorroria.couplete.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.MomentRequestBuilder;

import org.joda.time.DateTime;

public class WishCompleteDialog extends Dialog {

	private Context ctx;
	private Wish wish;
	
	public WishCompleteDialog(Context context, Wish wish) {
		super(context, R.style.SogmaumTheme_Dialog);
		ctx = context;
		this.wish = wish;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_wishbox_succex);
		
		TextView text = (TextView) findViewById(R.id.popup_wishbox_succex_title);
		LinearLayout confirm = (LinearLayout) findViewById(R.id.popup_wishbox_succex_btn_confirm);
		
		text.setText(wish.title);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    WishCompleteDialog.this.dismiss();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The owner activity is preferred; the context is used only when it is itself an activity.
		Activity activity = getOwnerActivity();
		if (activity == null && ctx instanceof Activity)
			activity = (Activity)ctx;
		if (activity != null) {
			String slotName;
			// Movie and shop wishes get their own slot names; every other type uses the general
			// completion slot.
			switch (wish.type) {
			case Wish.WISH_TYPE_MOVIE:
				slotName = MomentRequestBuilder.SLOT_WISH_COMPLETE_MOVIE;
				break;
			case Wish.WISH_TYPE_SHOP:
				slotName = MomentRequestBuilder.SLOT_WISH_COMPLETE_SHOPPING;
				break;
			default:
				slotName = MomentRequestBuilder.SLOT_WISH_COMPLETE;
			}
		}
	}
	
	private void addMoment(final Wish wish) {
		
		final Story story = new Story();
		story.title = wish.title;
		// The story is dated at the moment addMoment runs.
		story.date = new DateTime();
		story.description = wish.description;
		story.thumb_url = wish.imgThumb;
		
		// Custom wishes and any unknown type both map to the generic story type.
		switch (wish.type) {
		case Wish.WISH_TYPE_PLACE:
			story.type = Story.TYPE_PLACE;
			break;
		case Wish.WISH_TYPE_MOVIE:
			story.type = Story.TYPE_MOVIE;
			break;
		case Wish.WISH_TYPE_SHOP:
			story.type = Story.TYPE_SHOP;
			break;
		case Wish.WISH_TYPE_CUSTOM:
			story.type = Story.TYPE_ETC;
			break;
		default:
			story.type = Story.TYPE_ETC;
		}

		ServerRequestHelper.addMoment(story,
				new ServerResponseHandler<Story>() {

					@Override
					public void handleResponse(Story response) {
						// The toast wraps the title in angle brackets, so a story titled Picnic
						// shows "<Picnic> " followed by the story-added text; BaseActivity is then
						// started with story_refresh set to true.
						Toast
								.makeText(ctx,
										"<" + story.title + "> "
												+ ctx
														.getText(R.string.story_added),
										Toast.LENGTH_SHORT).show();
						Intent it = new Intent(ctx, BaseActivity.class);
						it.putExtra("story_refresh", true);
						ctx.startActivity(it);
					}
				});
	}

}
