/*
 * Shows one anniversary in a transparent popup with remove and edit buttons, and redraws its
 * fields from mAnniversary through refreshView. Remove asks for confirmation and then asks the
 * server to delete the event. Edit opens a PopupDialog and applies its result. Both actions are
 * refused with a toast and a shake when the anniversary is not editable. Birthdays are never
 * removed, and editing one only changes its date locally. After a server change,
 * NotificationHandler is told so other screens can reload.
 */
package com.dorroria.couplete.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.couplete.R;
import com.dorroria.couplete.models.Anniversary;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.SimpleDialogCallback;
import com.dorroria.couplete.util.Utils;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class AnniversaryDialog extends Dialog{

	private Anniversary mAnniversary;
	private Context context;

	//UI
	private RelativeLayout mPopupLayout;
	private TextView mAnnivItemTitle;
	private TextView mAnnivItemDate;
	private TextView mAnnivItemRepeat;
	private View mPopupButtonRemove;
	private View mPopupButtonEdit;


	/**
	 * Window features and the content view are set before initView, because findViewById only
	 * finds views once the layout is inflated, and refreshView needs the views that initView looks
	 * up.
	 */
	public AnniversaryDialog(Context context, Anniversary aniv) {
		super(context, R.style.SogmaumTheme_Transparent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_anniversary);
		setCanceledOnTouchOutside(true);
		setCancelable(true);

		this.context = context;
		mAnniversary = aniv;

		initView();
		refreshView();
	}

	private void initView() {
		mPopupLayout = (RelativeLayout)findViewById(R.id.popup_layout);
		mAnnivItemTitle = (TextView)findViewById(R.id.anniv_item_title);
		mAnnivItemDate = (TextView)findViewById(R.id.anniv_item_date);
		mAnnivItemRepeat = (TextView)findViewById(R.id.anniv_item_repeat);
		mPopupButtonRemove = findViewById(R.id.popup_button_remove);
		mPopupButtonEdit = findViewById(R.id.popup_button_edit);

		mPopupButtonRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Non-editable anniversaries never reach the confirmation dialog; they get the
				// same error toast and shake as a failed delete.
				if(mAnniversary.editable) {
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
					alert_confirm.setMessage("<" + mAnniversary.title + "> " + context.getText(R.string.remove_sure)).setCancelable(true)
							.setPositiveButton(context.getText(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// type 1 is a birthday, which cannot be removed
											if(mAnniversary.type == Anniversary.TYPE_BIRTHDAY) {
												Toast.makeText(context, context.getText(R.string.home_anni_remove_error), Toast.LENGTH_SHORT).show();
												shakeDialog();
											} else {
												ServerRequestHelper.deleteEvent(mAnniversary.id, new ServerResponseHandler() {
													@Override
													public void handleResponse(Object response) {
														JSONObject res = (JSONObject)response;
														// The server reports failure with an "error" key in
														// the reply; any other reply counts as a successful
														// delete.
														if(res.has("error")) {
															Toast.makeText(context, context.getText(R.string.home_anni_remove_error), Toast.LENGTH_SHORT).show();
															shakeDialog();
														}else {
															Toast.makeText(context, "<" + mAnniversary.title + "> " + context.getText(R.string.home_anni_removed), Toast.LENGTH_SHORT).show();
															NotificationHandler.callOnAnniversaryUpdated();
															// The reply can arrive after the popup has already
															// closed, so dismiss is only tried while it is
															// showing, and any exception from it is ignored.
															if(isShowing()){
																try{
																	dismiss();
																}catch(Exception e){}
															}
														}
													}
												});
											}
										}
									}).setNegativeButton(context.getText(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// 'No'
											// nothing
										}
									});
					AlertDialog alert = alert_confirm.create();
					alert.show();
				}else {
					Toast.makeText(context, context.getText(R.string.home_anni_remove_error), Toast.LENGTH_SHORT).show();
					shakeDialog();
				}
			}
		});

		mPopupButtonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mAnniversary.editable) {
					// The popup is given the current anniversary to prefill its form. onPositive's
					// object is read as a DateTime for birthdays and is cast to Anniversary for
					// other types.
					PopupDialog popup = new PopupDialog.Builder(context).setType(PopupDialog.POPUP_TYPE_ANNIVERSARY).setExtra(mAnniversary).setCallback(new SimpleDialogCallback() {
						@Override
						public void onPositive(final Object object) {
							// A birthday edit makes no server call: the date is replaced only when
							// the returned object is a DateTime, and then the view is redrawn.
							if(mAnniversary.type == Anniversary.TYPE_BIRTHDAY) {
								if(object!=null && object instanceof DateTime) {
									mAnniversary.date = (DateTime)object;
								}
								refreshView();
							}else {
								// For other types the server event with the old id is deleted
								// first. The handler ignores the reply and takes the object from
								// the edit popup as the new anniversary.
								ServerRequestHelper.deleteEvent(mAnniversary.id, new ServerResponseHandler() {
									@Override
									public void handleResponse(Object response) {
										mAnniversary = (Anniversary)object;
										// A null result closes this popup instead of redrawing,
										// since refreshView reads fields of mAnniversary.
										if (mAnniversary != null) {
											refreshView();
										} else {
											try{
												dismiss();
											}catch(Exception e){}

										}
										NotificationHandler.callOnAnniversaryUpdated();
									}
								});
							}
						}
					}).build();
					popup.show();
				}else {
					Toast.makeText(context, context.getText(R.string.home_anni_edit_error), Toast.LENGTH_SHORT).show();
					shakeDialog();
				}
			}
		});


	}

	/**
	 * Redraws the title, the formatted date, the repeat marker (hidden for REPEAT_NONE) and a
	 * birthday or default icon; the date must not be null.
	 */
	private void refreshView() {
		mAnnivItemTitle.setText(mAnniversary.title);
		mAnnivItemDate.setText(mAnniversary.date.toString(Utils.getSemiLongDateTimeFormatter()));
		mAnnivItemRepeat.setVisibility(mAnniversary.repeat == Anniversary.REPEAT_NONE ? View.GONE : View.VISIBLE);
		mAnnivItemTitle.setCompoundDrawablesWithIntrinsicBounds(mAnniversary.type == Anniversary.TYPE_BIRTHDAY ? R.drawable.ic_dday_type_birthday : R.drawable.ic_dday_type_default, 0,0,0);
	}

	/**
	 * Plays the wiggle animation on the popup's root layout as the error feedback that goes with
	 * each refusal toast.
	 */
	private void shakeDialog() {
		Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.wiggle);
		mPopupLayout.startAnimation(shakeAnimation);
	}
}
