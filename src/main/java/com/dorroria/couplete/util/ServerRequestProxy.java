/*
 * Gives static request methods that combine the local story and chat databases with
 * ServerRequestHelper calls and deliver results through ServerResponseHandler callbacks.
 * getMoments and getStateMessages answer from the local database when their freshness flag is set
 * and local rows exist. Otherwise they fetch from the server, store what arrives and update the
 * shared static flags. Edit, add and delete clear the moment freshness flag so the next list
 * request goes to the server. getMqttHost keeps a successfully fetched host in AppCache.
 */
package com.dorroria.couplete.util;

import android.content.Context;
import android.os.AsyncTask;

import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Common request methods backed by the local DB.
// ServerRequestHelper is implemented for specific API calls.

public class ServerRequestProxy {
    private static final String TAG = "ServerRequestProxy";
    /**
     * Once set, getStateMessages answers null right away without any lookup until
     * setNoMoreChat(false) clears it.
     */
    private static boolean isNoMoreChat = false;
    /**
     * While true, getStateMessages serves a non-empty local result without contacting the server.
     */
    private static boolean isChatFresh = false;
    /**
     * Once set, getMoments answers null right away until setNoMoreMoment(false) clears it.
     */
    private static boolean isNoMoreMoment = false;
    /**
     * While true, getMoments serves a non-empty local result without contacting the server.
     */
    private static boolean isMomentFresh = false;

    public static boolean isNoMoreChat() {
        return isNoMoreChat;
    }

    public static boolean isNoMoreMoment() {
        return isNoMoreMoment;
    }

