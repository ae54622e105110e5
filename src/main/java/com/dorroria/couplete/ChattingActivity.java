/*
 * Runs the chat screen: a pull-to-refresh list filled from the local message database and then
 * merged with server results, plus an input bar for text, state icons, stickers and photos. Every
 * outgoing message is built by generateMessage, added to the shared messageList and handed to
 * postMessage, which sends one request at a time and queues the rest until each reply comes back.
 * Photos first go through resizing, messagePhotoUploadingQueue and an upload; ImageUploadHandler
 * then calls sendPicture to post them. Incoming messages and read receipts arrive through a
 * notification listener registered in onCreate and removed in onDestroy. A global-layout listener
 * works out the keyboard height and switches between the soft keyboard, the emoji panel and the ad
 * banner.
 */
package com.dorroria.couplete;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorroria.couplete.dialogs.ProfileDialog;
import com.dorroria.couplete.dialogs.StickerDialog;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.StickerItem;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.services.MqttService;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.StickerCache;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.ChatEditText;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fendanex.imagepicker.model.ImageEntry;
import net.fendanex.imagepicker.util.Picker;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Chat activity. It also serves as the list adapter's interaction listener, so image taps open the
 * photo viewer and profile-icon taps open a profile dialog.
 */
@SuppressLint("NewApi")
public class ChattingActivity extends AppCompatActivity implements ChattingMessageListAdapter.OnItemInteractionListener {
	/**
	 * Grid column count used when the emoji grid shows a sticker pack.
	 */
	private static final int NUM_STICKER_COLUMN = 4;
	/**
	 * Grid column count used when the emoji grid shows the built-in state icons.
	 */
	private static final int NUM_STATE_ICON_COLUMN = 7;
	private PullToRefreshListView chatMessageListView;
	private ChattingMessageListAdapter chatMessageListAdapter;
	private ChatEditText messageText;
	private Button submitButton;
	private CheckBox emojiButton;
	private ImageButton pictureButton;
	private LinearLayout emojiLayout;
	private GridView emojiGridView;
	private ChattingStickerAdapter stickerGridAdapter;
	private LinearLayout messagePreviewLayout;
	/**
	 * Counts incoming messages that arrived while the list was scrolled away from the bottom. The
	 * number is shown in the preview bar and is reset to zero once the user scrolls back to the
	 * end.
	 */
	private int messagePreviewCount = 0;
	private RelativeLayout rootLayout;
	private ImageUploadHandler imageUploadHandler;
	private LinearLayout editLayout;
	private InputMethodManager imm;
	private RadioGroup emojiSelectRadio;
	private ImageButton emojiShopButton;

	private FrameLayout stickerPreviewLayout;
	private ImageView stickerPreviewImageView;
	private ImageButton stickerPreviewCancelButton;

	/**
	 * Sticker packs that already have a radio button, in the order the buttons were added. It is
	 * used to stop duplicates and as a fallback for mapping a radio index to a pack.
	 */
	private List<StickerItem> holdingEmojiList;
	/**
	 * True between onStart/onResume and onPause/onStop. Incoming messages are marked read only
	 * while it is true.
	 */
	private boolean onScreen = true;
	private Context context;

	private ProfileDialog profileDialog;

	/**
	 * Filled by onNewIntent from a share intent and consumed, then cleared, by onResume.
	 */
	private String fromIntentText = null;
	/**
	 * Image URIs from ACTION_SEND or ACTION_SEND_MULTIPLE shares. onResume drains it and turns
	 * each one into a photo upload.
	 */
	private Queue<Uri> fromIntentImageUriQueue = null;
	/**
	 * Set when the settings screen is opened, so onResume reapplies settings and rebuilds the
	 * adapter on return.
	 */
	private boolean fromSettings = false;
	/**
	 * Set before the sticker shop is opened, or by the intent or activity result, so onResume
	 * reloads the owned sticker packs.
	 */
	private boolean fromSticker = false;
	/**
	 * Read from the launching intent. When true, onResume reloads the message list.
	 */
	private boolean fromPopup = false;

	/**
	 * Photo messages waiting for their upload, oldest first. Each finished upload polls the head,
	 * so uploads must finish in the order they were started for the file names to land on the
	 * right messages.
	 */
	private Queue<StateMessage> messagePhotoUploadingQueue;
	/**
	 * Messages held back while another post is waiting for its reply. postMessage drains them one
	 * per reply.
	 */
	private Queue<StateMessage> messagePostingQueue;
	/**
	 * True while a post request is in flight. It serialises sends, so at most one message is
	 * posted at a time.
	 */
	private boolean messagePosting = false;

	/**
	 * Page size used when pulling down to load older messages.
	 */
	private static final int CHAT_LENGTH_LONG = 80;

    private View contentView;

	/**
	 * Keyboard height in pixels, measured the first time the keyboard appears. The emoji panel is
	 * then given the same height so it can stand in for the keyboard.
	 */
	private int keyboardHeight = 0;

    /**
     * The list the adapter displays, shared by the refresh, send and notification paths.
     * Membership checks rely on StateMessage.equals, so a message is not added twice.
     */
    private List<StateMessage> messageList;
    private ImmReceiver immReceiver;
	/**
	 * Tracks whether the soft keyboard is believed to be up. The layout listener, the emoji
	 * toggle, the edit text's back handler and ImmReceiver all update it.
	 */
	private boolean keyboardShown = false;
	private ImageLoader imageLoader;
	private StateIconCache stateIconCache;
	private StickerCache stickerCache;
	private SharedPreferences pref;
	private boolean shouldScrollDown = false;
	/**
	 * Runs the delayed read-receipt post. Clearing its callbacks cancels a receipt that has not
	 * yet been sent.
	 */
	private Handler postReadHandler = new Handler();

