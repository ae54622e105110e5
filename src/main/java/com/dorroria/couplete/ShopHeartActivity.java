/*
 * Sells heart packs through Play in-app billing and credits them to the user's server account,
 * caching the count in preferences and showing it on screen. onCreate first checks for an access
 * token, then starts billing setup, which queries six products and, if an inventory comes back,
 * fills the list with an adapter that reads that inventory. A tapped row either consumes an
 * already owned purchase or starts a purchase, and purchaseListener passes each successful
 * purchase to consumeListener, which sends the pack's heart amount to the server. Alongside setup,
 * a server request refreshes the shown count, and every resume checks ad reward points and credits
 * them the same way.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.tnkfactory.ad.ServiceCallback;
import com.tnkfactory.ad.TnkSession;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.IabHelper;
import com.dorroria.couplete.util.IabResult;
import com.dorroria.couplete.util.Inventory;
import com.dorroria.couplete.util.Purchase;
import com.dorroria.couplete.util.SkuDetails;
import com.dorroria.couplete.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopHeartActivity extends FragmentActivity {
	/**
	 * Created in onCreate and disposed and nulled in onDestroy; onActivityResult forwards results
	 * to it so a finished purchase reaches purchaseListener.
	 */
	private IabHelper mHelper;
	private Context ctx;
	private ListView heartList;
	private TextView heartCount;
	private ProgressBar pb;
	private LoadingDialog pd;
	private SharedPreferences pref;
	/**
	 * Set by the inventory query and read both by the row click listener and by the adapter's
	 * getView, so the adapter is only attached once it is non-null.
	 */
	private Inventory inventory;

	/**
	 * Kept as fields because both the click listener and purchaseListener hand purchases to
	 * consumeListener.
	 */
	private IabHelper.OnConsumeFinishedListener consumeListener;
	private IabHelper.OnIabPurchaseFinishedListener purchaseListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_heart);

		ctx = this;

		initToolbar();

		// The early return skips every later setup step, leaving mHelper null, which onDestroy
		// checks for before disposing.
		if(ServerRequestHelper.accessToken == null) {
			Intent it = new Intent(this, SplashActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			finish();
			return;
		}

		pref = getSharedPreferences("SOGMAUM",Context.MODE_PRIVATE);

		heartCount = (TextView)findViewById(R.id.heart_count);
		// Shows the cached count at once, or 0 when none is stored, until a server response
		// replaces it.
		heartCount.setText(String.valueOf(pref.getInt("heart_count",0)));

		heartList = (ListView)findViewById(R.id.shop_heart_list);

		pb = (ProgressBar)findViewById(R.id.shop_heart_progress);

		pd = new LoadingDialog(ctx);

		String base64EncodedPublicKey = "YOUR_PLAY_BILLING_PUBLIC_KEY";
		consumeListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase info, IabResult result) {
				// A failed consume shows nothing, and pd is not dismissed on this path.
				if (result.isSuccess()) {
					String heart_count = "";
					String sku = info.getSku();
					// Maps the product ID to the amount sent to the server, for example
					// heart_new_200 sends "200"; an unknown ID returns without any server call.
					if (sku.equals("heart_new_50")) {
						heart_count = "50";
					} else if (sku.equals("heart_new_200")) {
						heart_count = "200";
					} else if (sku.equals("heart_new_500")) {
						heart_count = "500";
					} else if (sku.equals("heart_new_1000")) {
						heart_count = "1000";
					} else if (sku.equals("heart_new_10000")) {
						heart_count = "10000";
					} else if (sku.equals("heart_new_50000")) {
						heart_count = "50000";
					} else
						return;

					// The count saved afterwards is the server's user.heart_count from the
					// response, not a local sum, so the cache follows the server's total.
					ServerRequestHelper.setUserInfo("heart_count",heart_count,new ServerResponseHandler() {
						public void handleResponse(Object response) {
							// Dismissed before the error check so the loading dialog closes even
							// when the response reports an error.
							pd.dismiss();
							JSONObject res = (JSONObject)response;
							if(!Utils.checkError(ctx, res)) {
								try {
									pref.edit().putInt("heart_count", res.getJSONObject("user").getInt("heart_count")).commit();
									heartCount.setText(String.valueOf(pref.getInt("heart_count", 0)));

									Toast.makeText(ctx,getText(R.string.heart_charge_completed),Toast.LENGTH_LONG).show();
								} catch (JSONException e) {e.printStackTrace(); Utils.LOG_REMOTE(e);}
							}
						}
					});
				}
			}
		};

		purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

				// A failed or null purchase is dropped silently; consuming it is what lets Play
				// sell the same consumable product again.
				if (!result.isFailure() && purchase != null) {
					pd.setMessage(getText(R.string.shop_charging));
					pd.show();
					mHelper.consumeAsync(purchase,consumeListener);
				}
			}
		};

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup runs asynchronously; if it fails, only the progress bar is hidden and the list
		// stays without an adapter.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Toast.makeText(ctx,getText(R.string.heart_charge_error),Toast.LENGTH_LONG).show();
					pb.setVisibility(View.GONE);
				} else {
					ArrayList<String> skuList = new ArrayList<String> ();
					skuList.add("heart_new_50");
					skuList.add("heart_new_200");
					skuList.add("heart_new_500");
					skuList.add("heart_new_1000");
					skuList.add("heart_new_10000");
					skuList.add("heart_new_50000");

					// Passing true asks for product details as well as owned purchases, and
					// getView needs those details for each row's description and price.
					mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							pb.setVisibility(View.GONE);
							inventory = inv;
							// A null inventory hides the progress bar but leaves the list empty
							// and unclickable.
							if(inventory != null) {
								ShopHeartAdapter sha = new ShopHeartAdapter(ctx);
								heartList.setAdapter(sha);
								heartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
										Purchase purchase;
										// Positions follow the adapter's order of amounts, so
										// position 2 means heart_new_500; a purchase still owned
										// from before is consumed directly, crediting hearts
										// without a new payment flow.
										switch (pos) {
											case 0:
												purchase = inventory.getPurchase("heart_new_50");
												if(purchase != null)
													mHelper.consumeAsync(purchase, consumeListener);
												else
													mHelper.launchPurchaseFlow((Activity)ctx,"heart_new_50",50,purchaseListener);
												break;
											case 1:
												purchase = inventory.getPurchase("heart_new_200");
												if(purchase != null)
													mHelper.consumeAsync(purchase, consumeListener);
												else
													mHelper.launchPurchaseFlow((Activity)ctx,"heart_new_200",200,purchaseListener);
												break;
											case 2:
												purchase = inventory.getPurchase("heart_new_500");
												if(purchase != null)
													mHelper.consumeAsync(purchase, consumeListener);
												else
													mHelper.launchPurchaseFlow((Activity)ctx,"heart_new_500",500,purchaseListener);
												break;
											case 3:
												purchase = inventory.getPurchase("heart_new_1000");
												if(purchase != null)
													mHelper.consumeAsync(purchase, consumeListener);
												else
													mHelper.launchPurchaseFlow((Activity)ctx,"heart_new_1000",1000,purchaseListener);
												break;
											case 4:
												purchase = inventory.getPurchase("heart_new_10000");
												if(purchase != null)
													mHelper.consumeAsync(purchase, consumeListener);
												else
													mHelper.launchPurchaseFlow((Activity)ctx,"heart_new_10000",10000,purchaseListener);
												break;

											case 5:
												purchase = inventory.getPurchase("heart_new_50000");
												if(purchase != null)
													mHelper.consumeAsync(purchase, consumeListener);
												else
													mHelper.launchPurchaseFlow((Activity)ctx,"heart_new_50000",50000,purchaseListener);
												break;
										}
									}
								});
							}
						}
					});
				}
			}
		});

		// Runs alongside billing setup; the stored and shown count change only when the response
		// has a non-null user.heart_count, and post puts the text update on the UI thread.
		ServerRequestHelper.getHeartCount(new ServerResponseHandler() {
			public void handleResponse(Object response) {
				JSONObject jo = (JSONObject)response;
				if(!Utils.checkError(ShopHeartActivity.this, jo)) {
					try {
						JSONObject me = jo.getJSONObject("user");
						if(!me.isNull("heart_count")) {
							pref.edit().putInt("heart_count",me.getInt("heart_count")).commit();
							heartCount.post(new Runnable() {
								public void run() {
									heartCount.setText(String.valueOf(pref.getInt("heart_count", 0)));
								}
							});
						}
					} catch (Exception e) {
						// A malformed response is only printed, so the cached count stays as it
						// was.
						e.printStackTrace();
					}
				}
			}
		});

		ImageButton freeShop = (ImageButton)findViewById(R.id.heart_free);
		// The free-heart button is wired only when the default locale's language is Korean and is
		// hidden otherwise.
		String lang = Locale.getDefault().getLanguage();
		if(lang != null && lang.equals("ko")) {
			freeShop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showRewardAdTNK();
				}
			});
		} else {
			freeShop.setVisibility(View.GONE);
		}
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.shop_heart));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * Both ad methods set the cached user's id as the TNK user name before calling the ad service.
	 */
	private void showRewardAdTNK() {
		TnkSession.setUserName(ctx, AppCache.getInstance().getUser().id);
		TnkSession.showAdList(ctx, "무료 하트 충전소");
	}

	/**
	 * Called from onResume, so it runs on every return to this screen, including coming back from
	 * the ad list.
	 */
	private void checkRewardAdTNK() {
		TnkSession.setUserName(ctx, AppCache.getInstance().getUser().id);
		TnkSession.queryPoint(ctx, false, new ServiceCallback() {
			@Override
			public void onReturn(Context ctx, Object result) {
				// Only a positive point balance is credited; zero or less does nothing.
				final int point = (int) result;
				if (point > 0) {
					pd.setMessage(getText(R.string.shop_charging));
					pd.show();

					// The point count is sent as the heart amount, then the server's returned
					// total is stored in preferences; the heartCount text is not updated on this
					// path.
					ServerRequestHelper.setUserInfo("heart_count", String.valueOf(point), new ServerResponseHandler() {
						public void handleResponse(Object response) {
							pd.dismiss();
							JSONObject res = (JSONObject) response;
							if (!Utils.checkError(ctx, res)) {
								try {
									// This local pref opens the same preferences file as the
									// field.
									SharedPreferences pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
									pref.edit().putInt("heart_count", res.getJSONObject("user").getInt("heart_count")).apply();

									// Called only after the server accepted the credit, with the
									// same point count; the dialog then prefixes that number to
									// the completion text, for example 30 points shows "30"
									// followed by the message.
									TnkSession.purchaseItem(ctx, point, "heart", true, new ServiceCallback() {
										@Override
										public void onReturn(Context context, Object o) {
											AlertDialog dialog = new AlertDialog.Builder(context)
													.setMessage(point + getText(R.string.heart_charge_completed).toString())
													.setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {

														}
													}).create();

											dialog.show();
										}
									});
								} catch (JSONException e) {e.printStackTrace(); Utils.LOG_REMOTE(e);}
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Disposing releases the billing helper once the activity is gone; the null check covers
		// the early return in onCreate.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the timed event that onStart opened with logEvent's second argument set to true.
		FlurryAgent.endTimedEvent("SHOP_HEART");
		FlurryAgent.onEndSession(this);

		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		ga.reportActivityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("SHOP_HEART", true);

		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		ga.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkRewardAdTNK();
	}

	@Override
	public void onBackPressed() {
		// Records the current time in AppCache as the last unlock time whenever the user leaves
		// through back.
		AppCache.getInstance().setLastUnlockTime(DateTime.now());
		super.onBackPressed();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's home button goes through onBackPressed, so it also records the unlock
			// time.
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true only for results it consumed, and anything else goes
		// to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Holds the six amounts in display order, which the click listener's positions depend on, and
	 * reads product details from the outer inventory field.
	 */
	private class ShopHeartAdapter extends BaseAdapter {
		private Context ctx;
		private ArrayList<Integer> heartlist;

		public ShopHeartAdapter(Context context) {
			ctx = context;
			heartlist = new ArrayList<Integer>();
			heartlist.add(50);
			heartlist.add(200);
			heartlist.add(500);
			heartlist.add(1000);
			heartlist.add(10000);
			heartlist.add(50000);
		}

		public int getCount() {
			return (heartlist != null)?heartlist.size():0;
		}

		public Object getItem(int position) {
			return (heartlist != null)?heartlist.get(position):null;
		}

		public long getItemId(int position) {
			// Every row reports ID 0; the click listener relies on position instead.
			return 0L;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused, so every field that getView sets is overwritten for
			// the new position.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.shop_heart_item, null);
			}

			ImageView icon = (ImageView)v.findViewById(R.id.shop_heart_item_icon);
			TextView title = (TextView)v.findViewById(R.id.shop_heart_item_title);
			TextView description = (TextView)v.findViewById(R.id.shop_heart_item_description);
			TextView price = (TextView)v.findViewById(R.id.shop_heart_item_cost);

			SkuDetails skuDetails = null;
			// Chooses the product, icon and title by amount; the 1000, 10000 and 50000 packs share
			// one icon.
			switch(heartlist.get(pos)) {
				case 50:
					skuDetails = inventory.getSkuDetails("heart_new_50");
					icon.setImageResource(R.drawable.ic_heartshop_5);
					title.setText(getText(R.string.shop_heart_5));
					break;
				case 200:
					skuDetails = inventory.getSkuDetails("heart_new_200");
					icon.setImageResource(R.drawable.ic_heartshop_20);
					title.setText(getText(R.string.shop_heart_20));
					break;
				case 500:
					skuDetails = inventory.getSkuDetails("heart_new_500");
					icon.setImageResource(R.drawable.ic_heartshop_50);
					title.setText(getText(R.string.shop_heart_50));
					break;
				case 1000:
					skuDetails = inventory.getSkuDetails("heart_new_1000");
					icon.setImageResource(R.drawable.ic_heartshop_100);
					title.setText(getText(R.string.shop_heart_100));
					break;
				case 10000:
					skuDetails = inventory.getSkuDetails("heart_new_10000");
					icon.setImageResource(R.drawable.ic_heartshop_100);
					title.setText(getText(R.string.shop_heart_1000));
					break;
				case 50000:
					skuDetails = inventory.getSkuDetails("heart_new_50000");
					icon.setImageResource(R.drawable.ic_heartshop_100);
					title.setText(getText(R.string.shop_heart_5000));
					break;
			}
			// A product the store did not return leaves its row without a description and price.
			if (skuDetails != null) {
				description.setText(skuDetails.getDescription());
				price.setText(skuDetails.getPrice());
			}

			return v;
		}
	}
}
