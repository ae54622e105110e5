/*
 * Builds a dialog where the user picks a love letter type (plain, unlocked by taps, or unlocked on
 * a date), sees the heart price change with the condition, and sends the choice back. The radio
 * listener sets the type, the default condition and the base cost. The text watcher reprices from
 * the condition text. The send button packs type, cost and condition into a Message for the
 * caller's Handler. The heart balance is fetched from the server, cached in shared preferences and
 * shown when the reply arrives, and the shop button opens the heart shop and closes the dialog.
 */
package com.dorroria.couplete.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorroria.couplete.R;
import com.dorroria.couplete.ShopHeartActivity;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.Utils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;

public class LoveLetterTypeDialog extends Dialog {
	
	private Context ctx;
	private RadioGroup typeRadio;
	private ImageView stamp;
	private TextView description;
	private TextView price;
	private TextView metric;
	private TextView heartCount;
	private EditText condition;
	private LinearLayout conditionLayout;
	private Button send;
	private Button shop;
	/**
	 * Heart price of the current choice; written by the radio listener and the text watcher, read
	 * when sending.
	 */
	private int heartCost = 0;
	
	/**
	 * Price label template from resources, where "@" is replaced by the number of hearts.
	 */
	private String countStr;
	private int tapAmount;
	
	/**
	 * Unlock date for time letters; reset to now whenever the time option is chosen, replaced by
	 * the date picker, then sent as the condition.
	 */
	private DateTime today;
	/**
	 * Mirrors the checked radio so the condition click listener knows whether to open the date
	 * picker.
	 */
	private int selectedRadioId;
	private int letterType;
	
	private SharedPreferences pref;
	
	public LoveLetterTypeDialog(Context context, final Handler handler) {
		super(context, R.style.SogmaumTheme_Dialog);
		
		ctx = context;
		pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_loveletter_type);
        typeRadio 			= (RadioGroup)findViewById(R.id.popup_loveletter_radio);
        description 		= (TextView)findViewById(R.id.popup_loveletter_description);
        price 				= (TextView)findViewById(R.id.popup_loveletter_price);
        heartCount			= (TextView)findViewById(R.id.popup_loveletter_heart_count);
        stamp 				= (ImageView)findViewById(R.id.popup_loveletter_seal);
        conditionLayout 	= (LinearLayout)findViewById(R.id.popup_loveletter_condition_layout);
        condition 			= (EditText)findViewById(R.id.popup_loveletter_condition);
        metric				= (TextView)findViewById(R.id.popup_loveletter_metric);
        send 				= (Button)findViewById(R.id.popup_loveletter_send);
        shop				= (Button)findViewById(R.id.popup_loveletter_heart_shop);
        
        countStr 			= ctx.getText(R.string.loveletter_type_price_heart_number).toString();
        
        description.setText(R.string.loveletter_type_description_default);
        stamp.setImageResource(R.drawable.ic_stk_default);
        price.setText(countStr.replace("@", "0"));
        
        selectedRadioId		= R.id.popup_loveletter_radio_default;
        // Only a stored gender of "male" swaps the background; a missing value counts as female.
        if (pref.getString("gender", "female").equals("male")) {
        	((ImageView)findViewById(R.id.popup_loveletter_bg))
        	.setImageResource(R.drawable.img_letter_default_closed_m);
        }
        
        // fetch heart count
        ServerRequestHelper.getHeartCount(new ServerResponseHandler() {
        	
					@Override
					public void handleResponse(Object response) {
						JSONObject jo = (JSONObject)response;
						if (!Utils.checkError(context, jo)) {
							
					        try {
					        	JSONObject me = jo.getJSONObject("user");
					  	      	// The label changes only when the reply has a non-null
					  	      	// heart_count; otherwise the previous text stays.
					  	      	if (!me.isNull("heart_count")) {
					        		// The balance is cached in preferences first, and the label
					        		// then reads it back from there.
					        		pref.edit().putInt("heart_count", me.getInt("heart_count")).commit();
					        		heartCount.setText(
					        				ctx.getText(R.string.loveletter_heart_count).toString()
					        				.replace("@", String.valueOf(pref.getInt("heart_count", 0)))
					        				);									
					  	      	}
					        } catch (Exception e) {
					        	e.printStackTrace();
					        }
							
						}
						
					}
        	
        });
        
