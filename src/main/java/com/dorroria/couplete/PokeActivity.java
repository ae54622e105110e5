/*
 * Popup shown when the partner pokes; it can wake the screen and appear over the lock screen. It
 * greets the user with the partner's nickname from preferences and, once the S3 client is set up,
 * loads both profile icons from AppCache. If the popup is already open, each new poke arrives
 * through onNewIntent, which counts it and shakes the popup. Close only finishes the popup; Go
 * opens BaseActivity and then finishes.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;

public class PokeActivity extends Activity{

    private Context ctx;
  private View contentView;

  private TextView pokedTextView;
  private TextView pokedCountTextView;
  private ImageView userProfileImageView;
  private ImageView partnerProfileImageView;
  
  /**
   * Number of pokes received while this popup is alive; the launch itself counts as the first.
   */
  private int pokeCount = 1;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.popup_poke);
    
    ctx = this;
    PowerManager powerMan = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
    // When the screen is off, the window's dimAmount is raised to its maximum of 1.0.
    if(!powerMan.isScreenOn())
      getWindow().getAttributes().dimAmount = 1.0f;
    // These flags let the popup turn the screen on, show above the keyguard and dismiss it.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    
    
    contentView = findViewById(R.id.popup_layout);
    pokedTextView = (TextView)findViewById(R.id.poked_text);
    pokedCountTextView = (TextView)findViewById(R.id.poked_count);
    userProfileImageView = (ImageView)findViewById(R.id.profile_icon);
    partnerProfileImageView = (ImageView)findViewById(R.id.profile_icon_partner);
    
    SharedPreferences pref = getSharedPreferences ("SOGMAUM", Context.MODE_PRIVATE);
    String nickname = pref.getString("partner_nickname", null);
    
    if(nickname != null)
      pokedTextView.setText(nickname + getText(R.string.poke_received));
    
    View btnClose = findViewById(R.id.popup_button_close);
    View btnGo = findViewById(R.id.popup_button_go);

    btnClose.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
    btnGo.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {

        Intent it = new Intent(ctx, BaseActivity.class);
        startActivity(it);
        finish();
      }
    });
    
    
    // Both profile icons are requested only inside this callback, whatever Boolean it passes.
    Utils.AWS_initS3Client(new Callback<Boolean>() {
      
      @Override
      public void callback(Boolean object) {
        
        ImageLoader.getInstance().displayImage(AppCache.getInstance().getUser().getProfileIconUrl(), userProfileImageView, LayoutUtil.OPTION_CIRCLE_PINK);
        ImageLoader.getInstance().displayImage(AppCache.getInstance().getPartner().getProfileIconUrl(), partnerProfileImageView, LayoutUtil.OPTION_CIRCLE_PINK);
      }
    });
    
    
  }
  
 @Override
 public void onNewIntent(Intent intent){
   super.onNewIntent(intent);
   
   // Repeats the wake-up setup from onCreate, since a later poke may arrive after the screen has
   // gone off again.
   PowerManager powerMan = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
   if(!powerMan.isScreenOn())
     getWindow().getAttributes().dimAmount = 1.0f;
   
   getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
     | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
     | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
   
   // The launch counts as 1, so the second poke shows "2" and the third shows "3".
   pokeCount++;
    
    if(pokeCount > 1){
     pokedCountTextView.setText(String.valueOf(pokeCount));
   }
   
   // Shakes the popup so a repeated poke is visible even though no new screen opens.
   Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
   contentView.startAnimation(shakeAnimation);
 }
 
 @Override
 protected void onDestroy(){
   
   RecycleUtils.recursiveRecycle(getWindow().getDecorView());
   System.gc();
   super.onDestroy();
 }
  
}
