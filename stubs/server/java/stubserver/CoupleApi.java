package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubserver.Store.o;

/**
 * What a couple writes and reads together: chat with read marks (also published over MQTT), moments
 * with photos and comments, pokes, notifications, love letters and hearts, schedules, calendar data,
 * anniversaries, and the catalogue calls (state icons, stickers and the sticker shop, holidays,
 * quests, the event popup), feedback and the couple report.
 */
class CoupleApi {
    private final Store s;
    private final Broker broker;
    private final WishApi wishes;

    CoupleApi(Store s, Broker broker, WishApi wishes) {
        this.s = s;
        this.broker = broker;
        this.wishes = wishes;
    }

    Object handle(Req r) {
        Object out = chat(r);
        if (out == null) out = moments(r);
        if (out == null) out = letters(r);
        if (out == null) out = calendar(r);
        if (out == null) out = catalogue(r);
        if (out == null) out = report(r);
        return out;
    }

    // ---- chat ----

    private Object chat(Req r) {
        if (r.is("GET", "state-message/*/more")) {
            Store.User u = s.auth(r);
            List<Store.Msg> msgs = s.needCouple(u).msgs;
            int end = msgs.size();
            for (int i = 0; i < msgs.size(); i++) if (msgs.get(i).id.equals(r.arg(0))) end = i;
            int limit = Math.max(0, r.i("limit", 20));
            JSONArray out = new JSONArray();
            for (int i = end - 1; i >= Math.max(0, end - limit); i--) out.put(msgJson(msgs.get(i)));
            return o("couple", out, "user", o("_id", u.id, "id", u.id));
        }
        if (r.is("PUT", "state-message")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            Store.Msg m = new Store.Msg();
            m.id = s.newId();
            m.user = u.id;
            // An icon-only message carries no text; it is kept as "".
            m.message = r.p("message", "");
            m.iconId = r.p("icon_id");
            m.postedAt = Store.now();
            c.msgs.add(m);
            String partnerId = c.other(u.id);
            broker.publish("couplete/couple/" + partnerId + "/message", msgJson(m).toString());
            s.notify(s.users.get(partnerId), "state_message", m.message, null, null, null);
            return msgJson(m);
        }
        if (r.is("PUT", "state-message/read")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            int n = 0;
            for (Store.Msg m : c.msgs) {
                if (!m.user.equals(u.id) && !m.read) {
                    m.read = true;
                    n++;
                }
            }
            broker.publish("couplete/couple/" + c.other(u.id) + "/read", o("user", u.id, "read_at", Store.iso(Store.now())).toString());
            return o("result", n);
        }
        if (r.is("PUT", "nudge")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            return o("result", o("to", c.other(u.id), "at", Store.iso(Store.now())));
        }
        if (r.is("GET", "notification")) {
            Store.User u = s.auth(r);
            JSONArray out = new JSONArray();
            for (Store.Note n : u.notes.subList(0, Math.min(50, u.notes.size()))) {
                out.put(o("created_at", Store.iso(n.createdAt), "type", n.type, "message", n.message, "image_url", n.imageUrl,
                        "moment_id", n.momentId, "photo_id", n.photoId));
            }
            return o("notifications", out);
        }
        return null;
    }

    static JSONObject msgJson(Store.Msg m) {
        return o("id", m.id, "posted_at", Store.iso(m.postedAt), "message", m.message, "read", m.read, "user", m.user, "icon_id", m.iconId);
    }

    // ---- moments, photos, comments ----