        // DEFAULT HEART CONDITION FORM
        conditionLayout.setVisibility(View.GONE);
        condition.addTextChangedListener(new LetterTextWatcher());
        condition.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
		        // Enter on key down only hides the keyboard; returning false lets the EditText
		        // still handle the key.
		        if (event.getAction() == KeyEvent.ACTION_DOWN)
		            switch (keyCode) {
		                case KeyEvent.KEYCODE_ENTER:
		                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		                    imm.hideSoftInputFromWindow(condition.getWindowToken(), 0);
		                    break;
		            }
		        return false;
			
			}
        
        });
        condition.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only the time option reacts to taps: the field is not focusable then, so a tap
				// opens a date picker instead of the keyboard.
				switch (selectedRadioId) {
					case R.id.popup_loveletter_radio_time:
						DatePickerDialog dpd = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								
								// DatePicker months are zero-based and Joda's are one-based, hence
								// the +1 here and the -1 when seeding the picker; the time of day
								// stays that of now.
								today = new DateTime()
										.withYear(year)
										.withMonthOfYear(monthOfYear + 1)
										.withDayOfMonth(dayOfMonth);
								condition.setText(today.toString(Utils.getSemiLongDateTimeFormatter()));
								
							}
							
						},
						today.getYear(),
						today.getMonthOfYear() - 1,
						today.getDayOfMonth());
						
						// Shows the spinners only, without the calendar view.
						dpd.getDatePicker().setCalendarViewShown(false);
						
						dpd.show();
						break;
				}
				
			}
		});
        
        // RADIO BUTTONS
        letterType = LoveLetter.TYPE_NONE;
        typeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				selectedRadioId = checkedId;
				
			    switch(checkedId) {
		        	case R.id.popup_loveletter_radio_default:
		          		description.setText(R.string.loveletter_type_description_default);
		          		stamp.setImageResource(R.drawable.ic_stk_default);
		          		price.setText(countStr.replace("@", "0"));
		          		heartCost = 0;
		          		
		          		conditionLayout.setVisibility(View.GONE);
		          		letterType = LoveLetter.TYPE_NONE;
		          		break;
		          	case R.id.popup_loveletter_radio_touch:
		          		letterType = LoveLetter.TYPE_TAP;
		          		
		          		description.setText(R.string.loveletter_type_description_touch);
		          		stamp.setImageResource(R.drawable.ic_seal_touch);
		          		price.setText(countStr.replace("@", "10"));
		          		heartCost = 10;
		          		
		          		conditionLayout.setVisibility(View.VISIBLE);
		          		metric.setText(ctx.getText(R.string.metric_touch));
		          		tapAmount = 500;
		          		condition.setInputType(InputType.TYPE_CLASS_NUMBER);
		          		condition.setFocusable(true);
		          		condition.setFocusableInTouchMode(true);
		          		// Setting the text fires LetterTextWatcher, which prices 500 taps at 500 /
		          		// 50 = 10 hearts, matching the cost set above.
		          		condition.setText("500");
		          		break;
		          	case R.id.popup_loveletter_radio_time:
		          		letterType = LoveLetter.TYPE_TIME;
		          		
		          		today = new DateTime();
		          		
		          		description.setText(R.string.loveletter_type_description_time);
		          		stamp.setImageResource(R.drawable.ic_seal_time);
		          		price.setText(countStr.replace("@", "20"));
		          		heartCost = 20;
		          		
		          		conditionLayout.setVisibility(View.VISIBLE);
		          		metric.setText(ctx.getText(R.string.metric_time));
		          		condition.setInputType(InputType.TYPE_CLASS_TEXT);
		          		// Not focusable, so the keyboard never opens and the date changes only
		          		// through the picker.
		          		condition.setFocusable(false);
		          		condition.setFocusableInTouchMode(false);
		          		// Today's date also passes through the watcher: zero days ahead gives 20 +
		          		// (0 / 30) * 10 = 20 hearts.
		          		condition.setText(today.toString(Utils.getSemiLongDateTimeFormatter()));
		          		break;
			    }		
				
			}
        	
        });
        
        // BUTTONS
        send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// send loveletter
				final LoadingDialog pd = new LoadingDialog(ctx);
				pd.setMessage(ctx.getText(R.string.loveletter_sending));
		        pd.show();
		        
				Message msg = new Message();
				Bundle data = new Bundle();
				// Type and cost are always sent; the condition key holds an int tap count for tap
				// letters, the DateTime for time letters, and is absent for plain ones.
				data.putInt("loveletter_type", letterType);
				data.putInt("loveletter_cost", heartCost);
				switch (letterType) {
					case LoveLetter.TYPE_NONE:
						break;
					case LoveLetter.TYPE_TAP:
						if (condition.getText().toString().isEmpty()) {
							// An empty count falls back to 500 taps; setting the text lets the
							// watcher reprice it before the cost is stored again.
							condition.setText("500");
							data.putInt("loveletter_cost", heartCost);
						}
						data.putInt("loveletter_condition", Integer.valueOf(condition.getText().toString()));
						break;
					case LoveLetter.TYPE_TIME:
						data.putSerializable("loveletter_condition", today);
						break;
				}
				msg.setData(data);
				// The caller's Handler receives the choice; the loading dialog is dismissed right
				// after posting, within the same click.
				handler.sendMessage(msg);
				pd.dismiss();
				dismiss();
				
			}
		});
        shop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent it = new Intent(ctx, ShopHeartActivity.class);
				ctx.startActivity(it);
				dismiss();
				
			}
		});
		
	}
	
	/**
	 * Reprices the letter whenever the condition text changes, using the radio group's checked id
	 * to pick the rule.
	 */
	private class LetterTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			String str = s.toString();
			
			// Empty text leaves the last cost in place, which is why the send button refills an
			// empty tap count.
			if (str == null || str.isEmpty()) {
				return;
			}
			
			switch (typeRadio.getCheckedRadioButtonId()) {
				case R.id.popup_loveletter_radio_touch:
					try {
						int touchCount = Integer.valueOf(str);
						// Counts under 500 are priced as 500, but the text stays as typed, so the
						// typed value is what gets sent.
						if (touchCount < 500) {
							touchCount = 500;
						}
	        			// One heart per 50 taps, rounded down: 500 gives 10, 749 gives 14, 1000
	        			// gives 20.
	        			heartCost = touchCount / 50;
	        			price.setText(countStr.replace("@", String.valueOf(heartCost)));
					} catch (Exception e) {
	        			condition.setText("500");
	        			price.setText(countStr.replace("@", "10"));
	        			heartCost = 10;
					}
					break;
	          	case R.id.popup_loveletter_radio_time:
	          		DateTime dday = Utils.getSemiLongDateTimeFormatter().parseDateTime(str);
	          		// Whole days from today's midnight to the chosen date's midnight.
	          		int days = Days.daysBetween(new DateTime().toDateMidnight(), dday.toDateMidnight()).getDays();
	          		
	          		// Each full 30 days adds 10 hearts, so 65 days gives 20 + 2 * 10 = 40. A past
	          		// date gives negative days, e.g. -45 / 30 = -1 and a cost of 10, which is
	          		// raised to the 20 floor.
	          		heartCost = 20 + ((days / 30) * 10);
	          		if (heartCost < 20) {
	          			heartCost = 20;
	          		}
	          		
	          		price.setText(countStr.replace("@", String.valueOf(heartCost)));
	          		break;
			}
			
		}
		
	}
	
}
