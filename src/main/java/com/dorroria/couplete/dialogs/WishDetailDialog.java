/*
 * Shows one wish in a popup. The constructor fills the category icon, label and color, the title,
 * the description and the image from the Wish, then wires click listeners whose behavior depends
 * on the dialog type. In add mode the action button sends the wish to the server as a new entry;
 * in any other mode it marks the wish done and saves it. Results, and the delete and edit actions,
 * reach the caller only as empty messages on the Handler passed in, after the dialog has dismissed
 * itself. The image and the link button both open the wish's detail link in a viewer app.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.R;
import com.dorroria.couplete.fragments.WishboxFragment;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.Utils;

import java.net.URLDecoder;

import org.json.JSONObject;

public class WishDetailDialog extends Dialog {

	/**
	 * Passed as the type argument; any value other than ADD, including COMPLETE, takes the
	 * complete path in the constructor.
	 */
	public static final int WISH_DIALOG_TYPE_ADD = 1;
	public static final int WISH_DIALOG_TYPE_COMPLETE = 2;
	
	private Context ctx;
	private RoundedImageView image;
	private ImageView catIcon;
	private TextView catText, titleText, descText, btnTxt;
	private LinearLayout succexButton, btnLink, btnDelete, btnEdit;
	/**
	 * Null when constructed without a wish; the constructor then fills and wires nothing, and
	 * onStart closes the dialog.
	 */
	private Wish wish;
	private ImageLoader imageLoader;
	
	/**
	 * Closes a dialog built with a null wish as soon as it starts, since none of its views were
	 * filled; any failure from dismiss is ignored.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(wish == null && isShowing())
			try { dismiss(); } catch (Exception e) {}
	}
	
	/**
	 * type selects add or complete behavior, handler receives WishboxFragment command codes, and
	 * ctx is used for resources, toasts and starting the link activity.
	 */
	public WishDetailDialog(Context ctx, int type, Handler handler, Wish wish) {
		super(ctx, R.style.SogmaumTheme_Dialog);
		this.ctx = ctx;
		this.wish = wish;
		// Must come before setContentView, because Android refuses window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_wishbox_detail);
		
		imageLoader = ImageLoader.getInstance();
		
		image = (RoundedImageView) findViewById(R.id.popup_wish_detail_image);
		catIcon = (ImageView) findViewById(R.id.popup_wish_detail_cat_icon);
		catText = (TextView) findViewById(R.id.popup_wish_detail_cat_text);
		titleText = (TextView) findViewById(R.id.popup_wish_detail_title);
		descText = (TextView) findViewById(R.id.popup_wish_detail_description);
		
		succexButton = (LinearLayout) findViewById(R.id.popup_wish_detail_button_succex);
		
		btnLink = (LinearLayout) findViewById(R.id.popup_wish_detail_btn_link);
		btnTxt = (TextView) findViewById(R.id.popup_wish_detail_btn_text);
		btnDelete = (LinearLayout) findViewById(R.id.popup_wish_detail_btn_delete);
		btnEdit = (LinearLayout) findViewById(R.id.popup_wish_detail_btn_edit);
		
		TextView submitTxt = (TextView) findViewById(R.id.popup_wish_submit_text);
		// Stays null when wish.type matches no case below, and is then passed to displayImage as
		// is.
		DisplayImageOptions options = null;

		if(wish != null) {
			// A finished wish gets no action button, so it cannot be added or completed again from
			// here.
			if(wish.isDone) {
				succexButton.setVisibility(View.GONE);
			}
			
			// Each known type builds the same caching options, with a placeholder for empty URIs
			// and a loading image, then sets its own icon, label and color; an unknown type leaves
			// the category views as laid out.
			switch (wish.type) {
			case Wish.WISH_TYPE_PLACE:
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
						.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
						.build();
				catIcon.setImageResource(R.drawable.ic_wish_category_tiny_place);
				catText.setText(R.string.wish_place);
				catText.setTextColor(ctx.getResources().getColor(R.color.wish_category_place));
				break;
			case Wish.WISH_TYPE_MOVIE:
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
						.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
						.build();
				catIcon.setImageResource(R.drawable.ic_wish_category_tiny_movie);
				catText.setText(R.string.wish_movie);
				catText.setTextColor(ctx.getResources().getColor(R.color.wish_category_movie));
				break;
			case Wish.WISH_TYPE_FOOD:
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
						.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
						.build();
				catIcon.setImageResource(R.drawable.ic_wish_category_tiny_food);
				catText.setText(R.string.wish_food);
				catText.setTextColor(ctx.getResources().getColor(R.color.wish_category_food));
				break;
			case Wish.WISH_TYPE_TRAVEL:
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
						.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
						.build();
				catIcon.setImageResource(R.drawable.ic_wish_category_tiny_trip);
				catText.setText(R.string.wish_travel);
				catText.setTextColor(ctx.getResources().getColor(R.color.wish_category_travel));
				break;
			case Wish.WISH_TYPE_SHOP:
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
						.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
						.build();
				catIcon.setImageResource(R.drawable.ic_wish_category_tiny_shop);
				catText.setText(R.string.wish_shop);
				catText.setTextColor(ctx.getResources().getColor(R.color.wish_category_shop));
				break;
			case Wish.WISH_TYPE_PERFORMANCE:
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
						.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
						.build();
				catIcon.setImageResource(R.drawable.ic_wish_category_tiny_arts);
				catText.setText(R.string.wish_performance);
				catText.setTextColor(ctx.getResources().getColor(R.color.wish_category_performance));
				break;
			case Wish.WISH_TYPE_FESTIVAL:
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
						.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
						.build();
				catIcon.setImageResource(R.drawable.ic_wish_category_tiny_fest);
				catText.setText(R.string.wish_festival);
				catText.setTextColor(ctx.getResources().getColor(R.color.wish_category_festival));
				break;
			case Wish.WISH_TYPE_CUSTOM:
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
						.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
						.build();
				catIcon.setImageResource(R.drawable.ic_wish_category_tiny_affection);
				catText.setText(R.string.wish_affection);
				catText.setTextColor(ctx.getResources().getColor(R.color.wish_category_affection));
				break;
			default:
				break;
			}
			
			titleText.setText(wish.title);
			
			// A description beginning with the wish_starts_with text is not shown; a prompt chosen
			// by type replaces it, with place, movie and shop each getting their own and every
			// other type the generic one.
			if(wish.description != null && wish.description.startsWith(ctx.getText(R.string.wish_starts_with).toString())) {
				switch (wish.type) {
				case Wish.WISH_TYPE_PLACE:
					descText.setText(ctx.getText(R.string.wish_when_go));
					break;
				case Wish.WISH_TYPE_MOVIE:
					descText.setText(ctx.getText(R.string.wish_when_watch));
					break;
				case Wish.WISH_TYPE_SHOP:
					descText.setText(ctx.getText(R.string.wish_when_buy));
					break;
				default:
					descText.setText(ctx.getText(R.string.wish_when_do));
					break;
				}
			} else {
				descText.setText(wish.description);
			}
			
			// Prefers the full image over the thumbnail. A value not starting with http is treated
			// as a key that ImageUrlCache turns into a URL, and with neither image the placeholder
			// is set directly, without the loader.
			if(wish.imgOriginal != null && !wish.imgOriginal.isEmpty()) {
				if(wish.imgOriginal.startsWith("http")) {
					imageLoader.displayImage(wish.imgOriginal, image, options);
				} else {
					imageLoader.displayImage(ImageUrlCache.getInstance().getImageUrl(wish.imgOriginal), image, options);
				}
			} else if(wish.imgThumb != null && !wish.imgThumb.isEmpty()) {
				if(wish.imgThumb != null && wish.imgThumb.startsWith("http")) {
					imageLoader.displayImage(wish.imgThumb, image, options);
				} else {
					imageLoader.displayImage(ImageUrlCache.getInstance().getImageUrl(wish.imgThumb), image, options);
				}
			} else {
				image.setImageResource(R.drawable.bg_wish_detail_placeholder);
			}
			
			// Tapping the image does the same as the link button below; with a null link the tap
			// does nothing.
			image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(wish.detailLink != null) {
						FlurryAgent.logEvent("WISH_LINK_CLICK");
						Intent it = new Intent(Intent.ACTION_VIEW);
						try {
							// A link without a scheme is treated as a Foursquare venue id
							if(!wish.detailLink.startsWith("http")) {
								it.setData(Uri.parse("https://foursquare.com/v/" + wish.detailLink));
							} else if(!wish.detailLink.startsWith("http://") && !wish.detailLink.startsWith("https://")) {
								it.setData(Uri.parse(URLDecoder.decode(wish.detailLink, "UTF-8")));
							} else {
								it.setData(Uri.parse(wish.detailLink));
							}
							ctx.startActivity(it);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			// Same link handling as the image tap; a change to one listener needs the same change
			// in the other.
			btnLink.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(wish.detailLink != null) {
						FlurryAgent.logEvent("WISH_LINK_CLICK");
						Intent it = new Intent(Intent.ACTION_VIEW);
						try {
							if(!wish.detailLink.startsWith("http")) {
								it.setData(Uri.parse("https://foursquare.com/v/" + wish.detailLink));
							} else if(!wish.detailLink.startsWith("http://") && !wish.detailLink.startsWith("https://")) {
								it.setData(Uri.parse(URLDecoder.decode(wish.detailLink, "UTF-8")));
							} else {
								it.setData(Uri.parse(wish.detailLink));
							}
							ctx.startActivity(it);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			succexButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// type is the constructor argument captured by this listener, so the mode is
					// fixed for the dialog's lifetime.
					if(type == WISH_DIALOG_TYPE_ADD) {
						// The toast, dismissal, notification and handler message happen only when
						// Utils.checkError reports no error; otherwise the dialog stays open.
						ServerRequestHelper.addWish(wish, true, new ServerResponseHandler() {
							
							@Override
							public void handleResponse(Object response) {
								JSONObject res = (JSONObject) response;
								if(!Utils.checkError(ctx, res)) {
									Toast.makeText(ctx, ctx.getText(R.string.wish_added), Toast.LENGTH_SHORT).show();
									dismiss();
									NotificationHandler.callOnWishAdded(wish);
									handler.sendEmptyMessage(WishboxFragment.WISH_COMMAND_ADD);
								}
							}
						});
					} else {
						// Set before the request so the wish sent to the server is already marked
						// done; restored to false if the server reports an error, leaving the
						// dialog open.
						wish.isDone = true;
						ServerRequestHelper.setWish(wish, new ServerResponseHandler() {
							
							@Override
							public void handleResponse(Object response) {
								JSONObject res = (JSONObject) response;
								if(!Utils.checkError(ctx, res)) {
									dismiss();
									// Completion reuses the same notification call as the add
									// path, then signals WISH_COMMAND_COMPLETE instead of
									// WISH_COMMAND_ADD.
									NotificationHandler.callOnWishAdded(wish);
									handler.sendEmptyMessage(WishboxFragment.WISH_COMMAND_COMPLETE);
								} else {
									wish.isDone = false;
								}
							}
						});
					}
					
				}
			});
			
			if(type == WISH_DIALOG_TYPE_ADD) {
				if(wish.type == Wish.WISH_TYPE_SHOP) {
					btnTxt.setText(ctx.getText(R.string.shop_buy));
				}
				
				// Add mode hides delete and edit and, when there is no link, also the link button
				// and its separator line.
				btnDelete.setVisibility(View.GONE);
				btnEdit.setVisibility(View.GONE);
				
				if(wish.detailLink == null || wish.detailLink.isEmpty()) {
					findViewById(R.id.popup_wish_detail_line).setVisibility(View.GONE);
					btnLink.setVisibility(View.GONE);
				}
				submitTxt.setText(ctx.getText(R.string.wish_add_to_wishbox));
				((ImageView)findViewById(R.id.popup_wish_submit_icon)).setImageResource(R.drawable.ic_popup_add);
			} else {
				if(wish.type == Wish.WISH_TYPE_SHOP) {
					btnTxt.setText(ctx.getText(R.string.wish_buy));
				} else {
					btnTxt.setText(ctx.getText(R.string.wish_detail));
				}
				
				// Delete and edit make no server call here; the dialog closes first and then only
				// posts the command, leaving the action to whatever handles the message.
				btnDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
						handler.sendEmptyMessage(WishboxFragment.WISH_COMMAND_DELETE);
					}
				});
				
				btnEdit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
						handler.sendEmptyMessage(WishboxFragment.WISH_COMMAND_EDIT);
					}
				});
				
				// Unlike add mode, only the link button is hidden here; the separator line stays
				// visible.
				if(wish.detailLink == null || wish.detailLink.isEmpty()) {
					btnLink.setVisibility(View.GONE);
				}
			}
		}
		
	}
}
