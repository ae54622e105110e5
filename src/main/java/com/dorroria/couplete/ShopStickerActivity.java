/*
 * Two requests start together at creation: the shop list fills the price map and the rows, and the
 * heart count updates the stored "heart_count" and its label. Tapping a pack that is not free
 * opens a dialog offering a gift and, if the pack is not yet owned, a purchase. A purchase first
 * checks the stored heart count and then posts the pack id, its cost and whether it is a gift. The
 * server's reply holds the new count, which replaces the stored one. The stored "heart_count" is
 * the one value both the label and the affordability check read.
 */
package com.dorroria.couplete;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.StickerItem;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.StickerCache;
import com.dorroria.couplete.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sticker shop. Sticker packs are bought with hearts (the server deducts them and answers
 * with the new heart_count), for oneself or as a gift to the partner. After a purchase for
 * oneself it returns to ChattingActivity with "from_sticker", which reloads the sticker tabs, and
 * sets RESULT_OK for a caller waiting on a result.
 */
public class ShopStickerActivity extends AppCompatActivity {

    private SharedPreferences pref;
    private TextView heartCount;
    private ListView stickerList;
    private ProgressBar progress;
    /**
     * Modal progress dialog, shown only while a purchase request is open.
     */
    private LoadingDialog pd;

    /**
     * null until the shop list arrives; until then the adapter reports no rows, so no row can be
     * clicked.
     */
    private List<StickerItem> items;
    // heart_cost of each pack, by id
    private Map<String, Integer> costs = new HashMap<>();
    /**
     * Set together with items; purchase calls notifyDataSetChanged on it, and a purchase can only
     * start from a row, so it is never null there.
     */
    private StickerShopAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_sticker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.shop_sticker));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        pref = getSharedPreferences("SOGMAUM", MODE_PRIVATE);
        pd = new LoadingDialog(this);

        heartCount = (TextView) findViewById(R.id.shop_sticker_heart_count);
        stickerList = (ListView) findViewById(R.id.shop_sticker_list);
        progress = (ProgressBar) findViewById(R.id.shop_sticker_progress);
        // The stored count shows at once and is replaced when getHeartCount answers.
        showHeartCount();

        stickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A free pack is every account's own: nothing to buy or give.
                if (!items.get(position).isFree) showPurchaseDialog(items.get(position));
            }
        });

        ServerRequestHelper.getStickerShopList(new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                // Hidden on every reply, whether it failed or not.
                progress.setVisibility(View.GONE);
                JSONObject res = (JSONObject) response;
                // checkError is true when the reply is an error; then the list stays empty.
                if (!Utils.checkError(ShopStickerActivity.this, res)) {
                    try {
                        JSONArray emoticons = res.getJSONArray("emoticons");
                        for (int i = 0; i < emoticons.length(); i++) {
                            JSONObject jo = emoticons.getJSONObject(i);
                            // optString gives "" for a missing id and optInt gives 0 for a missing
                            // cost, so such a pack is priced at 0.
                            costs.put(jo.optString("_id"), jo.optInt("heart_cost"));
                        }
                        // items is parsed from the same array as costs, so its order matches the
                        // rows and its ids are the map keys.
                        items = ServerResponseParser.parseShopSticker(emoticons);
                        adapter = new StickerShopAdapter();
                        stickerList.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ServerRequestHelper.getHeartCount(new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject jo = (JSONObject) response;
                if (!Utils.checkError(ShopStickerActivity.this, jo)) {
                    try {
                        JSONObject me = jo.getJSONObject("user");
                        // A null heart_count leaves the stored count as it was.
                        if (!me.isNull("heart_count")) {
                            pref.edit().putInt("heart_count", me.getInt("heart_count")).apply();
                            showHeartCount();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        super.onBackPressed();
    }

    private void showHeartCount() {
        heartCount.setText(String.valueOf(pref.getInt("heart_count", 0)));
    }

    private int getCost(StickerItem item) {
        Integer cost = costs.get(item.id);
        // A pack with no entry in costs counts as free: it is shown as costing 0, passes the heart
        // check and is sent with cost 0.
        return cost != null ? cost : 0;
    }

    /**
     * Shows the pack's preview with its price. A pack already bought can still be given as a
     * gift.
     */
    private void showPurchaseDialog(final StickerItem item) {
        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        ImageLoader.getInstance().displayImage(item.previewUrl, preview);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setMessage(getString(R.string.shop_sticker_price, getCost(item)))
                .setView(preview)
                .setNeutralButton(getText(R.string.shop_sticker_gift), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        purchase(item, true);
                    }
                })
                .setNegativeButton(getText(R.string.close), null);
        // Gift and Close are always offered; Buy appears only for a pack not yet owned, so an
        // owned pack can only be given away.
        if (!item.isPurchased) {
            builder.setPositiveButton(getText(R.string.shop_buy), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    purchase(item, false);
                }
            });
        }
        builder.show();
    }

    /**
     * The cost is checked against the stored heart count first; when it is short the heart shop
     * is offered instead, as for love letters.
     */
    private void purchase(final StickerItem item, final boolean isGift) {
        int cost = getCost(item);
        // Only the stored count is checked here, and the server deducts the real one. Example: 5
        // stored hearts against a cost of 10 gives 5 < 10, so the short-of-hearts popup opens and
        // no request is sent.
        if (pref.getInt("heart_count", 0) < cost) {
            new AlertDialog.Builder(this)
                    .setView(View.inflate(this, R.layout.popup_heart_short, null))
                    .setPositiveButton(getText(R.string.heart_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(ShopStickerActivity.this, ShopHeartActivity.class));
                        }
                    })
                    .setNegativeButton(getText(R.string.heart_later), null)
                    .show();
            return;
        }

        pd.setMessage(getText(R.string.shop_sticker_purchasing));
        pd.show();
        // The cost from the list goes with the request, next to the pack id and the gift flag.
        ServerRequestHelper.purchaseSticker(item.id, cost, isGift, new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                pd.dismiss();
                JSONObject res = (JSONObject) response;
                // On an error the dialog is already gone, the stored count is unchanged and the
                // screen stays open.
                if (Utils.checkError(ShopStickerActivity.this, res)) return;

                try {
                    // If the reply has no heart_count, the exception is logged and the old stored
                    // count stays on the label.
                    pref.edit().putInt("heart_count", res.getInt("heart_count")).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showHeartCount();

                // A gift keeps the user in the shop; only a purchase for oneself leaves it.
                if (isGift) {
                    Toast.makeText(ShopStickerActivity.this, R.string.shop_sticker_gift_sent, Toast.LENGTH_SHORT).show();
                } else {
                    // Marks the pack as owned so its row shows the owned text from now on.
                    item.isPurchased = true;
                    adapter.notifyDataSetChanged();
                    // The owned packs are fetched again on the chat's next load.
                    StickerCache.getInstance().clearCache();
                    Toast.makeText(ShopStickerActivity.this, R.string.shop_sticker_purchased, Toast.LENGTH_SHORT).show();

                    setResult(RESULT_OK);
                    Intent it = new Intent(ShopStickerActivity.this, ChattingActivity.class);
                    // With CLEAR_TOP, an existing ChattingActivity in the task has the screens
                    // above it, this one included, closed.
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    it.putExtra("from_sticker", true);
                    startActivity(it);
                    finish();
                }
            }
        });
    }

    private class StickerShopAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // 0 until the shop list has loaded, which keeps the list empty rather than failing on
            // null.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when there is one; every field is set again below, so no value
            // from an old row is left.
            View v = convertView;
            if (v == null) {
                v = View.inflate(ShopStickerActivity.this, R.layout.shop_sticker_item, null);
            }
            StickerItem item = items.get(position);

            ImageView icon = (ImageView) v.findViewById(R.id.shop_sticker_item_icon);
            TextView title = (TextView) v.findViewById(R.id.shop_sticker_item_title);
            TextView designer = (TextView) v.findViewById(R.id.shop_sticker_item_designer);
            TextView cost = (TextView) v.findViewById(R.id.shop_sticker_item_cost);

            ImageLoader.getInstance().displayImage(item.iconUrl, icon);
            title.setText(item.title);
            designer.setText(item.designer);
            // Owned or free packs show the owned text in place of a price.
            cost.setText(item.isPurchased || item.isFree ? getString(R.string.shop_sticker_owned)
                    : getString(R.string.shop_sticker_price, getCost(item)));
            return v;
        }
    }
}
