/*
 * Wraps the app's server calls as static methods that each build a request, send it through one
 * shared asynchronous HTTP client and report the outcome to a caller-supplied
 * ServerResponseHandler. Most methods attach the shared accessToken: as a form field in POST and
 * PUT bodies, or as an unencoded query parameter on GET and DELETE. It must therefore be set
 * before those calls run. Some auth calls and the outside-service calls use no token. On success
 * the handler usually gets the parsed JSON object unchanged, though a few methods first turn it
 * into a model, list, map, string or Bundle, and the moment calls also update the local story
 * database and notify listeners. A failure that arrives with a JSON body gives the handler null,
 * so callers treat null as failure.
 */
package com.dorroria.couplete.server;

import android.os.Build;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.dorroria.couplete.models.CalendarData;
import com.dorroria.couplete.models.Comment;
import com.dorroria.couplete.models.CoupleteCall;
import com.dorroria.couplete.models.Feedback;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Quest;
import com.dorroria.couplete.models.QuitSurvey;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.persistent.StoryDbAdapter;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.report.ReportDataChat;
import com.dorroria.couplete.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequestHelper {

	public static final boolean release = true;

	/** Base address of the replacement server (system property couplete.server, e.g. http://127.0.0.1:8080); null keeps the addresses below. */
	public static final String LOCAL_SERVER = System.getProperty("couplete.server");

	/**
	 * Root for the main API; the replacement base keeps the same trailing layout, so every
	 * relative path used below works against either root.
	 */
	private final static String BASE_URL = LOCAL_SERVER != null ? LOCAL_SERVER + "/api/v2/" : "https://api.couple-service.example/v2/";
	/**
	 * Root for account, token, phone-check and password-help endpoints. Like the other two roots
	 * it is fixed when the class loads, so setting the system property afterwards changes nothing.
	 */
	private final static String BASE_URL_AUTH = LOCAL_SERVER != null ? LOCAL_SERVER + "/auth/v1/" : "https://auth.couple-service.example/v1/";
	/**
	 * Root used only by getMqttHost to look up the chat host.
	 */
	private final static String BASE_URL_MQTT = LOCAL_SERVER != null ? LOCAL_SERVER + "/chat/v1/" : "https://chat.couple-service.example/v1/";

	/** An outside address as given, or under LOCAL_SERVER + "/ext/<host>/..." when the replacement server is set. */
	public static String extUrl(String url) {
		return LOCAL_SERVER != null ? LOCAL_SERVER + "/ext/" + url.substring(url.indexOf("://") + 3) : url;
	}
	/**
	 * Session token read by nearly every method at the moment it builds its request, so changing
	 * it later doesn't affect requests already sent. Java string concatenation turns a null token
	 * into the text null in query strings.
	 */
	public static String accessToken = null;

	/**
	 * One client for all methods; any setting changed on it, such as the timeout reset in
	 * postMessage(StateMessage), applies to every request sent after the change.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		// All three values are milliseconds, so connect, response and overall limits are each ten
		// seconds.
		client.setTimeout(10000);
		client.setConnectTimeout(10000);
		client.setResponseTimeout(10000);
	}

	/**
	 * Asks the auth root for a token with username and password in a form POST. The handler gets
	 * the raw JSON reply; this method never writes accessToken itself, so anything that needs the
	 * token must take it from the reply.
	 */
	public static void login(String id, String password, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("auth_type", "password");
		params.put("username", id);
		params.put("password", password);
		// JsonHttpResponseHandler parses the body and calls these JSONObject overloads only when
		// the body is a JSON object. A JSON array or plain-text body goes to overloads not
		// overridden here, so the caller's handler is not called then; the same holds for the
		// other JSON requests in this class unless they override more.
		client.post(BASE_URL_AUTH + "access-token/request", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "login: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Checks the token passed in, not the stored accessToken, so it can run before the field is
	 * set.
	 */
	public static void validateToken(String token, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("access_token", token);
		client.post(BASE_URL_AUTH + "access-token/validate", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "validateToken: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Same token endpoint as login with its own auth_type. Email goes only when non-null and
	 * non-empty, and gender only when non-null, so the server sees those fields absent rather than
	 * blank.
	 */
	public static void loginFacebook(String id, String token, String gender, String email, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("auth_type", "facebook");
		params.put("fb_id", id);
		params.put("fb_token", token);
		if (email != null && !email.isEmpty()) params.put("email", email);
		if (gender != null) params.put("fb_gender", gender);
		client.post(BASE_URL_AUTH + "access-token/request", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "login: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Creates an account on the auth root. Username, password, gender and nickname are always put;
	 * phone_number is left out when phone is null.
	 */
	public static void signup(String username, String password, String gender, String nickname,
							  String phone, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);
		params.put("gender", gender);
		params.put("nickname", nickname);
		if (phone != null) params.put("phone_number", phone);

		client.post(BASE_URL_AUTH + "users", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "signup: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Asks the auth root to issue a phone auth number. The sms flag travels as the text true or
	 * false, and the extra code field goes with the true case only.
	 */
	public static void getAuthNumber(String username, String phoneNum, boolean sms, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("phone_number", phoneNum);
		if (sms) {
			params.put("sms", "true");
			params.put("code", "YOUR_REQUEST_CODE");
		} else {
			params.put("sms", "false");
		}
		Utils.LOG("DEBUG_SMU_SERVER_API", phoneNum);

		client.post(BASE_URL_AUTH + "phone-auth-number/request", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getAuthNumber: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Second step after getAuthNumber: sends the same username and phone plus the number the user
	 * entered, and hands the server's verdict JSON to the handler unchanged.
	 */
	public static void checkAuthNumber(String username, String phoneNum, String authNum, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("phone_number", phoneNum);
		params.put("auth_number", authNum);
		client.post(BASE_URL_AUTH + "phone-auth-number/check", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "checkAuthNumber: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * PUT on the couple resource. The boolean goes through the boolean overload of
	 * RequestParams.put, which sends it as true or false.
	 */
	public static void setAd(boolean showAd, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("show_ad", showAd);
		client.put(BASE_URL + "couple", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setAd: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getAdCriteria(final ServerResponseHandler handler) {

		// The token is appended to the path without URL encoding, as in the other query-string
		// requests here.
		client.get(BASE_URL + "ad?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getAdCriteria: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * POSTs the partner's phone number and the token to couple/request; the phone is sent as
	 * given, with no formatting.
	 */
	public static void coupleRequest(String partnerPhone, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("partner_phone_number", partnerPhone);
		params.put("access_token", accessToken);
		Utils.LOG("DEBUG_SMU_SERVER_API", "to phone: " + partnerPhone);
		client.post(BASE_URL + "couple/request", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "coupleRequest: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void coupleCheckRequest(final ServerResponseHandler handler) {

		// Only the token is sent, so the reply depends on the session alone.
		client.get(BASE_URL + "couple/check?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Accepts the pairing request named by reqId, sent in the body as given alongside the token.
	 */
	public static void coupleAcceptRequest(String reqId,
	                                       final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("request_id", reqId);
		params.put("access_token", accessToken);
		client.post(BASE_URL + "couple/accept", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "coupleAcceptRequest: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Fetches icons with no type filter, passing the device language code as local; getStateIcons
	 * adds a type on top of the same query.
	 */
	public static void getStateIconsOld(final ServerResponseHandler handler) {
		String param = "&local=" + Locale.getDefault().getLanguage();
		client.get(BASE_URL + "state-icon?access_token=" + accessToken + param, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getStateIcons: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * forChat picks the emoji set, otherwise mood. On a device whose language is en, forChat=true
	 * queries type=emoji and then the token and local=en.
	 */
	public static void getStateIcons(boolean forChat, final ServerResponseHandler handler) {
		String param = "&local=" + Locale.getDefault().getLanguage();
		String type;

		if (forChat) type = "emoji";
		else type = "mood";
		client.get(BASE_URL + "state-icon?type=" + type + "&access_token=" + accessToken + param, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getStateIcons: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getMessage(String id, int limit, final ServerResponseHandler handler) {
		// A null id becomes 0, so the request goes to state-message/0/more with the given limit; a
		// non-null id is put in the path unencoded.
		String query = BASE_URL + "state-message/" + (id == null ? "0" : id) + "/more"
				+ "?limit=" + limit
				+ "&access_token=" + accessToken;

		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getMessage: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Sends only the token; no message ids are included, so which messages count as read is up to
	 * the server.
	 */
	public static void setMessageRead(final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		client.put(BASE_URL + "state-message/read", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setMessageRead: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Plain-text variant: the message field is always put, even when empty, and sent with PUT on
	 * state-message.
	 */
	public static void postMessage(String message, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("message", message);
		params.put("access_token", accessToken);
		client.put(BASE_URL + "state-message", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "postMessage: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Builds the body from the model: text only when msg is non-empty, and icon_id only for
	 * TYPE_PLAIN messages with a non-empty extra. A message can carry text, an icon, both, or
	 * neither besides the token.
	 */
	public static void postMessage(StateMessage message, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		if (message.msg != null && !message.msg.isEmpty())
			params.put("message", message.msg);
		if (message.type == StateMessage.TYPE_PLAIN && message.extra != null && !message.extra.isEmpty())
			params.put("icon_id", message.extra);
		params.put("access_token", accessToken);
		// Sets the shared client's timeout to ten seconds again before sending; because the client
		// is shared, this value governs every request made after it, not just this one.
		client.setTimeout(10000);
		client.put(BASE_URL + "state-message", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "postMessage: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			// A failure without a JSON body is reported too, so the chat's next queued message goes out.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Updates an existing moment with PUT to moment/<id>, sending the whole field set each time.
	 * The handler gets the Story parsed from the reply's result object, or null when that object
	 * is missing or the request fails with a JSON body.
	 */
	public static void editMoment(Story story, final ServerResponseHandler<Story> handler) {

		RequestParams params = new RequestParams();

		params.put("access_token", accessToken);
		params.put("title", story.title);
		params.put("description", story.description);
		// The date is formatted in the DateTime's own zone, not UTC, so the day sent is the
		// calendar day as the caller's DateTime sees it.
		params.put("date", story.date.toString("yyyy-MM-dd"));
		if (story.thumb_url != null && !story.thumb_url.isEmpty())
			params.put("thumbnail_url", story.thumb_url);
		// Story types map to server codes; anything other than the three named types is sent as
		// to_etc, so an unknown type still produces a valid request.
		switch (story.type) {
			case Story.TYPE_PLACE:
				params.put("type", "to_go");
				break;
			case Story.TYPE_MOVIE:
				params.put("type", "to_watch");
				break;
			case Story.TYPE_SHOP:
				params.put("type", "to_shop");
				break;
			default:
				params.put("type", "to_etc");
				break;
		}

		// Joins photo URLs with commas and no trailing separator: photos a, b, c give a,b,c. A
		// null or empty list leaves the photos field out of the body entirely.
		String photoParam = "";
		if (story.photos != null && story.photos.size() > 0) {
			for (int idx = 0; idx < story.photos.size(); idx++) {
				if (idx == 0) {
					photoParam = story.photos.get(idx).url;
				} else {
					photoParam += ",";
					photoParam += story.photos.get(idx).url;
				}
			}
			params.put("photos", photoParam);
		}

		client.put(BASE_URL + "moment/" + story.id, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "editMoment: " + jsonObject.toString());
				Story story = null;
				try {
					// Unlike addMoment, the Story is read from the result child; a missing child
					// throws JSONException, which is printed, and story stays null.
					story = ServerResponseParser.parseMoment(jsonObject.getJSONObject("result"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.handleResponse(story);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}
	/**
	 * Creates a moment from the same field set as editMoment but PUTs to moment with no id. On
	 * success the Story parsed from the top-level reply is written to the local story database,
	 * listeners are told through NotificationHandler, and only then does the caller's handler run,
	 * so it sees the database already updated.
	 */
	public static void addMoment(Story story, final ServerResponseHandler<Story> handler) {

		RequestParams params = new RequestParams();

		params.put("access_token", accessToken);
		params.put("title", story.title);
		params.put("description", story.description);
		params.put("date", story.date.toString("yyyy-MM-dd"));
		if (story.thumb_url != null && !story.thumb_url.isEmpty())
			params.put("thumbnail_url", story.thumb_url);
		switch (story.type) {
			case Story.TYPE_PLACE:
				params.put("type", "to_go");
				break;
			case Story.TYPE_MOVIE:
				params.put("type", "to_watch");
				break;
			case Story.TYPE_SHOP:
				params.put("type", "to_shop");
				break;
			default:
				params.put("type", "to_etc");
				break;
		}

		String photoParam = "";
		if (story.photos != null && story.photos.size() > 0) {
			for (int idx = 0; idx < story.photos.size(); idx++) {
				if (idx == 0) {
					photoParam = story.photos.get(idx).url;
				} else {
					photoParam += ",";
					photoParam += story.photos.get(idx).url;
				}
			}
			params.put("photos", photoParam);
		}

		client.put(BASE_URL + "moment", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "addMoment: " + jsonObject.toString());
				Story story = ServerResponseParser.parseMoment(jsonObject);
				StoryDbAdapter.getInstance().insertStory(story);

				// Announces the addition after the database insert, so anything reacting to the
				// notification finds the row already stored.
				NotificationHandler.callOnStoryAdded(story);


				handler.handleResponse(story);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * DELETE with the token in the query. On success the local row is removed by the id passed in,
	 * not by any id in the reply, and the removal is announced before the handler gets the parsed
	 * Story.
	 */
	public static void deleteMoment(String id, final ServerResponseHandler<Story> handler) {
		client.delete(BASE_URL + "moment/" + id + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "deleteStory: " + jsonObject.toString());
				Story story = ServerResponseParser.parseMoment(jsonObject);
				StoryDbAdapter.getInstance().deleteStory(id);
				NotificationHandler.callOnStoryRemoved(id);
				handler.handleResponse(story);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getMoments(int page, final ServerResponseHandler handler) {

		// The date anchor is the current UTC day plus ten years.
		DateTime date = new DateTime().withZone(DateTimeZone.UTC).plusYears(10);
		String params = "date=" + date.toString("yyyy-MM-dd")
				+ "&access_token=" + accessToken;
		// A negative page leaves out page and limit. A page of 0 or more adds both, with the limit
		// fixed at 10: page=2 sends &page=2&limit=10.
		if (page >= 0) {
			params = "date=" + date.toString("yyyy-MM-dd")
					+ "&page=" + page
					+ "&limit=" + 10
					+ "&access_token=" + accessToken;
		}

		client.get(BASE_URL + "moment" + "?" + params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getStories: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getMomentsWithLimit(DateTime date, int limit, final ServerResponseHandler handler) {
		// Asks for page 0, which the four-argument form leaves out of the query.
		getMomentsWithLimit(date, limit, 0, handler);
	}

	/**
	 * A null date becomes the current time in the default zone. Only a page above 0 is sent, so
	 * page 0 and negative pages produce the same request with no page field; the limit is always
	 * sent.
	 */
	public static void getMomentsWithLimit(DateTime date, int limit, int page, final ServerResponseHandler handler) {

		if (date == null) {
			date = new DateTime();
		}
		Utils.LOG("AAA", "PAGE=========================" + page);
		client.get(BASE_URL + "moment?"
				+ "date=" + date.toString("yyyy-MM-dd")
				+ (page > 0 ? "&page=" + page : "")
				+ "&limit=" + limit
				+ "&access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getStories: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getLockScreenInfo(final ServerResponseHandler handler) {

		// Uses the resource endpoint's field selector to fetch just the partner's state icon and
		// the couple's start date and ad flag. getHomeInfo, getHeartCount and getQuestProgress use
		// the same endpoint with other selectors.
		String query = BASE_URL + "resource" + "?fields=partner.fields(state_icon),couple.fields(started_at,show_ad)"
				+ "&access_token=" + accessToken;
		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getLockScreenInfo: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getHomeInfo(final ServerResponseHandler handler) {

		// Selects the user's profile fields, the same list for the partner through same_as_user(),
		// and the couple's fields, all in one request.
		String query = BASE_URL + "resource" + "?fields=user.fields(id,heart_count,gender,profile_pic,phone_number,birthday,state_icon,nickname),partner.same_as_user()," +
				"couple.fields(started_at,period,cover_url,show_ad),"
				+ "&access_token=" + accessToken;
		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getHomeInfo: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getHeartCount(final ServerResponseHandler handler) {

		// Narrowest selector on the resource endpoint: only the user's heart_count comes back.
		String query = BASE_URL + "resource" + "?fields=user.fields(heart_count)"
				+ "&access_token=" + accessToken;
		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getHeartCount: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getUserInfo(final ServerResponseHandler handler) {
		Utils.LOG("DEBUG_SMU_SERVER_API", "getUserInfo");
		// GET on the user resource with only the token; the handler gets the JSON unchanged.
		client.get(BASE_URL + "user?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getUserInfo: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Updates one user field named by the caller. The token is put after it, and RequestParams
	 * keeps one value per key, so a key of access_token ends up holding the stored token.
	 */
	public static void setUserInfo(String key, String value, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put(key, value);
		params.put("access_token", accessToken);
		client.put(BASE_URL + "user", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setUserInfo: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Copies each map entry in iteration order, then adds the token last, so it overrides any
	 * access_token entry in the map. An empty map sends only the token.
	 */
	public static void setUserInfo(Map<String, String> param, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		for (Map.Entry<String, String> set : param.entrySet()) {
			params.put(set.getKey(), set.getValue());
		}
		params.put("access_token", accessToken);
		client.put(BASE_URL + "user", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setUserInfo: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Sends only a link string as profile_pic on the user resource; no file data is attached.
	 */
	public static void setProfilePicture(String picLink, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("profile_pic", picLink);
		params.put("access_token", accessToken);
		client.put(BASE_URL + "user", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setProfilePicture: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void deleteMomentPhoto(String momentId, String photoId, final ServerResponseHandler handler) {

		// Both ids go into the path unencoded, with the token in the query.
		client.delete(BASE_URL + "moment/" + momentId + "/photo/" + photoId + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "deleteMomentPhoto: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Attaches a link string as photo on moment/<id>/photo via PUT; no file data is sent.
	 */
	public static void uploadMomentPhoto(String id, String picLink, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("photo", picLink);
		params.put("access_token", accessToken);
		client.put(BASE_URL + "moment/" + id + "/photo", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "uploadMomentPicture: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Registers the push registration id on the user resource with device_type fixed to android.
	 */
	public static void setPushRegistrationId(String regId, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("registration_id", regId);
		params.put("device_type", "android");
		params.put("access_token", accessToken);
		client.put(BASE_URL + "user", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setRegistrationId: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void deleteEvent(String id, final ServerResponseHandler handler) {

		client.delete(BASE_URL + "event/" + id + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "deleteEvent: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Photo comments live under photo/<id>; the overload below uses moment/<id>. Both send DELETE
	 * with the token in the query and pass the reply through unchanged.
	 */
	public static void deleteComment(Photo photo, final String commentId, final ServerResponseHandler handler) {
		Utils.LOG("DEBUG_SMU_SERVER_API", photo.id + ":" + commentId);
		client.delete(BASE_URL + "photo/" + photo.id + "/comment/" + commentId + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "deleteComment: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void deleteComment(Story story, final String commentId, final ServerResponseHandler handler) {
		Utils.LOG("DEBUG_SMU_SERVER_API", story.id + ":" + commentId);
		client.delete(BASE_URL + "moment/" + story.id + "/comment/" + commentId + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "deleteComment: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void deleteSchedule(String id, final ServerResponseHandler handler) {

		// DELETE on schedule/<id>; the id is put in the path as given.
		client.delete(BASE_URL + "schedule/" + id + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "deleteSchedule: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Creates a schedule. Start and end are shifted to UTC and sent in ISO-8601 form, so a 09:00
	 * start at offset +09:00 goes out as 00:00:00.000Z on the same day. Alarm and repeat are fixed
	 * to none, and any type other than TYPE_COUPLE is sent as user.
	 */
	public static void setSchedule(Schedule schedule, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("title", schedule.title);
		params.put("description", schedule.description);
		params.put("start_date", schedule.dateFrom.withZone(DateTimeZone.UTC).toString());
		params.put("end_date", schedule.dateTo.withZone(DateTimeZone.UTC).toString());
		params.put("alarm", "none");
		params.put("repeat_period", "none");
		if (schedule.type == Schedule.TYPE_COUPLE) params.put("type", "couple");
		else params.put("type", "user");
		Utils.LOG("setSchedule:", params.toString());

		client.put(BASE_URL + "schedule", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setSchedule: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Same fields as setSchedule without alarm and repeat_period, sent with PUT to schedule/<id>;
	 * the UTC shift and type rule are identical.
	 */
	public static void editSchedule(Schedule schedule, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("title", schedule.title);
		params.put("description", schedule.description);
		params.put("start_date", schedule.dateFrom.withZone(DateTimeZone.UTC).toString());
		params.put("end_date", schedule.dateTo.withZone(DateTimeZone.UTC).toString());
		if (schedule.type == Schedule.TYPE_COUPLE) params.put("type", "couple");
		else params.put("type", "user");
		Utils.LOG("editSchedule:", params.toString());

		client.put(BASE_URL + "schedule/" + schedule.id, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "editSchedule: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * The three flags go as the text true or false; the date is the calendar day in the DateTime's
	 * own zone.
	 */
	public static void setCalendarData(DateTime date, CalendarData cd, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("date", date.toString("yyyy-MM-dd"));
		params.put("menses", String.valueOf(cd.menseExist));
		params.put("done", String.valueOf(cd.sexExist));
		params.put("condom", String.valueOf(cd.condomUsed));

		client.put(BASE_URL + "calendar", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setCalendarData: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getCalendarDataMonthly(DateTime date, final ServerResponseHandler handler) {

		// The range runs from date to one day before the same day next month: from the 1st of a
		// 30-day month it ends on the 30th. From the 31st before a 28-day month, plusMonths clamps
		// to the 28th and minusDays gives the 27th.
		DateTime endDate = date.plusMonths(1).minusDays(1);
		client.get(BASE_URL + "calendar?access_token=" + accessToken
				+ "&start_date=" + date.toString("yyyy-MM-dd")
				+ "&end_date=" + endDate.toString("yyyy-MM-dd"), new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getCalendarDataMonthly: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getScheduleMonthly(DateTime date, final ServerResponseHandler handler) {
		// Same range rule as getCalendarDataMonthly, applied to the schedule resource.
		DateTime endDate = date.plusMonths(1).minusDays(1);
		client.get(BASE_URL + "schedule?access_token=" + accessToken
				+ "&start_date=" + date.toString("yyyy-MM-dd")
				+ "&end_date=" + endDate.toString("yyyy-MM-dd"), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getScheduleMonthly: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Sets the user's state icon by id on the user resource; the same field name is used by
	 * sendLoveletter for the letter's icon.
	 */
	public static void setStateIcon(String iconId, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("state_icon", iconId);
		params.put("access_token", accessToken);
		client.put(BASE_URL + "user", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setStateIcon: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getEvent(final ServerResponseHandler handler) {

		// GET on the event resource with only the token.
		client.get(BASE_URL + "event?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getEvent: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * All values pass through as the strings given, so formatting date, d_day and repeat is up to
	 * the caller.
	 */
	public static void setEvent(String date, String title, String desc, String dday, String repeat, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("title", title);
		params.put("description", desc);
		params.put("date", date);
		params.put("d_day", dday);
		params.put("repeat", repeat);
		client.put(BASE_URL + "event", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setEvent: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void setIntercourse(String date, boolean isCondom, boolean isPill, final ServerResponseHandler handler) {
	}

	public static void getWish(final ServerResponseHandler handler) {

		// GET on the wish resource with only the token; the handler gets the JSON unchanged.
		client.get(BASE_URL + "wish?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getWish: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void searchWish(String keyword, int wishType,
	                              final ServerResponseHandler handler) {

		String type = null;
		try {
			// URL-encodes the keyword as UTF-8 before it goes into the query, so spaces become +
			// and non-ASCII text becomes percent escapes.
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			keyword.replaceAll("[ /\"'&]", "%20");
			e.printStackTrace();
		}
		// Custom and all both search with type all. A wishType not listed leaves type null, which
		// string concatenation sends as the text null.
		switch (wishType) {
			case Wish.WISH_TYPE_PLACE:
				type = "to_go";
				break;
			case Wish.WISH_TYPE_MOVIE:
				type = "to_watch";
				break;
			case Wish.WISH_TYPE_SHOP:
				type = "to_shop";
				break;
			case Wish.WISH_TYPE_CUSTOM:
			case Wish.WISH_TYPE_ALL:
				type = "all";
				break;
		}
		client.get(BASE_URL + "wish/search?access_token=" + accessToken
						+ "&q=" + keyword
						+ "&type=" + type,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
						Utils.LOG("DEBUG_SMU_SERVER_API", "searchWish: " + jsonObject.toString());
						handler.handleResponse(jsonObject);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handler.handleResponse(null);
					}

					@Override
					public boolean getUseSynchronousMode() {
						return false;
					}
				});
	}

	/**
	 * Creates a wish. Image, thumbnail and detail links go only when set, view carries
	 * isSearchable as true or false, and local is the device language code.
	 */
	public static void addWish(Wish wish, boolean isSearchable, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("title", wish.title);
		params.put("description", wish.description);
		params.put("view", String.valueOf(isSearchable));
		params.put("local", Locale.getDefault().getLanguage());
		if (wish.imgOriginal != null) {
			params.put("image_url", wish.imgOriginal);
		}
		if (wish.imgThumb != null) {
			params.put("thumbnail_url", wish.imgThumb);
		}
		if (wish.detailLink != null) {
			params.put("detail_url", wish.detailLink);
		}
		if (wish.date == null) {
			params.put("date", (String) null);
		} else {
			// A set date goes in its own toString form, not the yyyy-MM-dd pattern the moment
			// calls use.
			params.put("date", wish.date.toString());
		}

		// Covers more types than the moment mapping: food, festival, trip and arts have their own
		// codes, and anything else falls back to to_etc.
		switch (wish.type) {
			case Wish.WISH_TYPE_PLACE:
				params.put("type", "to_go");
				break;
			case Wish.WISH_TYPE_MOVIE:
				params.put("type", "to_watch");
				break;
			case Wish.WISH_TYPE_SHOP:
				params.put("type", "to_shop");
				break;
			case Wish.WISH_TYPE_FOOD:
				params.put("type", "food");
				break;
			case Wish.WISH_TYPE_FESTIVAL:
				params.put("type", "festival");
				break;
			case Wish.WISH_TYPE_TRAVEL:
				params.put("type", "trip");
				break;
			case Wish.WISH_TYPE_PERFORMANCE:
				params.put("type", "arts");
				break;
			default:
				params.put("type", "to_etc");
				break;
		}
		// Coordinates go only when both are non-zero, so a point with latitude 37.5 and longitude
		// 0.0 is sent without any location.
		if (wish.latitude != 0.0 && wish.longitude != 0.0) {
			params.put("latitude", String.valueOf(wish.latitude));
			params.put("longitude", String.valueOf(wish.longitude));
		}
		client.put(BASE_URL + "wish", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "addWish: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void deleteWish(String id, final ServerResponseHandler handler) {

		// DELETE on wish/<id> with the token in the query.
		client.delete(BASE_URL + "wish/" + id + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "deleteWish: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Full update with PUT to wish/<id>. Unlike addWish, the link fields are put whether or not
	 * they are null, view is always false, done carries isDone, and no date is sent.
	 */
	public static void setWish(Wish wish, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("title", wish.title);
		params.put("description", wish.description);
		params.put("thumbnail_url", wish.imgThumb);
		params.put("image_url", wish.imgOriginal);
		params.put("detail_url", wish.detailLink);
		params.put("done", String.valueOf(wish.isDone));
		params.put("view", String.valueOf(false));
		switch (wish.type) {
			case Wish.WISH_TYPE_PLACE:
				params.put("type", "to_go");
				break;
			case Wish.WISH_TYPE_MOVIE:
				params.put("type", "to_watch");
				break;
			case Wish.WISH_TYPE_SHOP:
				params.put("type", "to_shop");
				break;
			case Wish.WISH_TYPE_FOOD:
				params.put("type", "food");
				break;
			case Wish.WISH_TYPE_FESTIVAL:
				params.put("type", "festival");
				break;
			case Wish.WISH_TYPE_TRAVEL:
				params.put("type", "trip");
				break;
			case Wish.WISH_TYPE_PERFORMANCE:
				params.put("type", "arts");
				break;
			default:
				params.put("type", "to_etc");
				break;
		}
		if (wish.latitude != 0.0 && wish.longitude != 0.0) {
			params.put("latitude", String.valueOf(wish.latitude));
			params.put("longitude", String.valueOf(wish.longitude));
		}
		client.put(BASE_URL + "wish/" + wish.id, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setWish: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getNotifications(final ServerResponseHandler handler) {

		// GET on the notification list with only the token.
		client.get(BASE_URL + "notification?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getNotifications: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Sets the couple's start day, formatted yyyy-MM-dd in the DateTime's own zone; the same day
	 * is logged before sending.
	 */
	public static void putCoupleStatedAt(DateTime date, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("started_at", date.toString("yyyy-MM-dd"));
		Utils.LOG("DEBUG_SMU_SERVER_API", "date: " + date.toString("yyyy-MM-dd"));
		client.put(BASE_URL + "couple", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "putCouple: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Generic one-field update on the couple. The token goes in first, so a key of access_token
	 * would replace it with val.
	 */
	public static void putCouple(String key, String val, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put(key, val);
		client.put(BASE_URL + "couple", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "putCouple: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getComments(Story story, final ServerResponseHandler<List<Comment>> handler) {

		// The reply is turned into a comment list by ServerResponseParser before the handler sees
		// it, so the handler's type is List<Comment>, not JSON.
		client.get(BASE_URL + "moment/" + story.id + "/comments?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getMomentComments: " + jsonObject.toString());
				List<Comment> comments = ServerResponseParser.parseComments(jsonObject);
				handler.handleResponse(comments);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getComments(Photo photo, final ServerResponseHandler<List<Comment>> handler) {

		// Same parsing as the Story overload, for comments under a photo.
		client.get(BASE_URL + "photo/" + photo.id + "/comments?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getPhotoComments: " + jsonObject.toString());
				List<Comment> comments = ServerResponseParser.parseComments(jsonObject);
				handler.handleResponse(comments);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}
		});
	}

	/**
	 * Adds a comment to a moment with PUT and hands the parsed Comment, not the raw JSON, to the
	 * handler.
	 */
	public static void postComment(Story story, String comment, final ServerResponseHandler<Comment> handler) {

		RequestParams params = new RequestParams();
		params.put("comment", comment);
		params.put("access_token", accessToken);
		client.put(BASE_URL + "moment/" + story.id + "/comment", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "postMomentComment: " + jsonObject.toString());
				Comment comment = ServerResponseParser.parseComment(jsonObject);
				handler.handleResponse(comment);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void postComment(Photo photo, String comment, final ServerResponseHandler<Comment> handler) {

		RequestParams params = new RequestParams();
		params.put("comment", comment);
		params.put("access_token", accessToken);
		// Photo counterpart of the overload above, under photo/<id>/comment.
		client.put(BASE_URL + "photo/" + photo.id + "/comment", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "postPhotoComment: " + jsonObject.toString());
				Comment comment = ServerResponseParser.parseComment(jsonObject);
				handler.handleResponse(comment);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * PUT on nudge carrying only the token; the partner is not named, so the server works it out
	 * from the session.
	 */
	public static void poke(final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		client.put(BASE_URL + "nudge", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "poke: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Sends feedback without the session token; the sender is identified by email and the optional
	 * username and phone.
	 */
	public static void sendFeedback(Feedback feedback, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("email", feedback.email);
		// A category other than the four constants adds no category field.
		switch (feedback.category) {
			case Feedback.FEEDBACK_TYPE_ASK:
				params.put("category", "ASK");
				break;
			case Feedback.FEEDBACK_TYPE_BUG:
				params.put("category", "BUG");
				break;
			case Feedback.FEEDBACK_TYPE_SUGGEST:
				params.put("category", "SUGGEST");
				break;
			case Feedback.FEEDBACK_TYPE_QUIT:
				params.put("category", "QUIT");
				break;
		}
		// With both username and phone, the phone goes as phone_number. With only a phone it goes
		// under phone_num instead, and with neither only the email identifies the sender.
		if (feedback.phone != null && feedback.username != null) {
			params.put("phone_number", feedback.phone);
			params.put("username", feedback.username);
		} else if (feedback.username != null) {
			params.put("username", feedback.username);
		} else if (feedback.phone != null) {
			params.put("phone_num", feedback.phone);
		}

		// Joins manufacturer, model and product: manufacturer X, model M and product P give X
		// M(P).
		params.put("device", Build.MANUFACTURER + " " + Build.MODEL + "(" + Build.PRODUCT + ")");
		params.put("os", Build.VERSION.RELEASE);
		params.put("body", feedback.body);
		params.put("version", feedback.version);
		params.put("code", "YOUR_REQUEST_CODE");

		client.put(BASE_URL + "feedback", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "feedback: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getCalendarHolidays(String countryCode, final ServerResponseHandler handler) {

		// countryCode is put in the path as given, unencoded.
		client.get(BASE_URL + "celebration/" + countryCode + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getCalendarHolidays: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getCustomWishes(final ServerResponseHandler handler) {

		// GET on the custom wish list with only the token.
		client.get(BASE_URL + "wish/custom/get?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getCustomWishes: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void removeLoveLetter(String id, final ServerResponseHandler handler) {

		// DELETE on loveletter/<id> with the token in the query.
		client.delete(BASE_URL + "loveletter/" + id + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "removeLoveLetter: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getLoveLetter(boolean getAll, boolean isRead, final ServerResponseHandler handler) {

		// Both branches anchor on tomorrow's UTC day. getAll omits hits; otherwise hits is 1 for
		// isRead and 0 for unread, so isRead has no effect when getAll is true.
		int hits = isRead ? 1 : 0;

		if (getAll) {
			client.get(BASE_URL + "loveletter?" + "date=" + new DateTime().withZone(DateTimeZone.UTC).plusDays(1).toString("yyyy-MM-dd")
					+ "&access_token=" + accessToken, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
					Utils.LOG("DEBUG_SMU_SERVER_API", "getLoveLetter: " + jsonObject.toString());
					handler.handleResponse(jsonObject);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					handler.handleResponse(null);
				}

				@Override
				public boolean getUseSynchronousMode() {
					return false;
				}
			});
		} else {
			client.get(BASE_URL + "loveletter?hits=" + hits + "&date=" + new DateTime().withZone(DateTimeZone.UTC).plusDays(1).toString("yyyy-MM-dd")
					+ "&access_token=" + accessToken, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
					Utils.LOG("DEBUG_SMU_SERVER_API", "getLoveLetter: " + jsonObject.toString());
					handler.handleResponse(jsonObject);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					handler.handleResponse(null);
				}

				@Override
				public boolean getUseSynchronousMode() {
					return false;
				}
			});
		}
	}

	public static void getLoveLetterBody(String id, final ServerResponseHandler handler) {

		// Fetches a single letter by id, unlike getLoveLetter, which fetches the list.
		client.get(BASE_URL + "loveletter/" + id + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getLoveLetterBody: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getStickers(final ServerResponseHandler handler) {

		// GET on the emoticon list; getStickerContent fetches one entry by id.
		client.get(BASE_URL + "items/emoticons?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getStickers: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getStickerContent(String id, final ServerResponseHandler handler) {

		client.get(BASE_URL + "items/emoticons/emoticon/" + id + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getStickerContent: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * The lock condition depends on type: TYPE_TAP sends the tap count, TYPE_TIME sends
	 * conditionDay under the field hour, and any other type sends none with no condition.
	 * heart_cost and state_icon are sent for every type.
	 */
	public static void sendLoveletter(LoveLetter letter, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("body", letter.body);

		switch (letter.type) {
			case LoveLetter.TYPE_TAP:
				params.put("type", "tap");
				params.put("count", String.valueOf(letter.conditionTap));
				break;
			case LoveLetter.TYPE_TIME:
				params.put("type", "time");
				params.put("hour", String.valueOf(letter.conditionDay));
				break;
			default:
				params.put("type", "none");
				break;
		}
		params.put("heart_cost", String.valueOf(letter.cost));
		params.put("state_icon", letter.icon);

		client.put(BASE_URL + "loveletter", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "sendLoveletter: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getAPIkeys(final ServerResponseHandler<Map<String, String>> handler) {

		// The reply becomes a String-to-String map through ServerResponseParser.parseApiKeyMap
		// before it reaches the handler.
		client.get(BASE_URL + "api-key?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getAPIkeys: " + jsonObject.toString());
				Map<String, String> keyMap = ServerResponseParser.parseApiKeyMap(jsonObject);
				handler.handleResponse(keyMap);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void quit(final ServerResponseHandler handler) {

		// DELETE on user/good-bye with the token and a fixed code, both in the query string.
		client.delete(BASE_URL + "user/good-bye?access_token=" + accessToken + "&code=" + "YOUR_QUIT_CODE", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "quit: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Sends the survey fields from the model's getters with PUT to user/survey/<id>, where the id
	 * also comes from the model.
	 */
	public static void putQuitSurvey(QuitSurvey quitSurvey, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("types", quitSurvey.getTypeString());
		params.put("detail1", quitSurvey.getMoveTo());
		params.put("detail2", quitSurvey.getOtherReason());
		params.put("feedback", quitSurvey.getFeedback());
		client.put(BASE_URL + "user/survey/" + quitSurvey.getId(), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "putQuitSurvey: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Updates a field on the auth root's users resource, while setUserInfo targets the main API's
	 * user. The token goes in first, so a key of access_token replaces it.
	 */
	public static void setUserAuthInfo(String key, String value, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put(key, value);
		client.put(BASE_URL_AUTH + "users", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "setUserAuthInfo: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Needs no token. The phone number is appended as given, without the URL encoding that
	 * checkCoupleCode applies to its code.
	 */
	public static void forgotUsername(String phone, final ServerResponseHandler handler) {
		Utils.LOG("DEBUG_SMU_SERVER_API", phone);

		client.get(BASE_URL_AUTH + "accounts/recovery/forgotusername?phone_number=" + phone, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "forgotUsername: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void requestCoupleCode(final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		// POST with only the token; the code comes back in the JSON handed to the caller.
		client.post(BASE_URL + "match-code/request", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "requestCoupleCode: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void checkCoupleCode(String code, final ServerResponseHandler handler) {

		// The one-argument URLEncoder.encode uses the platform's default charset.
		client.get(BASE_URL + "match-code/check?access_token=" + accessToken
				+ "&code=" + URLEncoder.encode(code), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "checkCoupleCode: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Sends the entered code in a PUT body, so it needs no manual encoding, unlike the query in
	 * checkCoupleCode.
	 */
	public static void matchCoupleCode(String code, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("code", code);
		client.put(BASE_URL + "match-code/match", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "matchCoupleCode: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Asks the auth root to send a mail to email in the language given by local; the token is
	 * included.
	 */
	public static void sendAuthMail(String email, String local, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("email", email);
		params.put("local", local);
		client.post(BASE_URL_AUTH + "mail/send", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "sendAuthMail: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getStickerShopList(final ServerResponseHandler handler) {
		// GET on the shop list with only the token.
		client.get(BASE_URL + "shop/list?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getStickerSaleList=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * purchase_type is sent only for gifts, so a plain purchase lacks the field. The cost goes as
	 * text and type is fixed to emoticon.
	 */
	public static void purchaseSticker(String id, int cost, boolean isGift, final ServerResponseHandler handler) {

		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		params.put("id", id);
		params.put("type", "emoticon");
		params.put("heart_cost", String.valueOf(cost));
		if (isGift) {
			params.put("purchase_type", "gift");
		}
		client.put(BASE_URL + "shop", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "purchaseSticker=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Needs no session token; the locale string is sent under local.
	 */
	public static void sendPasswordResetEmail(String email, String locale, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("local", locale);
		client.put(BASE_URL_AUTH + "help/password", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "sendPasswordResetEmail=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * The email argument is sent under username, and the device language under local.
	 */
	public static void getPartnerHelpUrl(String email, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("username", email);
		params.put("local", Locale.getDefault().getLanguage());
		params.put("access_token", accessToken);
		client.put(BASE_URL_AUTH + "help/password/partner", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getPartnerHelpUrl=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getWishNow(String locale, String id, final ServerResponseHandler handler) {
		// The id and locale are put into the path and query as given.
		client.get(BASE_URL + "wish/feed/" + id + "?access_token=" + accessToken + "&local=" + locale, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getWishNow=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}
		});
	}

	/**
	 * A null id becomes 0, and a page of zero or below becomes 0, so page -3 sends page=0. No
	 * limit field is sent.
	 */
	public static void getWishRank(String locale, String id, int limit, int page, final ServerResponseHandler handler) {
		if (id == null) id = "0";
		String limitStr;
		if (limit > 0) limitStr = String.valueOf(limit);

		String pageStr;
		if (page > 0) pageStr = String.valueOf(page);
		else pageStr = "0";

		client.get(BASE_URL + "rank/wish/all/" + id + "?access_token=" + accessToken + "&local=" + locale + "&page=" + pageStr, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getWishRank=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getWishRankMovie(String locale, final ServerResponseHandler handler) {
		// One fixed-category ranking; the place, shop and etc methods below differ only in the
		// path segment.
		client.get(BASE_URL + "rank/wish/movie?access_token=" + accessToken + "&local=" + locale, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getWishRankMovie=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getWishRankPlace(String locale, final ServerResponseHandler handler) {
		client.get(BASE_URL + "rank/wish/place?access_token=" + accessToken + "&local=" + locale, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getWishRankPlace=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getWishRankShop(String locale, final ServerResponseHandler handler) {
		client.get(BASE_URL + "rank/wish/shop?access_token=" + accessToken + "&local=" + locale, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getWishRankShop=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getWishRankEtc(String locale, final ServerResponseHandler handler) {
		client.get(BASE_URL + "rank/wish/etc?access_token=" + accessToken + "&local=" + locale, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getWishRankEtc=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}


	public static void getCuration(final ServerResponseHandler handler) {
		// GET on the curation list; getCurationDetail fetches one by id.
		client.get(BASE_URL + "wish/curations?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getCuration=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getCurationDetail(String id, final ServerResponseHandler handler) {
		client.get(BASE_URL + "wish/curations/curation/" + id + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getCurationDetail=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * POST with null params and no token; the keyword goes in the path unencoded.
	 */
	public static void logEvent(String keyword, final ServerResponseHandler handler) {
		client.post(BASE_URL + "enroll/event/" + keyword, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "logEvent: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Calls an outside venue service, or reaches it through the replacement server via extUrl.
	 * Client id and secret go as query parameters next to a fixed version, and the venue id is
	 * appended after the rewritten base.
	 */
	public static void foursquareVenueDetails(String vid, String id, String secret, String locale, final ServerResponseHandler handler) {
		String version = "?v=20141023";
		String params = version + "&client_id=" + id + "&client_secret=" + secret;
		// The Accept-Language value is sent with this request only.
		Header[] langHeaders = new Header[]{new BasicHeader("Accept-Language", locale)};
		// This get overload takes a context (null here), the URL, extra headers and params; params
		// is null because the query is already built into the URL.
		client.get(null, extUrl("https://api.foursquare.com/v2/venues/") + vid + params, langHeaders, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "foursquareVenueDetails=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Outside search whose body reaches the handler as a UTF-8 string rather than parsed JSON,
	 * with display fixed at 50. A null query skips encoding and goes as the text null.
	 */
	public static void naverSearch(String query, String apiKey, String type, final ServerResponseHandler handler) {
		String encodedQuery = query;
		if (query != null) {
			try {
				encodedQuery = URLEncoder.encode(query, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String count = "display=50";
		String key = "&key=" + apiKey;
		String target = "&target=" + type;
		String q = "&query=" + encodedQuery;
		String params = "?" + count + key + target + q;
		// AsyncHttpResponseHandler delivers raw bytes, so any body format, JSON or not, reaches
		// onSuccess.
		client.get(extUrl("http://openapi.naver.com/search") + params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String str = null;
				try {
					str = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					str = new String(responseBody);
				}
				Utils.LOG("DEBUG_SMU_SERVER_API", "naverSearch=" + str);
				handler.handleResponse(str);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	// The movie id is the part of the thumbnail file name between the last '/' and the first '_'.
	public static String parseNaverMovieId(String thumbnailPath) {
		// Example: a/b/123_x.jpg gives 123, starting after the last slash at index 4 and ending at
		// the underscore at index 7. No underscore, or one before the last slash, makes substring
		// throw, and the empty string is returned.
		String movieId = "";
		Utils.LOG("DEBUG_SMU_SERVER_API", "thumbnailPath=" + thumbnailPath);
		if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
			try {
				movieId = thumbnailPath.substring(thumbnailPath.lastIndexOf('/') + 1, thumbnailPath.indexOf('_'));
			} catch (Exception e) {

			}
		}
		return movieId;
	}

	/**
	 * Fetches a page as UTF-8 text and takes an image path from it. The handler gets a Bundle with
	 * thumbPath and originPath, or null when the page has no match, is empty, or the request
	 * fails.
	 */
	public static void parseNaverMovieImage(String movieId, int width, int height, final ServerResponseHandler handler) {
		client.get(extUrl("http://movie.naver.com/movie/bi/mi/photoViewPopup.nhn?movieCode=") + movieId, new TextHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int i, Header[] headers, String response) {
				// An empty or missing page body reports null, like the marker-not-found case below.
				if (response == null || response.isEmpty()) { handler.handleResponse(null); return; }
				// The host prefix search takes its first occurrence in the page; the ".jpg" search
				// starts from that prefix. The image path is everything from the image host prefix
				// up to and including the first ".jpg" after it, which is why four characters are
				// added to jpgIdx.
				int startIdx = response.indexOf("http://movie.phinf");
				int jpgIdx = response.indexOf(".jpg", startIdx);
				int endIdx = jpgIdx + 4;
				if (startIdx == -1 || jpgIdx == -1) {
					handler.handleResponse(null);
					return;
				}
				String imagePath = response.substring(startIdx, endIdx);
				Utils.LOG("DEBUG_SMU_SERVER_API", "imagePath=" + imagePath);
				Utils.LOG("DEBUG_SMU_SERVER_API", "resizedPath=" + imagePath);
				Bundle b = new Bundle();
				// thumbPath asks the resizer for width x height and originPath doubles both, so
				// 100 by 150 gives size=100x150 and size=200x300.
				b.putString("thumbPath", "http://tv03.search.naver.net/thm?size=" + width + "x" + height + "&quality=10&q=" + imagePath);
				b.putString("originPath", "http://tv03.search.naver.net/thm?" + "size=" + (width*2) + "x" + (height*2) + "&quality=10&q=" + imagePath);
				handler.handleResponse(b);
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void yahooJapanSearch(String query, final ServerResponseHandler handler) {
		String id = "YOUR_YAHOO_APP_ID";
		// The query travels in RequestParams, which encodes it; the client decodes the URL itself.
		RequestParams params = new RequestParams();
		params.put("appid", id);
		params.put("query", query);
		// The handler gets the outside service's JSON unchanged.
		client.get(extUrl("http://shopping.yahooapis.jp/ShoppingWebService/V1/json/itemSearch"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "yahooJapanSearch=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void rottenTomatoSearch(String query, final ServerResponseHandler handler) {
		String key = "YOUR_ROTTEN_TOMATOES_API_KEY";
		// The query travels in RequestParams, which encodes it; the client decodes the URL itself.
		RequestParams params = new RequestParams();
		params.put("apikey", key);
		params.put("q", query);
		// Same shape as the request above: fixed key plus query in RequestParams, JSON passed
		// through unchanged.
		client.get(extUrl("http://api.rottentomatoes.com/api/public/v1.0/movies.json"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "rottenTomatoSearch=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void watchaTestSearch(String query, final ServerResponseHandler handler) {
		// Only spaces change, to +: a b c becomes a+b+c, while other characters pass through
		// unencoded. query must be non-null, since replaceAll is called on it directly.
		query = query.replaceAll(" ", "+");
		String params = "?query=" + query;
		client.get(extUrl("https://watcha.net/api/search/movie.json") + params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "watchaTestSearch=" + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getMqttHost(final ServerResponseHandler<String> handler) {
		// Reads the ip string from the chat root's reply. A missing field prints the exception and
		// the handler gets null, just as for a failed request.
		client.get(BASE_URL_MQTT + "ip?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				String ip = null;
				try {
					ip = jsonObject.getString("ip");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Utils.LOG("DEBUG_SMU_SERVER_API", "getMqttHost=" + ip);
				handler.handleResponse(ip);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getEventPopup(final ServerResponseHandler handler) {
		// GET on the popup resource with only the token; the handler gets the JSON unchanged.
		client.get(BASE_URL + "popup?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getEventPopup=" + jsonObject);
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * The results array is parsed into quests. When it is missing, the handler gets null and the
	 * method returns at once, so the handler isn't called a second time.
	 */
	public static void getQuests(String locale, final ServerResponseHandler<List<Quest>> handler) {
		client.get(BASE_URL + "quests?access_token=" + accessToken + "&local=" + locale, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getQuests=" + jsonObject.toString());
				List<Quest> quests = null;
				try {
					quests = ServerResponseParser.parseQuestList(jsonObject.getJSONArray("results"));
				} catch (JSONException e) {
					handler.handleResponse(null);
					return;
				}
				handler.handleResponse(quests);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Builds a map from each key under user.quests to its int value. If user or quests is missing,
	 * the map stays null; if a later value isn't an int, the map keeps the entries read before it.
	 * Either way the handler is called with whatever was built.
	 */
	public static void getQuestProgress(final ServerResponseHandler<Map<String, Integer>> handler) {

		String query = BASE_URL + "resource" + "?fields=user.fields(quests)"
				+ "&access_token=" + accessToken;
		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getQuestProgress= " + jsonObject.toString());
				Map<String, Integer> questProgressMap = null;
				JSONObject quests = null;
				try {
					quests = jsonObject.getJSONObject("user").getJSONObject("quests");
					Iterator<String> keys = quests.keys();
					questProgressMap = new HashMap<>();
					while (keys.hasNext()) {
						String key = keys.next();
						Integer value = quests.getInt(key);
						questProgressMap.put(key, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				handler.handleResponse(questProgressMap);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void processQuest(final String questId, final ServerResponseHandler<Integer> handler) {
		// PUT with the token in the query and no body. The handler gets the reply's count, or null
		// when the field is missing or the request fails with a JSON body.
		client.put(BASE_URL + "quest/" + questId + "?access_token=" + accessToken, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "processQuest=" + jsonObject.toString());
				Integer count = null;
				try {
					count = jsonObject.getInt("count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.handleResponse(count);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void removeAd(final ServerResponseHandler<Integer> handler) {
		// Sends the current time as ad_subs in DateTime.toString form, ISO-8601 with the local
		// offset, in the query with the token and no body. The handler gets the reply's count
		// field, or null when it is absent.
		DateTime now = new DateTime();
		client.put(BASE_URL + "couple?access_token=" + accessToken + "&ad_subs=" + now.toString(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "processQuest=" + jsonObject.toString());
				Integer count = null;
				try {
					count = jsonObject.getInt("count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.handleResponse(count);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getGlobalNoti(final ServerResponseHandler handler) {
		// Puts local first and the token after; the device language picks which notices come back.
		String local = "local=" + Locale.getDefault().getLanguage();
		String query = BASE_URL + "notification/push?" + local + "&access_token=" + accessToken;
		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getGlobalNoti: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * POST with only the token; the handler gets the JSON reply unchanged.
	 */
	public static void exchangeCurrency(final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		client.post(BASE_URL + "exchange", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "exchangeCurrency: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Selects a report by year and month along with the device language; the id overload below
	 * selects one by id and sends no language.
	 */
	public static void getReportData(final int year, final int month, final ServerResponseHandler handler) {
		String query = BASE_URL + "report?"
				+ "year=" + year
				+ "&month=" + month
				+ "&access_token=" + accessToken
				+ "&local=" + Locale.getDefault().getLanguage();
		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getReportData: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	public static void getReportData(final String id, final ServerResponseHandler handler) {
		String query = BASE_URL + "report?"
				+ "id=" + id
				+ "&access_token=" + accessToken;
		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getReportData: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * GET on the report list, distinct from the single-report endpoint above, with only the token.
	 */
	public static void getReportList(final ServerResponseHandler handler) {
		String query = BASE_URL + "reports?"
				+ "access_token=" + accessToken;
		client.get(query, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "getReportList: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}

	/**
	 * Call fields are sent only when call is non-null, and chat fields only when chat is non-null,
	 * with long_chat further skipped when unset. All numbers and flags go as text.
	 */
	public static void uploadReportData(int type, ReportDataChat chat, CoupleteCall call, final ServerResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		// Type 0 reports one call with the partner; the chat figures go with any other type.
		params.put("type", String.valueOf(type));
		if (call != null) {
			params.put("duration", String.valueOf(call.duration));
			params.put("call_from_me", String.valueOf(call.callFromMe));
		}
		if (chat != null) {
			params.put("chat_count", String.valueOf(chat.count));
			params.put("chat_sticker_count", String.valueOf(chat.stickerCount));
			params.put("chat_str_count", String.valueOf(chat.textLength));
			params.put("avg_chat_response", String.valueOf(chat.avgResponeTime));
			params.put("first_chat", String.valueOf(chat.firstChatCount));
			if (chat.longChat != null) params.put("long_chat", chat.longChat);
		}
		client.put(BASE_URL + "report", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				Utils.LOG("DEBUG_SMU_SERVER_API", "uploadReportData: " + jsonObject.toString());
				handler.handleResponse(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.handleResponse(null);
			}

			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}
		});
	}
}
