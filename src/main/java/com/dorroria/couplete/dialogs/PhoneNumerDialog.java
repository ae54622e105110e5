/*
 * Asks for the user's phone number in a dialog, prefilled from preferences or else showing an
 * input hint. A non-empty submission closes the dialog and is sent to the server as
 * "phone_number". Only after a successful response is it saved locally, a profile update announced
 * and the caller's handler messaged.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.R;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.Utils;

import org.json.JSONObject;

public class PhoneNumerDialog extends Dialog{
    
	Context ctx;
    SharedPreferences pref;
    
    EditText phoneEdit;
    Button submitButton;
    
    /**
     * Supplied by the caller and used only on success, so it must not be null.
     */
    Handler handler;
    
    public PhoneNumerDialog(Context context, Handler handler) {
        super(context, R.style.SogmaumTheme_Dialog);
        ctx = context;
        this.handler = handler;
        
        //PhoneNumer 팝업 창 만들기
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_phone_number);
        
        // Reads the same "SOGMAUM" preferences that setPhoneNumber later writes the "phone" key to.
        pref = ctx.getSharedPreferences("SOGMAUM", 0);
        String phone = pref.getString("phone", null);
        
        phoneEdit = (EditText)findViewById(R.id.popup_phone_edittext);
        submitButton = (Button)findViewById(R.id.popup_phone_submit);
        
        if(phone!=null){
        	phoneEdit.setText(phone);
        }else{
        	phoneEdit.setHint(ctx.getText(R.string.matching_phone_input));
        }
        
        submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an empty string is rejected, so whitespace or any other text is sent
				// exactly as typed.
				if(phoneEdit.getText().toString().isEmpty()){
					Toast.makeText(ctx, ctx.getText(R.string.matching_phone_input), Toast.LENGTH_SHORT).show();
				}else{
					// The dialog closes before the request returns, so the response code uses only
					// the fields captured here and never the views.
					PhoneNumerDialog.this.dismiss();
					setPhoneNumber(phoneEdit.getText().toString());
				}
			}
		});
        
    }
    
    private void setPhoneNumber(final String phone){
    	ServerRequestHelper.setUserInfo("phone_number", phone, new ServerResponseHandler() {
			
			@Override
			public void handleResponse(Object response) {
				JSONObject res = (JSONObject) response;
				
                if(Utils.checkError(ctx, res)){
                	return;
                }
                
                SharedPreferences.Editor e = pref.edit();
                // commit writes synchronously, so any later read of "phone" sees the new number.
                e.putString("phone", phone).commit();
                
                //프로필 변경 공지
                NotificationHandler.callOnProfileUpdated();
                
                // The caller's handler gets HANDLER_MESSAGE_PHONE_NUMBER_CHANGE only on success.
                handler.sendEmptyMessage(AppConstants.HANDLER_MESSAGE_PHONE_NUMBER_CHANGE);
			}
		});
    }    
    
}
