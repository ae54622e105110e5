/*
 * Hosts the "more" tab: a grid of shortcuts to profile, shops, settings and other screens, plus
 * two image banners and a reward-point check. SettingGridAdapter builds parallel icon, label and
 * target lists once per adapter, and the grid click handler either shows a Dialog item or starts
 * the Activity class at that position. Banner views are found lazily because setUserVisibleHint
 * can run before or after onCreateView. A reward offer-wall flow spans showRewardAdTNK, which
 * opens the list, and checkRewardAdTNK, run from onResume, which converts earned points into
 * hearts on the server, stores the new count locally and then spends the points.
 */
package com.dorroria.couplete.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tnkfactory.ad.ServiceCallback;
import com.tnkfactory.ad.TnkSession;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.FAQActivity;
import com.dorroria.couplete.ProfileActivity;
import com.dorroria.couplete.QuestListActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.SettingsActivity;
import com.dorroria.couplete.ShopHeartActivity;
import com.dorroria.couplete.ShopStickerActivity;
import com.dorroria.couplete.dialogs.AdBlockDialog;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.Quest;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.receiver.OnNotificationListener;
import com.dorroria.couplete.secret.SecretActivity;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment {
    /**
     * Recreated on every banner click; its handler re-runs setAdBlockBanner so the banner can hide
     * after the dialog reports back.
     */
    public AdBlockDialog adDialog;
    private GridView gridView;
    private Context context;
    private SettingGridAdapter gridAdapter;
    private LoadingDialog pd;
    private ImageView bannerView;
    private ImageView bannerViewAbove;
    /**
     * Created with the fragment, so posted work runs on the thread that constructed it; used to
     * move profile notifications onto that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Registered in onAttach and removed in onDetach, so callbacks only arrive while the fragment
     * is attached.
     */
    private OnNotificationListener onNotificationListener = new OnNotificationListener() {
        @Override
        public void onProfileUpdated() {
            MoreFragment.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable can run after detach, so the adapter is refreshed only
                    // while the fragment is still added.
                    if (MoreFragment.this.isAdded())
                        gridAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here and used by the adapter, dialogs and server callbacks for
        // the fragment's whole life.
        context = getActivity();
        AppCache.setContext(context);
        // One loading dialog is reused for every heart-charging request.
        pd = new LoadingDialog(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can fire before the view exists; both banner methods then return early and retry on
        // the next visibility change.
        if (isVisibleToUser) {


            setQuestBanner(new Quest());
            setAdBlockBanner();

        }
    }

    private void showRewardAdTNK() {
        // The user id is set as the session user name before the list opens, so points earned
        // there are tied to this account.
        TnkSession.setUserName(getActivity(), AppCache.getInstance().getUser().id);
        TnkSession.showAdList(getActivity(), "무료 하트 충전소");
    }

    /**
     * Reads pending reward points and, only when more than zero, turns them into hearts. The
     * server update runs first; the local heart_count is taken from the server's returned user
     * object, and purchaseItem spends the same points only after the response passed
     * Utils.checkError and parsed. For example, 30 pending points send "30", store the returned
     * count, spend 30 points and show a dialog starting with 30.
     */
    private void checkRewardAdTNK() {
        TnkSession.setUserName(context, AppCache.getInstance().getUser().id);
        TnkSession.queryPoint(context, false, new ServiceCallback() {
            @Override
            public void onReturn(Context context, Object result) {
                // queryPoint's result is cast straight to Integer, so the callback expects a point
                // count.
                final int point = (Integer) result;
                if (point > 0) {
                    //하트 수정
                    pd.setMessage(getText(R.string.shop_charging));
                    pd.show();

                    ServerRequestHelper.setUserInfo("heart_count", String.valueOf(point), new ServerResponseHandler() {
                        @Override
                        public void handleResponse(Object response) {
                            pd.dismiss();
                            JSONObject res = (JSONObject) response;

                            // On a server error the dialog is already dismissed and nothing is
                            // stored or spent.
                            if (Utils.checkError(MoreFragment.this.context, res))
                                return;
                            try {
                                SharedPreferences pref = MoreFragment.this.context.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
                                pref.edit().putInt("heart_count", res.getJSONObject("user").getInt("heart_count")).apply();
                                // 완료 표시
                                TnkSession.purchaseItem(MoreFragment.this.context, point, "heart", true, new ServiceCallback() {
                                    @Override
                                    public void onReturn(Context context, Object result) {
                                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                                .setMessage(point + MoreFragment.this.getText(R.string.heart_charge_completed).toString())
                                                .setPositiveButton(MoreFragment.this.getText(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .create();
                                        alertDialog.show();
                                    }
                                });

                            } catch (JSONException e) {
                                // A malformed response skips both the local update and
                                // purchaseItem, so the points stay unspent.
                                e.printStackTrace();
                                Utils.LOG_REMOTE(e);
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the banner_plus image only when AppConstants.AD_ON is set; any message from
     * AdBlockDialog re-runs this method, so the banner hides if the flag has since turned off.
     */
    private void setAdBlockBanner() {
        if (bannerViewAbove == null) {
            if (getView() == null)
                return;
            bannerViewAbove = (ImageView) getView().findViewById(R.id.banner_plus);
        }

        if (AppConstants.AD_ON) {
            bannerViewAbove.setVisibility(View.VISIBLE);
            bannerViewAbove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adDialog = new AdBlockDialog(context, new Handler() {
                        @Override
                        public void handleMessage(Message m) {
                            setAdBlockBanner();
                        }
                    });
                    adDialog.show();
                }
            });
        } else {
            bannerViewAbove.setVisibility(View.GONE);

        }
    }

    /**
     * The quest argument is not read. Non-Korean locales always get the translation-feedback
     * banner linking to a web form; Korean locales get the reward banner, which opens the offer
     * wall.
     */
    private void setQuestBanner(Quest quest) {
        if (bannerView == null) {
            if (getView() == null)
                return;
            bannerView = (ImageView) getView().findViewById(R.id.banner);
        }
        String lang = Locale.getDefault().getLanguage();
        if (lang != null && !lang.equals("ko")) {
            bannerView.setImageResource(R.drawable.img_banner_feedback_translate);
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://forms.example/translate-feedback"));
                    startActivity(it);
                }
            });
        } else {
            // The reward banner is set up only while the view is hidden; once shown, later
            // visibility changes leave it and its listener alone.
            if (bannerView.getVisibility() == View.GONE) {
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setImageResource(R.drawable.img_banner_reward);
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRewardAdTNK();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the grid on return so the profile icon and labels reflect any change made on
        // another screen.
        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();

        // Points are checked only when this tab is the current fragment, for example after
        // returning from the offer-wall list.
        if (BaseActivity.curFrag == BaseActivity.FRAGMENT_SETTINGS) {
            checkRewardAdTNK();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root parameters are not applied against the
        // container.
        View contentView = inflater.inflate(R.layout.fragment_more, null);
        gridView = (GridView) contentView.findViewById(R.id.gridView);
        // bannerView is bound here but bannerViewAbove is not; setAdBlockBanner finds that one
        // itself.
        bannerView = (ImageView) contentView.findViewById(R.id.banner);
        gridAdapter = new SettingGridAdapter();

        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object item = gridAdapter.getItem(position);
                if (item != null) {
                    // A Dialog item is shown only if not already on screen; any other non-null
                    // item is treated as an Activity class to start.
                    if (item instanceof Dialog) {
                        Dialog dialog = (Dialog) item;
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    } else {
                        Intent intent = new Intent(context, (Class<?>) item);
                        context.startActivity(intent);
                    }
                }
            }
        });

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        NotificationHandler.addOnNotificationListener(onNotificationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationHandler.removeOnNotificationListener(onNotificationListener);
    }

    /**
     * icons, labels and targets are parallel lists: position n draws iconRes[n] and stringRes[n]
     * and clicking opens items[n], so all three must stay the same length and order.
     */
    class SettingGridAdapter extends BaseAdapter {
        // The first entry is the profile item, whose icon is loaded from the user's profile image
        private List<Integer> iconRes = "ko".equals(Locale.getDefault().getLanguage()) ? new ArrayList<>(Arrays.asList(0, R.drawable.ic_more_itemshop, R.drawable.ic_more_faq, R.drawable.ic_more_setting, R.drawable.ic_more_heartshop, R.drawable.ic_more_event, R.drawable.ic_more_secret))
                : new ArrayList<>(Arrays.asList(0, R.drawable.ic_more_itemshop, R.drawable.ic_more_faq, R.drawable.ic_more_setting, R.drawable.ic_more_heartshop, R.drawable.ic_more_event));
        private List<String> stringRes = "ko".equals(Locale.getDefault().getLanguage()) ? new ArrayList<>(Arrays.asList(getString(R.string.home_edit_profile), getString(R.string.shop_sticker),
                getString(R.string.settings_cs_faq), getString(R.string.settings), getString(R.string.shop_heart), getString(R.string.event), getString(R.string.secret_title)))
                : new ArrayList<>(Arrays.asList(getString(R.string.home_edit_profile), getString(R.string.shop_sticker),
                getString(R.string.settings_cs_faq), getString(R.string.settings), getString(R.string.shop_heart), getString(R.string.event)));
        private List<Object> items = "ko".equals(Locale.getDefault().getLanguage()) ? new ArrayList<>(Arrays.asList(ProfileActivity.class, ShopStickerActivity.class, FAQActivity.class, SettingsActivity.class, ShopHeartActivity.class, QuestListActivity.class, SecretActivity.class))
                : new ArrayList<>(Arrays.asList(ProfileActivity.class, ShopStickerActivity.class, FAQActivity.class, SettingsActivity.class, ShopHeartActivity.class, QuestListActivity.class));

        public SettingGridAdapter() {
            // Outside Korean locales the six-entry lists lose index 2, the FAQ entry, leaving
            // five: profile, sticker shop, settings, heart shop, event. Korean locales keep all
            // seven, including the secret screen.
            if (!Locale.getDefault().getLanguage().equals("ko")) {
                iconRes.remove(2);
                stringRes.remove(2);
                items.remove(2);
            }


        }

        @Override
        public int getCount() {
            // The count comes from iconRes, so the other two lists must be at least as long.
            return iconRes.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position through getItem.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; both the icon and the label are overwritten on every call,
            // so no stale content remains.
            if (convertView == null)
                convertView = View.inflate(context, R.layout.more_item, null);

            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            TextView descriptionView = (TextView) convertView.findViewById(R.id.description);

            // Position 0 has a 0 placeholder icon; its image is instead loaded from the user's
            // profile URL through ImageLoader with the circular pink option.
            if (position == 0) {
                String profileIconUrl = AppCache.getInstance().getUser().getProfileIconUrl();
                ImageLoader.getInstance().displayImage(profileIconUrl, iconView, LayoutUtil.OPTION_CIRCLE_PINK);
            } else {
                iconView.setImageResource(iconRes.get(position));
            }
            descriptionView.setText(stringRes.get(position));

            return convertView;
        }

    }
}