    private Object moments(Req r) {
        if (r.is("GET", "moment")) {
            Store.Couple c = s.needCouple(s.auth(r));
            String date = r.p("date", "9999-12-31");
            List<Store.Moment> list = new ArrayList<>();
            for (Store.Moment m : c.moments) if (m.date.compareTo(date) <= 0) list.add(m);
            list.sort(Comparator.comparing((Store.Moment m) -> m.date).thenComparingLong(m -> m.postedAt).reversed());
            int limit = r.i("limit", list.size());
            int from = Math.max(0, r.i("page", 0)) * limit;
            JSONArray out = new JSONArray();
            for (int i = from; i < Math.min(list.size(), from + limit); i++) out.put(momentJson(list.get(i)));
            return o("couple", out, "total_count", c.moments.size());
        }
        if (r.is("PUT", "moment")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            Store.Moment m = new Store.Moment();
            m.id = s.newId();
            m.owner = u.id;
            m.postedAt = Store.now();
            m.title = r.p("title", "");
            m.date = r.p("date", Store.today());
            setMoment(m, r, u);
            c.moments.add(m);
            s.notify(s.users.get(c.other(u.id)), "moment_add", m.title,
                    m.photos.isEmpty() ? null : encode(m.photos.get(0).url), m.id, null);
            return momentJson(m);
        }
        if (r.is("PUT", "moment/*")) {
            Store.User u = s.auth(r);
            Store.Moment m = moment(s.needCouple(u), r.arg(0));
            if (r.has("title")) m.title = r.p("title");
            if (r.has("date")) m.date = r.p("date");
            setMoment(m, r, u);
            return o("result", momentJson(m));
        }
        if (r.is("DELETE", "moment/*")) {
            Store.Couple c = s.needCouple(s.auth(r));
            Store.Moment m = moment(c, r.arg(0));
            c.moments.remove(m);
            return momentJson(m);
        }
        if (r.is("PUT", "moment/*/photo")) {
            Store.User u = s.auth(r);
            Store.Moment m = moment(s.needCouple(u), r.arg(0));
            m.photos.add(photo(r.need("photo"), u));
            return o("result", momentJson(m));
        }
        if (r.is("DELETE", "moment/*/photo/*")) {
            Store.Moment m = moment(s.needCouple(s.auth(r)), r.arg(0));
            Store.Photo p = photo(m, r.arg(1));
            m.photos.remove(p);
            return o("result", momentJson(m));
        }
        if (r.is("GET", "moment/*/comments")) {
            return o("comments", commentsJson(moment(s.needCouple(s.auth(r)), r.arg(0)).comments));
        }
        if (r.is("GET", "photo/*/comments")) {
            Store.Couple c = s.needCouple(s.auth(r));
            return o("comments", commentsJson(photo(momentOfPhoto(c, r.arg(0)), r.arg(0)).comments));
        }
        if (r.is("PUT", "moment/*/comment") || r.is("PUT", "photo/*/comment")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            boolean ofPhoto = r.seg[0].equals("photo");
            Store.Moment m = ofPhoto ? momentOfPhoto(c, r.arg(0)) : moment(c, r.arg(0));
            Store.Photo p = ofPhoto ? photo(m, r.arg(0)) : null;
            Store.Comment cm = new Store.Comment();
            cm.id = s.newId();
            cm.user = u.id;
            cm.body = r.need("comment");
            cm.postedAt = Store.now();
            (p != null ? p.comments : m.comments).add(cm);
            String image = p != null ? p.url : m.photos.isEmpty() ? null : m.photos.get(0).url;
            s.notify(s.users.get(c.other(u.id)), ofPhoto ? "photo_comment_add" : "moment_comment_add", cm.body, encode(image),
                    m.id, p == null ? null : p.id);
            return commentJson(cm);
        }
        if (r.is("DELETE", "moment/*/comment/*") || r.is("DELETE", "photo/*/comment/*")) {
            Store.Couple c = s.needCouple(s.auth(r));
            List<Store.Comment> list = r.seg[0].equals("photo") ? photo(momentOfPhoto(c, r.arg(0)), r.arg(0)).comments
                    : moment(c, r.arg(0)).comments;
            for (Store.Comment cm : list) {
                if (cm.id.equals(r.arg(1))) {
                    list.remove(cm);
                    return o("result", commentJson(cm));
                }
            }
            throw new StubServer.ApiError("NotFoundError", 404, "no comment " + r.arg(1));
        }
        return null;
    }

    private void setMoment(Store.Moment m, Req r, Store.User u) {
        if (r.has("description")) m.description = r.p("description");
        if (r.has("type")) m.type = r.p("type");
        if (r.has("thumbnail_url")) m.thumb = r.p("thumbnail_url");
        if (r.has("photos")) {
            // Photos keep their ids (and comments) when their url is sent again.
            List<Store.Photo> photos = new ArrayList<>();
            for (String url : r.p("photos").split(",")) {
                if (url.isEmpty()) continue;
                Store.Photo keep = null;
                for (Store.Photo p : m.photos) if (p.url.equals(url) && !photos.contains(p)) keep = p;
                photos.add(keep != null ? keep : photo(url, u));
            }
            m.photos.clear();
            m.photos.addAll(photos);
        }
    }

