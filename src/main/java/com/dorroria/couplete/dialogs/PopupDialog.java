/*
 * A modal dialog that shows one of five panes: an anniversary or birthday editor, a state-icon
 * picker that either saves the icon to the server or only hands it back, and day editors for
 * menses and intercourse records. The constructor turns the extra argument into selectedDate and
 * selectedAnniversary, wires the confirm button, and then fillContent inflates the pane for
 * popupType into the content frame and seeds its state, partly from CalendarCache. The date
 * pickers and checkboxes keep changing selectedDate and cd until confirm, when processConfirm
 * reads them and sends them through ServerRequestHelper. Results reach DialogCallback.onPositive
 * only after a response that Utils.checkError accepts; the letter variant of the icon picker calls
 * back without a request.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.Anniversary;
import com.dorroria.couplete.models.CalendarData;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.DialogCallback;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.Utils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class PopupDialog extends Dialog {

	private Context mCtx;
	/**
	 * Chooses the branch in both fillContent and processConfirm, so a new type needs a case in
	 * each switch.
	 */
	private int popupType;
	
	private LayoutInflater li;
	private TextView titleText;
	private LinearLayout popupContentLayout;
	
	/**
	 * May be null; every use checks it before calling onPositive.
	 */
	private DialogCallback callback;
	/**
	 * Starts from the extra argument and is replaced by each date picker change; processConfirm
	 * sends whatever value it holds at confirm time.
	 */
	private DateTime selectedDate;
	private Anniversary selectedAnniversary;
	/**
	 * The day record sent for the menses and intercourse panes, edited by their checkboxes and
	 * replaced when the picker date moves.
	 */
	private CalendarData cd;
	
	/**
	 * Values passed as the type argument; values outside 0 to 4 leave the content frame empty.
	 */
	public static final int POPUP_TYPE_ANNIVERSARY = 0;
	public static final int POPUP_TYPE_FEELING = 1;
	public static final int POPUP_TYPE_MENSE = 2;
	public static final int POPUP_TYPE_INTERCOURSE = 3;
	public static final int POPUP_TYPE_FEELING_LETTER = 4;
	
	/**
	 * The anniversary, menses and intercourse panes read selectedDate's year in fillContent, so
	 * for those types extra must be a DateTime or an Anniversary.
	 */
	public PopupDialog(Context context, final int type, Object extra, final DialogCallback c) {
		super(context, R.style.SogmaumTheme_Dialog);
		
		mCtx = context;
		
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup);
		
		// Any other extra, including null, leaves selectedDate and selectedAnniversary null; only
		// the two feeling types never read them.
		if(extra instanceof DateTime) selectedDate = (DateTime) extra;
		else if(extra instanceof Anniversary) {
			selectedAnniversary = (Anniversary) extra;
			selectedDate = selectedAnniversary.date;
		}
		
		li = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		callback = c;
		
		popupType = type;
		
		titleText = (TextView) findViewById(R.id.popupTitle);
		
		View confirmButton = findViewById(R.id.popup_button_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				processConfirm();
				// processConfirm only shows a toast for a blank title and gives no result back, so
				// the same trimmed test is repeated here to keep the dialog open for another try.
				if(popupType == POPUP_TYPE_ANNIVERSARY && ((EditText) findViewById(R.id.popup_anniv_title)).getText().toString().trim().isEmpty()) {
					return;
				}
				// For the menses and intercourse panes this runs as soon as the request is sent,
				// before any response arrives.
				dismiss();
			}
		});
		
		// Feeling panes have no confirm step: tapping a list row is the confirmation, so the
		// button and its divider are hidden.
		if(type == POPUP_TYPE_FEELING || type == POPUP_TYPE_FEELING_LETTER) {
			confirmButton.setVisibility(View.GONE);
			View v = findViewById(R.id.popup_horizontal_line1);
			v.setVisibility(View.GONE);
		}
		popupContentLayout = (LinearLayout) findViewById(R.id.popupContentFrame);
		
		// Runs last because it uses li, titleText and popupContentLayout, which are all set above.
		fillContent();
	}
	
	private void fillContent() {
		switch(popupType) {
		case POPUP_TYPE_ANNIVERSARY:
			titleText.setText(mCtx.getText(R.string.anniv_add));
			
			View v = li.inflate(R.layout.popup_content_anniversary, null);
			final EditText titleAnn = (EditText) v.findViewById(R.id.popup_anniv_title);
			final CheckBox repeat = (CheckBox) v.findViewById(R.id.popup_anniv_repeat);
			
			// Consuming Enter on key down keeps the title on one line; other keys and the key-up
			// event pass through.
			titleAnn.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						return true;
					}
					return false;
				}
			});
			
			// Edit mode: the title and repeat state come from the existing anniversary instead of
			// the blank defaults.
			if(selectedAnniversary != null) {
				titleText.setText(mCtx.getText(R.string.anniv_edit));
				titleAnn.setText(selectedAnniversary.title);
				// type 1 is the user's birthday: its title is fixed and it has no repeat option
				if(selectedAnniversary.type != Anniversary.TYPE_BIRTHDAY) {
					repeat.setChecked(selectedAnniversary.repeat != Anniversary.REPEAT_NONE);
				} else {
					titleAnn.setEnabled(false);
					repeat.setVisibility(View.GONE);
				}
			}
			
			DatePicker datePicker = (DatePicker) v.findViewById(R.id.popup_anniv_datepicker);
			datePicker.setCalendarViewShown(false);
			datePicker.setSpinnersShown(true);
			// DatePicker months run from 0 and Joda months from 1, so March (Joda 3) is passed as
			// 2 and the listener adds 1 back.
			datePicker.init(selectedDate.getYear(), selectedDate.getMonthOfYear()-1, selectedDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
				
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Fields are set on the current time, and the day goes last so Joda's clamping
					// in the earlier steps is undone: on Jan 31, picking 2023-04-15 gives Jan 31
					// 2023, then Apr 30, then Apr 15.
					selectedDate = new DateTime().withYear(year).withMonthOfYear(monthOfYear+1).withDayOfMonth(dayOfMonth);
				}
			});
			
			popupContentLayout.addView(v);
			break;
		case POPUP_TYPE_FEELING:
		case POPUP_TYPE_FEELING_LETTER:
			titleText.setText(mCtx.getText(R.string.feeling));
			View feelingView = li.inflate(R.layout.popup_content_feeling, null);
			popupContentLayout.addView(feelingView);
			ListView feelingList = (ListView) feelingView.findViewById(R.id.dialog_feeling_list);
			// The adapter's list is the same StateIconCache list read in the click handler below,
			// so a row position maps to the same icon.
			feelingList.setAdapter(new FeelingListAdapter(mCtx));
			feelingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// Closes the picker right away; the server call and callback below run after
					// the dialog is gone.
					dismiss();
					
					final StateIcon si = StateIconCache.getInstance().stateIconList.get(pos);
					if(popupType == POPUP_TYPE_FEELING) {
						// Make a request to update the state icon
						final LoadingDialog pd = new LoadingDialog(mCtx);
						pd.setMessage(mCtx.getText(R.string.home_icon_changing));
						pd.show();
						ServerRequestHelper.setStateIcon(si.id, new ServerResponseHandler() {
							
							@Override
							public void handleResponse(Object response) {
								JSONObject res = (JSONObject) response;
								if(Utils.checkError(mCtx, res)) {
									// An error occured
									pd.dismiss();
								} else {
									pd.dismiss();
									// Icon was set successfully
									AppCache cache = AppCache.getInstance();
									// Updates the cached user so other screens see the new icon
									// without asking the server again.
									cache.getUser().state_icon = si.id;
									// call back
									if(callback != null) {
										callback.onPositive(si);
									}
								}
							}
						});
					} else {
						// just call back
						if(callback != null) {
							callback.onPositive(si);
						}
					}
				}
			});
			break;
		case POPUP_TYPE_MENSE:
			// for mense
			titleText.setText(mCtx.getText(R.string.schedule_mense));
			View menseView = li.inflate(R.layout.popup_content_mense, null);
			DatePicker picker = (DatePicker) menseView.findViewById(R.id.popup_content_mense_datepicker);
			picker.setCalendarViewShown(false);
			
			final CheckBox check = (CheckBox) menseView.findViewById(R.id.popup_content_mense_checkbox);
			// Seeds the record from the cached data for the day; with no cached entry a blank
			// record is used and the box starts unchecked.
			cd = CalendarCache.getInstance().getData(selectedDate);
			if(cd != null) {
				if(cd.menseExist) {
					// we have mense record on that day
					check.setChecked(true);
					check.setText(mCtx.getText(R.string.schedule_menses_start));
				} else {
					// we don't have mense record on that day
					check.setChecked(false);
					check.setText(mCtx.getText(R.string.schedule_menses_end));
				}
			} else {
				cd = new CalendarData();
				// we have nothing on that day
				check.setChecked(false);
				check.setText(mCtx.getText(R.string.schedule_menses_end));
			}
			
			picker.init(selectedDate.getYear(), selectedDate.getMonthOfYear()-1, selectedDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
				
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					selectedDate = new DateTime().withYear(year).withMonthOfYear(monthOfYear+1).withDayOfMonth(dayOfMonth);
					// The new day's other flags are copied into a fresh record, so moving the
					// picker leaves the cached records as they were.
					CalendarData old = CalendarCache.getInstance().getData(selectedDate);
					cd = new CalendarData();
					if(old != null) {
						cd.sexExist = old.sexExist;
						cd.condomUsed = old.condomUsed;
					}
					// The menses flag follows the checkbox, not the new day's cached record, so
					// the user's choice carries across date changes.
					cd.menseExist = check.isChecked();
				}
			});
			
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Keeps cd and the checkbox label in step, using the same two labels chosen at
					// setup.
					if(isChecked) {
						cd.menseExist = true;
						check.setText(mCtx.getText(R.string.schedule_menses_start));
					} else {
						cd.menseExist = false;
						check.setText(mCtx.getText(R.string.schedule_menses_end));
					}
				}
			});
			
			popupContentLayout.addView(menseView);
			
			break;
		case POPUP_TYPE_INTERCOURSE:
			titleText.setText(mCtx.getText(R.string.schedule_intercourse));
			View interView = li.inflate(R.layout.popup_content_intercourse, null);
			DatePicker dpicker = (DatePicker) interView.findViewById(R.id.popup_content_intercourse_datepicker);
			dpicker.setCalendarViewShown(false);
			
			final CheckBox sex = (CheckBox) interView.findViewById(R.id.popup_content_intercourse);
			final CheckBox condom = (CheckBox) interView.findViewById(R.id.popup_content_intercourse_condom);
			// A saved sex record shows the condom box beside the sex box, with each taking half
			// the row; otherwise the sex box fills the row.
			cd = CalendarCache.getInstance().getData(selectedDate);
			if(cd != null) {
				if(cd.sexExist) {
					// we have sex record on that day
					sex.setChecked(true);
					// The weight is edited in place; the visibility change next to it triggers the
					// relayout that applies it.
					android.widget.LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) sex.getLayoutParams();
					p.weight = 0.5f;
					condom.setVisibility(View.VISIBLE);
					
					if(cd.condomUsed) {
						condom.setChecked(true);
					} else {
						condom.setChecked(false);
					}
				} else {
					sex.setChecked(false);
					android.widget.LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) sex.getLayoutParams();
					p.weight = 1.0f;
					condom.setVisibility(View.GONE);
					
					cd.sexExist = false;
					cd.condomUsed = false;
				}
			} else {
				cd = new CalendarData();
				
				sex.setChecked(false);
				condom.setChecked(false);
				android.widget.LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) sex.getLayoutParams();
				p.weight = 1.0f;
				condom.setVisibility(View.GONE);
				
				cd.sexExist = false;
				cd.condomUsed = false;
			}
			// Unchecking also clears condomUsed, so a hidden condom box can never leave a stale
			// true in the record.
			sex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						((LinearLayout.LayoutParams)sex.getLayoutParams()).weight = 0.5f;
						condom.setVisibility(View.VISIBLE);
						
						cd.sexExist = true;
					} else {
						((LinearLayout.LayoutParams)sex.getLayoutParams()).weight = 1.0f;
						condom.setVisibility(View.GONE);
						cd.sexExist = false;
						cd.condomUsed = false;
					}
				}
			});
			// Only the flag is stored; the box is visible only while the sex box is checked.
			condom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					cd.condomUsed = isChecked;
				}
			});
			// Whatever cd the branches above built is replaced by the cached record, or a fresh
			// one; the listeners read the field when they fire, so they write into this object.
			cd = CalendarCache.getInstance().getData(selectedDate);
			if(cd == null) {
				cd = new CalendarData();
			}
			
			dpicker.init(selectedDate.getYear(), selectedDate.getMonthOfYear()-1, selectedDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
				
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					selectedDate = new DateTime().withYear(year).withMonthOfYear(monthOfYear+1).withDayOfMonth(dayOfMonth);
					CalendarData old = CalendarCache.getInstance().getData(selectedDate);
					cd = new CalendarData();
					if(old != null) {
						cd.menseExist = old.menseExist;
					}
					cd.sexExist = sex.isChecked();
					// condomUsed counts only while sex is checked, matching the rule kept by the
					// sex listener.
					cd.condomUsed = sex.isChecked() && condom.isChecked();
				}
			});
			
			popupContentLayout.addView(interView);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the content views that fillContent added, found through the dialog's own findViewById.
	 * The confirm listener dismisses the dialog after this returns, unless an anniversary title is blank.
	 */
	private void processConfirm() {
		switch(popupType) {
		case POPUP_TYPE_ANNIVERSARY:
			// The content views were added to this dialog's frame, so the dialog's own
			// findViewById reaches them.
			EditText title = (EditText) findViewById(R.id.popup_anniv_title);
			CheckBox repeat = (CheckBox) findViewById(R.id.popup_anniv_repeat);
			
			// A blank or whitespace-only title stops here with a toast and sends no request.
			if(title.getText().toString().trim().isEmpty()) {
				Toast.makeText(mCtx, mCtx.getText(R.string.home_anni_please_input_title), Toast.LENGTH_SHORT).show();
				break;
			}
			
			// A birthday entry is saved as a user profile field instead of as an event.
			if(selectedAnniversary!=null && selectedAnniversary.type == Anniversary.TYPE_BIRTHDAY) {
				// Update user birthday
				ServerRequestHelper.setUserInfo("birthday", selectedDate.toString("yyyy-MM-dd"), new ServerResponseHandler() {
					
					@Override
					public void handleResponse(Object response) {
						JSONObject res = (JSONObject) response;
						if(Utils.checkError(mCtx, res)) {
							// An error occured
						} else {
							// On success the cached user and the saved preferences are updated
							// before observers are told, so listeners read the new birthday.
							AppCache.getInstance().getUser().birthday = selectedDate;
							AppCache.getInstance().savePreferences();
							
							// call observers
							NotificationHandler.callOnProfileUpdated();
							NotificationHandler.callOnAnniversaryUpdated();
							
							if(callback != null) {
								callback.onPositive(selectedDate);
							}
						}
					}
				});
			} else {
				// Add/Edit an anniversary
				ServerRequestHelper.setEvent(
						selectedDate.toString("yyyy-MM-dd"), 
						title.getText().toString(), 
						"", 
						"false", 
						repeat.isChecked() ? "yearly":"none", 
								new ServerResponseHandler() {
					
									@Override
									public void handleResponse(Object response) {
										JSONObject res = (JSONObject) response;
										if(Utils.checkError(mCtx, res)) {
											// An error occured
										} else {
											// The callback receives the anniversary parsed from
											// the response, not the values typed here.
											Anniversary anniversary = ServerResponseParser.parseAnniversary(res);
											if(callback != null) {
												callback.onPositive(anniversary);
											}
										}
									}
								});
			}
			break;
		case POPUP_TYPE_MENSE:
			// Sends the whole cd record, so the sex and condom flags kept from the cache go out
			// alongside the menses flag.
			ServerRequestHelper.setCalendarData(selectedDate, cd, new ServerResponseHandler() {
				@Override
				public void handleResponse(Object response) {
					JSONObject res = (JSONObject) response;
					if(Utils.checkError(mCtx, res)) {
						// An error occured
					} else {
						// An event was set successfully
						PopupDialog.this.dismiss();
						Toast.makeText(mCtx, mCtx.getText(R.string.schedule_menses_done), Toast.LENGTH_SHORT).show();
						
						// Observers are notified before the caller's callback, which receives the
						// raw response JSON.
						NotificationHandler.callOnScheduleAdded(null);
						if(callback != null) {
							callback.onPositive(res);
						}
					}
				}
			});
			break;
		case POPUP_TYPE_INTERCOURSE:
			// Same flow as the menses case, with its own toast; cd here carries the cached menses
			// flag.
			ServerRequestHelper.setCalendarData(selectedDate, cd, new ServerResponseHandler() {
				@Override
				public void handleResponse(Object response) {
					JSONObject res = (JSONObject) response;
					if(Utils.checkError(mCtx, res)) {
						// An error occured
					} else {
						// An event was set successfully
						PopupDialog.this.dismiss();
						Toast.makeText(mCtx, mCtx.getText(R.string.schedule_intercourse_done), Toast.LENGTH_SHORT).show();
						NotificationHandler.callOnScheduleAdded(null);
						
						if(callback != null) {
							callback.onPositive(res);
						}
					}
				}
			});
			break;
		}
	}

	/**
	 * Lists the cached state icons, showing each one's image and description.
	 */
	private class FeelingListAdapter extends BaseAdapter {
        private Context mCtx;
        ArrayList<StateIcon> mItems;
        
        public FeelingListAdapter(Context c) {
        	super();
        	mCtx = c;
        	// Keeps a reference to the cache's list, so later changes made to that same list
        	// object show here.
        	mItems = StateIconCache.getInstance().stateIconList;
        	
        	// An empty or missing list starts a reload, but mItems keeps the reference taken
        	// above.
        	if(mItems==null || mItems.size()==0) {
        		StateIconCache.getInstance().reloadStateIcons();
        	}
        }
        
        @Override
		public int getCount() {
        	// A null list shows as zero rows instead of failing.
        	return mItems!=null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
        	return mItems!=null ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
        	// Every row reports id 0; the click handler uses the position, not the id.
        	return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
        	View v = convertView;
            // Reuses a recycled row when offered and inflates a new one only when convertView is
            // null.
            if (v == null) {
            	LayoutInflater li = (LayoutInflater) mCtx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	v = li.inflate(R.layout.popup_content_feeling_item, null);
            }
        	
            StateIcon si= mItems.get(pos);
            
            ImageView icon = (ImageView) v.findViewById(R.id.dialog_feeling_item_icon);
            TextView text = (TextView) v.findViewById(R.id.dialog_feeling_item_text);
            
            // Images are cached in memory and on disk, and an icon with an empty URL shows the
            // mood0 drawable.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.mood0)
			.build();
	        ImageLoader.getInstance().displayImage(si.iconUrl, icon, options);
            
            text.setText(si.description);
			
			return v;
        }
	}
	
	/**
	 * Collects the constructor arguments; each build call makes a new dialog.
	 */
	public static class Builder {
		private Context context;
		/**
		 * Defaults to 0, which is POPUP_TYPE_ANNIVERSARY, when setType is never called.
		 */
		private int type;
		private Object extra;
		private DialogCallback callback;

		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setType(int type) {
			this.type = type;
			return this;
		}
		
		public Builder setExtra(Object extra) {
			this.extra = extra;
			return this;
		}
		
		public Builder setCallback(DialogCallback callback) {
			this.callback = callback;
			return this;
		}
		
		/**
		 * Only constructs the dialog; the caller must still call show().
		 */
		public PopupDialog build() {
			PopupDialog dialog = new PopupDialog(context, type, extra, callback);
			
			return dialog;
		}
	}
}
