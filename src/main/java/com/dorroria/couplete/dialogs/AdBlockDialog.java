/*
 * Shows a purchase dialog for an ad-removal subscription with the SKU "ad_subscription" and, once
 * the user owns it, turns ads off. The constructor sets up the window and calls initView, which
 * wires the buttons and starts billing setup; when setup succeeds the inventory is queried and its
 * price and description fill the two labels. A buy tap either applies an existing purchase or
 * starts the subscription flow, whose result comes back to purchaseListener. Both paths end in
 * hideAd, which clears the ad flag, notifies the handler given to the constructor, stores the
 * choice, tells the server and restarts BaseActivity.
 */
package com.dorroria.couplete.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.R;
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

import org.json.JSONObject;

public class AdBlockDialog extends Dialog {
    private View mPopupButtonClose;
    private View mPopupButtonBuy;

    private TextView price;
    private TextView priceOriginal;

    public IabHelper mHelper;
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener;
    private IabHelper.OnConsumeFinishedListener consumeListener;
    private LoadingDialog pd;
    private Context ctx;
    /**
     * Stays null until the inventory query returns; until then the buy button does nothing.
     */
    private Inventory inventory;
    /**
     * Supplied by the caller; hideAd calls its handleMessage directly to switch ads off.
     */
    private Handler adHandler;

    /**
     * The context must be an Activity, because the purchase flow casts it, and the handler must
     * not be null, since hideAd calls it directly.
     */
    public AdBlockDialog(Context context, Handler h) {
        super(context, R.style.SogmaumTheme_Transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_adblock);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        this.ctx = context;
        adHandler = h;
        initView();
        Utils.logEventGA("AD","PURCHASE_SHOW", null);
    }

    private void initView() {
        mPopupButtonClose = findViewById(R.id.popup_button_remove);
        mPopupButtonBuy = findViewById(R.id.popup_button_edit);

        price = (TextView) findViewById(R.id.ad_block_price);
        priceOriginal = (TextView) findViewById(R.id.ad_block_price_original);

        mPopupButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mPopupButtonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Already subscribed: just hide the ads, otherwise start the subscription flow
                if (inventory != null) {
                    Purchase premiumPurchase = inventory.getPurchase("ad_subscription");
                    // An owned subscription with purchase state 0 skips buying and hides ads at
                    // once; any other case, including no purchase at all, starts the subscription
                    // flow.
                    if (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0) {
                        hideAd();
                    } else {
                        // 10 is the request code; the outcome is delivered to purchaseListener.
                        mHelper.launchSubscriptionPurchaseFlow((Activity) ctx, "ad_subscription", 10, purchaseListener);
                    }
                    Utils.logEventGA("AD","PURCHASE_BUY", null);
                }
            }
        });

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (pd != null) {
                    pd.dismiss();
                }
                // Only a success with a non-null Purchase hides ads; a failed flow leaves the
                // dialog as it is.
                if (!result.isFailure() && info != null) {
                    hideAd();
                }
            }
        };

        try {
            mHelper = new IabHelper(ctx, base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // If billing setup fails the dialog closes at once, since nothing can be
                    // bought.
                    if (result.isFailure()) {
                        dismiss();
                        return;
                    }
                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add("ad_subscription");
                    // Passing true asks for SKU details as well as purchases, which the price
                    // labels need.
                    mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            inventory = inv;
                            // A null inventory also closes the dialog; the result object is not
                            // checked otherwise.
                            if (inventory == null) {
                                dismiss();
                            } else {
                                SkuDetails sd = inventory.getSkuDetails("ad_subscription");
                                if (sd != null) {
                                    price.setText(sd.getPrice().toString());
                                    priceOriginal.setText(sd.getDescription());
                                    // ORing in STRIKE_THRU_TEXT_FLAG keeps the label's existing
                                    // paint flags and draws the description struck through.
                                    priceOriginal.setPaintFlags(priceOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }
                            }
                        }
                    });

                }
            });
        } catch (Exception e) {
            // After a setup exception the dialog stays open with inventory null, so buy taps have
            // no effect.
            Toast.makeText(ctx, R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    private void hideAd()
    {
        // AD_ON is a static flag, so the change is seen across the app at once; the handler is
        // then called synchronously on this thread rather than through its message queue.
        AppConstants.AD_ON = false;

        //Turn off advertisements
        adHandler.handleMessage(new Message());
        final SharedPreferences pref = ctx.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
        //Apply advertisements Off
        pref.edit().putBoolean("ad_on", false).apply();
        // Each apply call writes its one key on its own, asynchronously.
        pref.edit().putBoolean("ad_block_purchased", true).apply();

        ServerRequestHelper.setAd(false, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;

                // Only an error is acted on, by logging the user's username to Crashlytics; the
                // local state changed above is not rolled back.
                if (res.has("error")) {
                    Crashlytics.log("AD BLOCK ERROR: " + AppCache.getInstance().getUser().username);
                }
            }
        });


        // The clear_ad extra goes to BaseActivity, started from the dialog's context, and the
        // dialog is then closed.
        getContext().startActivity(new Intent(getContext(), BaseActivity.class).putExtra("clear_ad", true));
        dismiss();
    }
}
