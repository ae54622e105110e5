/*
 * Turns JSON responses from the server and from outside search services into the app's model
 * objects, with one static method per response shape; one method reads XML with XmlPullParser
 * instead. List parsers walk a JSONArray and pass each element to a single-item parser:
 * parseMoments uses parseMoment, parseLoveletters uses parseLoveLetter, parseAnniversaries uses
 * parseAnniversary, parseComments uses parseComment, parseMessages uses parseMessage, and
 * parseReportSnapshot uses parseWishlist. Bad input is handled per method: some skip the failing
 * element, some stop and keep what was already built, and some return null. parseComment and
 * parseMessage read the current user and partner from AppCache, so that cache must be filled
 * before they run.
 */
package com.dorroria.couplete.server;

import com.dorroria.couplete.models.Anniversary;
import com.dorroria.couplete.models.CalendarData;
import com.dorroria.couplete.models.Comment;
import com.dorroria.couplete.models.Couple;
import com.dorroria.couplete.models.CoupleRequest;
import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.Notification;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Quest;
import com.dorroria.couplete.models.Review;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.StickerItem;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.models.WishEvent;
import com.dorroria.couplete.report.ReportSnapshot;
import com.dorroria.couplete.report.ReportSnapshot1;
import com.dorroria.couplete.report.ReportSnapshot2;
import com.dorroria.couplete.report.ReportSnapshot3;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import static com.dorroria.couplete.util.Utils.LOG;
import static org.joda.time.DateTimeZone.UTC;

/**
 * Holds no fields. Every method is static and depends only on its arguments, except for the
 * AppCache reads in parseComment and parseMessage and the clock reads in the anniversary and
 * holiday date logic.
 */
public class ServerResponseParser {

    /**
     * Each key is optional, and a null or absent key leaves that field at its default. A value
     * that cannot be converted, such as a "code" of "abc" for getInt, throws JSONException. The
     * whole result is then null rather than a partly filled object, so callers get either a usable
     * response or null.
     */
    public static ServerErrorResponse parseErrorResponse(JSONObject obj) {
        ServerErrorResponse errRes = new ServerErrorResponse();
        try {
            if (!obj.isNull("type")) errRes.type = obj.getString("type");
            if (!obj.isNull("code")) errRes.code = obj.getInt("code");
            if (!obj.isNull("message")) errRes.msg = obj.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            errRes = null;
        }
        return errRes;
    }

