/*
 * Full-screen four-digit PIN lock that keeps the app blocked until the stored code is typed. Each
 * digit button calls updatePassword, which fills the next of the four slots in password and lights
 * the matching dot. On the fourth digit the entry is compared with the "setting_lock_password"
 * preference. A match clears BaseApplication.isLocked, then either opens ChattingActivity or
 * records the unlock time, and finishes. A mismatch shakes the dots, shows a toast and wipes the
 * entry. The back key is swallowed, so the only way out is the correct code.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.RecycleUtils;

import org.joda.time.DateTime;

/* Context가 Activity여서 주의 할것 */
public class PasswordLockActivity extends Activity {

  private SharedPreferences pref;
  /**
   * Stored PIN as a string of four decimal digits; when no lock password is saved it is null and
   * no entry can ever match.
   */
  private String passString;
  private Context ctx;

  private Button[] digits = new Button[10];
  private Button back;
  private RelativeLayout root;

  /**
   * One dot per position, switched between ic_password_on and ic_password_off to show how many
   * digits have been typed.
   */
  private ImageView[] input = new ImageView[4];

  private Integer[] password = new Integer[4];

  /**
   * Slot the next digit goes into, from 0 to 3; it stays at 3 after the fourth digit and goes back
   * to 0 only on a wrong code.
   */
  private int index = 0;

  /**
   * True while the wrong-code shake runs, so digits pressed during it are ignored until
   * onAnimationEnd has cleared the entry.
   */
  private boolean blockFlag = false;

  /**
   * Read from the "from_chat" intent extra; it decides what a correct code leads to.
   */
  private boolean fromChat = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Marks the app as locked for as long as this screen is up; only a correct code clears it.
    BaseApplication.isLocked = true;

    this.setContentView(R.layout.password_lock);
    pref = this.getSharedPreferences("SOGMAUM", MODE_PRIVATE);

    passString = pref.getString("setting_lock_password", null);
    // The ad flag is read from preferences, defaulting to on, and stored globally in
    // AppConstants.AD_ON.
    AppConstants.AD_ON = pref.getBoolean("ad_on", true);

    if(AppConstants.AD_ON){
	
	    AdRequest adRequest = new AdRequest.Builder()
	        .build();
	
	    final AdView adViewBanner = (AdView) findViewById(R.id.adView);
	    adViewBanner.loadAd(adRequest);
	
	
	    // The banner is revealed with a slide-in only once an ad has actually loaded.
	    adViewBanner.setAdListener(new AdListener() {
	
	      @Override
	      public void onAdLoaded() {
	        Animation animSlideUp = AnimationUtils.loadAnimation(PasswordLockActivity.this, R.anim.slide_in_bottom);
	        adViewBanner.startAnimation(animSlideUp);
	        adViewBanner.setVisibility(View.VISIBLE);
	        super.onAdLoaded();
	      }
	    });
    }else{
    	findViewById(R.id.adView).setVisibility(View.GONE);
    }
    
    for (int i = 0; i < 4; i++) {
      password[i] = 0;
    }

    root = (RelativeLayout) findViewById(R.id.password_lock_root);

    input[0] = (ImageView) findViewById(R.id.password_lock_input_0);
    input[1] = (ImageView) findViewById(R.id.password_lock_input_1);
    input[2] = (ImageView) findViewById(R.id.password_lock_input_2);
    input[3] = (ImageView) findViewById(R.id.password_lock_input_3);
    
    digits[0] = (Button) findViewById(R.id.password_lock_digit_0);
    digits[1] = (Button) findViewById(R.id.password_lock_digit_1);
    digits[2] = (Button) findViewById(R.id.password_lock_digit_2);
    digits[3] = (Button) findViewById(R.id.password_lock_digit_3);
    digits[4] = (Button) findViewById(R.id.password_lock_digit_4);
    digits[5] = (Button) findViewById(R.id.password_lock_digit_5);
    digits[6] = (Button) findViewById(R.id.password_lock_digit_6);
    digits[7] = (Button) findViewById(R.id.password_lock_digit_7);
    digits[8] = (Button) findViewById(R.id.password_lock_digit_8);
    digits[9] = (Button) findViewById(R.id.password_lock_digit_9);
    back = (Button) findViewById(R.id.password_lock_digit_back);

    digits[0].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(0);
      }
    });
    digits[1].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(1);
      }
    });
    digits[2].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(2);
      }
    });
    digits[3].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(3);
      }
    });
    digits[4].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(4);
      }
    });
    digits[5].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(5);
      }
    });
    digits[6].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(6);
      }
    });
    digits[7].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(7);
      }
    });
    digits[8].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(8);
      }
    });
    digits[9].setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updatePassword(9);
      }
    });
    back.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // Back steps to the previous slot and blanks it; at slot 0 it just blanks slot 0. Example:
        // after typing 5 and 7, index is 2, so back moves to 1 and clears the 7.
        if (index > 0)
          index--;

        password[index] = 0;
        input[index].setImageResource(R.drawable.ic_password_off);
      }
    });
    
    ctx = this;
    
    Intent it = this.getIntent();
    if(it != null)
      fromChat = getIntent().getBooleanExtra("from_chat",false);
    
  }

  /**
   * Writes the digit into the current slot, then either advances index or, on the fourth digit,
   * checks the whole code.
   */
  private synchronized void updatePassword(int digit) {

    if (index > 3 || blockFlag)
      return;

    input[index].setImageResource(R.drawable.ic_password_on);
    password[index] = digit;
    
    if (index == 3) {

      // Joins the four digits into one string, so 1, 2, 3, 4 becomes "1234", the same form as the
      // stored password.
      String passStr = "" + password[0] + "" + password[1] + "" + password[2] + "" + password[3];

      if (passString != null && passString.equals(passStr)) {
        BaseApplication.isLocked = false;
        if(fromChat)
          startActivity(new Intent(PasswordLockActivity.this,ChattingActivity.class));
        else
          AppCache.getInstance().setLastUnlockTime(DateTime.now());
        this.finish();

      } else {

        // Input is blocked until the shake ends. index is reset to 0 right away below, but the
        // dots and digits are cleared only in onAnimationEnd.
        blockFlag = true;
        Animation shakeAnimation = AnimationUtils.loadAnimation(ctx, R.anim.password_incorrect);

        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
          
          @Override
          public void onAnimationStart(Animation animation) {}
          
          @Override
          public void onAnimationRepeat(Animation animation) {}
          
          @Override
          public void onAnimationEnd(Animation animation) {
            
            for(int i=0; i< 4; i++){
              input[i].setImageResource(R.drawable.ic_password_off);
              password[i] = 0;
            }
            
            blockFlag = false;
          }
        });
        
        this.findViewById(R.id.password_lock_input_layout).startAnimation(shakeAnimation);  

        Toast.makeText(ctx, this.getString(R.string.settings_lock_fail_message), Toast.LENGTH_SHORT).show();
        index = 0;
      }

    } else {
      index++;
    }

  }

  /**
   * Left empty so the back key cannot dismiss the lock screen.
   */
  @Override
  public void onBackPressed() {
  }

  @Override
  protected void onDestroy() {

    RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    System.gc();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

  }

  @Override
  protected void onResume() {


    super.onResume();

  }

  @Override
  public void onStart() {
    super.onStart();

    GoogleAnalytics.getInstance(this).reportActivityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Google Analytics
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
  }
}
