/*
 * Wraps one shared asynchronous HTTP client around a JSON REST service for users, board posts,
 * notices, comments and reactions. Every public static method logs its name, builds a URL under
 * BASE_URL, sends a GET, POST, PUT or DELETE, and returns at once without waiting. The access
 * token goes either in the query string or in form parameters. When a JSON object arrives, the
 * anonymous JsonHttpResponseHandler logs it and passes it to the caller's ServerResponseHandler;
 * both failure overloads pass null instead. The client and its timeouts are static state shared by
 * all calls and are set up once, when the class is first initialized.
 */
package com.dorroria.couplete.secret;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

public class SecretRestClient {
    /**
     * Chosen once at class initialization. When ServerRequestHelper.LOCAL_SERVER is non-null,
     * "/secret/v1/" is appended to it; otherwise the fixed default is used. Keep the trailing
     * slash, because every method appends a relative path such as "board/" + id directly after it.
     */
    private static final String BASE_URL = ServerRequestHelper.LOCAL_SERVER != null ? ServerRequestHelper.LOCAL_SERVER + "/secret/v1/" : "http://api.example/v1/";

    /**
     * One client serves every request, so any setting changed on it affects all endpoints at once.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // The static block runs before any static method can send a request, so every call gets
        // the same 10000 ms (10 second) limit for connecting and for waiting on the response.
        client.setTimeout(10000);
        client.setConnectTimeout(10000);
        client.setResponseTimeout(10000);
    }

    /**
     * Fetches the current user's record with BASE_URL + "user?access_token=" + token. The token is
     * joined in without encoding, so callers must pass a value that needs none.
     */
    public static void getUser(String token, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "getUser");

        String url = "user";
        url += "?access_token=" + token;
        client.get(BASE_URL + url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a body parsed as a JSON object reaches this overload. It is logged in full
                // and then handed to the caller.
                Utils.LOG("DEBUG_SMU_SERVER_API", "getUser: " + response.toString());

                handler.handleResponse(response);
            }

            // Called on an HTTP or network failure. The status code, error body and throwable are
            // all dropped, and the caller sees only null.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            // Called when the error body is text rather than JSON. The result is again null, so
            // every ServerResponseHandler used with this class must check for null before reading
            // the response.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Updates the user's profile with a form-encoded PUT to BASE_URL + "user". Only fields that
     * are set are sent, so the server receives a partial update.
     */
    public static void putUser(String token, SecretUser user, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "putUser");

        // The parameters travel in the PUT body, so here the token is a form field instead of part
        // of the URL.
        RequestParams params = new RequestParams();
        params.put("access_token", token);

        // Null String fields are left out entirely rather than sent as empty values.
        if (user.pushId != null) {
            params.put("push_id", user.pushId);
        }

        if (user.nickname != null) {
            params.put("nickname", user.nickname);
        }

        if (user.gender != null) {
            params.put("gender", user.gender);
        }

        // An age of 0 means "not set." For example, a user with nickname "abc", age 0 and every
        // other field null sends only access_token, nickname and device.
        if (user.age != 0) {
            params.put("age", user.age);
        }

        // device is always sent as "android", whatever SecretUser.device holds; this method never
        // reads that field.
        params.put("device", "android");

        client.put(BASE_URL + "user", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "putUser: " + response.toString());
                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Fetches one page of the board list. page is appended as a decimal, so page 2 gives
     * "board?access_token=" + token + "&page=2".
     */
    public static void getList(String token, int page, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "getList");

        String url = "board";
        url += "?access_token=" + token;
        url += "&page=" + page;
        client.get(BASE_URL + url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "getList: " + response.toString());

                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Creates a post with a form-encoded POST to BASE_URL + "board". The content argument is sent
     * under the key "body". Unlike the optional fields in putUser, title and content are put with
     * no null check.
     */
    public static void compose(String token, String title, String content, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "compose");

        RequestParams params = new RequestParams();
        params.put("access_token", token);
        params.put("title", title);
        params.put("body", content);

        client.post(BASE_URL + "board", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "compose: " + response.toString());

                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Fetches one post with a GET to "board/" + id. The id goes into the path without encoding.
     * getDetailWithoutHit sends the same request with hit=0 added.
     */
    public static void getDetail(String token, String id, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "getDetail");

