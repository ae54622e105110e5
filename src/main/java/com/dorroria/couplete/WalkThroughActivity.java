/*
 * Shows a six-page intro pager over a fading background and offers three ways forward: email login
 * through a dialog, a jump to signup, or Facebook login. Email login sends the credentials to the
 * server and stores the returned access token in shared preferences and in ServerRequestHelper.
 * checkUserInfo then fetches the user, empties the local caches and tables, saves the profile
 * fields and routes to the main screen or to signup. For Facebook, an opened session triggers a
 * Graph "me" request whose id, token and gender feed doLoginWithFacebook. The lifecycle overrides
 * forward to uiHelper so the Facebook session can follow this activity's state.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.dorroria.couplete.dialogs.GenderDialog;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.dialogs.LoginDialog;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.server.ServerErrorResponse;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.ScheduleCache;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.Utils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkThroughActivity extends Activity {

	private ViewPager pager;
	private ImageSwitcher iSwitcher;
	private Button loginBtn;
	private Button signupBtn;
	private Context ctx;
	
	private UiLifecycleHelper uiHelper;
	private SharedPreferences pref;
	
	/**
	 * Gender read from the Facebook profile; it stays null until the Graph "me" request completes
	 * and may stay null if the profile gives none.
	 */
	private String gender = null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// fbCallback is a field initializer, so it already exists when the helper is built here,
		// before the layout is set.
		uiHelper = new UiLifecycleHelper(this, fbCallback);
	    uiHelper.onCreate(savedInstanceState);
		
		setContentView(R.layout.walkthrough);
		ctx = this;
		
		// Mode 0 is MODE_PRIVATE; both login paths and checkUserInfo write to this same handle.
		pref = getSharedPreferences("SOGMAUM", 0);
		
		pager = (ViewPager) findViewById(R.id.walkthrough_pager);
		pager.setAdapter(new WorkThroughAdapter(ctx));
		
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.walkthrough_pager_indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// Caches one drawable per page position, so returning to a page reuses the loaded
			// drawable instead of fetching it from resources again.
			SparseArray<Drawable> drawableReference = new SparseArray<Drawable>();
			
			@SuppressWarnings("deprecation")
			@Override
			public void onPageSelected(int position) {
				Drawable drawable = drawableReference.get(position);
				// Positions 0 to 5 match the six pages of WorkThroughAdapter and must be kept in
				// the same order when pages are added or moved.
				if ( drawable == null ) {
					switch( position ) {
	                case 0:
	                    drawable = getResources().getDrawable(R.drawable.bg_walkthrough_bi);
	                    break;
	                case 1:
	                	drawable = getResources().getDrawable(R.drawable.bg_walkthrough_chat);
	                    break;
	                case 2:
	                	drawable = getResources().getDrawable(R.drawable.bg_walkthrough_timeline);
	                    break;
	                case 3:
	                	drawable = getResources().getDrawable(R.drawable.bg_walkthrough_wishbox);
	                    break;
	                case 4:
	                	drawable = getResources().getDrawable(R.drawable.bg_walkthrough_loveletter);
	                    break;
	                case 5:
	                	drawable = getResources().getDrawable(R.drawable.bg_walkthrough_calendar);
	                    break;
				    }
					drawableReference.put(position, drawable);
				}
				// iSwitcher is assigned further down in onCreate; this listener only reads it when
				// a page is selected, after onCreate has finished.
				iSwitcher.setImageDrawable(drawable);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		iSwitcher = (ImageSwitcher) findViewById(R.id.walkthrough_image_switcher);
		// The factory builds the switcher's child views, and each starts with the first page's
		// background, so the screen matches page 0 before any page is selected.
		iSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			
			@Override
			public View makeView() {
				ImageView iv = new ImageView(ctx);		
				iv.setImageResource(R.drawable.bg_walkthrough_bi);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return iv;
			}
		});
		
		// These fades run on every setImageDrawable call, so each page change cross-fades the
		// background.
		iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		iSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		
		loginBtn = (Button) findViewById(R.id.walkthrough_login);
		signupBtn = (Button) findViewById(R.id.walkkthrough_signup);
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LoginDialog reports the entered credentials through a Handler message whose data
				// bundle carries "email" and "password"; a null message is ignored.
				LoginDialog ld = new LoginDialog(ctx, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg != null) {
							Bundle bd = msg.getData();
							String email = bd.getString("email");
							String pw = bd.getString("password");
							doLogin(email, pw);
						}
					}
				});
				ld.show();
			}
		});
		
		signupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ctx, SignupActivity.class);
				// Together with finish() below, this screen is removed from the stack, so going
				// back from signup does not return here.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				finish();
			}
		});
		
		TextView facebookView = (TextView) findViewById(R.id.walkthrough_facebook_login);
		String facebookString = getString(R.string.login_facebook);
		
		try {
			// Replaces the word "Facebook" in the localized label with the logo image. For "Login
			// with Facebook" the span covers indices 11 to 19. If the word is missing, indexOf
			// returns -1, setSpan throws on the negative start and the catch shows the plain text
			// instead.
			SpannableStringBuilder facebookText = new SpannableStringBuilder(facebookString);
			facebookText.setSpan(new ImageSpan(this, R.drawable.img_login_fb),
					facebookString.indexOf("Facebook"), facebookString.indexOf("Facebook")+"Facebook".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			facebookView.setText(facebookText);
	    } catch (Exception e) {
	    	facebookView.setText(facebookString);
	    }
		
		facebookView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A LoginButton that is never shown is clicked from code to start the Facebook
				// login with email and friend-list read permissions. The outcome arrives through
				// onActivityResult and then fbCallback.
				final LoginButton facebookBtn = new LoginButton(WalkThroughActivity.this);
				facebookBtn.setReadPermissions(Arrays.asList("email", "read_friendlists"));
				facebookBtn.performClick();
			}
		});
		
		// clear active session
		if ( Session.getActiveSession().isOpened() ) {
			// Closing here means a Facebook login from this screen starts from a closed session,
			// so fbCallback only acts on a newly opened one.
			Session.getActiveSession().close();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
		// The view tree is passed to RecycleUtils and a GC is requested before the superclass and
		// helper teardown run.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	@Override
    public void onStop() {
    		super.onStop();
    		// Paired with reportActivityStart in onStart, so analytics counts the time this screen
    		// is visible.
    		GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Shows a non-cancelable loading dialog, then handles the server reply in order. A null reply
	 * gives a network toast. An "error" object gives a toast chosen by its type, or goes to
	 * Utils.checkError. Otherwise the token is saved and checkUserInfo runs.
	 */
	private void doLogin(final String id, final String password) {
		final LoadingDialog pd = new LoadingDialog(ctx);
		pd.setMessage(ctx.getText(R.string.login_loading));
		pd.setCancelable(false);
		pd.show();
		
		ServerRequestHelper.login(id, password, new ServerResponseHandler() {
			@Override
			public void handleResponse(Object res) {
				if ( pd.isShowing() ) {
					// Failures while dismissing are swallowed so the reply is still handled.
					try { pd.dismiss(); } catch(Exception e){}
				}
				
				JSONObject response = (JSONObject) res;
				if ( response != null && response.has("error") ) {
					try {
						ServerErrorResponse error = ServerResponseParser.parseErrorResponse(response.getJSONObject("error"));
						
						// Only these two error types get their own message; a null or any other
						// type goes to Utils.checkError.
						if ( error.type != null && error.type.equals("UserNotExistsError") ) {
							Toast.makeText(ctx, getText(R.string.error_no_exist).toString(), Toast.LENGTH_LONG).show();
							return;
						} else if ( error.type != null && error.type.equals("InvalidPasswordError") ) {
							Toast.makeText(ctx, getText(R.string.error_password_incorrect).toString(), Toast.LENGTH_LONG).show();
							return;
						} else {
							Utils.checkError(ctx, response);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				} else if ( response == null ){ 
					Toast.makeText(ctx, ctx.getText(R.string.error_network), Toast.LENGTH_LONG).show();
					return;
				}
				
				// Stores the token, the mail validation flag and the login id, and drops any
				// stored "password" key. apply() writes in the background.
				if ( pref != null ) {
					final SharedPreferences.Editor e = pref.edit();
					
					try {
						// If either key is missing, getString throws before apply(), so nothing is
						// saved and checkUserInfo is not called.
						e.putString("token", response.getString("access_token"));
						e.putString("email_validation", response.getString("mail_validation"));
						e.putString("username", id);
						e.remove("password");
						e.apply();
						
						// The static token is set before checkUserInfo sends its request.
						ServerRequestHelper.accessToken = response.getString("access_token");
						
						// cache user's objects
						checkUserInfo(true);
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * A fixed set of six pages, each inflated new when the pager asks for it. The position picks
	 * the image, label and text, matching the background switch in onCreate.
	 */
	@SuppressWarnings("deprecation")
	private class WorkThroughAdapter extends PagerAdapter {

		private Context ctx;
		
		public WorkThroughAdapter(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public View instantiateItem(final ViewGroup container, final int position) {
			final View view = View.inflate(ctx, R.layout.walkthrough_frame, null);
			
			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView label = (TextView) view.findViewById(R.id.label);
			TextView text = (TextView) view.findViewById(R.id.text);
			switch( position ) {
                case 0:
                	image.setImageResource(R.drawable.img_walkthrough_bi);
                	// The intro page has an empty label; the other pages name a feature.
                	label.setText("");
                	text.setText(getString(R.string.walkthrough_text_intro));
                    break;
                case 1:
                	image.setImageResource(R.drawable.img_walkthrough_chat);
                	label.setText(R.string.home_chat);
                	text.setText(getString(R.string.walkthrough_text_chat));
                    break;
                case 2:
                	image.setImageResource(R.drawable.img_walkthrough_timeline);
                	label.setText(R.string.home);
                	text.setText(getString(R.string.walkthrough_text_timeline));
                    break;
                case 3:
                	image.setImageResource(R.drawable.img_walkthrough_wishbox);
                	label.setText(R.string.wishbox);
                	text.setText(getString(R.string.walkthrough_text_wishbox));
                    break;
                case 4:
                	image.setImageResource(R.drawable.img_walkthrough_loveletter);
                	label.setText(R.string.loveletter);
                	text.setText(getString(R.string.walkthrough_text_loveletter));
                    break;
                case 5:
                	image.setImageResource(R.drawable.img_walkthrough_calendar);
                	label.setText(R.string.scheduler);
                	text.setText(getString(R.string.walkthrough_text_calendar));
                    break;
			}
			
			// The inflated view is both added to the container and returned as the page key, which
			// isViewFromObject compares by identity and destroyItem removes.
			container.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
	
	/**
	 * Does nothing once the activity is finishing. Both callers pass true, so the loading dialog
	 * is always requested here.
	 */
	private void checkUserInfo(final boolean showLoading) {
		if ( ((Activity)ctx).isFinishing() ) return;
		
		final LoadingDialog pd = new LoadingDialog(ctx);
		if ( showLoading ) {
			try {
				pd.setMessage(ctx.getText(R.string.login_user_info));
				pd.setCancelable(false);
				pd.show();
			} catch(Exception e){}
		}
		
		ServerRequestHelper.getUserInfo(new ServerResponseHandler() {
			@Override
			public void handleResponse(Object res) {
				if ( pd.isShowing() ) {
					try { pd.dismiss(); } catch(Exception e){}
				}				
				JSONObject response = (JSONObject) res;
				
				// When Utils.checkError returns true, handling stops here and no cache is cleared.
				if ( Utils.checkError(ctx, response) ) {
					return;
				}
				
				try {
					// clear cache
					AppCache.getInstance().clear();
					StateIconCache.getInstance().clear();
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiskCache();
					ScheduleCache.getInstance().clear();
					CalendarCache.getInstance().clear();
					// Local tables are emptied along with the memory and disk caches, so data
					// stored under an earlier login does not carry over to this user.
					StateMessageDbAdapter.getInstance().clearTable();
					StoryDbAdapter.getInstance().clearTable();
					
					// cache user's object
					User user = AppCache.getInstance().getUser();
					// The reply is parsed into the user object that AppCache holds after being
					// cleared above; its fields are then copied into preferences.
					ServerResponseParser.parseUser(user, response.getJSONObject("user"));
					
					final SharedPreferences.Editor e = pref.edit();
					e.putString("user_id", user.id);
					e.putString("gender", user.gender);
					e.putString("phone", user.phoneNum);
					e.putString("status", user.status);
					e.putString("nickname", user.nickname);
					e.putString("couple_id", user.couple_id);
					e.putString("profile_pic", user.profile_pic);
					e.apply();
					
					// Only status "couple" goes to the main screen. Any other status goes to
					// signup with isSignedUp set to true.
					if ( user.status.equals("couple") ) {
						BaseApplication.startMainActivity(WalkThroughActivity.this);
					} else {
						Intent it = new Intent(ctx, SignupActivity.class);
						it.putExtra("isSignedUp", true);
						
						// tell signup whether the user already has a birthday
						if ( user.birthday != null ) it.putExtra("isBirthday", true);
						else it.putExtra("isBirthday", false);
						
						// Signup replaces this screen, as in the signup button handler.
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(it);
						finish();
					}
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The gender may be null. If the server returns an error while gender is null, GenderDialog
	 * asks for one and this method runs again with "male" or "female". With a known gender an
	 * error goes to Utils.checkError, so the dialog appears at most once per attempt. Example: a
	 * profile with no gender gives null, the server errors, the user picks female, the retry sends
	 * "female".
	 */
	private void doLoginWithFacebook(final String fbId, final String fbToken,
			final String gender) {
		final LoadingDialog pd = new LoadingDialog(ctx);
		pd.setMessage(getText(R.string.login_loading));
		pd.setCancelable(false);
		pd.show();
		
		ServerRequestHelper.loginFacebook(fbId, fbToken, gender, Utils.getEmail(this), new ServerResponseHandler() {
			@Override
			public void handleResponse(Object res) {
				if ( pd.isShowing() ) {
					try { pd.dismiss(); } catch(Exception e){}
				}
				
				JSONObject response = (JSONObject) res;
				if ( response == null ) {
					Toast.makeText(WalkThroughActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
					return;
				} else if ( response.has("error") ) {
					if ( gender != null ) {
						Utils.checkError(ctx, response);
						return;
					}
					// need to enter gender
					GenderDialog gd = new GenderDialog(ctx, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// msg.what carries the id of the chosen radio button; any other value
							// does nothing.
							switch( msg.what ) {
			                case R.id.popup_gender_radio_gender_male:
			                	doLoginWithFacebook(fbId, fbToken, "male");
			                	break;
			                case R.id.popup_gender_radio_gender_female:
			                	doLoginWithFacebook(fbId, fbToken, "female");
			                	break;
							}
						}
					});
					gd.setCancelable(false);
					gd.show();
				} else {
					if ( pref != null ) {
						try {
							final SharedPreferences.Editor e = pref.edit();
							ServerRequestHelper.accessToken = response.getString("access_token");
							e.putString("token", response.getString("access_token"));
							// Facebook logins are saved as mail-validated, and the Facebook token
							// is kept under "db_token".
							e.putString("email_validation", "valid");
							e.putString("db_token", fbToken);
							e.apply();
							
							// cache user's objects
							checkUserInfo(true);
						} catch (JSONException jsonException) {
							jsonException.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login screen returns here, and both the helper and the active session
		// receive the result so the session can finish opening.
		uiHelper.onActivityResult(requestCode, resultCode, data);

		final Session fbSession = Session.getActiveSession();
		fbSession.onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Every session state change goes to onSessionStateChange.
	 */
	private Session.StatusCallback fbCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Acts only when the state is opened; for any other state no dialog is shown and nothing is
	 * sent.
	 */
	private void onSessionStateChange(final Session session, final SessionState state, final Exception exception) {
		final LoadingDialog pd = new LoadingDialog(ctx);		
		if ( state.isOpened() ) {
			final Session fbSession = Session.getActiveSession();
			
			// load information from facebook
			pd.setMessage(getText(R.string.login_loading_facebook));
			pd.setCancelable(false);
			pd.show();
			final Request meRequest = Request.newMeRequest(fbSession, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if ( pd != null && pd.isShowing() ) {
						try { pd.dismiss(); } catch(Exception e){}
					}
					
					if ( user == null ) {
						Toast.makeText(ctx, getText(R.string.error_unknown2), Toast.LENGTH_LONG).show();
					} else {
						// Two separate edits are committed synchronously. The username becomes
						// "facebook_" plus the id, for example id 12345 gives "facebook_12345".
						pref.edit().putString("fb_id", user.getId()).commit();
						pref.edit().putString("username", "facebook_"+user.getId()).commit();
						// The Graph "gender" property may be absent, which leaves a null gender
						// and leads to the gender dialog after a server error.
						gender = (String) user.getProperty("gender");
						doLoginWithFacebook(user.getId(), fbSession.getAccessToken(), gender);
					}
				}
			});
			meRequest.executeAsync();
		}
	}
	
	
}