    private Store.Photo photo(String url, Store.User u) {
        Store.Photo p = new Store.Photo();
        p.id = s.newId();
        p.url = url;
        p.owner = u.id;
        p.postedAt = Store.now();
        return p;
    }

    private static Store.Moment moment(Store.Couple c, String id) {
        for (Store.Moment m : c.moments) if (m.id.equals(id)) return m;
        throw new StubServer.ApiError("NotFoundError", 404, "no moment " + id);
    }

    private static Store.Moment momentOfPhoto(Store.Couple c, String photoId) {
        for (Store.Moment m : c.moments) for (Store.Photo p : m.photos) if (p.id.equals(photoId)) return m;
        throw new StubServer.ApiError("NotFoundError", 404, "no photo " + photoId);
    }

    private static Store.Photo photo(Store.Moment m, String id) {
        for (Store.Photo p : m.photos) if (p.id.equals(id)) return p;
        throw new StubServer.ApiError("NotFoundError", 404, "no photo " + id);
    }

    private JSONObject momentJson(Store.Moment m) {
        JSONArray photos = new JSONArray();
        for (Store.Photo p : m.photos) photos.put(o("id", p.id, "image_url", p.url, "comment_count", p.comments.size()));
        return o("id", m.id, "owner", m.owner, "title", m.title, "description", m.description, "date", m.date,
                "posted_at", Store.iso(m.postedAt), "comment_count", m.comments.size(), "photo_count", m.photos.size(),
                "photos", photos, "meta", o("type", m.type == null ? "to_etc" : m.type, "thumbnail_url", m.thumb));
    }

    private JSONArray commentsJson(List<Store.Comment> list) {
        JSONArray out = new JSONArray();
        for (Store.Comment cm : list) out.put(commentJson(cm));
        return out;
    }

    /** "user" is the writer's username; the app takes nickname and picture from its own user or partner. */
    private JSONObject commentJson(Store.Comment cm) {
        Store.User w = s.users.get(cm.user);
        return o("id", cm.id, "posted_at", Store.iso(cm.postedAt), "body", cm.body, "user", w == null ? null : w.username);
    }

    // ---- love letters ----

    private Object letters(Req r) {
        if (r.is("PUT", "loveletter")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            Store.Letter l = new Store.Letter();
            l.cost = Math.max(0, r.i("heart_cost", 0));
            if (l.cost > u.heartCount) throw new StubServer.ApiError("NotEnoughHeartError", 402, "not enough hearts");
            u.heartCount -= l.cost;
            l.id = s.newId();
            l.from = u.id;
            l.to = c.other(u.id);
            l.body = r.p("body", "");
            l.type = r.p("type", "none");
            l.count = r.i("count", 0);
            l.hour = r.i("hour", 0);
            l.icon = r.p("state_icon");
            l.postedAt = Store.now();
            c.letters.add(l);
            s.notify(s.users.get(l.to), "loveletter_add", null, null, null, null);
            JSONObject out = letterJson(l);
            Store.put(out, "heart_count", u.heartCount);
            return out;
        }
        if (r.is("GET", "loveletter")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            long before = r.has("date") ? LocalDate.parse(r.p("date")).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli() : Long.MAX_VALUE;
            String hits = r.p("hits");
            JSONArray sent = new JSONArray(), received = new JSONArray();
            for (int i = c.letters.size() - 1; i >= 0; i--) {
                Store.Letter l = c.letters.get(i);
                if (l.postedAt >= before || (hits != null && (hits.equals("0") ? l.hits != 0 : l.hits == 0))) continue;
                (l.from.equals(u.id) ? sent : received).put(letterJson(l));
            }
            return o("user", sent, "partner", received);
        }
        if (r.is("GET", "loveletter/*")) {
            Store.User u = s.auth(r);
            Store.Letter l = letter(s.needCouple(u), r.arg(0));
            if (l.to.equals(u.id)) l.hits++;
            JSONObject out = letterJson(l);
            Store.put(out, "body", l.body);
            return out;
        }
        if (r.is("DELETE", "loveletter/*")) {
            Store.Couple c = s.needCouple(s.auth(r));
            Store.Letter l = letter(c, r.arg(0));
            c.letters.remove(l);
            return o("result", letterJson(l));
        }
        return null;
    }