    private NotificationManager notiMgr;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chatting);
		
		// Toolbar setup failures are reported to Crashlytics and not rethrown, so the screen still
		// opens without an action bar.
		try {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		pref = getSharedPreferences("SOGMAUM", MODE_PRIVATE);

		// If the process was restarted and lost its session state, the access token is reloaded
		// from preferences and the S3 client is rebuilt before any request or upload runs.
		if (ServerRequestHelper.accessToken == null || ServerRequestHelper.accessToken.isEmpty() || BaseApplication.awsS3client == null) {
            ServerRequestHelper.accessToken = pref.getString("token", null);
            Utils.AWS_initS3Client();
        }

		context = this;
        immReceiver = new ImmReceiver();
        imageUploadHandler = new ImageUploadHandler();

        notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		imageLoader = ImageLoader.getInstance();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		pref = getSharedPreferences("SOGMAUM", MODE_PRIVATE);
		stateIconCache = StateIconCache.getInstance();
		stickerCache = StickerCache.getInstance();

		Utils.forceOverflowMenu(this);

		// Registers for new-message, read and profile events. It must be balanced by
		// removeOnNotificationListener in onDestroy, or the listener keeps a reference to this
		// destroyed activity.
		NotificationHandler.addOnNotificationListener(onNotificationListener);

		contentView = findViewById(R.id.chatting_layout);

		chatMessageListView = (PullToRefreshListView) findViewById(R.id.chatting_listview);

		messageText = (ChatEditText) findViewById(R.id.chatting_edit);
		submitButton = (Button) findViewById(R.id.chatting_button_submit);
		emojiButton = (CheckBox) findViewById(R.id.chatting_button_emoji);
		pictureButton = (ImageButton) findViewById(R.id.chatting_button_picture);

		editLayout = (LinearLayout) findViewById(R.id.chatting_edit_layout);
		emojiLayout = (LinearLayout) findViewById(R.id.chatting_emoji_layout);
		emojiGridView = (GridView) findViewById(R.id.chatting_emoji_grid);
		emojiSelectRadio = (RadioGroup) findViewById(R.id.chatting_emoji_select_radio);
		emojiShopButton = (ImageButton) findViewById(R.id.chatting_emoji_shop);

		stickerPreviewLayout = (FrameLayout) findViewById(R.id.chatting_sticker_preview_layout);
		stickerPreviewImageView = (ImageView) findViewById(R.id.chatting_sticker_preview_image);
		stickerPreviewCancelButton = (ImageButton) findViewById(R.id.chatting_sticker_preview_button_cancel);

		stickerPreviewCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideStickerPreviewLayout();
			}
		});
		
		messagePreviewLayout = (LinearLayout) findViewById(R.id.chatting_preview_layout);
		messagePreviewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps to the newest message from the preview bar. It animates only when fewer
				// than ten rows separate the last visible row from the end. For example, 50 items
				// with row 45 visible gives 5 and a smooth scroll; with row 20 visible it gives 30
				// and an instant jump.
				if (chatMessageListAdapter.getCount() - chatMessageListView.getRefreshableView().getLastVisiblePosition() < 10) {
					scrollDown(true);
				} else {
					scrollDown(false);
				}
				messagePreviewLayout.setVisibility(View.GONE);
			}
		});

		pictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPictureSource();
			}
		});

        // Detects the soft keyboard by comparing the visible window frame with the screen height,
        // because the activity gets no direct keyboard callback.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			int statusbarHeight = 0;
            @Override
            public synchronized void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);

				// The status bar height is looked up once from the system dimension and cached in
				// the listener. If the resource is missing it stays 0 and is looked up again on
				// the next layout.
				if (statusbarHeight == 0) {
					int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
					if (resourceId > 0) {
						statusbarHeight = getResources().getDimensionPixelSize(resourceId);
					}
				}
                int screenHeight;
                // Above API 21 the display size is used as the screen height; on API 21 and below
                // the root view's height is used.
                if(Build.VERSION.SDK_INT > 21){
                    screenHeight = calculateScreenHeightForLollipop();
                }else{
                    screenHeight = contentView.getRootView().getHeight();
                }
				// Keyboard height estimate. For example, a 1920 px screen with a 1080 px visible
				// frame and a 75 px status bar gives 765, which is over the 300 px threshold and
				// counts as the keyboard being shown.
				int heightDifference = screenHeight - (r.bottom - r.top) - statusbarHeight;
				if (heightDifference > 300) {
					// Only the first measurement is kept, so the emoji panel keeps a stable height
					// even if later layouts report a different value.
					if (keyboardHeight == 0) {
						keyboardHeight = heightDifference;
						emojiLayout.getLayoutParams().height = keyboardHeight;
					}

					keyboardShown = true;

                    Utils.LOG("onGlobalLayout", "keyboard shown");

					// If the user was within three rows of the end, the scroll is repeated at 0,
					// 100 and 200 ms so the list keeps following the bottom while the window
					// resizes.
					if (chatMessageListView.getRefreshableView().getLastVisiblePosition() >= chatMessageListAdapter.getCount() - 3) {
						scrollDown(false, 0);
						scrollDown(false, 100);
						scrollDown(false, 200);
					}

                    findViewById(R.id.adView).setVisibility(View.GONE);
				} else {
					// On the first layout after the keyboard goes away, only the flag is cleared.
					// The ad banner comes back on a later layout, and only while the emoji panel
					// is also closed and the ad preference is on.
					if (keyboardShown) {
                        Utils.LOG("onGlobalLayout", "keyboard hidden");
						keyboardShown = false;
					} else if (!emojiButton.isChecked()) {
						AppConstants.AD_ON = pref.getBoolean("ad_on", true);
						if (AppConstants.AD_ON) {
							findViewById(R.id.adView).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.adView).setVisibility(View.GONE);
						}
					}
				}
            }
        });

		// Unchecked means "use the keyboard", so the keyboard is shown. Checked means "use the
		// emoji panel". If the keyboard is up, it is hidden and ImmReceiver opens the panel once
		// the hide is confirmed; otherwise the panel opens here with the state-icon grid by
		// default.
		emojiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					if (!messageText.hasFocus()) {
						messageText.requestFocus();
					}
					imm.showSoftInput(messageText, 0, immReceiver);
					keyboardShown = true;
				} else {
					findViewById(R.id.adView).setVisibility(View.GONE);
					if (keyboardShown) {
						imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0, immReceiver);
						keyboardShown = false;
					} else {
						if (stickerGridAdapter == null) {
							stickerGridAdapter = new ChattingStickerAdapter(context, ChattingStickerAdapter.TYPE_STATE_ICON, null);
							emojiGridView.setNumColumns(NUM_STATE_ICON_COLUMN);
						}
						emojiGridView.setAdapter(stickerGridAdapter);
						emojiLayout.setVisibility(View.VISIBLE);
						keyboardShown = false;
					}
				}
			}
		});

		emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// For a state icon, a StickerDialog asks for confirmation. On confirm, the current
				// text plus the icon's description wrapped in dollar signs is sent as one plain
				// message, and the input is cleared.
				if (stickerGridAdapter.getType() == ChattingStickerAdapter.TYPE_STATE_ICON) {
					final StateIcon si = (StateIcon) stickerGridAdapter.getItem(position);
					StickerDialog sd = new StickerDialog(context, si.iconUrl, false, new Handler() {
						@SuppressLint("HandlerLeak")
						@Override
						public void handleMessage(Message msg) {
							// The description is read from stateIconCache.chatStateIconList at the
							// grid position, so the adapter's items must be in the same order as
							// that list.
							StateMessage messageWithEmoji = generateMessage(messageText.getText().toString() + " $" + stateIconCache.chatStateIconList.get(position).description + "$ ", StateMessage.TYPE_PLAIN, si.id);
							postMessage(messageWithEmoji);
							messageText.setText("");
						}
					});
					// Anchors the confirmation dialog to the bottom of the window with a 15%
					// vertical margin.
					WindowManager.LayoutParams lp = sd.getWindow().getAttributes();
					lp.gravity = Gravity.BOTTOM;
					lp.verticalMargin = 0.15f;
					sd.show();
				} else {
					// display sticker preview panel
                    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                                                                    .cacheInMemory(true)
                                                                    .cacheOnDisk(true)
                                                                    .build();
                    // The grid item's string form is used as the sticker's image URI. It is loaded
                    // into the preview panel, with caching in memory and on disk.
                    final String stickerUri = stickerGridAdapter.getItem(position).toString();
                    imageLoader.displayImage(stickerUri,
										stickerPreviewImageView,
                                        displayImageOptions,
										new SimpleImageLoadingListener() {
							                @Override
							                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								                super.onLoadingComplete(imageUri, view, loadedImage);

												// The fade-in runs only when the panel becomes
												// visible with no sticker already tagged. Picking a
												// second sticker while the preview is open just
												// swaps the image.
												if (stickerPreviewLayout.getVisibility() != View.VISIBLE) {
													stickerPreviewLayout.setVisibility(View.VISIBLE);

													if (stickerPreviewImageView.getTag() == null) {
														Animation alphaAnimation = new AlphaAnimation(0f, 1f);
														alphaAnimation.setFillBefore(true);
														alphaAnimation.setFillAfter(true);
														alphaAnimation.setDuration(200);
														alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
															@Override
															public void onAnimationStart(Animation animation) {}

															@Override
															public void onAnimationEnd(Animation animation) {
																stickerPreviewLayout.setAnimation(null);
															}

															@Override
															public void onAnimationRepeat(Animation animation) {}
														});
														stickerPreviewLayout.startAnimation(alphaAnimation);
													}
												}


												// The image view's tag holds the URI of the sticker
												// being previewed. sendMessage sends it and
												// hideStickerPreviewLayout uses it to tell whether a
												// preview is active.
												stickerPreviewImageView.setTag(null);
												stickerPreviewImageView.setTag(stickerUri);
												// Tapping the preview sends the sticker at once and
												// then closes the panel.
												stickerPreviewImageView.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														if (stickerUri != null) {
                                                            sendSticker(stickerUri);
														}
														hideStickerPreviewLayout();
													}
												});
							                }
						                });
				}
			}
		});
		// Radio index 0 is the state-icon grid; higher indexes are sticker packs. A pack is taken
		// from the button's StickerItem tag when present, index 1 falls back to a fixed pack id,
		// and other untagged indexes map to holdingEmojiList at index minus 2, so index 3 gives
		// the second held pack.
		emojiSelectRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View v = emojiSelectRadio.findViewById(checkedId);
				int idx = emojiSelectRadio.indexOfChild(v);
				if (idx == 0) {
					stickerGridAdapter = new ChattingStickerAdapter(context, ChattingStickerAdapter.TYPE_STATE_ICON, null);
					// State icons use 40 dp columns, converted to pixels for the current density.
					emojiGridView.setColumnWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics()));
					emojiGridView.setNumColumns(NUM_STATE_ICON_COLUMN);
					emojiGridView.setAdapter(stickerGridAdapter);
				} else if (idx > 0) {
					StickerItem item = (StickerItem) v.getTag();
					if (item != null) {
						refreshStickerGrid(item.id);
					} else if (idx == 1) {
						refreshStickerGrid("528a535ba742994643000003");
					} else if (idx <= holdingEmojiList.size()) {
						refreshStickerGrid(holdingEmojiList.get(idx - 2).id);	
					}
				}
			}
			
		});

		// Marks fromSticker before opening the shop, so returning to this screen reloads the owned
		// sticker packs.
		emojiShopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fromSticker = true;
				Intent intent = new Intent(context, ShopStickerActivity.class);
				startActivity(intent);
			}
		});

		// Tapping the input while the emoji panel is open unchecks the toggle, which brings the
		// keyboard back.
		messageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emojiButton.setChecked(false);
			}
		});
		messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emojiButton.setChecked(false);

					if (chatMessageListView.getRefreshableView().getLastVisiblePosition() >= chatMessageListAdapter.getCount() - 3) {
						scrollDown(false, 200);
					}
				}
			}
		});
		// Back in the edit text clears the keyboard flag. It returns false so the key event still
		// reaches the default handling that closes the keyboard.
		messageText.setOnBackPressedListener(new ChatEditText.IOnBackButtonListener() {
			@Override
			public boolean OnEditTextBackButton() {
				keyboardShown = false;
				return false;
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// The launching intent goes through onNewIntent so share extras are parsed the same way as
		// for later intents; onResume then sends them.
		Intent it = getIntent();
		if (it != null) {
			it.getBooleanExtra("from_home", false);
			onNewIntent(it);
		}

		// Builds the adapter and loads messages. This must run before applySettings, which calls
		// methods on chatMessageListAdapter.
		refreshMessage();
		refreshStickerRadio();
		
		chatMessageListView.getRefreshableView().setDivider(null);
		chatMessageListView.getRefreshableView().setClickable(false);
		// Stacking from the bottom, together with normal transcript mode, keeps the newest message
		// in view when rows are appended while the user is at the end.
		chatMessageListView.getRefreshableView().setStackFromBottom(true);
		chatMessageListView.getRefreshableView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		chatMessageListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is shifted by one to get the adapter index. The menu depends on
				// the type: plain messages get Copy/Delete, stickers get Shop/Delete, and photos
				// get Share/Delete. Any other type gets a title with no items.
				final StateMessage stateMessage = chatMessageListAdapter.getItem(position - 1);
				if (stateMessage != null) {
					String title = stateMessage.msg;
					ArrayList<String> items = new ArrayList<String>();

					if (stateMessage.type == StateMessage.TYPE_PLAIN) {
						items.add(getString(android.R.string.copy));
						items.add(getString(R.string.delete));
					} else if (stateMessage.type == StateMessage.TYPE_BIG_STICKER) {
						title = getString(R.string.item_type_sticker);
						items.add(getString(R.string.shop_sticker));
						items.add(getString(R.string.delete));
					} else if (stateMessage.type == StateMessage.TYPE_PHOTO) {
						title = getString(R.string.item_type_photo);
						items.add(getString(R.string.share));
						items.add(getString(R.string.delete));
					}

					Dialog dialog = new AlertDialog.Builder(ChattingActivity.this)
					.setIcon(null)
					.setTitle(title)
					.setCancelable(true)
					.setItems(items.toArray(new String[2]), new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int which) {
					        // Item 0 is the type-specific action and item 1 is always delete,
					        // matching the order in which the items were added above.
					        switch (which) {
                                case 0:
                                    switch (stateMessage.type) {
										case StateMessage.TYPE_PLAIN:
											// copy the text to the clipboard
											Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									    	v.vibrate(30);
										
											// Before Honeycomb only the text-only clipboard
											// service exists; later versions take a ClipData with
											// an empty label.
											if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
												android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setText(stateMessage.msg);
											} else {
												android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
												android.content.ClipData clip = android.content.ClipData.newPlainText("", stateMessage.msg);
												clipboard.setPrimaryClip(clip);
											}

											Toast.makeText(ChattingActivity.this, getText(R.string.clipboard), Toast.LENGTH_SHORT).show();
											break;
										case StateMessage.TYPE_PHOTO:
											try {
												// A photo message's extra holds a URL-encoded key.
												// It is decoded, turned into a URL through
												// ImageUrlCache, and shared only if the image loader
												// already has the file in its disk cache; otherwise
												// an error toast appears.
												String url = ImageUrlCache.getInstance().getImageUrl(URLDecoder.decode(stateMessage.extra, "UTF-8"));
												File file = ImageLoader.getInstance().getDiskCache().get(url);
												
												if (file != null) {
													Intent shareIntent = new Intent();
													shareIntent.setAction(Intent.ACTION_SEND);
													shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
													shareIntent.setType("image/*");
													startActivity(Intent.createChooser(shareIntent ,getText(R.string.share_where)));
												} else {
													Toast.makeText(ChattingActivity.this, getText(R.string.error_unknown), Toast.LENGTH_LONG).show();
												}
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											break;
										case StateMessage.TYPE_BIG_STICKER:
											// open sticker shop
											fromSticker = true;
											Intent intent = new Intent(context, ShopStickerActivity.class);
											startActivity(intent);
											break;
									}
									break;
								case 1:
									// Deletion is confirmed first. It then removes the message
									// from the displayed list and marks the database record as
									// removed.
									AlertDialog alertDialog = new AlertDialog.Builder(ChattingActivity.this)
									.setMessage(getString(R.string.remove_message_confirm))
									.setPositiveButton(R.string.yes_real, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Remove a message
											messageList.remove(stateMessage);
											StateMessageDbAdapter.getInstance().setRecordRemoved(stateMessage);
											chatMessageListAdapter.notifyDataSetChanged();
											Toast.makeText(ChattingActivity.this, getString(R.string.remove_message_done), Toast.LENGTH_SHORT).show();
										}
									}).setNegativeButton(R.string.no_real, null).create();
									alertDialog.show();
									break;
							}
						}
					}).create();
					dialog.show();
					return true;
				}
				return false;
			}
		});
		// Hides the new-message preview and resets its counter once the last row is in view.
		chatMessageListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (messagePreviewCount > 0) {
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						messagePreviewLayout.setVisibility(View.GONE);
						messagePreviewCount = 0;
					}
				}
			}
		});
		// Pulling down loads CHAT_LENGTH_LONG messages older than the first message in the
		// adapter. With an empty adapter it falls back to the default refresh.
		chatMessageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				chatMessageListView.setRefreshing(true);

				if (chatMessageListAdapter != null && chatMessageListAdapter.getCount() > 0) {
					refreshMessage(chatMessageListAdapter.getItem(0).id, CHAT_LENGTH_LONG);
				} else {
					refreshMessage();
				}
			}
		});

		// Applies font size, enter-to-send, orientation and background from preferences.
		applySettings();
		
		AppConstants.AD_ON = pref.getBoolean("ad_on", true);

		// The banner is loaded only when ads are enabled, and it slides in when the ad has loaded.
		// The keyboard listener may still hide it later.
		if (AppConstants.AD_ON) {
			AdRequest adRequest = new AdRequest.Builder().build();
			final AdView adViewBanner = (AdView) findViewById(R.id.adView);
			adViewBanner.loadAd(adRequest);
			adViewBanner.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adViewBanner.startAnimation(AnimationUtils.loadAnimation(ChattingActivity.this, R.anim.slide_in_bottom));
					adViewBanner.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
	}

    /**
     * Returns the default display's height in pixels, as reported by Display.getSize.
     */
    public int calculateScreenHeightForLollipop(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }


	/**
	 * The background is rebuilt because the cover thumbnail is sized from the current display
	 * dimensions, which change on rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBackgroundImage();
	}

	/**
	 * Font-size level from preferences, "1" by default. For example, level 2 gives an 8 px divider
	 * and a balloon font of the default size plus 4 sp.
	 */
	public void applySettings() {
		int fontSizeAdjust = Integer.parseInt(pref.getString("settings_chat_screen_font_size", "1"));
		
		chatMessageListView.getRefreshableView().setDivider(null);
		chatMessageListView.getRefreshableView().setDividerHeight(fontSizeAdjust * 4);
		chatMessageListAdapter.setFontSize(LayoutUtil.DEFAULT_MESSAGE_BALLOON_FONT_SIZE_SP + fontSizeAdjust * 2);
		chatMessageListAdapter.notifyDataSetChanged();
		
		// The editor listener is replaced on every call, so the enter-to-send value captured here
		// always matches the latest settings.
		final boolean isEnterToSend = pref.getBoolean("settings_chat_enter_to_send", false);
		
		messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
           	@Override
           	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
           		// Editor actions that come without a key event return false and fall back to
           		// default handling. Enter on the main or numeric keypad sends only when
           		// enter-to-send is on.
           		if (event != null) {
           			switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_NUMPAD_ENTER:
           					if (isEnterToSend) {
           						sendMessage();
           						return true;
           					}
           				default:
           					break;
           			}
           		}
           		return false;
           	}
       	});

       	// The IME action button shows Send when enter-to-send is on; otherwise no action is
       	// requested.
       	if (isEnterToSend) {
       		messageText.setImeOptions(EditorInfo.IME_ACTION_SEND);
       	} else {
       		messageText.setImeOptions(EditorInfo.IME_NULL);
       	}

		// Orientation setting "0" by default; setScreenOrientation maps it to a requested
		// orientation.
		setScreenOrientation(Integer.parseInt(pref.getString("settings_chat_screen_orientation", "0")));
		setBackgroundImage();
	}

	/**
	 * Each intent overwrites the sticker and popup flags. A shared text replaces any pending text,
	 * while shared images are added to the pending queue; both are sent in onResume.
	 */
	@Override
	public void onNewIntent(Intent it) {
		if (it != null) {
			fromSticker = it.getBooleanExtra("from_sticker", false);
			fromPopup = it.getBooleanExtra("from_popup", false);

			if (Intent.ACTION_SEND.equals(it.getAction()) && it.getType() != null) {
				 if (it.getType().equals("text/plain")) {
					// text
			    	fromIntentText = it.getStringExtra(Intent.EXTRA_TEXT);
			    } else if (it.getType().contains("image/")) {
			    	// image
			    	if (fromIntentImageUriQueue == null) {
			    		fromIntentImageUriQueue = new ConcurrentLinkedQueue<Uri>();
			    	}
			    	fromIntentImageUriQueue.add((Uri) it.getParcelableExtra(Intent.EXTRA_STREAM));
			    }
			}
			if (Intent.ACTION_SEND_MULTIPLE.equals(it.getAction()) && it.getType() != null && it.getType().contains("image/")) {
			    if (fromIntentImageUriQueue == null) {
		    		fromIntentImageUriQueue = new ConcurrentLinkedQueue<Uri>();
		    	}
				ArrayList<Parcelable> parcelableUris = it.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				// Entries that are not Uri instances are skipped.
				for (Parcelable parcelableUri : parcelableUris) {
					if (parcelableUri instanceof Uri) {
						fromIntentImageUriQueue.add((Uri) parcelableUri);
					}
				}
			}		
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			// Opens the photo grid with every photo message in the database. If there are none, a
			// toast is shown and nothing is opened.
			case R.id.action_gallery:
				ArrayList<Photo> photoList = new ArrayList<Photo>();
				List<StateMessage> photoMessageList = StateMessageDbAdapter.getInstance().getPhotoMessages();
				
				if (photoMessageList.isEmpty()) {
					Toast.makeText(ChattingActivity.this, R.string.no_photo, Toast.LENGTH_SHORT).show();
					return true;
				}

				for (int i = 0; i < photoMessageList.size(); i++) {
					StateMessage stateMessage = photoMessageList.get(i);
					if (stateMessage.type == StateMessage.TYPE_PHOTO) {
						Photo photo = new Photo();
						photo.url = stateMessage.extra;
						photoList.add(photo);
					}
				}

				Intent it = new Intent(this, ChattingPhotoGridviewActivity.class);
				it.putExtra("Photo", photoList);
				startActivity(it);
				return true;
			// Opens the settings screen with the chat settings resource and sets fromSettings so
			// the changes are applied on return.
			case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("resourceId", R.xml.settings_chat);
                startActivity(intent);
                fromSettings = true;
                return true;
			// Any other menu item is reported as handled, with no action.
			default:
				return true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		BaseApplication.activityResumed();

		onScreen = true;

		// remove notification
		notiMgr.cancel(NotificationHandler.NOTIFICATION_ID);
		pref.edit()
				.putBoolean("chatting_foreground", true)
				.apply();

		// Schedules a read receipt one second from now; onPause cancels it if the user leaves
		// before then.
		postReadFlag();

		// If activity was started by a share intent
		if (fromIntentText != null) {
            // A shared text is posted once and then cleared, so a later resume does not send it
            // again.
            StateMessage stateMessage = generateMessage(fromIntentText, StateMessage.TYPE_PLAIN, null);
			postMessage(stateMessage);
			fromIntentText = null;
		}
		if (fromIntentImageUriQueue != null) {
            // Each shared image is resolved to a file path, resized, added to the list and the
            // upload queue, and then uploaded. An image whose path cannot be resolved produces an
            // error toast and is skipped.
            while (!fromIntentImageUriQueue.isEmpty()) {
                String contentPath = Utils.getFileNameByUri(context, fromIntentImageUriQueue.poll());
                if (contentPath != null) {
                    String tempfilePath = Utils.resizeImageFile(context, contentPath, 0);
                    StateMessage stateMessage = generateMessage(null, StateMessage.TYPE_PHOTO, "file://" + tempfilePath);
                    Utils.LOG("uplaodImage", tempfilePath);

                    if (messagePhotoUploadingQueue == null) messagePhotoUploadingQueue = new ConcurrentLinkedQueue<StateMessage>();
                    messagePhotoUploadingQueue.add(stateMessage);

                    if (messageList != null && !messageList.contains(stateMessage)) {
                        messageList.add(stateMessage);
                    }

                    // Upload key: "chat/" followed by the eight-digit day string and the
                    // milliseconds since midnight, for example 3600000 one hour after midnight.
                    Utils.uploadImage(tempfilePath, "chat/" + new DateTime().toString("yyyyMMdd") + new DateTime().getMillisOfDay(), imageUploadHandler);
                } else {
                    Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
		}

		if (fromSticker) {
			// refresh list of holding sticker
			stickerCache.clearCache();
			refreshStickerRadio();
			fromSticker = false;
		}

		if (fromPopup) {
			// refresh list of messages
			refreshMessage();
			fromPopup = false;
		}

		// The adapter is dropped after applying settings, so refreshMessage builds a new one and
		// reloads messages from the database.
		if (fromSettings) {
			applySettings();
			fromSettings = false;
			chatMessageListAdapter = null;
			refreshMessage();
		}

        // Shows the password lock when a password is set and the last unlock was more than 10
        // seconds ago, was never recorded, or the app is already locked. For example, returning 5
        // seconds after onPause skips the lock, while 15 seconds shows it.
        DateTime lastUnlockTime = AppCache.getInstance().getLastUnlockTime();
        if (lastUnlockTime == null
                || lastUnlockTime.isBefore(DateTime.now().minusSeconds(10))
                || BaseApplication.isLocked) {

            String password = pref.getString("setting_lock_password", null);
            if (password != null) {
                BaseApplication.isLocked = true;
                startActivity(new Intent(this, PasswordLockActivity.class));
            }
        }
	}

	@Override
	public void onPause() {
		super.onPause();

		BaseApplication.activityPaused();

		onScreen = false;
		// Cancels a read receipt that has not yet been sent, so messages are not reported read
		// while the screen is hidden.
		postReadHandler.removeCallbacksAndMessages(null);
		// Stamps the time of leaving; onResume compares against it for the 10-second lock grace
		// period.
		AppCache.getInstance().setLastUnlockTime(DateTime.now());

        // Clears the unread flags on the partner's messages in the database, since the user has
        // just seen them.
        StateMessageDbAdapter.getInstance().removeUnreadFlags(StateMessage.PARTNER);
		pref.edit()
				.putBoolean("chatting_foreground", false)
				.apply();
		// Turns on the last-viewed bar, so the next view of this list marks where reading stopped.
		chatMessageListAdapter.setLastViewedBarDisplayed(true);
	}

	@Override
    public void onStop() {
        super.onStop();

        // Repeats the onPause bookkeeping and closes the analytics session and timed event opened
        // in onStart.
        onScreen = false;
		postReadHandler.removeCallbacksAndMessages(null);
		pref.edit()
				.putBoolean("chatting_foreground", false)
				.apply();

		// Flurry Analytics Activity Report
		FlurryAgent.endTimedEvent("CHATTING");
        FlurryAgent.onEndSession(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	@Override
	public void onStart() {
		super.onStart();

		// Starts the MQTT service and records that the chat is in the foreground.
		onScreen = true;
		MqttService.startService(this);
		pref.edit()
				.putBoolean("chatting_foreground", true)
				.apply();

		// Flurry Analytics Activity Report
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("CHATTING", true);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onDestroy() {
		// The window's view tree is recycled before super.onDestroy.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		
		super.onDestroy();

        // Balances the registration made in onCreate.
        NotificationHandler.removeOnNotificationListener(onNotificationListener);

		pref.edit()
				.putBoolean("chatting_foreground", false)
				.apply();
	}
	
	/**
	 * Back first closes the emoji panel, then the sticker preview, and only then returns to the
	 * home activity, clearing the activities above it and stamping the unlock time so no lock
	 * appears on the way.
	 */
	@Override
	public void onBackPressed() {
		if (emojiButton.isChecked()) {
			emojiButton.setChecked(false);
		} else {
			if (stickerPreviewLayout.getVisibility() == View.VISIBLE) {
				hideStickerPreviewLayout();
			} else {
				// go to home
				Intent it = new Intent(this, BaseActivity.class);
				AppCache.getInstance().setLastUnlockTime(DateTime.now());
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			// Request code 1000 sets fromSticker, so onResume reloads the sticker packs.
			case 1000:
				Utils.LOG("onActivityResult", "RefreshSticker");
				fromSticker = true;
				break;
        default:
            break;
		}
	}

	/**
	 * Default refresh: the newest 60 messages from the server, with no base id.
	 */
	private void refreshMessage() {
		refreshMessage(null, 60);
	}

	@SuppressWarnings("unchecked")
	private void refreshMessage(String base_id, int limit) {
		StateMessage lastMessage;
		if (chatMessageListAdapter != null && chatMessageListAdapter.getCount() > 0) {
			lastMessage = chatMessageListAdapter.getItem(0);
		} else {
			lastMessage = null;
		}
		
		if (chatMessageListAdapter == null) {
			Utils.LOG("refreshMessage", "newAdapter");
			chatMessageListAdapter = new ChattingMessageListAdapter(this);
			chatMessageListAdapter.setOnItemInteractionListener(this);
			// The local load asks for twice the limit, for example 120 records for the default 60.
			messageList = StateMessageDbAdapter.getInstance().getMessages(null, limit * 2);
			chatMessageListAdapter.setItem(messageList);
			chatMessageListView.setAdapter(chatMessageListAdapter);

			lastMessage = chatMessageListAdapter.getLastViewedItem();

			if (lastMessage != null) {
				// Jumps to the last-viewed message if the adapter has one; otherwise the
				// last-viewed bar is shown and the list scrolls to the bottom.
				chatMessageListView.getRefreshableView().setSelection(chatMessageListAdapter.getPosition(lastMessage));
			} else {
				chatMessageListAdapter.setLastViewedBarDisplayed(true);
				scrollDown(false);
			}

			ServerRequestProxy.setChatFresh(false);
		}

		// Captured as final so the response callback can restore the scroll position.
		final StateMessage messageToScroll = lastMessage;
		
		ServerRequestProxy.getStateMessages(this, base_id, limit, new ServerResponseHandler<Collection<StateMessage>>() {
            @Override
            public void handleResponse(final Collection<StateMessage> response) {
                Utils.LOG("refreshMessage", "result:" + response);
                if (response != null) {

                    for (StateMessage message : response) {
						StateMessage storedMessage;
						// Messages already present are updated in place through copyValueOf, so
						// the instance the adapter holds shows the server's values; new ones are
						// appended.
						if (messageList.indexOf(message) != -1) {
							storedMessage = messageList.get(messageList.indexOf(message));
							storedMessage.copyValueOf(message);
						} else {
							messageList.add(message);
						}
					}

					// Adapter and scroll changes are posted to the list view, so they run on the
					// UI thread.
					chatMessageListView.post(new Runnable() {
						@Override
						public void run() {
                            chatMessageListView.onRefreshComplete();
                            chatMessageListAdapter.notifyDataSetChanged();

							if (messageToScroll != null) {
								chatMessageListView.getRefreshableView().setSelection(chatMessageListAdapter.getPosition(messageToScroll));
							} else {
								scrollDown(false);
							}
						}
					});
                } else {
					// A null response still ends the pull-to-refresh spinner.
					chatMessageListView.post(new Runnable() {
						@Override
						public void run() {
							chatMessageListView.onRefreshComplete();
						}
					});
				}
            }
        });
	}

	/**
	 * Clears the input first. If a sticker is being previewed it is sent, and non-blank text is
	 * sent after it, so one tap can post both.
	 */
	private void sendMessage() {
		String message = messageText.getText().toString().trim();

		messageText.setText("");
		
		final String stickerUri = (String) stickerPreviewImageView.getTag();
		if (stickerUri != null) {
            sendSticker(stickerUri);
		}

		if (!message.trim().isEmpty()) {
			StateMessage stateMessage = generateMessage(message, StateMessage.TYPE_PLAIN, null);
			postMessage(stateMessage);
		}
	}
	
	/**
	 * Pairs a finished upload with the oldest queued photo message, wrapping the file name in
	 * ampersands for msg and keeping it bare in extra. If the queue is empty, poll returns null
	 * and the dereference throws; ImageUploadHandler catches and logs it.
	 */
	private void sendPicture(String filename) {
		StateMessage stateMessage = messagePhotoUploadingQueue.poll();

		stateMessage.msg = "&" + filename + "&";
		stateMessage.extra = filename;
		
		postMessage(stateMessage);
	}
	
	private void sendSticker(String stickerUrl) {
		// A sticker message carries its URL wrapped in ampersands as text and the bare URL as
		// extra.
		final StateMessage stateMessage = generateMessage("&" + stickerUrl + "&", StateMessage.TYPE_BIG_STICKER, stickerUrl);
        // Clicking the cancel button hides the preview and clears its tag, so a following
        // sendMessage does not send the same sticker again.
        stickerPreviewCancelButton.performClick();

		postMessage(stateMessage);
	}
	
	/**
	 * Builds an outgoing message stamped now, from ME, unread and marked as sending. It has no
	 * server id until postMessage copies the reply into it.
	 */
	private StateMessage generateMessage(String message, int type, String extra) {
		final StateMessage stateMessage = new StateMessage();
		stateMessage.dateTime = new DateTime();
		stateMessage.msg = message;
		stateMessage.who = StateMessage.ME;
		stateMessage.type = type;
		stateMessage.isRead = false;
		stateMessage.isSending = true;
	    stateMessage.extra = extra;
		return stateMessage;
	}

	/**
	 * Acts only while a preview is visible and tagged. The tag is cleared before the 200 ms fade,
	 * so a second call during the fade does nothing; the panel is hidden and the image released
	 * when the fade ends.
	 */
	private void hideStickerPreviewLayout() {
		if (stickerPreviewLayout.getVisibility() == View.VISIBLE && stickerPreviewImageView.getTag() != null) {
			stickerPreviewImageView.setTag(null);
            stickerPreviewImageView.setOnClickListener(null);
			Animation alphaAnimation = new AlphaAnimation(1f, 0f);
			alphaAnimation.setFillBefore(true);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setDuration(200);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					stickerPreviewLayout.setAnimation(null);
					stickerPreviewLayout.setVisibility(View.GONE);
					stickerPreviewImageView.setImageDrawable(null);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			stickerPreviewLayout.startAnimation(alphaAnimation);
		}
	}
	
	/**
	 * For each picked image, the EXIF orientation is read and converted to degrees (0 if it cannot
	 * be read), and the file is resized and rotated. The message is added to the list, so it shows
	 * as sending, and queued before its upload starts.
	 */
	public void selectPictureSource() {
		Picker picker = new Picker.Builder(this, new Picker.PickListener() {
			@Override
			public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
				for (ImageEntry image : images) {
					int orientation = 0;
					try {
						ExifInterface exif = new ExifInterface(image.path);
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
						orientation = Utils.exifToDegrees(orientation);
					} catch (IOException e) {
						e.printStackTrace();
					}
					String tempPath = Utils.resizeImageFile(context, image.path, orientation);
					StateMessage stateMessage = generateMessage(null, StateMessage.TYPE_PHOTO, "file://" + tempPath);

					if (messagePhotoUploadingQueue == null) messagePhotoUploadingQueue = new ConcurrentLinkedQueue<StateMessage>();

					if (messageList != null && !messageList.contains(stateMessage)) {
						messageList.add(stateMessage);
					}

					messagePhotoUploadingQueue.add(stateMessage);
					// Same upload key scheme as for shared images: the day string and the
					// milliseconds since midnight.
					Utils.uploadImage(tempPath, "chat/" + new DateTime().toString("yyyyMMdd") + new DateTime().getMillisOfDay(), imageUploadHandler);
				}
			}

			@Override
			public void onCancel() {
				// Cancelled
			}
		}, R.style.SogmaumTheme_WhiteText).build();
		
		picker.startActivity();
	}
	
	
	/**
	 * Synchronized, so the messagePosting check and its update run as one step for calls on this
	 * activity. When offline the message is dropped with a toast. msg must not be null, and an
	 * empty msg is ignored.
	 */
	private synchronized void postMessage(final StateMessage stateMessage) {
		if (!BaseApplication.isConnected) {
			Toast.makeText(context, getText(R.string.error_network), Toast.LENGTH_LONG).show();
			return;
		}

		if (!stateMessage.msg.isEmpty()) {
            // Photo messages are already in the list from when they were picked or shared, so only
            // other types are added and scrolled to here.
            if (stateMessage.type != StateMessage.TYPE_PHOTO && !messageList.contains(stateMessage)) {
                messageList.add(stateMessage);
                chatMessageListAdapter.notifyDataSetChanged();
                scrollDown(false);
            }

			if (messagePostingQueue == null) {
				messagePostingQueue = new ConcurrentLinkedQueue<StateMessage>();
			}

			// A message is queued only while another post awaits its reply. Otherwise it is sent at
			// once, and the reply handler below sends the next waiting message.
			if (messagePosting) {
				messagePostingQueue.add(stateMessage);
			} else {
				messagePosting = true;
				ServerRequestHelper.postMessage(stateMessage, new ServerResponseHandler() {
					@Override
					public void handleResponse(Object response) {
						JSONObject res = (JSONObject) response;
						
						// On success, the server's copy is merged into the same instance, marked
						// sent and unread, given the current user's id if none was returned,
						// stored in the database, and counted toward the daily chat count.
						if (!Utils.checkError(context, res)) {
                            StateMessage returnMessage = ServerResponseParser.parseMessage(res);
                            stateMessage.copyValueOf(returnMessage);
                            stateMessage.isRead = false;
                            stateMessage.isSending = false;

                            if (stateMessage.senderId == null) {
                                stateMessage.senderId = AppCache.getInstance().getUser().id;
                            }

							if (!messageList.contains(stateMessage)) {
								messageList.add(stateMessage);
							}
							
							chatMessageListAdapter.notifyDataSetChanged();

                            StateMessageDbAdapter.getInstance().insertRecord(stateMessage);
                            AppCache.getInstance().increaseDailyChatCount();
							
							scrollDown(false);
						}

						// The flag is reset whether or not the reply was an error, then the oldest
						// queued message is posted, so one reply starts the next send.
						messagePosting = false;
						if (!messagePostingQueue.isEmpty()) {
							postMessage(messagePostingQueue.poll());
						}
					}
				});
			}
		}
	}

	/**
	 * Debounces read receipts: each call cancels any pending one and schedules a new one a second
	 * later, so a burst of calls sends a single request.
	 */
	private void postReadFlag() {
        postReadHandler.removeCallbacksAndMessages(null);
		postReadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ServerRequestHelper.setMessageRead(new ServerResponseHandler() {
					@Override
					public void handleResponse(Object response) {
					}
				});
			}
		}, 1000);
	}

	private void scrollDown(boolean animate) {
		scrollDown(animate, 200);
	}

	/**
	 * Delayed so the list has laid out new rows first. The animated path scrolls to the adapter
	 * count; the instant path selects the last index. Nothing happens if the last visible position
	 * is already at or past the count.
	 */
	private void scrollDown(final boolean animate, int delay) {
		chatMessageListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (chatMessageListView.getRefreshableView().getLastVisiblePosition() < chatMessageListAdapter.getCount()) {
					if (animate) {
						chatMessageListView.getRefreshableView().smoothScrollToPosition(chatMessageListAdapter.getCount());
					} else {
						chatMessageListView.getRefreshableView().setSelection(chatMessageListAdapter.getCount() - 1);
					}
				}
			}
		}, delay);
	}

	/**
	 * Each callback is run on the UI thread, because it touches views and messageList.
	 */
	private OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onProfileUpdated() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Errors while refreshing after a profile change are swallowed, so the
                        // callback never crashes the screen.
                        chatMessageListAdapter.notifyDataSetChanged();
                        if (profileDialog != null) profileDialog.refreshView();
                    } catch (Exception ignore) {}
                }
            });
        }

        @Override
        public void onNewMessage(final StateMessage message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Messages without a server id are ignored.
                    if (message == null || message.id == null) return;

                    if (!messageList.contains(message)) {
                        messageList.add(message);
                    }

                    chatMessageListAdapter.notifyDataSetChanged();
                    AppCache.getInstance().increaseDailyChatCount();

                    // Follows the new message only if the user was within three rows of the end;
                    // otherwise it leaves the scroll alone and updates the preview bar with the
                    // increased count.
                    if (chatMessageListView.getRefreshableView().getLastVisiblePosition()
                            >= chatMessageListAdapter.getCount() - 3) {
                        scrollDown(true);
                    } else {
                        LayoutUtil.fillChatPreview(messagePreviewLayout, message, ++messagePreviewCount);
                        messagePreviewLayout.setVisibility(View.VISIBLE);
                    }

                    // While the screen is visible, a read receipt is sent unless popup messages
                    // are on, and the user's own messages are shown as read.
                    if (onScreen) {
                        if (!BaseApplication.isPopupMessageOn) {
                            postReadFlag();
                        }
                        clearUnread();
                    }

                    // A message whose text matches the gift string reloads the sticker packs, so a
                    // gifted pack shows up.
                    if (message.msg.equals(getText(R.string.chatting_gift))) {
                        refreshStickerRadio();
                    }
                }
            });
        }

        @Override
        public void onMessageRead() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearUnread();
                }
            });
        }
    };

	/**
	 * Marks each of the user's own unread messages as read and saves only the changed records in
	 * one database update.
	 */
	private void clearUnread() {
		Utils.LOG("ChattingActivity", "clearUnread()");
		HashSet<StateMessage> unreadMessageSet = new HashSet<StateMessage>();
        for (StateMessage message : messageList) {
            if (message.who == StateMessage.ME && !message.isRead) {
                message.isRead = true;
                unreadMessageSet.add(message);
            }
        }

		StateMessageDbAdapter.getInstance().updateRecords(unreadMessageSet);
		chatMessageListAdapter.notifyDataSetChanged();
	}

	/**
	 * Background type "0" uses the cover image cut to a thumbnail of half the display size
	 * (1080×1920 gives 540×960), "1" uses the background image as it is, and "2" uses the default
	 * chat background. Types 0 and 1 fall back to the default theme if the bitmap is missing or
	 * recycled; any other value leaves the background unchanged.
	 */
	private void setBackgroundImage() {
		String type = AppCache.getInstance().getSharedPreferences().getString("settings_chat_background_type", "0");
		
		switch (type) {
			case "0":
				AppCache.getInstance().getCoverImageAsync(new Callback<Bitmap>() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void callback(Bitmap result) {
						if (result == null || result.isRecycled()) {
							getWindow().setBackgroundDrawableResource(R.drawable.bg_theme_default);
						} else {
							Point size = Utils.getDisplaySize(ChattingActivity.this);
							getWindow().setBackgroundDrawable(
									new BitmapDrawable(
											getResources(),
											ThumbnailUtils.extractThumbnail(result,
													size.x / 2, size.y / 2)
									));
						}
					}
				});
				break;
			case "1":
				AppCache.getInstance().getBackgroundImageAsync(new Callback<Bitmap>() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void callback(Bitmap result) {
						if (result == null || result.isRecycled()) {
							getWindow().setBackgroundDrawableResource(R.drawable.bg_theme_default);
						} else {
							getWindow().setBackgroundDrawable(
									new BitmapDrawable(
											getResources(),
											result
									));
						}
					}
				});
				break;
			case "2":
				getWindow().setBackgroundDrawableResource(R.drawable.bg_chat_default);
				break;
		}
	}

	/**
	 * Adds a radio button for each owned pack with an icon, skipping packs already in
	 * holdingEmojiList. The button's background is set only after both the normal and the pressed
	 * image have loaded, with the pressed image used for both the checked and the pressed state.
	 */
	private void refreshStickerRadio() {
		stickerCache.getStickerListAsync(new StickerCache.Callback() {
			@Override
			public void callback(Object object) {
				if (object != null) {
					Collection<StickerItem> stickerItems = (Collection<StickerItem>) object;

					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					
					if (emojiSelectRadio == null) emojiSelectRadio = (RadioGroup) findViewById(R.id.chatting_emoji_select_radio);
					if (holdingEmojiList == null) holdingEmojiList = new ArrayList<StickerItem>();

					for (final StickerItem stickerItem : stickerItems) {
						if (stickerItem.iconUrl != null) {
							final RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.sticker_radio, null);
							// A generated id lets the radio group's checked-change listener find
							// the button and its StickerItem tag.
							radioButton.setId(Utils.generateViewId());
							radioButton.setTag(stickerItem);
							radioButton.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(60), Utils.dpToPx(45)));

							// Packs already held are not added again, so repeated reloads do not
							// duplicate buttons; their images are still reloaded and reapplied to
							// the newly inflated button.
							if (!holdingEmojiList.contains(stickerItem)) {
								holdingEmojiList.add(stickerItem);
								if (emojiSelectRadio != null) {
									emojiSelectRadio.addView(radioButton);
								}
							}
							imageLoader.loadImage(stickerItem.iconUrl, new SimpleImageLoadingListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									final Drawable normal = new BitmapDrawable(loadedImage);

									imageLoader.loadImage(stickerItem.pressedUrl, new SimpleImageLoadingListener() {
										@SuppressWarnings("deprecation")
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											final Drawable pressed = new BitmapDrawable(loadedImage);
											final StateListDrawable states = new StateListDrawable();

											states.addState(new int[]{android.R.attr.state_checked}, pressed);
											states.addState(new int[]{android.R.attr.state_pressed}, pressed);
											states.addState(new int[]{}, normal);
											
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
												radioButton.setBackgroundDrawable(states);
											} else {
												radioButton.setBackground(states);
											}

											// Removes the radio circle, so only the sticker icon
											// shows.
											radioButton.setButtonDrawable(R.drawable.transparent);
										}
									});
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * Loads a pack's sticker list and, if the result is an ArrayList, shows it in a four-column
	 * grid. Null or other results leave the grid as it is.
	 */
	private void refreshStickerGrid(String stickerId) {
		stickerCache.getStickersAsync(stickerId, new StickerCache.Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public void callback(Object object) {
				if (object == null) return;

				if (object instanceof ArrayList) {
					ArrayList<String> stickerContent = (ArrayList<String>) object;
					stickerGridAdapter = new ChattingStickerAdapter(context, ChattingStickerAdapter.TYPE_MAKA_SHIRU, stickerContent);
					emojiGridView.setNumColumns(NUM_STICKER_COLUMN);
					emojiGridView.setAdapter(stickerGridAdapter);
				}
			}
		});
	}

    /**
     * Builds the photo list from the database and passes the index at which the tapped message
     * matched, so the viewer opens on that photo.
     */
    @Override
    public void onImageClick(StateMessage message) {
        ArrayList<Photo> photoList = new ArrayList<Photo>();
        List<StateMessage> photoMessageList = StateMessageDbAdapter.getInstance().getPhotoMessages();

        int index = 0;

        for (int i = 0; i < photoMessageList.size(); i++) {
            StateMessage stateMessage = photoMessageList.get(i);
            if (stateMessage.type == StateMessage.TYPE_PHOTO) {
                Photo photo = new Photo();
                photo.url = stateMessage.extra;
                photoList.add(photo);

                if (stateMessage.equals(message)) index = i;
            }
        }

        Intent it = new Intent(this, ChattingPhotoViewActivity.class);
        it.putExtra("Photo", photoList);
        it.putExtra("Index", index);
        startActivity(it);
    }

    /**
     * Shows the current user's or the partner's profile, closing any open profile dialog first.
     * The dialog is kept in a field so onProfileUpdated can refresh it.
     */
    @Override
    public void onProfileIconClick(StateMessage message) {
        User user;

        if (message.who == StateMessage.ME) {
            user = AppCache.getInstance().getUser();
        } else {
            user = AppCache.getInstance().getPartner();
        }

        if (user != null) {
            if (profileDialog != null && profileDialog.isShowing()) {
                profileDialog.dismiss();
            }

            profileDialog = new ProfileDialog(ChattingActivity.this, user);
            profileDialog.show();
        }
    }

	/**
	 * Handles the result of keyboard show and hide requests made with this receiver. Its default
	 * Handler is created on the thread that constructs it, which is onCreate on the UI thread.
	 */
	private class ImmReceiver extends ResultReceiver {
		public ImmReceiver(){
			super(new Handler());
		}
		public ImmReceiver(Handler handler) {
			super(handler);
		}

		@Override 
        public void onReceiveResult(int resultCode, Bundle resultData) {
			// Once the keyboard is hidden, the window stops resizing and the emoji panel takes the
			// keyboard's space, starting with the state-icon grid if no grid was chosen yet.
			if (resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

				if (stickerGridAdapter == null) {
					stickerGridAdapter = new ChattingStickerAdapter(context, ChattingStickerAdapter.TYPE_STATE_ICON, null);
					emojiGridView.setNumColumns(NUM_STATE_ICON_COLUMN);
					emojiGridView.setAdapter(stickerGridAdapter);
				}

				Utils.LOG("immReceiver", "keyboard hidden");
				emojiLayout.setVisibility(View.VISIBLE);
				emojiLayout.setScaleY(1.0f);

				if (chatMessageListView.getRefreshableView().getLastVisiblePosition() >= chatMessageListAdapter.getCount() - 3) {
					scrollDown(false);
				}
			}
			// Once the keyboard is shown, it waits 100 ms, switches the window back to resizing
			// and hides the emoji panel, so the keyboard and the panel are never both visible.
			if (resultCode == InputMethodManager.RESULT_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
				try {
					Thread.sleep(100l);
				} catch (Exception e) {}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				emojiLayout.setVisibility(View.GONE);

				if (chatMessageListView.getRefreshableView().getLastVisiblePosition() >= chatMessageListAdapter.getCount() - 3) {
					scrollDown(false);
				}
			}
		}
	};
	
	/**
	 * Receives upload results. A "filename" entry means an upload finished and the next pending
	 * photo message can be posted. A HANDLER_MESSAGE_TAKE_PHOTO message sends the user home with
	 * "take_photo" set.
	 */
	class ImageUploadHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// The filename check and the what switch are independent, so a single message could
			// post a photo and also trigger the take-photo navigation.
			Bundle bundle = msg.getData();
			
			if (bundle != null && bundle.getString("filename") != null) {
                String filename = bundle.getString("filename");
				
				// Failures while posting are printed and reported remotely instead of being
				// rethrown, so the handler keeps handling later uploads.
				try {
					sendPicture(filename);
				} catch (Exception e) {
					e.printStackTrace();
					Utils.LOG_REMOTE(e);
				}
			}
			switch(msg.what){
				case AppConstants.HANDLER_MESSAGE_TAKE_PHOTO:
					Intent it = new Intent(context, BaseActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("take_photo", true);
					startActivity(it);
					finish();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Maps the orientation setting to a requested orientation; any unknown value is treated like
	 * auto and follows the user's rotation setting.
	 */
	private void setScreenOrientation(int orientation) {
		switch (orientation) {
			case AppConstants.ORIENTATION_AUTO:
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				break;
			case AppConstants.ORIENTATION_VERTICAL:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
				break;
			case AppConstants.ORIENTATION_HORIZONTAL:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
		}
	}
}
