package com.dorroria.couplete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;

/**
 * Popup for an incoming chat message, shown over the lock screen. BaseApplication.isPopupMessageOn
 * stays true while it is open.
 */
public class MessagePopupActivity extends Activity{

  private View contentView;
  private View buttonClose;
  private View buttonView;

  private boolean showPreview;

  
  private StateMessage stateMessage = null;
  /**
   * -1 means the unread count has not been read yet. The first message loads it from the database
   * and each later one adds one.
   */
  private int messageCount = -1;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.popup_message);
    
    SharedPreferences pref = this.getSharedPreferences ("SOGMAUM", Context.MODE_PRIVATE);
    BaseApplication.isPopupMessageOn = true;
    
    // Restores the token from preferences and sets up S3 when the token is missing or empty or no
    // S3 client exists, as after a cold start.
    if(ServerRequestHelper.accessToken == null || ServerRequestHelper.accessToken.isEmpty() || BaseApplication.awsS3client == null){
      ServerRequestHelper.accessToken = pref.getString("token", null);
      Utils.AWS_initS3Client();
    }
    
    getWindow().getAttributes().dimAmount = 1.0f;
    // These flags let the popup show above the keyguard and turn the screen on.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    
    contentView = findViewById(R.id.popup_layout);

    buttonClose = findViewById(R.id.popup_button_close);
    buttonView = findViewById(R.id.popup_button_go);

    buttonClose.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        BaseApplication.isPopupMessageOn = false;
        finish();
      }
    });
    
    buttonView.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        BaseApplication.isPopupMessageOn  = false;
        Intent it = new Intent(MessagePopupActivity.this, ChattingActivity.class);
        it.putExtra("from_popup", true);
        startActivity(it);
        finish();
      }
    });
    
    
    // The preview is shown only when no lock password is stored and the preview setting is on
    // (default true). Otherwise a generic app name and text are used.
    showPreview = !(pref.getString("setting_lock_password", null) != null) && pref.getBoolean("settings_notification_message_preview", true);
    
    stateMessage = getIntent().getParcelableExtra("message");

    // The message is rendered only from the S3 init callback. A missing "message" extra leaves the
    // layout as inflated.
    Utils.AWS_initS3Client(new Callback<Boolean>() {

      @Override
      public void callback(Boolean object) {
      
        if(stateMessage != null){
          updateMessage(stateMessage);
        }
        
      }
    });

    
  }
  
  @Override
  public void onDestroy(){
    
    RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    System.gc();
    super.onDestroy();
    
    // Also cleared in both button handlers, so a back press or system finish resets the flag as
    // well.
    BaseApplication.isPopupMessageOn = false;
  }
  
  @Override
  public void onNewIntent(Intent intent){
    super.onNewIntent(intent);
    
    
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    // A newer message replaces the current one, raises the count and shakes the popup. An intent
    // without the extra only reapplies the window flags.
    StateMessage message = intent.getParcelableExtra("message");
    if (message != null) {
      stateMessage = message;
      updateMessage(stateMessage);

      Animation shakeAnimation = AnimationUtils.loadAnimation(this,
          R.anim.shake);
      contentView.startAnimation(shakeAnimation);
    }
  }
  
  /**
   * Null messages are ignored. Example: with 3 unread in the database, the first call shows 3 and
   * the next two show 4 and 5. The runnable reads the stateMessage field, not the parameter.
   */
  public void updateMessage(StateMessage message){
    
    if(message != null){ 
      if(messageCount < 0){
        messageCount = StateMessageDbAdapter.getInstance().getUnreadMessageCount();
      }else{
        messageCount++;
      }
      
      if(contentView == null){
        contentView = findViewById(R.id.popup_layout);
      }
      
      if(contentView != null){
        // Posted with runOnUiThread because this is also reached from the S3 init callback.
        this.runOnUiThread(new Runnable() {
          
          @Override
          public void run() {

            if(showPreview){
              LayoutUtil.fillChatPreview(contentView, stateMessage, messageCount);
            }else{
              ((ImageView)contentView.findViewById(R.id.preview_profile_icon)).setImageResource(R.drawable.img_chat_popup_bi);
              ((TextView)contentView.findViewById(R.id.preview_name)).setText(getString(R.string.app_name));
              ((TextView)contentView.findViewById(R.id.preview_text)).setText(getString(R.string.new_message));
              ((TextView)contentView.findViewById(R.id.preview_count)).setText(String.valueOf(messageCount));
            }
            
          }
        });
      }
      
    }
  }
  
}