    private static Store.Letter letter(Store.Couple c, String id) {
        for (Store.Letter l : c.letters) if (l.id.equals(id)) return l;
        throw new StubServer.ApiError("NotFoundError", 404, "no letter " + id);
    }

    private static JSONObject letterJson(Store.Letter l) {
        return o("id", l.id, "user", l.from, "posted_at", Store.iso(l.postedAt), "state_icon", l.icon,
                "lock", o("type", l.type, "count", l.count, "hour", l.hour), "hits", l.hits, "heart_cost", l.cost);
    }

    // ---- schedules, calendar data, anniversaries, holidays ----

    private Object calendar(Req r) {
        if (r.is("GET", "schedule")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            String from = r.p("start_date", "0000-01-01"), to = r.p("end_date", "9999-12-31");
            JSONArray mine = new JSONArray(), partner = new JSONArray(), couple = new JSONArray();
            for (Store.Sched sc : c.scheds) {
                if (day(sc.start).compareTo(to) > 0 || day(sc.end).compareTo(from) < 0) continue;
                (sc.kind.equals("couple") ? couple : sc.owner.equals(u.id) ? mine : partner).put(schedJson(sc));
            }
            return o("user", mine, "partner", partner, "couple", couple);
        }
        if (r.is("PUT", "schedule")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            Store.Sched sc = new Store.Sched();
            sc.id = s.newId();
            sc.owner = u.id;
            sc.postedAt = Store.now();
            sc.kind = "couple";
            sc.title = r.need("title");
            sc.start = r.need("start_date");
            sc.end = r.p("end_date", sc.start);
            setSched(sc, r);
            c.scheds.add(sc);
            s.notify(s.users.get(c.other(u.id)), "schedule_add", sc.title, null, null, null);
            return o("result", schedJson(sc));
        }
        if (r.is("PUT", "schedule/*")) {
            Store.Sched sc = sched(s.needCouple(s.auth(r)), r.arg(0));
            if (r.has("title")) sc.title = r.p("title");
            if (r.has("start_date")) sc.start = r.p("start_date");
            if (r.has("end_date")) sc.end = r.p("end_date");
            setSched(sc, r);
            return o("result", schedJson(sc));
        }
        if (r.is("DELETE", "schedule/*")) {
            Store.Couple c = s.needCouple(s.auth(r));
            Store.Sched sc = sched(c, r.arg(0));
            c.scheds.remove(sc);
            return o("result", schedJson(sc));
        }
        if (r.is("GET", "calendar")) {
            Store.Couple c = s.needCouple(s.auth(r));
            JSONArray out = new JSONArray();
            for (Store.Cal cd : c.cal.subMap(r.p("start_date", "0000-01-01"), true, r.p("end_date", "9999-12-31"), true).values()) {
                out.put(calJson(cd));
            }
            return o("couple", out);
        }
        if (r.is("PUT", "calendar")) {
            Store.Couple c = s.needCouple(s.auth(r));
            String date = day(r.need("date"));
            Store.Cal cd = c.cal.get(date);
            if (cd == null) {
                cd = new Store.Cal();
                cd.date = date;
                c.cal.put(date, cd);
            }
            if (r.has("menses")) cd.menses = "true".equals(r.p("menses"));
            if (r.has("done")) cd.done = "true".equals(r.p("done"));
            if (r.has("condom")) cd.condom = "true".equals(r.p("condom"));
            return o("result", calJson(cd));
        }
        if (r.is("GET", "event")) {
            Store.Couple c = s.needCouple(s.auth(r));
            JSONArray out = new JSONArray();
            for (Store.Event e : c.events) out.put(eventJson(e));
            return o("couple", out);
        }
        if (r.is("PUT", "event")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            Store.Event e = new Store.Event();
            e.id = s.newId();
            e.owner = u.id;
            e.title = r.need("title");
            e.date = day(r.need("date"));
            e.description = r.p("description", "");
            e.dDay = r.p("d_day", "false");
            e.repeat = r.p("repeat", "none");
            c.events.add(e);
            return eventJson(e);
        }
        if (r.is("DELETE", "event/*")) {
            Store.Couple c = s.needCouple(s.auth(r));
            for (Store.Event e : c.events) {
                if (e.id.equals(r.arg(0))) {
                    c.events.remove(e);
                    return o("result", eventJson(e));
                }
            }
            throw new StubServer.ApiError("NotFoundError", 404, "no event " + r.arg(0));
        }
        if (r.is("GET", "celebration/*")) {
            s.auth(r);
            JSONArray days = s.data.optJSONObject("holidays").optJSONArray(r.arg(0));
            return o("local", days == null ? new JSONArray() : days);
        }
        return null;
    }

