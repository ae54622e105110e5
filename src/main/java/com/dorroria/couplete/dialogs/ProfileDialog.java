/*
 * Shows a profile popup for either the signed-in user or the partner, and offers actions from it.
 * The constructor decides once which side is shown by comparing the given user with the cached
 * one. refreshView then re-reads that side from AppCache each time, so the passed object only
 * picks the side. While the dialog is started, it listens for profile-update notifications and
 * redraws on the view's thread. Buttons open the photo-change screen, a feeling picker, a poke
 * request, a phone call or the chat screen, and a successful poke or a missing number shakes the
 * popup.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorroria.couplete.ChangeProfilePhotoActivity;
import com.dorroria.couplete.ChattingActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.MemorySafetyCheckProsessor;
import com.dorroria.couplete.util.RefreshableInterface;
import com.dorroria.couplete.util.SimpleDialogCallback;
import com.dorroria.couplete.util.Utils;

import org.json.JSONObject;

public class ProfileDialog extends Dialog implements RefreshableInterface {
	private View contentView;
	private RoundedImageView profileImage;
	private ImageView stateImage;
	private TextView nicknameText;
	private TextView stateText;
	private TextView birthdayText;
	private View stateButton;
	private View callButton;
	private View talkButton;
	private View pokeButton;
	private View photoButton;

	private Context context;
	/**
	 * Fixed in the constructor: true selects the user form and the cached user in refreshView,
	 * false the partner form and the cached partner.
	 */
	private boolean isUser;
	/**
	 * Replaced on every refreshView by the cached object, so the click handlers act on whichever
	 * profile was drawn last.
	 */
	private User user;

	public ProfileDialog(final Context context, final User u) {
		super(context, R.style.SogmaumTheme_Transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_profile);
		// Without a cached user or a given user there is nothing to compare or draw, so the dialog
		// is dismissed before views are wired, which leaves contentView null for the guards in
		// show and postRefresh.
		if(AppCache.getInstance().getUser() == null || u == null) {
			dismiss();
			return;
		}
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		this.context = context;
		// The side is decided by User.equals, so which form appears depends on how that method
		// compares the two objects.
		this.isUser = AppCache.getInstance().getUser().equals(u);
		this.user = u;
		// Views must be wired before refreshView, which writes to them directly.
		initView();
		refreshView();
	}

	@Override
	public void show() {
		// A dialog built without a user has no views wired, so it is not shown.
		if (contentView == null)
			return;
		super.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is registered only while the dialog is started and removed in onStop, so a
		// stopped dialog receives no profile updates.
		NotificationHandler.addOnNotificationListener(onNotificationListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		NotificationHandler.removeOnNotificationListener(onNotificationListener);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restoring state re-finds every view and listener, then redraws from the cache.
		initView();
		refreshView();
	}

	@Override
	public void postRefresh(boolean firstRequest) {
		if (contentView == null)
			return;
		// Posting to the content view runs the redraw on the view's thread, whatever thread called
		// postRefresh; firstRequest is not read.
		contentView.post(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
	}

	@Override
	public void refreshView() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		Utils.LOG(getClass().getSimpleName(), "refreshView");
		// Set nickname, profile image
		// user인지 partner인지 확인
		if(isUser) {
			user = AppCache.getInstance().getUser();
			findViewById(R.id.form_user).setVisibility(View.VISIBLE);
			findViewById(R.id.form_partner).setVisibility(View.GONE);
		} else {
			user = AppCache.getInstance().getPartner();
			findViewById(R.id.form_user).setVisibility(View.GONE);
			findViewById(R.id.form_partner).setVisibility(View.VISIBLE);
		}
		nicknameText.setText(user.nickname);
		// Disk caching plus RGB_565, which uses 2 bytes per pixel instead of ARGB_8888's 4, keeps
		// the large photo smaller in memory; a failed load or an empty URL shows the no-photo
		// drawable.
		DisplayImageOptions option = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.postProcessor(new MemorySafetyCheckProsessor())
				.showImageOnFail(R.drawable.bg_popup_photo_none)
				.showImageForEmptyUri(R.drawable.bg_popup_photo_none)
				.build();
		imageLoader.displayImage(user.getProfileIconUrl(), profileImage, option);

		// Set state text,image
		StateIcon stateIcon = user.getStateIcon();
		// Without a state icon the default label is shown and a null URL is passed to the loader
		// with the circle options.
		if (stateIcon != null) {
			stateText.setText(user.getStateIcon().description);
			imageLoader.displayImage(user.getStateIconUrl(), stateImage, LayoutUtil.OPTION_CIRCLE);
		} else {
			stateText.setText(context.getText(R.string.home_icon_default));
			imageLoader.displayImage(null, stateImage, LayoutUtil.OPTION_CIRCLE);
		}

		// The "MM/dd" pattern shows a 5 March birthday as "03/05". When hidden, the field keeps
		// its layout space.
		if (user.birthday != null) {
			birthdayText.setText(user.birthday.toString("MM/dd"));
			birthdayText.setVisibility(View.VISIBLE);
		} else
			birthdayText.setVisibility(View.INVISIBLE);

	}

	private void initView() {
		contentView = findViewById(R.id.popup_layout);
		profileImage = (RoundedImageView) findViewById(R.id.profile_image);
		nicknameText = (TextView) findViewById(R.id.profile_nickname);
		stateImage = (ImageView) findViewById(R.id.profile_state_icon);
		stateText = (TextView) findViewById(R.id.profile_state_text);
		birthdayText = (TextView) findViewById(R.id.profile_birthday);
		stateButton = findViewById(R.id.button_feel);
		callButton = findViewById(R.id.button_call);
		talkButton = findViewById(R.id.button_talk);
		pokeButton = findViewById(R.id.button_poke);
		photoButton = findViewById(R.id.button_photo);
		
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent changePhotoIntent = new Intent(context, ChangeProfilePhotoActivity.class);
				// Passes the profile drawn last to the photo-change screen as the user extra.
				changePhotoIntent.putExtra("user", user);
				context.startActivity(changePhotoIntent);
			}
		});
		
		stateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupDialog popupDialog = new PopupDialog.Builder(context)
						.setType(PopupDialog.POPUP_TYPE_FEELING)
						.setCallback(new SimpleDialogCallback() {
							@Override
							public void onPositive(Object object) {
								// Only a StateIcon result is applied; anything else, including
								// null, leaves the state unchanged.
								if (object == null || !(object instanceof StateIcon))
									return;
								user.state_icon = ((StateIcon) object).id;
								// Broadcasting the update also reaches this dialog's own listener,
								// which redraws the state text and icon.
								NotificationHandler.callOnProfileUpdated();
							}
						})
						.build();
				popupDialog.show();
			}
		});
		pokeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ServerRequestHelper.poke(new ServerResponseHandler() {
					@Override
					public void handleResponse(Object response) {
						JSONObject res = (JSONObject) response;
						// Runs only when checkError reports no error: the nickname falls back to
						// the stored partner_nickname preference, and if both are null a message
						// without a name is shown.
						if (!Utils.checkError(context, res)) {
							String partnerNick = user.nickname;
							if (partnerNick == null) partnerNick = context.getSharedPreferences("SOGMAUM", 0).getString("partner_nickname", null);
							if (partnerNick == null)
								Toast.makeText(context, context.getText(R.string.home_poke_done_a), Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(context, partnerNick + context.getText(R.string.home_poke_done), Toast.LENGTH_SHORT).show();
							shakeDialog();
						}
					}
				});
			}
		});
		
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String number = user.phoneNum;
				// A null or empty number cannot be dialled, so an error toast is shown and the
				// popup shakes instead.
				if (number != null && !number.isEmpty()) {
					Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
							+ number));
					context.startActivity(it);
				} else {
					Toast.makeText(context, context.getText(R.string.call_error), Toast.LENGTH_SHORT).show();
					shakeDialog();
				}
			}

		});
		
		talkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(context,
						ChattingActivity.class);
				intent.putExtra("from_home", true);
				context.startActivity(intent);
				// The popup is closed after launching chat so it does not stay over the chat
				// screen.
				dismiss();
			}
		});
	}

	private void shakeDialog() {
		// Loads the wiggle animation and runs it on the whole popup layout.
		Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.wiggle);
		contentView.startAnimation(shakeAnimation);
	}
	
	/**
	 * Forwards each profile-update notification to postRefresh.
	 */
	private OnNotificationListener onNotificationListener = new OnNotificationListener() {
		@Override
		public void onProfileUpdated() {
			postRefresh(true);
		}
	};
}