    /**
     * Answers from the local database when the moment is stored. Otherwise it fetches 10 moments
     * from the server, stores them and answers with a second local lookup of the same id. It
     * answers null when the response is missing or fails to parse.
     */
    public static void getMoment(final String momentId, final ServerResponseHandler<Story> handler) {
        final StoryDbAdapter adapter = StoryDbAdapter.getInstance();
        Story story = adapter.getStory(momentId);

        if(story == null) {
            // Uses the same far-future base date that getMoments uses when it has no base story,
            // with a fixed limit of 10.
            ServerRequestHelper.getMomentsWithLimit(DateTime.now().plusYears(100), 10, new ServerResponseHandler<JSONObject> () {
                @Override
                public void handleResponse(JSONObject res) {
                    List<Story> storyList = null;
                    if(res != null) {
                        try {
                            storyList = ServerResponseParser.parseMoments(res.getJSONArray("couple"));
                        } catch (JSONException e) {
                            Utils.LOG_REMOTE(e);
                        }
                    }

                    if(storyList != null){
                        adapter.insertStories(storyList);
                        Story storedStory = adapter.getStory(momentId);
                        handler.handleResponse(storedStory);
                    } else {
                        handler.handleResponse(null);
                    }
                }
            });
        } else {
            handler.handleResponse(story);
        }
    }
    /**
     * Runs on an AsyncTask. On the local path the handler is called from doInBackground, so it
     * runs on the worker thread, not the UI thread.
     */
    public static void getMoments(final Context context, final Story baseStory, final int limit, final ServerResponseHandler<Collection<Story>> handler) {

        if (isNoMoreMoment) {
            Utils.LOG(TAG, "No more moment data is available. Stop refreshing");
            handler.handleResponse(null);
        } else {
            final AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    final StoryDbAdapter adapter = StoryDbAdapter.getInstance();
                    // Reads up to limit local stories relative to the base story's id, or from the
                    // start when no base story is given.
                    final List<Story> localStoryList = adapter.getStories(baseStory != null ? baseStory.id : null, limit);
                    // The page counter sits in a one-element array so the anonymous callback can
                    // increase it across the chained page requests.
                    final int[] page = {0};

                    if (isMomentFresh && localStoryList.size() > 0) {
                        Utils.LOG(TAG, "Fetched " + localStoryList.size() + " moment data from local DB. Stop refreshing.");
                        handler.handleResponse(localStoryList);
                    } else {
                        Utils.LOG(TAG, "Failed to fetch locally. Try to retrieve from remote server.");

                        DateTime date;
                        if (baseStory != null) {
                            date = baseStory.date;
                        } else {
                            date = null;
                        }
                        final DateTime baseDateTime = date;
                        // With no base story, the base date is a hundred years from now.
                        final DateTime finalBaseDateTime = (baseDateTime == null) ? new DateTime().plusYears(100) : baseDateTime;

                        ServerRequestHelper.getMomentsWithLimit(finalBaseDateTime, limit, new ServerResponseHandler<JSONObject>() {
                            @Override
                            public void handleResponse(JSONObject res) {
                                // When Utils.checkError reports an error, the handler gets null
                                // and no flags change.
                                if (Utils.checkError(context, res)) {
                                    handler.handleResponse(null);
                                } else {
                                    List<Story> storyList = null;
                                    try {
                                        storyList = ServerResponseParser.parseMoments(res.getJSONArray("couple"));
                                        // The total count is stored only when the field is present
                                        // and not null; otherwise the earlier AppCache value is
                                        // kept.
                                        if(!res.isNull("total_count")) {
                                            AppCache.getInstance().setStoryCount(res.getInt("total_count"));
                                        }
                                    } catch (JSONException e) {
                                        Utils.LOG_REMOTE(e);
                                    }

                                    if (storyList == null) {
                                        handler.handleResponse(null);
                                    } else {
                                        // The value stays -1 for an empty response, so the "all
                                        // already local" test below (-1 against size 0) never asks
                                        // for another page.
                                        int equalsCount = -1;
                                        if (storyList.size() > 0) {
                                            Collections.sort(storyList);
                                            Story oldestStory = storyList.get(0);

                                            equalsCount = 0;
                                            for (Story story : storyList) {
                                                if (localStoryList.contains(story)) {
                                                    ++equalsCount;
                                                }
                                            }

                                            // Received stories are written to the database, then
                                            // replace any equal entries in the in-memory local
                                            // list.
                                            adapter.insertStories(storyList);
                                            localStoryList.removeAll(storyList);
                                            localStoryList.addAll(storyList);
                                        }

                                        int totalMoment = AppCache.getInstance().getStoryCount();
                                        int localMoment = StoryDbAdapter.getInstance().getStoryCount();

                                        Utils.LOG(TAG, "total: " + totalMoment + " / local:" + localMoment);
                                        // For example, with total 50 and local 30, a page of 10
                                        // stories that are all already local requests the next
                                        // page. An empty page after the first one, or local
                                        // reaching the total, instead marks moments as finished
                                        // and fresh.
                                        if (totalMoment > localMoment && (storyList.size() != 0 || page[0] <= 0)) {
                                            // Every received story is already stored locally: fetch the next page
                                            if (equalsCount == storyList.size() && localMoment < totalMoment) {
                                                // Passing this reuses the same callback, so each
                                                // further page runs the same checks. The method
                                                // returns without answering, and the handler is
                                                // called only once a page ends the chain.
                                                ServerRequestHelper.getMomentsWithLimit(finalBaseDateTime, limit, ++page[0], this);
                                                return;
                                            }
                                        } else {
                                            Utils.LOG(TAG, "No more moments are found from server, data freshen.");
                                            isNoMoreMoment = true;
                                            isMomentFresh = true;
                                        }

                                        Utils.LOG(TAG, "equalsCount: " + equalsCount + "\treceivedStories.size(): " + storyList.size() + "\tpage: " + page[0]);
                                        // The handler receives only the stories from the last
                                        // response, not the merged local list.
                                        handler.handleResponse(storyList);
                                        Utils.LOG(TAG, "Request finished.");
                                    }
                                }
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onCancelled() {
                    // A cancelled task still answers the handler with null, so callers always get
                    // a response.
                    handler.handleResponse(null);
                }
            };

            // Starting the task moves the database read off the calling thread.
            task.execute();
        }
    }

    public static void editMoment(final Story story, final ServerResponseHandler<Story> handler) {
        ServerRequestHelper.editMoment(story, new ServerResponseHandler<Story>() {
            @Override
            public void handleResponse(Story retrievedStory) {
                // Freshness is cleared even when the edit fails, so the next getMoments goes to
                // the server. Storing and notifying happen only for a returned story.
                isMomentFresh = false;
                if(retrievedStory != null) {
                    StoryDbAdapter.getInstance().insertStory(retrievedStory);
                    NotificationHandler.callOnStoryUpdated(retrievedStory);
                }
                handler.handleResponse(retrievedStory);
            }
        });
    }
    public static void addMoment(final Story story, final ServerResponseHandler<Story> handler) {
        ServerRequestHelper.addMoment(story, new ServerResponseHandler<Story>() {
            @Override
            public void handleResponse(Story retrievedStory) {
                // As with editMoment, a successful add stores the story locally and tells
                // listeners through NotificationHandler.
                isMomentFresh = false;
                if(retrievedStory != null) {
                    StoryDbAdapter.getInstance().insertStory(retrievedStory);
                    NotificationHandler.callOnStoryAdded(retrievedStory);
                }
                handler.handleResponse(retrievedStory);
            }
        });
    }
    public static void deleteMoment(final Story story, final ServerResponseHandler<Story> handler){
        ServerRequestHelper.deleteMoment(story.id, new ServerResponseHandler<Story>() {
            @Override
            public void handleResponse(Story responsedStory) {
                isMomentFresh = false;
                // The local row and the cached count are dropped only when the server returns a story.
                if(responsedStory != null) {
                    StoryDbAdapter.getInstance().deleteStory(story.id);
                    // Keeps the cached total in step with the deletion, because getMoments
                    // compares this total with the local row count.
                    AppCache.getInstance().setStoryCount(AppCache.getInstance().getStoryCount() - 1);
                    NotificationHandler.callOnStoryRemoved(story.id);
                }
                handler.handleResponse(responsedStory);
            }
        });
    }

    /**
     * Works like getMoments for chat messages, but answers null on an empty server response and
     * stores only messages not already held locally.
     */
    public static void getStateMessages(final Context context, final String offset, final int count, final ServerResponseHandler<Collection<StateMessage>> handler) {
        if (isNoMoreChat) {
            Utils.LOG(TAG, "No more chat data is available. Stop refreshing");
            handler.handleResponse(null);
        } else {
            AsyncTask asyncTasks = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    final StateMessageDbAdapter adapter = StateMessageDbAdapter.getInstance();
                    // Reads up to twice the requested count locally, for example 40 rows for a
                    // count of 20. Received messages are checked against this wider list.
                    final List<StateMessage> localMessageList = adapter.getMessages(offset, count*2);
                    if(isChatFresh && localMessageList.size() > 0) {
                        Utils.LOG(TAG, "Fetched " + localMessageList.size() + " chat data from local DB. Stop refreshing.");
                        handler.handleResponse(localMessageList);
                    } else {
                        Utils.LOG(TAG, "Failed to fetch locally. Try to retrieve from remote server.");
                        ServerRequestHelper.getMessage(offset, count, new ServerResponseHandler<JSONObject>() {
                            @Override
                            public void handleResponse(JSONObject jsonObject) {
                                if (Utils.checkError(context, jsonObject)) {
                                    handler.handleResponse(null);
                                } else {
                                    List<StateMessage> messages = null;
                                    try {
                                        JSONArray array = jsonObject.getJSONArray("couple");
                                        // The current user's id from user._id is passed to the
                                        // parser along with the message array.
                                        String mySelfId = jsonObject.getJSONObject("user").getString("_id");
                                        messages = ServerResponseParser.parseMessages(array, mySelfId);
                                    }catch(JSONException e) {
                                        // A parse error leaves messages null, so the handler gets
                                        // null below.
                                        e.printStackTrace();
                                    }

                                    if(messages != null) {
                                        // An empty page means the server has nothing more. Both
                                        // flags are set, so later calls stop at the isNoMoreChat
                                        // check.
                                        if(messages.size() == 0) {
                                            Utils.LOG(TAG, "No more messages are found from server, data freshen.");
                                            isNoMoreChat = true;
                                            isChatFresh = true;
                                            handler.handleResponse(null);
                                        } else {
                                            List<StateMessage> newMessages = new ArrayList<StateMessage>();
                                            for(StateMessage message : messages) {
                                                // One received message already held locally is
                                                // enough to mark chat fresh. Only the messages not
                                                // yet stored are inserted.
                                                if(localMessageList.contains(message)) {
                                                    isChatFresh = true;
                                                } else {
                                                    newMessages.add(message);
                                                }
                                            }

                                            if(isChatFresh) {
                                                Utils.LOG(TAG, "Retrieved StateMessage " + messages.get(0).id + " is in local DB! data freshed.");
                                            }
                                            adapter.insertRecords(newMessages);
                                            // The handler gets every received message, including
                                            // those already in the local database.
                                            handler.handleResponse(messages);
                                        }
                                    } else {
                                        handler.handleResponse(null);
                                    }
                                }
                            }
                        });
                    }

                    return null;
                }
            };
            asyncTasks.execute();
        }
    }

    /**
     * These setters let callers reset the static flags; for example, setNoMoreChat(false) lets
     * getStateMessages query the server again.
     */
    public static void setNoMoreChat(boolean isNoMoreChat) {
        ServerRequestProxy.isNoMoreChat = isNoMoreChat;
    }

    public static void setChatFresh(boolean isChatFresh) {
        ServerRequestProxy.isChatFresh = isChatFresh;
    }

    public static void setNoMoreMoment(boolean isNoMoreMoment) {
        ServerRequestProxy.isNoMoreMoment = isNoMoreMoment;
    }

    public static void setMomentFresh(boolean isMomentFresh) {
        ServerRequestProxy.isMomentFresh = isMomentFresh;
    }

    /**
     * A null host from the server is not cached, so the next call asks the server again.
     */
    public static void getMqttHost(final ServerResponseHandler<String> handler) {
        if (AppCache.getInstance().getMqttHost() != null) {
            handler.handleResponse(AppCache.getInstance().getMqttHost());
        } else {
            ServerRequestHelper.getMqttHost(new ServerResponseHandler<String>() {
                @Override
                public void handleResponse(String mqttHost) {
                    if (mqttHost != null) {
                        AppCache.getInstance().setMqttHost(mqttHost);
                    }
                    handler.handleResponse(mqttHost);
                }
            });
        }
    }
}