    private static void setSched(Store.Sched sc, Req r) {
        if (r.has("description")) sc.description = r.p("description");
        if (r.has("alarm")) sc.alarm = r.p("alarm");
        if (r.has("repeat_period")) sc.repeat = r.p("repeat_period");
        if (r.has("type")) sc.kind = r.p("type").equals("user") ? "user" : "couple";
    }

    private static Store.Sched sched(Store.Couple c, String id) {
        for (Store.Sched sc : c.scheds) if (sc.id.equals(id)) return sc;
        throw new StubServer.ApiError("NotFoundError", 404, "no schedule " + id);
    }

    private static JSONObject schedJson(Store.Sched sc) {
        return o("id", sc.id, "owner", sc.owner, "type", sc.kind, "title", sc.title, "description", sc.description == null ? "" : sc.description,
                "start_date", sc.start, "end_date", sc.end, "alarm", sc.alarm, "repeat_period", sc.repeat);
    }

    private static JSONObject calJson(Store.Cal cd) {
        return o("date", cd.date, "menses", cd.menses, "intercourse", o("done", cd.done, "condom", cd.condom));
    }

    private static JSONObject eventJson(Store.Event e) {
        return o("id", e.id, "owner", e.owner, "title", e.title, "date", e.date, "repeat", e.repeat, "d_day", e.dDay,
                "description", e.description);
    }