    /**
     * Returns null only for a null array; otherwise it returns a list in array order. An element
     * that is not an object, or that has no "image_url", throws and is left out, and the loop goes
     * on with the next element.
     */
    public static ArrayList<StateIcon> parseStateIcons(JSONArray arr) {
        if (arr == null) return null;
        ArrayList<StateIcon> list = new ArrayList<StateIcon>();

        for(int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                StateIcon si = new StateIcon();
                if (!obj.isNull("id"))          si.id = obj.getString("id");
                if (!obj.isNull("idx"))         si.idx = obj.getInt("idx");
                if (!obj.isNull("description")) si.description = obj.getString("description");
                // Both "description" and "message" write the same field. Because "message" is read
                // second, it wins when both are present.
                if (!obj.isNull("message"))     si.description = obj.getString("message");
                // Unlike the keys above, "image_url" has no null check, so only elements that
                // carry it reach the list.
                si.iconUrl = obj.getString("image_url");
                list.add(si);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Fills a new User through the two-argument overload, so it never returns null. A parse
     * failure gives a User holding only the fields read before the failing key.
     */
    public static User parseUser(JSONObject obj) {
        User user = new User();
        parseUser(user, obj);
        return user;
    }

    /**
     * Fills the given User in place, so a caller can refresh an existing object. Absent or null
     * keys keep the fields' earlier values, except profile_pic, which is cleared to null when its
     * key is missing. A JSONException stops at the failing key, and fields set before it stay set.
     */
    public static void parseUser(User user, JSONObject obj) {
        try {
            if (!obj.isNull("id")) user.id = obj.getString("id");
            if (!obj.isNull("username")) user.username = obj.getString("username");
            if (!obj.isNull("gender")) user.gender = obj.getString("gender");
            if (!obj.isNull("nickname")) user.nickname = obj.getString("nickname");
            if (!obj.isNull("phone_number")) user.phoneNum = obj.getString("phone_number");
            if (!obj.isNull("status")) user.status = obj.getString("status");
            if (!obj.isNull("couple")) user.couple_id = obj.getString("couple");
            if (!obj.isNull("profile_pic")) {
                user.profile_pic = obj.getString("profile_pic");
                // When no username arrived, it is taken from the part of profile_pic before the
                // first slash, so "abc/photo.jpg" gives "abc". Without a slash, indexOf returns -1
                // and substring throws, and the empty catch then leaves username null.
                if (user.username == null) {
                    try {
                        user.username = user.profile_pic.substring(0, user.profile_pic.indexOf("/"));
                    } catch (Exception e) {}
                }
            } else {
                user.profile_pic = null;
            }
            // The string is read as UTC, and withZoneRetainFields then keeps the same hour and day
            // fields in the default zone. A birthday sent as midnight UTC therefore stays midnight
            // local time and does not move to the previous day in zones behind UTC.
            if (!obj.isNull("birthday"))
                user.birthday = new DateTime(obj.getString("birthday"), UTC).withZoneRetainFields(DateTimeZone.getDefault());

            // the birthday may also come inside the settings object
            if (!obj.isNull("settings")) {
                // This runs after the top-level birthday, so a birthday found in settings
                // overrides it. The inner catch ignores a settings object without a usable
                // birthday and keeps whatever birthday was set before.
                try {
                    user.birthday = new DateTime(obj.getJSONObject("settings").getString("birthday"), UTC).withZoneRetainFields(DateTimeZone.getDefault());
                } catch (Exception e) {}
            }
            if (!obj.isNull("state_icon")) user.state_icon = obj.getString("state_icon");
            if (!obj.isNull("heart_count")) user.heart_count = obj.getInt("heart_count");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills an existing Couple in place. Absent keys leave fields unchanged, and a JSONException
     * stops at the failing key while keeping what was already set.
     */
    public static void parseCouple(Couple couple, JSONObject obj) {
        try {
            if (!obj.isNull("id")) couple.id = obj.getString("id");
            // started_at keeps its wall-clock fields in the default zone, the same handling as the
            // user's birthday, so the start day does not shift with the device's zone.
            if (!obj.isNull("started_at"))
                couple.started_at = new DateTime(obj.getString("started_at"), UTC).withZoneRetainFields(DateTimeZone.getDefault());
            if (!obj.isNull("period")) couple.mense_period = obj.getInt("period");
            // The one-argument URLDecoder.decode uses the platform's default charset. It turns
            // "%2F" into "/" and "+" into a space before the URL is stored.
            if (!obj.isNull("cover_url")) couple.cover_url = URLDecoder.decode(obj.getString("cover_url"));
            if (!obj.isNull("show_ad")) couple.show_ad = obj.getBoolean("show_ad");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every schedule gets the type the caller passes in. The keys "title", "start_date",
     * "end_date", "alarm" and "repeat_period" are required. An element missing one of them throws
     * and is skipped, while the rest of the array is still read in order.
     */
    public static ArrayList<Schedule> parseSchedules(JSONArray obj, int type) {
        ArrayList<Schedule> schedueles = new ArrayList<>();
        for (int i = 0; i < obj.length(); i++) {
            Schedule schedule = new Schedule();
            try {
                JSONObject schObj = obj.getJSONObject(i);
                schedule.type = type;
                if (!schObj.isNull("id")) schedule.id = schObj.getString("id");
                // "_id" is read after "id", so "_id" wins when both are present. The other parsers
                // that accept both keys use the same order.
                if (!schObj.isNull("_id")) schedule.id = schObj.getString("_id");
                schedule.title = schObj.getString("title");
                // Unlike most date fields in this class, withZone converts the instant instead of
                // keeping the fields. In a UTC+9 default zone, "T15:00:00Z" becomes 00:00 of the
                // next day, so start and end show as local times.
                schedule.dateFrom = new DateTime(schObj.getString("start_date"), UTC).withZone(DateTimeZone.getDefault());
                schedule.dateTo = new DateTime(schObj.getString("end_date"), UTC).withZone(DateTimeZone.getDefault());
                // Utils maps the server's alarm and repeat strings to the app's int codes; both
                // strings are required here.
                schedule.alarm = Utils.getScheduleAlarmInt(schObj.getString("alarm"));
                schedule.repeat = Utils.getScheduleRepeatInt(schObj.getString("repeat_period"));

                schedueles.add(schedule);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return schedueles;
    }

    /**
     * Never returns null. A null object gives an empty Story. Any exception, including a missing
     * "title" or "comment_count", is swallowed, so the Story is filled only up to the failing key.
     */
    public static Story parseMoment (JSONObject obj) {
        Story story = new Story();
        if (obj != null) {
            try {
                if (!obj.isNull("id")) story.id = obj.getString("id");
                if (!obj.isNull("_id")) story.id = obj.getString("_id");
                if (!obj.isNull("owner")) story.owner = obj.getString("owner");
                story.title = obj.getString("title");
                if (!obj.isNull("description")) story.description = obj.getString("description");

                // date keeps its wall-clock fields in the default zone. Without a date, the story
                // is stamped with the current time, so it never stays null on this path.
                if (!obj.isNull("date")) story.date = new DateTime(obj.getString("date"), UTC).withZoneRetainFields(DateTimeZone.getDefault());
                else story.date = new DateTime();
                // No zone is passed for posted_at, so the offset in the string decides the
                // instant, which is then held in the default zone. A missing posted_at becomes the
                // current time.
                if (!obj.isNull("posted_at"))
                    story.posted_at = new DateTime(obj.getString("posted_at"));
                else story.posted_at = new DateTime();
                story.comment_count = obj.getInt("comment_count");

                // Photos are read only when photo_count is present and above zero. A count of 0
                // leaves the list empty even if "photos" holds entries, and a positive count makes
                // "photos" required.
                if (!obj.isNull("photo_count")) {
                    int photo_count = obj.getInt("photo_count");
                    if (photo_count > 0) {
                        JSONArray photos = obj.getJSONArray("photos");
                        for (int j = 0; j < photos.length(); j++) {
                            JSONObject photo = photos.getJSONObject(j);
                            Photo po = new Photo();

                            if (!photo.isNull("id")) po.id = photo.getString("id");
                            if (!photo.isNull("_id")) po.id = photo.getString("_id");
                            if (!photo.isNull("image_url")) po.url = photo.getString("image_url");
                            if (!photo.isNull("comment_count")) po.comment_count = photo.getInt("comment_count");

                            // Each photo keeps a back-reference to its story. Photos without
                            // either id key are dropped, so the list can be shorter than
                            // photo_count.
                            po.story = story;
                            if (po.id != null) story.photos.add(po);
                        }
                    }
                }
                // The meta.type string picks the Story type, and any unlisted string becomes
                // TYPE_ETC. A thumbnail is copied only when it is non-empty, so an empty string
                // leaves thumb_url at its earlier value.
                if (!obj.isNull("meta")) {
                    JSONObject metaObj = obj.getJSONObject("meta");
                    String type =  metaObj.getString("type");
                    if (type != null && type.equals("to_go")) story.type = Story.TYPE_PLACE;
                    else if (type != null && type.equals("to_watch")) story.type = Story.TYPE_MOVIE;
                    else if (type != null && type.equals("to_shop")) story.type = Story.TYPE_SHOP;
                    else if (type.equals("food")) story.type = Story.TYPE_FOOD;
                    else if (type.equals("festival")) story.type = Story.TYPE_FESTIVAL;
                    else if (type.equals("trip")) story.type = Story.TYPE_TRAVEL;
                    else if (type.equals("arts")) story.type = Story.TYPE_PERFORMANCE;
                    else story.type = Story.TYPE_ETC;

                    if (!metaObj.isNull("thumbnail_url") && !metaObj.getString("thumbnail_url").isEmpty())
                        story.thumb_url = metaObj.getString("thumbnail_url");
                }

            } catch (Exception e) {
            }
        }
        return story;
    }

    /**
     * parseMoment never returns null, so every element that is a JSON object adds one Story,
     * possibly a partly filled one. An element that is not an object is skipped without a log.
     */
    public static ArrayList<Story> parseMoments(JSONArray obj) {
        ArrayList<Story> stories = new ArrayList<>();
        for(int i = 0; i < obj.length(); i++) {
            try {
                JSONObject jsonObject = obj.getJSONObject(i);
                Story story = parseMoment(jsonObject);
                stories.add(story);
            } catch (JSONException e) {
            }
        }
        return stories;
    }

    /**
     * isMine is not read from the JSON; the caller supplies it for every letter. "posted_at" and
     * lock.type are required. Any exception, including a missing "count" or "hour" for those lock
     * types, makes the result null.
     */
    public static LoveLetter parseLoveLetter(boolean isMine, JSONObject obj) {
        LoveLetter letter = new LoveLetter();
        try {
            if (!obj.isNull("id")) letter.id = obj.getString("id");
            if (!obj.isNull("_id")) letter.id = obj.getString("_id");
            letter.date = new DateTime(obj.getString("posted_at"));
            if (!obj.isNull("state_icon")) letter.icon = obj.getString("state_icon");
            // "tap" reads a required tap count, and "time" reads the "hour" value into
            // conditionDay. "location" reads no parameter, and any unknown string becomes
            // TYPE_OTHER.
            String type = obj.getJSONObject("lock").getString("type");
            if (type.equals("none")) letter.type = LoveLetter.TYPE_NONE;
            else if (type.equals("tap")) {
                letter.type = LoveLetter.TYPE_TAP;
                letter.conditionTap = obj.getJSONObject("lock").getInt("count");
            } else if (type.equals("time")) {
                letter.type = LoveLetter.TYPE_TIME;
                letter.conditionDay = obj.getJSONObject("lock").getInt("hour");
            } else if (type.equals("location")) {
                letter.type = LoveLetter.TYPE_LOCATION;
            } else {
                letter.type = LoveLetter.TYPE_OTHER;
            }
            letter.isMine = isMine;
        } catch (Exception e) {
            letter = null;
            e.printStackTrace();
        }
        return letter;
    }

    /**
     * Skips elements that throw or whose letter comes back null, so the list holds only fully
     * parsed letters, in array order.
     */
    public static ArrayList<LoveLetter> parseLoveletters(boolean isMine, JSONArray obj){
        ArrayList<LoveLetter> letters = new ArrayList<>();
        for(int i = 0; i < obj.length(); i++) {
            try {
                JSONObject letterObj = obj.getJSONObject(i);
                LoveLetter letter = parseLoveLetter(isMine, letterObj);
                if (letter != null) {
                    letters.add(letter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return letters;
    }

    /**
     * Elements that are not objects, or that parseAnniversary rejects with null, are left out. The
     * remaining order follows the array.
     */
    public static ArrayList<Anniversary> parseAnniversaries(JSONArray obj) {
        ArrayList<Anniversary> anniversaries = new ArrayList<>();
        for (int i = 0; i < obj.length(); i++) {
            try {
                Anniversary anniversary = parseAnniversary(obj.getJSONObject(i));
                if (anniversary != null) anniversaries.add(anniversary);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return anniversaries;
    }

    /**
     * "id", "title", "date" and "repeat" are required, and a missing one gives null. Unknown
     * repeat strings fall back to REPEAT_NONE. dday and passed depend on the current date, so the
     * same JSON parses to different values on different days.
     */
    public static Anniversary parseAnniversary(JSONObject obj) {
        Anniversary anniversary = new Anniversary();
        try {
            anniversary.id = obj.getString("id");
            anniversary.title = obj.getString("title");
            anniversary.date = new DateTime(obj.getString("date"), UTC).withZoneRetainFields(DateTimeZone.getDefault());
            switch (obj.getString("repeat")) {
                case "none":    anniversary.repeat = Anniversary.REPEAT_NONE;   break;
                case "weekly":  anniversary.repeat = Anniversary.REPEAT_WEEKLY;   break;
                case "monthly": anniversary.repeat = Anniversary.REPEAT_MONTHLY;   break;
                case "yearly":  anniversary.repeat = Anniversary.REPEAT_YEARLY;   break;
                default:        anniversary.repeat = Anniversary.REPEAT_NONE;   break;
            }
            // Cutting today to midnight makes daysBetween count calendar days. An anniversary at
            // any later hour today gives a span of less than one day, which counts as 0.
            DateTime today = (new DateTime()).withTime(0,0,0,0);
            int dday;
            // Days.daysBetween(a, b) counts whole days from a to b, so a date still ahead gives a
            // negative value. A date in a later year keeps its own year: 10 days ahead gives -10.
            // passed is not set on this path.
            if (anniversary.date.getYear() > today.getYear()) {
                dday = Days.daysBetween(anniversary.date, today).getDays();
            } else {
                // Dates in the current or an earlier year are compared by month and day only,
                // after being moved into this year. Three days ahead gives -3, and five days ago
                // gives 5. Joda's withYear moves a leap-day date to the last day of February in
                // other years.
                dday = Days.daysBetween(anniversary.date.withYear(today.getYear()), today).getDays();
                // Only yearly anniversaries roll over once passed. The count is taken against next
                // year's date, so 5 days past gives about -360, and passed holds the full days
                // since the original date less one, as AnniversaryFragment stores it. Other repeat
                // values keep the positive count with passed 0.
                if (dday > 0 && anniversary.repeat == Anniversary.REPEAT_YEARLY) {
                    dday = Days.daysBetween(anniversary.date.withYear(today.getYear() + 1), today).getDays();
                    anniversary.passed = Days.daysBetween(anniversary.date, today).getDays() - 1;
                } else {
                    anniversary.passed = 0;
                }
            }
            // dday is signed: negative before the date, 0 on the day, and positive after it for
            // repeats other than yearly.
            anniversary.dday = dday;
            return anniversary;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads only the "couple" array. Each entry needs "date", "menses" and an "intercourse" object
     * with "done" and "condom". The first entry that fails stops the loop, and entries parsed
     * before it are still returned.
     */
    public static ArrayList<CalendarData> parseCalendarData(JSONObject res) {

        ArrayList<CalendarData> data = new ArrayList<>();
        try {
            JSONArray array = res.getJSONArray("couple");
            for (int i = 0; i < array.length(); i++) {
                CalendarData cd = new CalendarData();
                JSONObject cdObj = array.getJSONObject(i);
                // The day keeps its wall-clock fields in the default zone, so each entry stays on
                // the calendar day the server sent.
                cd.date = new DateTime(cdObj.getString("date"), UTC).withZoneRetainFields(DateTimeZone.getDefault());
                cd.menseExist = cdObj.getBoolean("menses");

                JSONObject intercourse = cdObj.getJSONObject("intercourse");
                cd.sexExist = intercourse.getBoolean("done");
                cd.condomUsed = intercourse.getBoolean("condom");
                data.add(cd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns null only when the object or its "response" is missing. Otherwise any exception
     * stops parsing and returns the partly filled Wish, so a Wish with only a type and title is
     * possible.
     */
    public static Wish parseFoursquareVenue(JSONObject obj) {
        Wish wish = new Wish();
        if (obj == null || obj.isNull("response")) {
            wish = null;
        } else {
            try {
                JSONObject response = obj.getJSONObject("response");
                wish.type      = Wish.WISH_TYPE_PLACE;
                JSONObject venue = response.getJSONObject("venue");
                wish.title  = venue.getString("name");
                if (!venue.isNull("photos")) {
                    if (venue.getJSONObject("photos").getInt("count") > 0) {
                        JSONArray groups2 = venue.getJSONObject("photos").getJSONArray("groups");
                        if (groups2.length() > 0) {
                            // Only the first photo of the first group is used. Each image URL is
                            // built by putting a size token between the photo's prefix and suffix:
                            // 200 wide for the thumbnail and 480 for the original.
                            JSONObject photo = groups2.getJSONObject(0).getJSONArray("items").getJSONObject(0);
                            wish.imgThumb = photo.getString("prefix") + "width200" + photo.getString("suffix");
                            wish.imgOriginal = photo.getString("prefix") + "width480" + photo.getString("suffix");
                        }
                    }
                }
                if (!venue.isNull("location")) {
                    JSONObject location = venue.getJSONObject("location");
                    wish.latitude = location.getDouble("lat");
                    wish.longitude = location.getDouble("lng");
                    // The description is "city address" when both exist and only the address when
                    // there is no city. Without an address it stays unset, even if a city is
                    // present.
                    if (!location.isNull("address")) {
                        if (!location.isNull("city")) {
                            wish.description = location.getString("city") + " " + location.getString("address");
                        } else {
                            wish.description = location.getString("address");
                        }
                    }
                }
                if (!venue.isNull("id")) {
                    // detailLink holds the venue id string, not a full link.
                    wish.detailLink = venue.getString("id");
                }
                // The rating is halved, so a score of 8.4 is stored as 4.2.
                if (!venue.isNull("rating")) {
                    //parse rating
                    wish.rating = venue.getDouble("rating") / 2.0;
                }
                // Only the first tips group is read. createdAt is in seconds and is multiplied by
                // 1000 as a long for the millisecond DateTime constructor, so the product cannot
                // overflow an int.
                if (!venue.isNull("tips")) {
                    wish.reviewList = new ArrayList<Review>();
                    JSONArray reviewArray = venue.getJSONObject("tips").getJSONArray("groups").getJSONObject(0).getJSONArray("items");
                    for (int j = 0; j < reviewArray.length(); j++) {
                        JSONObject jo = (JSONObject) reviewArray.get(j);
                        Review review = new Review();
                        review.body = jo.getString("text");
                        review.nickname = jo.getJSONObject("user").getString("firstName");
                        review.date = new DateTime(jo.getLong("createdAt") * 1000);
                        wish.reviewList.add(review);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wish;
    };

    /**
     * Returns null when the object or its "response" is missing. Venues come from the first
     * group's items and use the same photo, location and id rules as the single-venue parser, but
     * no rating or tips are read. A JSONException on any venue ends the loop and keeps the venues
     * already added.
     */
    public static ArrayList<Wish> parseFoursquareVenues(JSONObject obj) {
        ArrayList<Wish> wishlist = new ArrayList<>();
        if (obj == null || obj.isNull("response")) {
            wishlist = null;
        } else {
            try {
                JSONArray venues = obj.getJSONObject("response").getJSONArray("groups").getJSONObject(0).getJSONArray("items");
                for (int i = 0; i < venues.length(); i++) {
                    Wish wish = new Wish();
                    wish.type      = Wish.WISH_TYPE_PLACE;
                    JSONObject venue = ((JSONObject)venues.get(i)).getJSONObject("venue");
                    wish.title  = venue.getString("name");
                    if (!venue.isNull("photos")) {
                        if (venue.getJSONObject("photos").getInt("count") > 0) {
                            JSONArray groups2 = venue.getJSONObject("photos").getJSONArray("groups");
                            if (groups2.length() > 0) {
                                JSONObject photo = groups2.getJSONObject(0).getJSONArray("items").getJSONObject(0);
                                wish.imgThumb = photo.getString("prefix") + "width200" + photo.getString("suffix");
                                wish.imgOriginal = photo.getString("prefix") + "width480" + photo.getString("suffix");
                            }
                        }
                    }
                    if (!venue.isNull("location")) {
                        JSONObject location = venue.getJSONObject("location");
                        wish.latitude = location.getDouble("lat");
                        wish.longitude = location.getDouble("lng");
                        if (!location.isNull("address")) {
                            if (!location.isNull("city")) {
                                wish.description = location.getString("city") + " " + location.getString("address");
                            } else {
                                wish.description = location.getString("address");
                            }
                        }
                    }
                    if (!venue.isNull("id")) {
                        wish.detailLink = venue.getString("id");
                    }
                    wishlist.add(wish);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wishlist;
    }

    /**
     * Each <item> element becomes one Wish of the movie or shop type. Only the types "movie" and
     * "shop" are parsed, and any other type returns an empty list. An XML or I/O error returns
     * null instead of a partial list.
     */
    public static ArrayList<Wish> parseNaverResponse(String xml, String type) {
        // Logs the whole raw XML under a debug tag before parsing.
        LOG("DEBUG_SMU_SERVER_API", "parseNaverMovie=" + xml);

        // itemBegin tracks whether parsing is inside an <item>. field holds the name of the latest
        // start tag inside it, and that name decides which Wish field the next text event fills.
        boolean itemBegin = false;
        String field = null;
        ArrayList<Wish> wishlist = new ArrayList<>();
        Wish wish = new Wish();
        if (type.equals("movie")) wish.type = Wish.WISH_TYPE_MOVIE;
        else wish.type = Wish.WISH_TYPE_SHOP;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            int eventType = xpp.getEventType();
            if (type.equals("movie") || type.equals("shop")) {
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // Once inside an item, every further start tag only updates field. A
                            // nested tag named "item" is therefore treated as a field name and
                            // does not start a new Wish.
                            if (!itemBegin && xpp.getName().equals("item")) {
                                itemBegin = true;
                                wish = new Wish();
                                if (type.equals("movie")) wish.type = Wish.WISH_TYPE_MOVIE;
                                else wish.type = Wish.WISH_TYPE_SHOP;
                            } else if (itemBegin) {
                                field = xpp.getName();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            if (itemBegin && field.equals("title")) {
                                // Removes <b> markers and every bracketed part, so "<b>Foo</b>
                                // [Bar]" becomes "Foo ".
                                wish.title = xpp.getText().replaceAll("<b>", "").replaceAll("</b>", "").replaceAll("\\[(.*?)\\]", "");
                            } else if (itemBegin && field.equals("image")) {
                                wish.imgThumb = xpp.getText();
                                wish.imgOriginal = xpp.getText();
                            } else if (itemBegin && field.equals("pubDate")) {
                                // For movies, pubDate starts the description and director is
                                // appended with pipes turned into spaces. For shop items, lprice
                                // starts it with a fixed suffix and mallName is appended in
                                // parentheses. This works only when the starting field comes
                                // before the appended one within the item.
                                wish.description = xpp.getText();
                            } else if (itemBegin && field.equals("director")) {
                                wish.description += " " + xpp.getText().replaceAll("\\|", " ");
                            } else if (itemBegin && field.equals("lprice")) {
                                wish.description = xpp.getText() + "원";
                            } else if (itemBegin && field.equals("mallName")) {
                                wish.description += " (" + xpp.getText() + ")";
                            } else if (itemBegin && field.equals("link")) {
                                // The link is URL-encoded as UTF-8 before it is stored. The
                                // UnsupportedEncodingException that encode declares is an
                                // IOException, so it reaches the catch below and the result
                                // becomes null.
                                wish.detailLink = URLEncoder.encode(xpp.getText(), "UTF-8");
                            } else if (itemBegin && field.equals("userRating")) {
                                // Double.valueOf throws NumberFormatException on non-numeric text,
                                // and neither catch below handles that exception.
                                wish.rating = Double.valueOf(xpp.getText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // The Wish is added when its item closes, so it enters the list only
                            // after all of its text events have been read.
                            if (xpp.getName().equals("item")) {
                                itemBegin = false;
                                wishlist.add(wish);
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            wishlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            wishlist = null;
        }
        return wishlist;
    }

    /**
     * Items sit under ResultSet."0".Result, keyed by position strings. The loop reads keys from
     * firstResultPosition up to, but not including, totalResultsReturned, so a start of 1 with 3
     * returned reads "1" and "2". Any missing key stops the loop and keeps the items already
     * added.
     */
    public static ArrayList<Wish> parseYahooResponse(JSONObject res) {
        ArrayList<Wish> ret = new ArrayList<>();
        try {
            JSONObject jo = res.getJSONObject("ResultSet").getJSONObject("0").getJSONObject("Result");
            int end = res.getJSONObject("ResultSet").getInt("totalResultsReturned");
            int start = res.getJSONObject("ResultSet").getInt("firstResultPosition");
            for (int i = start; i < end; i++) {
                JSONObject item = jo.getJSONObject(String.valueOf(i));
                Wish wish = new Wish();
                wish.type = Wish.WISH_TYPE_SHOP;
                wish.title = item.getString("Name");
                wish.detailLink = item.getString("Url");
                wish.description = item.getString("Headline");
                wish.imgThumb = item.getJSONObject("Image").getString("Small");
                wish.imgOriginal = item.getJSONObject("Image").getString("Medium");
                ret.add(wish);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the "movies" array. Year and mpaa_rating form the description. The poster URL has
     * "_tmb" replaced by "_det" and is used for both images. The audience score is divided by
     * 10.0, so 85 becomes 8.5. A JSONException keeps the earlier movies and drops the rest.
     */
    public static ArrayList<Wish> parseRottenTomatoResponse(JSONObject res) {
        ArrayList<Wish> ret = new ArrayList<>();
        try {
            JSONArray ja = res.getJSONArray("movies");
            for (int i = 0; i < ja.length(); i++) {
                JSONObject item = ja.getJSONObject(i);
                Wish wish = new Wish();
                wish.type = Wish.WISH_TYPE_MOVIE;
                wish.title = item.getString("title");
                if (! item.isNull("year"))  wish.description = item.getString("year");
                if (! item.isNull("mpaa_rating")) wish.description += " " + item.getString("mpaa_rating");

                if (! item.isNull("posters"))
                    wish.imgThumb = wish.imgOriginal = item.getJSONObject("posters").getString("original").replace("_tmb", "_det");
                if (! item.isNull("links") && ! item.getJSONObject("links").isNull("alternate"))
                    wish.detailLink = item.getJSONObject("links").getString("alternate");
                if (! item.isNull("ratings") && ! item.getJSONObject("ratings").isNull("audience_score"))
                    wish.rating = item.getJSONObject("ratings").getInt("audience_score") / 10.0;

                ret.add(wish);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Each array element wraps the movie in an "item" object. Subtitle and description are joined
     * with a space, and the two poster keys fill the thumbnail and the original separately. A
     * JSONException keeps the earlier entries.
     */
    public static ArrayList<Wish> parseWatchaTestResponse(JSONObject res) {
        ArrayList<Wish> ret = new ArrayList<>();
        try {
            JSONArray ja = res.getJSONArray("items");
            for (int i = 0; i < ja.length(); i++) {
                JSONObject item = ja.getJSONObject(i).getJSONObject("item");
                Wish wish = new Wish();
                wish.type = Wish.WISH_TYPE_MOVIE;
                wish.title = item.getString("title");
                if (! item.isNull("subtitle")) wish.description = item.getString("subtitle");
                if (! item.isNull("description")) wish.description += " " + item.getString("description");

                if (! item.isNull("poster")) wish.imgThumb = item.getString("poster");
                if (! item.isNull("poster_huge")) wish.imgOriginal = item.getString("poster_huge");

                ret.add(wish);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The Comment is created before the first read, so a missing "id", "posted_at" or "body"
     * returns a partly filled Comment rather than null.
     */
    public static Comment parseComment(JSONObject obj) {
        Comment comment = null;

        try {
            comment = new Comment();
            comment.id = obj.getString("id");
            comment.date = new DateTime(obj.getString("posted_at"));
            comment.content = obj.getString("body");
            // When "user" is an object, nickname and picture come from it. When getJSONObject
            // throws because "user" is a plain string, the catch below supplies them from
            // AppCache.
            if (!obj.isNull("user")) {
                try {
                    JSONObject userObj = obj.getJSONObject("user");
                    comment.nickname = userObj.getString("nickname");
                    comment.profilePic = userObj.getString("profile_pic");
                } catch (JSONException e) {
                    /* user is a plain username here; take nickname and picture from the cached user or partner */
                    String username = obj.getString("user");
                    User user = AppCache.getInstance().getUser();
                    // Any username other than the cached user's own is treated as the partner's,
                    // so a comment can only show one of those two people.
                    if (!username.equals(user.username)) {
                        user = AppCache.getInstance().getPartner();
                    }
                    comment.nickname = user.nickname;
                    comment.profilePic = user.profile_pic;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * Returns null for a null response and an empty list when "comments" is missing. An element
     * that is not an object ends the loop and keeps the comments before it.
     */
    public static List<Comment> parseComments(JSONObject res) {
        if(res == null) return null;

        List<Comment> commentList = new ArrayList<>();

        try{
            JSONArray jsonArray = res.getJSONArray("comments");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Comment comment = parseComment(jsonObject);
                if (comment != null) commentList.add(comment);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return commentList;
    }

    /**
     * Unlike most list parsers here, any failure returns null rather than a partial list, so
     * callers get all notifications or none. "created_at" and "type" are required on every entry,
     * and the other keys are optional.
     */
    public static ArrayList<Notification> parseNotifications(JSONObject response) {
        if (response == null) return null;
        ArrayList<Notification> notiList = new ArrayList<>();

        try {
            JSONArray notis = response.getJSONArray("notifications");
            for(int i = 0; i < notis.length(); i++) {
                Notification noti = new Notification();
                JSONObject notiObj = notis.getJSONObject(i);
                noti.timestamp = new DateTime(notiObj.getString("created_at"));
                noti.setType(notiObj.getString("type"));
                if (!notiObj.isNull("message"))
                    noti.setMessage(notiObj.getString("type"), notiObj.getString("message"));
                if (!notiObj.isNull("image_url"))
                    noti.setImageUrl(notiObj.getString("image_url"));
                if (!notiObj.isNull("moment_id"))
                    noti.setId1(notiObj.getString("moment_id"));
                if (!notiObj.isNull("photo_id"))
                    noti.setId2(notiObj.getString("photo_id"));

                notiList.add(noti);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notiList = null;
        }
        return notiList;
    }

    /**
     * Returns null for null input. "_id", "to_phone" and from_user.phone_number are required. A
     * failure ends the loop and keeps the requests already read.
     */
    public static ArrayList<CoupleRequest> parseCoupleRequests(JSONObject res) {
        if (res == null) return null;

        ArrayList<CoupleRequest> ret = new ArrayList<>();
        try {
            JSONArray reqArray = res.getJSONArray("request_list");
            for (int i = 0; i < reqArray.length(); i++ ) {
                JSONObject jo = reqArray.getJSONObject(i);
                CoupleRequest cr = new CoupleRequest();
                cr.id = jo.getString("_id");
                cr.toPhone = jo.getString("to_phone");
                cr.fromPhone = jo.getJSONObject("from_user").getString("phone_number");
                ret.add(cr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Any exception is swallowed, so a message is returned even when it is only partly filled, for
     * example without msg or type when "message" is missing.
     */
    public static StateMessage parseMessage(JSONObject obj) {
        StateMessage sm = null;
        try {
            sm = new StateMessage();
            if (!obj.isNull("id")) sm.id = obj.getString("id");
            if (!obj.isNull("_id")) sm.id = obj.getString("_id");
            sm.dateTime = new DateTime(obj.getString("posted_at"));
            sm.msg = obj.getString("message");
            // A message starting with "&" carries a URL between the first and second "&", so
            // "&X&rest" gives "X". A URL on the sticker host is a big sticker, and any other URL
            // is a photo. Text without a leading "&" is plain.
            if (sm.msg != null && sm.msg.startsWith("&")) {
                String url = sm.msg.split("&")[1];
                if (url.contains("emoticon.sticker-host.example")) {
                    sm.type = StateMessage.TYPE_BIG_STICKER;
                } else {
                    sm.type = StateMessage.TYPE_PHOTO;
                }
                sm.extra = url;
            } else {
                sm.type = StateMessage.TYPE_PLAIN;
            }
            if (!obj.isNull("read")) sm.isRead = obj.getBoolean("read");
            if (!obj.isNull("user")) sm.senderId = obj.getString("user");
            // The current user's id comes from AppCache for every message, so the cache must hold
            // the user before messages are parsed.
            String userId = AppCache.getInstance().getUser().id;
            // who is ME only when the sender equals the cached user's id; a missing sender counts
            // as PARTNER.
            if (userId != null && userId.equals(sm.senderId)) sm.who = StateMessage.ME;
            else                       sm.who = StateMessage.PARTNER;

            // These keys override extra in order: image_url beats sticker_url, which beats
            // icon_id, which beats the URL taken from the message text.
            if (!obj.isNull("icon_id")) sm.extra = obj.getString("icon_id");
            if (!obj.isNull("sticker_url")) sm.extra = obj.getString("sticker_url");
            if (!obj.isNull("image_url")) sm.extra = obj.getString("image_url");
        } catch (Exception e) {
        }
        return sm;
    }

    /**
     * Only elements that are not objects are skipped. parseMessage does not return null on bad
     * data, so partly filled messages still enter the list.
     */
    public static ArrayList<StateMessage> parseMessages(JSONArray res, String userId) {
        ArrayList<StateMessage> ret = new ArrayList<>();

        for (int i = 0; i < res.length(); i++) {
            try {
                StateMessage sm = parseMessage(res.getJSONObject(i));
                if (sm != null) {
                    ret.add(sm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Each element becomes a WishEvent, and every key is optional. An element that is not an
     * object, or whose "event" value is not an object, throws and is skipped.
     */
    public static ArrayList<WishEvent> parseCurations(JSONArray arry) {
        ArrayList<WishEvent> list = new ArrayList<>();

        for (int i = 0; i < arry.length(); i++) {
            try {
                JSONObject item = (JSONObject) arry.get(i);
                WishEvent wish = new WishEvent();

                if (!item.isNull("id")) wish.id = item.getString("id");
                if (!item.isNull("_id")) wish.id = item.getString("_id");
                if (!item.isNull("banner_url")) wish.imgUrl = item.getString("banner_url");
                if (!item.isNull("title")) wish.title = item.getString("title");
                if (!item.isNull("description")) wish.description = item.getString("description");

                if (!item.isNull("event")) {
                    JSONObject event = item.getJSONObject("event");
                    // isEvent is set only when event.type exists and is not "none"; otherwise it
                    // keeps its default.
                    if (!event.isNull("type") && ! event.getString("type").equals("none"))  wish.isEvent = true;
                    // Start and end keep their wall-clock fields in the default zone, as the other
                    // calendar dates here do.
                    if (!event.isNull("start_date"))
                        wish.startDate = new DateTime(event.getString("start_date"), UTC).withZoneRetainFields(DateTimeZone.getDefault());
                    if (!event.isNull("end_date"))
                        wish.endDate = new DateTime(event.getString("end_date"), UTC).withZoneRetainFields(DateTimeZone.getDefault());
                    if (!event.isNull("count")) wish.count = event.getInt("count");
                    if (!event.isNull("detail_url")) wish.detailUrl = event.getString("detail_url");
                }

                list.add(wish);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Type strings are mapped as in parseMoment, with unknown strings becoming WISH_TYPE_CUSTOM.
     * "title" and "description" are required. With filterTrash true, an entry whose count is 2 or
     * less, or that has no thumbnail, is dropped: a count of 2 drops, and a count of 5 with a
     * thumbnail stays. Entries without "count" are never filtered.
     */
    public static ArrayList<Wish> parseWishlist(boolean filterTrash, JSONArray wishArray) {
        ArrayList<Wish> wishlist = new ArrayList<>();

        for (int i = 0; i < wishArray.length(); i++) {
            try {
                JSONObject wishObj = wishArray.getJSONObject(i);
                Wish wish = new Wish();

                if (!wishObj.isNull("type")) {
                    String type = wishObj.getString("type");
                    if (type != null) {
                        if (type.equals("to_go")) wish.type = Wish.WISH_TYPE_PLACE;
                        else if (type.equals("to_watch")) wish.type = Wish.WISH_TYPE_MOVIE;
                        else if (type.equals("to_shop")) wish.type = Wish.WISH_TYPE_SHOP;
                        else if (type.equals("food")) wish.type = Wish.WISH_TYPE_FOOD;
                        else if (type.equals("festival")) wish.type = Wish.WISH_TYPE_FESTIVAL;
                        else if (type.equals("trip")) wish.type = Wish.WISH_TYPE_TRAVEL;
                        else if (type.equals("arts")) wish.type = Wish.WISH_TYPE_PERFORMANCE;
                        else wish.type = Wish.WISH_TYPE_CUSTOM;
                    }
                }
                if (!wishObj.isNull("id")) wish.id = wishObj.getString("id");
                if (!wishObj.isNull("_id")) wish.id = wishObj.getString("_id");
                wish.title = wishObj.getString("title");
                wish.description = wishObj.getString("description");
                // imgOriginal prefers image_url and falls back to thumbnail_url. The imgThumb set
                // in the last branch is replaced just below, where imgThumb becomes thumbnail_url
                // or "". The empty string is what the trash filter then tests with isEmpty.
                if (!wishObj.isNull("image_url")) wish.imgOriginal = wishObj.getString("image_url");
                else if (!wishObj.isNull("thumbnail_url")) wish.imgOriginal = wishObj.getString("thumbnail_url");
                else wish.imgThumb = "";

                if (!wishObj.isNull("thumbnail_url")) wish.imgThumb = wishObj.getString("thumbnail_url");
                else wish.imgThumb = "";

                if (!wishObj.isNull("done")) wish.isDone = wishObj.getBoolean("done");
                if (!wishObj.isNull("detail_url")) wish.detailLink = wishObj.getString("detail_url");

                // Both timestamps are parsed with their own offsets. Unlike parseMoment, absent
                // ones become null rather than the current time.
                if (!wishObj.isNull("posted_at")) wish.date =  new DateTime(wishObj.getString("posted_at"));
                else wish.date = null;
                if (!wishObj.isNull("done_at")) wish.dateDone =  new DateTime(wishObj.getString("done_at"));
                else wish.dateDone = null;

                if (!wishObj.isNull("count")) {
                    wish.count = wishObj.getInt("count");
                    // except useless things.
                    if (filterTrash && (wish.count <= 2 || wish.imgThumb == null || wish.imgThumb.isEmpty())) {
                        continue;  // skip this useless items
                    }
                }

                if (!wishObj.isNull("banner_url")) wish.imgBanner = wishObj.getString("banner_url");

                wishlist.add(wish);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wishlist;
    }

    /**
     * Reads the "local" array. Each entry gives a summary, a holiday flag, and a month and day
     * with an optional year. Its start and end are set to 23:59 of that day. A JSONException ends
     * the loop and keeps the entries already added.
     */
    public static ArrayList<Schedule> parseHolidays(JSONObject res) {
        ArrayList<Schedule> ret = new ArrayList<>();
        DateTime today = new DateTime();
        try {
            JSONArray arr = res.getJSONArray("local");
            for(int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.getJSONObject(i);
                Schedule ho = new Schedule();
                JSONObject date = jo.getJSONObject("date");
                int year = 0;
                // year stays 0 when absent, and that 0 is what marks a date repeating every year.
                if (!date.isNull("year")) year = date.getInt("year");
                int month = date.getInt("month");
                int day = date.getInt("day");

                ho.type = Schedule.TYPE_HOLIDAY;
                ho.title = jo.getString("summary");
                // Entries that are not holidays become sub-holidays and are typed 0 instead of TYPE_HOLIDAY.
                if (jo.getBoolean("holiday")) ho.isHoliday = true;
                else {
                    ho.isSubHoliday = true;
                    ho.type = 0;
                }

                if (year == 0) {
                    // if yearly repeat
                    ho.dateFrom = new DateTime().withMonthOfYear(month).withDayOfMonth(day).withHourOfDay(23).withMinuteOfHour(59)
                            .withZoneRetainFields(DateTimeZone.getDefault());
                    ho.dateTo = new DateTime().withMonthOfYear(month).withDayOfMonth(day).withHourOfDay(23).withMinuteOfHour(59)
                            .withZoneRetainFields(DateTimeZone.getDefault());

                    // this year's date if still ahead, next year's if within three months
                    if (today.isBefore(ho.dateFrom)) {
                        ret.add(ho);
                    }
                    // With today in November, a yearly holiday in early January has already passed
                    // this year, but next year's date falls before February, so it is added with
                    // next year's date. One in June is skipped until it is ahead again.
                    if (ho.dateFrom.plusYears(1).isBefore(today.plusMonths(3))) {
                        ho.dateFrom = ho.dateFrom.plusYears(1);
                        ho.dateTo = ho.dateTo.plusYears(1);
                        ret.add(ho);
                    }
                } else {
                    // A dated entry is kept only when it is still ahead and either in the current
                    // year or less than three months away. In November, an entry for next January
                    // is kept but one for next April is not.
                    ho.dateFrom = new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(day).withHourOfDay(23).withMinuteOfHour(59)
                            .withZoneRetainFields(DateTimeZone.getDefault());
                    ho.dateTo = new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(day).withHourOfDay(23).withMinuteOfHour(59)
                            .withZoneRetainFields(DateTimeZone.getDefault());

                    // upcoming dates in this year or within the next three months
                    if (today.isBefore(ho.dateFrom) && (year == today.getYear() || ho.dateFrom.isBefore(today.plusMonths(3)))) {
                        ret.add(ho);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Titles are objects keyed by language code. The device's language is tried first, then "en".
     * When neither exists, the element is skipped, as is one without "_id". The other keys are
     * checked with has and are optional.
     */
    public static List<StickerItem> parseShopSticker(JSONArray emoticons) {
        List<StickerItem> ret = new ArrayList<StickerItem>();

        for(int i = 0; i < emoticons.length(); i++) {
            try {
                JSONObject jo = emoticons.getJSONObject(i);
                StickerItem si = new StickerItem();

                JSONObject lang = jo.getJSONObject("title");
                try {
                    si.title = lang.getString(Locale.getDefault().getLanguage());
                } catch (Exception e) {
                    si.title = lang.getString("en");
                }

                si.id = jo.getString("_id");
                if (jo.has("thumb_icon_url")) si.iconUrl = jo.getString("thumb_icon_url");
                if (jo.has("preview_icon_url")) si.previewUrl = jo.getString("preview_icon_url");
                if (jo.has("designer")) {
                    try {
                        si.designer = jo.getJSONObject("designer").getString(Locale.getDefault().getLanguage());
                    } catch (Exception e) {
                        // When the designer has neither the device language nor "en", this
                        // getString throws JSONException. The outer catch then drops the whole
                        // sticker, not just the designer.
                        si.designer = jo.getJSONObject("designer").getString("en");
                    }
                }
                if (jo.has("purchased")) si.isPurchased = jo.getBoolean("purchased");
                if (jo.has("gifted")) si.isGifted = jo.getBoolean("gifted");
                if (jo.has("free")) si.isFree = jo.getBoolean("free");
                if (jo.has("icon_count")) si.count = jo.getInt("icon_count");

                ret.add(si);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * "_id" is required, and the other keys are optional. cover_urls are copied into a new list in
     * array order. posted_at is null when absent. A failure skips only that element.
     */
    public static List<Quest> parseQuestList(JSONArray quests) {
        List<Quest> list = new ArrayList<>();

        for (int i = 0; i < quests.length(); i++) {
            try {
                JSONObject jo = quests.getJSONObject(i);
                Quest quest = new Quest();

                quest.id = jo.getString("_id");
                if (jo.has("type")) quest.type = jo.getString("type");
                if (jo.has("banner_url")) quest.banner_url = jo.getString("banner_url");
                if (jo.has("cover_urls")) {
                    JSONArray jsonArray = jo.getJSONArray("cover_urls");
                    List<String> coverUrls = new ArrayList<>();
                    for(int j = 0; j < jsonArray.length(); j++){
                        coverUrls.add(jsonArray.getString(j));
                    }
                    quest.cover_urls = coverUrls;
                }
                if (jo.has("posted_at")) quest.posted_at = new DateTime(jo.getString("posted_at"));
                else quest.posted_at = null;

                list.add(quest);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Builds a name-to-value map from "keys". An entry lacking either key is skipped, and a
     * repeated name keeps the last value. A missing array or a null response is caught by the
     * outer catch and gives an empty map rather than null.
     */
    public static Map<String, String> parseApiKeyMap(JSONObject response) {
        Map<String, String> keyMap = new HashMap<>();
        try {
            JSONArray keyArray = response.getJSONArray("keys");
            for (int i = 0; i < keyArray.length(); i++) {
                try {
                    JSONObject entry = keyArray.getJSONObject(i);
                    String key = entry.getString("name");
                    String value = entry.getString("value");
                    keyMap.put(key, value);
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return keyMap;
    }

    /**
     * Never returns null: the three parts are always set, and a missing key leaves that metric at
     * its zero default. The metrics are int arrays under "result".snapshot1/2/3 with the field
     * names; snapshot3 also holds wish_recommended (wish list) and photos ({id, image_url}).
     */
    public static ReportSnapshot parseReportSnapshot(JSONObject res) {
        ReportSnapshot snapshot = new ReportSnapshot();
        snapshot.snapshot1 = new ReportSnapshot1();
        snapshot.snapshot2 = new ReportSnapshot2();
        snapshot.snapshot3 = new ReportSnapshot3();
        // optJSONObject gives null for a missing or non-object "result". That ends parsing and
        // returns the snapshot with every metric at zero.
        JSONObject result = res == null ? null : res.optJSONObject("result");
        if (result == null) return snapshot;

        // Each snapshot part is optional; a missing part keeps its arrays at zero while the other
        // parts are still read.
        JSONObject s1 = result.optJSONObject("snapshot1");
        if (s1 != null) {
            // readInts writes into the arrays the ReportSnapshot1 already holds, so those array
            // lengths set how many values are kept.
            readInts(s1, "dating_period", snapshot.snapshot1.dating_period);
            readInts(s1, "using_period", snapshot.snapshot1.using_period);
            readInts(s1, "monthly_chat", snapshot.snapshot1.monthly_chat);
            readInts(s1, "monthly_chat_sticker", snapshot.snapshot1.monthly_chat_sticker);
        }
        JSONObject s2 = result.optJSONObject("snapshot2");
        if (s2 != null) {
            ReportSnapshot2 r2 = snapshot.snapshot2;
            readInts(s2, "session_count", r2.session_count);
            readInts(s2, "call_time", r2.call_time);
            readInts(s2, "first_call", r2.first_call);
            readInts(s2, "chat_sticker_count", r2.chat_sticker_count);
            readInts(s2, "chat_count", r2.chat_count);
            readInts(s2, "chat_str_count", r2.chat_str_count);
            readInts(s2, "avg_chat_response", r2.avg_chat_response);
            readInts(s2, "first_chat", r2.first_chat);
            readInts(s2, "story_count", r2.story_count);
            readInts(s2, "photo_count", r2.photo_count);
            readInts(s2, "comment_count", r2.comment_count);
            readInts(s2, "loveletter_count", r2.loveletter_count);
            readInts(s2, "schedule_count", r2.schedule_count);
            readInts(s2, "total_count", r2.total_count);
        }
        JSONObject s3 = result.optJSONObject("snapshot3");
        if (s3 != null) {
            ReportSnapshot3 r3 = snapshot.snapshot3;
            readInts(s3, "hourly_chat_me", r3.hourly_chat_me);
            readInts(s3, "hourly_chat_you", r3.hourly_chat_you);
            readInts(s3, "daily_chat_me", r3.daily_chat_me);
            readInts(s3, "daily_chat_you", r3.daily_chat_you);
            JSONArray wishes = s3.optJSONArray("wish_recommended");
            // filterTrash false keeps every recommended wish, with no count or thumbnail check.
            if (wishes != null) r3.wish_recommended = parseWishlist(false, wishes);
            JSONArray photos = s3.optJSONArray("photos");
            for (int i = 0; photos != null && i < photos.length(); i++) {
                JSONObject jo = photos.optJSONObject(i);
                // Photos that are not objects or that have no id are skipped, and image_url is
                // optional, so r3.photos can be shorter than the array.
                if (jo == null || jo.isNull("id")) continue;
                Photo photo = new Photo();
                photo.id = jo.optString("id");
                if (!jo.isNull("image_url")) photo.url = jo.optString("image_url");
                r3.photos.add(photo);
            }
        }
        return snapshot;
    }

    // Copies as many values as both the JSON array and the target hold; the rest stay 0.
    private static void readInts(JSONObject obj, String key, int[] target) {
        // optJSONArray gives null for a missing or non-array value, which leaves the target
        // untouched.
        JSONArray arr = obj.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length() && i < target.length; i++) {
            // optInt gives 0 for an element that is not a number, so [3, "x", 5] copied into a
            // target of length 2 gives {3, 0}.
            target[i] = arr.optInt(i);
        }
    }
}
