/*
 * Caches sticker packs and their image URLs for the process, handing results to a Callback because
 * they may arrive from the server. The pack list is held only in memory and is fetched again
 * whenever it is empty. Each pack's image URLs are looked up in a per-id memory table, then under
 * "sticker_<id>" in the "SOGMAUM" preferences, then from the server. setContext must be called
 * before the first getInstance.
 */
package com.dorroria.couplete.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorroria.couplete.models.StickerItem;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerCache {

    public interface Callback {
        abstract void callback(Object object);
    }

    // singleton
    private static StickerCache instance = null;
    private static Context context = null;

    /**
     * Static, so these survive even if a second instance were created; the constructor resets
     * both.
     */
    private static List<StickerItem> stickerList;
    private static Map<String, List<String>> stickerContentTable;

    public static void setContext(Context context) {
        StickerCache.context = context;
    }

    public static StickerCache getInstance() {
        if (instance == null) {
            instance = new StickerCache(context);
        }
        return instance;
    }

    private StickerCache(Context context) {
        StickerCache.context = context;
        stickerList = new ArrayList<>();
        stickerContentTable = new HashMap<>();
    }

    public List<StickerItem> getStickerList() {
        return stickerList;
    }

    /**
     * Only the pack list is emptied; cached image URLs per pack remain in memory and preferences.
     */
    public void clearCache() {
        stickerList.clear();
    }

    /**
     * On a server error the callback is never invoked. On a parse failure it receives whatever
     * list exists at that point: the items parsed so far, or the previous list if the "emoticons"
     * array was missing.
     */
    public void getStickerListAsync(final Callback callback) {
        if (stickerList == null || stickerList.size() == 0) {
            ServerRequestHelper.getStickers(new ServerResponseHandler() {
                @Override
                public void handleResponse(Object object) {
                    JSONObject res = (JSONObject) object;

                    if (!Utils.checkError(context, res)) {
                        try {
                            JSONArray emoticons = res.getJSONArray("emoticons");
                            stickerList = new ArrayList<>();
                            for (int i = 0; i < emoticons.length(); i++) {
                                StickerItem si = new StickerItem();
                                JSONObject jo = emoticons.getJSONObject(i);
                                si.id = jo.getString("_id");
                                if (jo.has("normal_button_url")) {
                                    si.iconUrl = jo.getString("normal_button_url");
                                }
                                if (jo.has("pressed_button_url")) {
                                    si.pressedUrl = jo.getString("pressed_button_url");
                                }
                                stickerList.add(si);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.callback(stickerList);
                    }
                }
            });
        } else {
            callback.callback(stickerList);
        }
    }

    /**
     * callback may be null. A preference hit fills the memory table, but a server hit only writes
     * the raw response to preferences, so the table is filled on the next call for that id.
     */
    public void getStickersAsync(final String stickerId, final Callback callback) {
        List<String> stickerContent = stickerContentTable.get(stickerId);

        if (stickerContent == null || stickerContent.size() == 0) {
            // try loading from preferences
            final SharedPreferences pref = context.getSharedPreferences("SOGMAUM", Activity.MODE_PRIVATE);
            String shiruConent = pref.getString("sticker_" + stickerId, null);

            if (shiruConent != null) {
                try {
                    JSONArray stickerArray = new JSONObject(shiruConent).getJSONArray("icons");
                    stickerContent = new ArrayList<>();
                    for (int i = 0; i < stickerArray.length(); i++) {
                        stickerContent.add(stickerArray.getJSONObject(i).getString("image_url"));
                    }
                    stickerContentTable.put(stickerId, stickerContent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After a parse failure this passes whatever was built, which may be null or
                // partial.
                if (callback != null) {
                    callback.callback(stickerContent);
                }
            } else {
                // get from server
                ServerRequestHelper.getStickerContent(stickerId, new ServerResponseHandler() {
                    @Override
                    public void handleResponse(Object object) {
                        JSONObject res = (JSONObject) object;

                        // On a server error no callback is made.
                        if (!Utils.checkError(context, res)) {
                            try {
                                JSONArray stickerArray = res.getJSONArray("icons");
                                ArrayList<String> stickerContent = new ArrayList<>();
                                for (int i = 0; i < stickerArray.length(); i++) {
                                    stickerContent.add(stickerArray.getJSONObject(i).getString("image_url"));
                                }
                                pref.edit().putString("sticker_" + stickerId, res.toString()).apply();
                                if (callback != null) {
                                    callback.callback(stickerContent);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.callback(null);
                                }
                            }
                        }
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.callback(stickerContent);
            }
        }
    }
}