    /** The UTC day of an ISO date or date-time. */
    private static String day(String s) {
        if (s.length() <= 10) return s;
        try {
            return OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.of("UTC")).toLocalDate().toString();
        } catch (RuntimeException e) {
            return s.substring(0, 10);
        }
    }

    // ---- catalogue: state icons, stickers and the shop, quests, popup, feedback ----

    private Object catalogue(Req r) {
        if (r.is("GET", "state-icon")) {
            s.auth(r);
            String lang = r.p("local", "en");
            JSONArray out = new JSONArray();
            for (JSONObject icon : Store.list(s.data.optJSONObject("state_icons").optJSONArray(r.p("type", "old")))) {
                out.put(o("id", icon.optString("id"), "idx", icon.optInt("idx"),
                        "description", Store.lang(icon.optJSONObject("description"), lang),
                        "image_url", s.data.optString("state_icon_base") + "/" + icon.optString("id") + ".png"));
            }
            return o("state-icon", out);
        }
        if (r.is("GET", "items/emoticons")) {
            Store.User u = s.auth(r);
            JSONArray out = new JSONArray();
            for (JSONObject pack : Store.list(s.data.optJSONArray("stickers"))) {
                String id = pack.optString("id");
                if (pack.optBoolean("free") || u.stickers.contains(id)) {
                    out.put(o("_id", id, "normal_button_url", stickerUrl(id, "button"), "pressed_button_url", stickerUrl(id, "button_pressed")));
                }
            }
            return o("emoticons", out);
        }
        if (r.is("GET", "items/emoticons/emoticon/*")) {
            s.auth(r);
            JSONObject pack = pack(r.arg(0));
            JSONArray icons = new JSONArray();
            for (int i = 1; i <= pack.optInt("icon_count"); i++) icons.put(o("image_url", stickerUrl(pack.optString("id"), String.valueOf(i))));
            return o("_id", pack.optString("id"), "icons", icons);
        }
        if (r.is("GET", "shop/list")) {
            Store.User u = s.auth(r);
            JSONArray out = new JSONArray();
            for (JSONObject pack : Store.list(s.data.optJSONArray("stickers"))) out.put(shopJson(pack, u));
            return o("emoticons", out);
        }
        if (r.is("PUT", "shop")) {
            Store.User u = s.auth(r);
            JSONObject pack = pack(r.need("id"));
            String id = pack.optString("id");
            boolean gift = "gift".equals(r.p("purchase_type"));
            Store.User to = gift ? s.users.get(s.needCouple(u).other(u.id)) : u;
            if (pack.optBoolean("free") || to.stickers.contains(id)) {
                throw new StubServer.ApiError("AlreadyPurchasedError", 409, "already owned");
            }
            int price = pack.optInt("heart_cost");
            if (price > u.heartCount) throw new StubServer.ApiError("NotEnoughHeartError", 402, "not enough hearts");
            u.heartCount -= price;
            to.stickers.add(id);
            if (gift) to.giftedStickers.add(id);
            return o("heart_count", u.heartCount, "emoticon", shopJson(pack, u));
        }
        if (r.is("GET", "quests")) {
            s.auth(r);
            String lang = r.p("local");
            JSONArray out = new JSONArray();
            for (JSONObject q : Store.list(s.data.optJSONArray("quests"))) {
                JSONArray locals = q.optJSONArray("locals");
                if (lang != null && locals != null && !locals.toString().contains("\"" + lang + "\"")) continue;
                out.put(o("_id", q.optString("id"), "type", q.optString("type"), "banner_url", q.optString("banner_url", null),
                        "cover_urls", q.optJSONArray("cover_urls"), "goal", q.optInt("goal", 1), "reward", q.optInt("reward"),
                        "posted_at", q.optString("posted_at", null)));
            }
            return o("results", out);
        }
        if (r.is("PUT", "quest/*")) {
            Store.User u = s.auth(r);
            for (JSONObject q : Store.list(s.data.optJSONArray("quests"))) {
                if (!q.optString("id").equals(r.arg(0))) continue;
                String type = q.optString("type");
                int count = (u.quests.containsKey(type) ? u.quests.get(type) : 0) + 1;
                u.quests.put(type, count);
                // The reward is given once, when the count reaches the quest's goal.
                if (count == q.optInt("goal", 1)) u.heartCount += q.optInt("reward");
                return o("count", count, "heart_count", u.heartCount);
            }
            throw new StubServer.ApiError("NotFoundError", 404, "no quest " + r.arg(0));
        }
        if (r.is("GET", "popup")) {
            s.auth(r);
            JSONObject p = s.data.optJSONObject("popup");
            String today = Store.today();
            boolean view = today.compareTo(p.optString("start_date", "0000")) >= 0 && today.compareTo(p.optString("end_date", "9999")) <= 0;
            return o("result", o("button_popup", o("description", p.optString("description"), "detail_url", p.optString("detail_url"),
                    "icon_url", p.optString("icon_url", null), "version", p.optString("version", null), "view", view)));
        }
        if (r.is("GET", "notification/push")) {
            s.auth(r);
            String lang = r.p("local", "en");
            String now = Store.iso(Store.now());
            JSONArray out = new JSONArray();
            for (JSONObject n : Store.list(s.data.optJSONArray("push_notices"))) {
                if (now.compareTo(n.optString("show_at")) < 0 || now.compareTo(n.optString("expired_at")) > 0) continue;
                out.put(o("id", n.optString("id"), "title", Store.lang(n.optJSONObject("title"), lang),
                        "description", Store.lang(n.optJSONObject("description"), lang), "icon_url", n.optString("icon_url", null),
                        "banner_url", n.optString("banner_url", null), "landing_url", n.optString("landing_url", null),
                        "show_at", n.optString("show_at"), "expired_at", n.optString("expired_at")));
            }
            return o("notifications", out);
        }
        if (r.is("PUT", "feedback")) {
            JSONObject fb = new JSONObject();
            for (String k : r.params.keySet()) Store.put(fb, k, r.p(k));
            Store.put(fb, "received_at", Store.iso(Store.now()));
            s.feedback.add(fb);
            return o("result", o("id", s.feedback.size()));
        }
        if (r.is("GET", "feedback")) {
            // Not called by the app: reads back what was sent from an address (for tests).
            JSONArray out = new JSONArray();
            for (JSONObject fb : s.feedback) if (r.p("email", "").equals(fb.optString("email"))) out.put(fb);
            return o("feedback", out);
        }
        if (r.is("POST", "enroll/event/*")) {
            Integer n = s.enrollEvents.get(r.arg(0));
            s.enrollEvents.put(r.arg(0), n == null ? 1 : n + 1);
            return o("result", o("keyword", r.arg(0), "count", s.enrollEvents.get(r.arg(0))));
        }
        return null;
    }

    private JSONObject pack(String id) {
        for (JSONObject pack : Store.list(s.data.optJSONArray("stickers"))) if (pack.optString("id").equals(id)) return pack;
        throw new StubServer.ApiError("NotFoundError", 404, "no sticker pack " + id);
    }

    private JSONObject shopJson(JSONObject pack, Store.User u) {
        String id = pack.optString("id");
        return o("_id", id, "title", pack.optJSONObject("title"), "designer", pack.optJSONObject("designer"),
                "thumb_icon_url", stickerUrl(id, "thumb"), "preview_icon_url", stickerUrl(id, "preview"),
                "purchased", u.stickers.contains(id), "gifted", u.giftedStickers.contains(id), "free", pack.optBoolean("free"),
                "icon_count", pack.optInt("icon_count"), "heart_cost", pack.optInt("heart_cost"));
    }

    private String stickerUrl(String pack, String name) {
        return s.data.optString("sticker_base") + "/" + pack + "/" + name + ".png";
    }

    static String encode(String s) {
        try {
            return s == null ? null : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the couple report ----

    private Object report(Req r) {
        if (r.is("PUT", "report")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            if (r.i("type", 0) != 0) return o("result", o("type", r.i("type", 0)));
            Store.Call call = new Store.Call();
            call.user = u.id;
            call.duration = Math.max(0, r.i("duration", 0));
            call.fromMe = "true".equals(r.p("call_from_me"));
            call.at = Store.now();
            c.calls.add(call);
            return o("result", o("type", 0, "calls", c.calls.size()));
        }
        if (r.is("GET", "reports")) {
            Store.Couple c = s.needCouple(s.auth(r));
            JSONArray list = new JSONArray();
            YearMonth now = YearMonth.now();
            for (YearMonth m = YearMonth.from(Instant.ofEpochMilli(c.createdAt).atZone(ZoneId.systemDefault())); !m.isAfter(now); m = m.plusMonths(1)) {
                list.put(m.atDay(1).atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime().toString());
            }
            return o("result", o("available_list", list));
        }
        if (r.is("GET", "report")) {
            Store.User u = s.auth(r);
            Store.Couple c = s.needCouple(u);
            YearMonth month;
            try {
                month = r.has("id") ? YearMonth.parse(r.p("id").substring(0, 7)) : YearMonth.of(r.i("year", 0), r.i("month", 0));
            } catch (RuntimeException e) {
                throw new StubServer.ApiError("InvalidParameterError", 400, "no such month");
            }
            return o("result", reportJson(u, c, month));
        }
        return null;
    }

    /** Computed from what the couple wrote: snapshot1 holds [previous month, month], snapshot2 [me, partner]. */
    private JSONObject reportJson(Store.User u, Store.Couple c, YearMonth month) {
        ZoneId zone = ZoneId.systemDefault();
        long start = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
        long end = Math.min(month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli(), Store.now());
        long prevStart = month.minusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
                String[] who = {u.id, c.other(u.id)};

        long startedAt = LocalDate.parse(c.startedAt).atStartOfDay(zone).toInstant().toEpochMilli();
        JSONObject s1 = o("dating_period", pair(days(startedAt, start), days(startedAt, end)),
                "using_period", pair(days(c.createdAt, start), days(c.createdAt, end)),
                "monthly_chat", pair(countMsgs(c, null, prevStart, start, false), countMsgs(c, null, start, end, false)),
                "monthly_chat_sticker", pair(countMsgs(c, null, prevStart, start, true), countMsgs(c, null, start, end, true)));

        JSONObject s2 = new JSONObject();
        int[][] v = new int[14][2];
        for (int k = 0; k < 2; k++) {
            String id = who[k];
            Store.User x = s.users.get(id);
            for (long t : x == null ? new ArrayList<Long>() : x.sessions) if (t >= start && t < end) v[0][k]++;
            for (Store.Call call : c.calls) {
                if (call.at < start || call.at >= end) continue;
                String caller = call.fromMe ? call.user : c.other(call.user);
                if (call.user.equals(id)) v[1][k] += call.duration;
                if (caller.equals(id)) v[2][k]++;
            }
            v[3][k] = countMsgs(c, id, start, end, true);
            v[4][k] = countMsgs(c, id, start, end, false);
            long responses = 0, responseCount = 0;
            String lastDay = null;
            Store.Msg prev = null;
            for (Store.Msg m : c.msgs) {
                if (m.postedAt < start || m.postedAt >= end) continue;
                if (m.user.equals(id) && !m.message.startsWith("&")) v[5][k] += m.message.length();
                if (m.user.equals(id) && prev != null && !prev.user.equals(id)) {
                    responses += (m.postedAt - prev.postedAt) / 1000;
                    responseCount++;
                }
                String d = Instant.ofEpochMilli(m.postedAt).atZone(zone).toLocalDate().toString();
                if (!d.equals(lastDay) && m.user.equals(id)) v[7][k]++;
                lastDay = d;
                prev = m;
            }
            v[6][k] = responseCount == 0 ? 0 : (int) (responses / responseCount);
            for (Store.Moment m : c.moments) {
                if (m.owner.equals(id) && m.postedAt >= start && m.postedAt < end) v[8][k]++;
                for (Store.Photo p : m.photos) {
                    if (id.equals(p.owner) && p.postedAt >= start && p.postedAt < end) v[9][k]++;
                    for (Store.Comment cm : p.comments) if (cm.user.equals(id) && cm.postedAt >= start && cm.postedAt < end) v[10][k]++;
                }
                for (Store.Comment cm : m.comments) if (cm.user.equals(id) && cm.postedAt >= start && cm.postedAt < end) v[10][k]++;
            }
            for (Store.Letter l : c.letters) if (l.from.equals(id) && l.postedAt >= start && l.postedAt < end) v[11][k]++;
            for (Store.Sched sc : c.scheds) if (sc.owner.equals(id) && sc.postedAt >= start && sc.postedAt < end) v[12][k]++;
            v[13][k] = v[4][k] + v[8][k] + v[9][k] + v[10][k] + v[11][k] + v[12][k];
        }
        String[] names = {"session_count", "call_time", "first_call", "chat_sticker_count", "chat_count", "chat_str_count",
                "avg_chat_response", "first_chat", "story_count", "photo_count", "comment_count", "loveletter_count",
                "schedule_count", "total_count"};
        for (int i = 0; i < names.length; i++) Store.put(s2, names[i], pair(v[i][0], v[i][1]));

        int[][] hourly = new int[2][24], daily = new int[2][31];
        for (Store.Msg m : c.msgs) {
            if (m.postedAt < start || m.postedAt >= end) continue;
            ZonedDateTime t = Instant.ofEpochMilli(m.postedAt).atZone(zone);
            int k = m.user.equals(u.id) ? 0 : 1;
            hourly[k][t.getHour()]++;
            daily[k][t.getDayOfMonth() - 1]++;
        }
        JSONArray recommended = new JSONArray();
        for (Store.PublicWish pw : wishes.recommended(c, 5)) recommended.put(wishes.publicJson(pw));
        JSONArray photos = new JSONArray();
        for (Store.Moment m : c.moments) {
            for (Store.Photo p : m.photos) if (p.postedAt >= start && p.postedAt < end) photos.put(o("id", p.id, "image_url", p.url));
        }
        JSONObject s3 = o("hourly_chat_me", ints(hourly[0]), "hourly_chat_you", ints(hourly[1]),
                "daily_chat_me", ints(daily[0]), "daily_chat_you", ints(daily[1]), "wish_recommended", recommended, "photos", photos);
        return o("year", month.getYear(), "month", month.getMonthValue(), "snapshot1", s1, "snapshot2", s2, "snapshot3", s3);
    }

    private static int countMsgs(Store.Couple c, String user, long from, long to, boolean stickers) {
        int n = 0;
        for (Store.Msg m : c.msgs) {
            if (m.postedAt < from || m.postedAt >= to || (user != null && !m.user.equals(user))) continue;
            if (!stickers || (m.message.startsWith("&") && m.message.contains("emoticon.sticker-host.example"))) n++;
        }
        return n;
    }

    private static int days(long from, long to) {
        return (int) Math.max(0, (to - from) / 86400000L);
    }

    private static JSONArray pair(int a, int b) {
        return ints(new int[] {a, b});
    }

    private static JSONArray ints(int[] values) {
        JSONArray a = new JSONArray();
        for (int x : values) a.put(x);
        return a;
    }
}