        String url = "board/" + id;
        url += "?access_token=" + token;
        client.get(BASE_URL + url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "getDetail: " + response.toString());

                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Matches getDetail in path, token and callbacks. The only difference is the extra query
     * parameter "&hit=0".
     */
    public static void getDetailWithoutHit(String token, String id, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "getDetailWithoutHit");

        String url = "board/" + id;
        url += "?access_token=" + token;
        url += "&hit=0";
        client.get(BASE_URL + url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "getDetailWithoutHit: " + response.toString());

                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Sends the same request as getNotice with "&hit=0" added. Its log tags read "getNotice", so
     * the logs cannot tell the two methods apart.
     */
    public static void getNoticeWithoutHit(String token, String id, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "getNotice");

        String url = "notice/" + id;
        url += "?access_token=" + token;
        url += "&hit=0";
        client.get(BASE_URL + url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "getNotice: " + response.toString());

                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Fetches one notice with a GET to "notice/" + id, with the token in the query string.
     */
    public static void getNotice(String token, String id, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "getNotice");

        String url = "notice/" + id;
        url += "?access_token=" + token;
        client.get(BASE_URL + url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "getNotice: " + response.toString());

                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Adds a comment to post id with a form-encoded PUT, not a POST, to "board/" + id +
     * "/comment". The text goes under "body", the same key that compose and editPost use.
     */
    public static void writeComment(String token, String id, String content, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "writeComment");

        RequestParams params = new RequestParams();
        params.put("access_token", token);
        params.put("body", content);

        client.put(BASE_URL + "board/" + id + "/comment", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "writeComment: " + response.toString());
                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Same as writeComment but targets "notice/" + id + "/comment", so id must be a notice id
     * rather than a board post id.
     */
    public static void writeCommentNotice(String token, String id, String content, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "writeCommentNotice");

        RequestParams params = new RequestParams();
        params.put("access_token", token);
        params.put("body", content);

        client.put(BASE_URL + "notice/" + id + "/comment", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "writeCommentNotice: " + response.toString());
                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Sends a PUT whose only form field is the token to "board/" + id + "/like". hatePost differs
     * only in the last path segment.
     */
    public static void likePost(String token, String id, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "likePost");

        RequestParams params = new RequestParams();
        params.put("access_token", token);

        client.put(BASE_URL + "board/" + id + "/like", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "likePost: " + response.toString());
                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Mirror of likePost, with "/hate" as the last path segment.
     */
    public static void hatePost(String token, String id, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "hatePost");

        RequestParams params = new RequestParams();
        params.put("access_token", token);

        client.put(BASE_URL + "board/" + id + "/hate", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "hatePost: " + response.toString());
                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * This DELETE carries no form body, so the token is appended to the URL query instead, giving
     * "board/" + id + "?access_token=" + token.
     */
    public static void deletePost(String token, String id, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "deletePost");

        client.delete(BASE_URL + "board/" + id + "?access_token=" + token, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "deletePost: " + response.toString());
                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Replaces the title and body of post id with a form-encoded PUT to "board/" + id, the same
     * path getDetail reads. Both values are always sent, even if only one changed.
     */
    public static void editPost(String token, String id, String title, String content, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "editPost");

        RequestParams params = new RequestParams();
        params.put("access_token", token);
        params.put("title", title);
        params.put("body", content);

        client.put(BASE_URL + "board/" + id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "editPost: " + response.toString());
                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }

    /**
     * Likes a comment rather than a post. The path starts with "comment/", so id is a comment id,
     * unlike the board post id that likePost takes.
     */
    public static void likeComment(String token, String id, final ServerResponseHandler handler) {
        Utils.LOG("SECRET", "likeComment");

        RequestParams params = new RequestParams();
        params.put("access_token", token);

        client.put(BASE_URL + "comment/" + id + "/like", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.LOG("DEBUG_SMU_SERVER_API", "likeComment: " + response.toString());
                handler.handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.handleResponse(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.handleResponse(null);
            }
        });
    }
}
