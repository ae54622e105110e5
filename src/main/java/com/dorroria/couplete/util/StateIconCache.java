/*
 * Keeps one process-wide set of state icons in three lists: regular, chat, and love-letter, where
 * the love-letter list is the older icons followed by the regular ones. The lists are filled first
 * from locale-keyed JSON strings in the "SOGMAUM" preferences, and otherwise from three server
 * requests whose responses are parsed and written back to those preferences. Lookups that find
 * nothing start this reload and return null or a fallback, so callers see the icons only on a
 * later call. setContext must run before the first getInstance, because the constructor reads
 * preferences through that context.
 */
package com.dorroria.couplete.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateIconCache {
    // singleton
    private static StateIconCache instance = null;
    /**
     * Static so getInstance, which takes no arguments, can pass it to the constructor; it is also
     * read inside the server callbacks for error checks.
     */
    private static Context context = null;

    private SharedPreferences pref = null;

    public ArrayList<StateIcon> stateIconList;
    public ArrayList<StateIcon> chatStateIconList;
    public ArrayList<StateIcon> loveletterStateIconList;

    /**
     * Lazy lookup maps built from chatStateIconList on first use; clear() nulls them so they are
     * rebuilt.
     */
    public Map<String, StateIcon> stateIconIdTable;
    public Map<String, StateIcon> stateIconNameTable;
    private String locale = null;

    /**
     * Set while server requests are outstanding, so repeated misses do not start duplicate request
     * sets.
     */
    private boolean isRefreshing = false;

    public static void setContext(Context context) {
        StateIconCache.context = context;
    }

    public static StateIconCache getInstance() {
        if (instance == null) {
            instance = new StateIconCache(context);
        }
        return instance;
    }

    private StateIconCache(Context context) {
        StateIconCache.context = context;
        this.pref = context.getSharedPreferences("SOGMAUM", Activity.MODE_PRIVATE);
        clear();
        // Without an access token no server request is attempted at construction; the lists stay
        // empty until a later lookup triggers a reload.
        if (ServerRequestHelper.accessToken != null) {
            reloadStateIcons();
        }
    }

    /**
     * Besides emptying the lists, this captures the device language used in every preference key,
     * e.g. "en" gives "state_icon_data_en".
     */
    public void clear() {
        stateIconList = new ArrayList<StateIcon>();
        chatStateIconList = new ArrayList<StateIcon>();
        loveletterStateIconList = new ArrayList<StateIcon>();
        stateIconIdTable = null;
        stateIconNameTable = null;
        locale = Locale.getDefault().getLanguage();
    }

    /**
     * An empty list starts a reload and returns null; an unknown id returns the first icon as a
     * default instead of null.
     */
    public StateIcon getStateIcon(String id) {
        if (stateIconList == null || stateIconList.size() == 0) {
            reloadStateIcons();

            return null;
        } else {
            StateIcon si;
            for (int i = 0; i < stateIconList.size(); i++) {
                si = stateIconList.get(i);
                if (si.id.equals(id)) {
                    return si;
                }
            }
            si = stateIconList.get(0);
            return si;
        }
    }

    /**
     * Unlike the other lookups, a miss here returns null without starting a reload.
     */
    public StateIcon getStateIconByName(String name) {
        StateIcon si = null;
        for (int i = 0; i < stateIconList.size(); i++) {
            si = stateIconList.get(i);
            if (si.description.equals(name)) {
                return si;
            }
        }
        return null;
    }

    /**
     * Same behaviour as getStateIcon, but over the love-letter list, which also holds the regular
     * icons.
     */
    public StateIcon getLoveletterStateIconById(String id){
        if (loveletterStateIconList == null || loveletterStateIconList.size() == 0) {
            reloadStateIcons();

            return null;
        } else {
            StateIcon si;
            for (int i = 0; i < loveletterStateIconList.size(); i++) {
                si = loveletterStateIconList.get(i);
                if (si.id.equals(id)) {
                    return si;
                }
            }
            si = loveletterStateIconList.get(0);
            return si;
        }
    }

    /**
     * If two chat icons share a description, the later one in the list wins the map entry. A map
     * built while the chat list was empty stays empty and is rebuilt on the next call.
     */
    public StateIcon getChattingStateIconByName(String name) {
        if (stateIconNameTable == null || stateIconNameTable.isEmpty()) {
            stateIconNameTable = new HashMap<>();
            for (StateIcon si : chatStateIconList) {
                stateIconNameTable.put(si.description, si);
            }
        }

        StateIcon stateIcon =stateIconNameTable.get(name);

        // The reload only does anything when the regular list is empty, so a name missing from a
        // filled cache keeps returning null.
        if (stateIcon == null) {
            reloadStateIcons();
        }

        return stateIcon;
    }

    public StateIcon getChattingStateIconById(String id) {
        if (stateIconIdTable == null || stateIconIdTable.isEmpty()) {
            stateIconIdTable = new HashMap<>();
            for (StateIcon si : chatStateIconList) {
                stateIconIdTable.put(si.id, si);
            }
        }


        StateIcon stateIcon =stateIconIdTable.get(id);

        if (stateIcon == null) {
            reloadStateIcons();
        }

        return stateIcon;
    }

    /**
     * All three cached strings must be present; if any one is missing or fails to parse,
     * everything is fetched from the server. Nothing happens once the regular list holds icons.
     */
    public void reloadStateIcons() {
        if (stateIconList.size() == 0) {
            String cacheDataOld = pref.getString("state_icon_data_old_"+locale, null);
            String cacheData = pref.getString("state_icon_data_" + locale, null);
            String cacheDataChat = pref.getString("state_icon_data_chat_"+locale, null);
            if (cacheDataOld != null && cacheData != null && cacheDataChat != null) {

                try {
                    stateIconList = ServerResponseParser.parseStateIcons(new JSONArray(cacheData));
                    loveletterStateIconList = ServerResponseParser.parseStateIcons(new JSONArray(cacheDataOld));
                    // The regular icons are appended after the older ones, matching what the
                    // server path builds.
                    loveletterStateIconList.addAll(stateIconList);
                    chatStateIconList = ServerResponseParser.parseStateIcons(new JSONArray(cacheDataChat));
                } catch (JSONException e) {
                    getStateIconsServer();
                }
            } else {
                getStateIconsServer();
            }
        }
    }

    /**
     * Three responses are expected: regular, chat, and older icons, the last requested only after
     * the regular response succeeds. count reaches 3 when all have arrived, and only then is
     * isRefreshing cleared.
     */
    private synchronized void getStateIconsServer() {
        // A one-element array lets the anonymous callbacks increment a shared counter.
        final int[] count = {0};
        if (!isRefreshing) {
            isRefreshing = true;
            ServerRequestHelper.getStateIcons(false, new ServerResponseHandler() {
                @Override
                public void handleResponse(Object object) {
                    ++(count[0]);
                    if (count[0] == 3) {
                        isRefreshing = false;
                    }
                    JSONObject res = (JSONObject) object;
                    if (!Utils.checkError(context, res)) {
                        try {
                            getInstance().stateIconList = ServerResponseParser.parseStateIcons(res.getJSONArray("state-icon"));
                            pref.edit().putString("state_icon_data_" + locale, res.getJSONArray("state-icon").toString()).apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Chained here because the older list has the freshly parsed regular list
                        // appended to it, which must already be set.
                        ServerRequestHelper.getStateIconsOld(new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object object) {
                                ++(count[0]);
                                if (count[0] == 3) {
                                    isRefreshing = false;
                                }
                                JSONObject res = (JSONObject) object;
                                if (!Utils.checkError(context, res)) {
                                    try {
                                        loveletterStateIconList = ServerResponseParser.parseStateIcons(res.getJSONArray("state-icon"));
                                        loveletterStateIconList.addAll(getInstance().stateIconList);
                                        pref.edit().putString("state_icon_data_old_" + locale, res.getJSONArray("state-icon").toString()).apply();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else if (++(count[0]) == 3) {
                        isRefreshing = false;
                    }
                }
            });
            // The response to the request made with true fills the chat list; it is sent at the
            // same time as the first request, not chained to it.
            ServerRequestHelper.getStateIcons(true, new ServerResponseHandler() {
                @Override
                public void handleResponse(Object object) {
                    ++(count[0]);
                    if (count[0] == 3) {
                        isRefreshing = false;
                    }
                    JSONObject res = (JSONObject) object;
                    if (!Utils.checkError(context, res)) {
                        try {
                            chatStateIconList = ServerResponseParser.parseStateIcons(res.getJSONArray("state-icon"));
                            pref.edit().putString("state_icon_data_chat_"+locale, res.getJSONArray("state-icon").toString()).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
