package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The replacement server's state, all in memory: accounts, couples and everything they write, the
 * public wish pool and the anonymous board. The catalogue (state icons, stickers, quests, holidays,
 * curations, notices and the outside services' data) comes from stubserver/data.json on the class
 * path; "{base}" in it stands for this server's address.
 */
class Store {
    final String base;
    final JSONObject data;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Couple> couples = new LinkedHashMap<>();
    final Map<String, String> matchCodes = new HashMap<>();
    final List<CoupleRequest> coupleRequests = new ArrayList<>();
    final List<Wish> wishes = new ArrayList<>();
    final List<PublicWish> publicWishes = new ArrayList<>();
    final List<JSONObject> feedback = new ArrayList<>();
    final Map<String, JSONObject> surveys = new HashMap<>();
    final Map<String, Integer> enrollEvents = new HashMap<>();
    final Map<String, String> resetCodes = new HashMap<>();
    final Map<String, String> authNumbers = new HashMap<>();
    final List<String> outbox = new ArrayList<>();
    final Map<String, SecretUser> secretUsers = new LinkedHashMap<>();
    final List<Post> posts = new ArrayList<>();

    private long counter;
    private final SecureRandom random = new SecureRandom();

    Store(String base) {
        this.base = base;
        try (InputStream in = Store.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IllegalStateException("stubserver/data.json is not on the class path");
            data = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8).replace("{base}", base));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONArray seed = data.optJSONArray("wishes");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject w = seed.optJSONObject(i);
            PublicWish pw = new PublicWish();
            pw.id = newId();
            pw.title = w.optString("title");
            pw.description = w.optString("description");
            pw.type = w.optString("type", "to_etc");
            pw.image = w.optString("image_url", null);
            pw.thumb = w.optString("thumbnail_url", null);
            pw.detail = w.optString("detail_url", null);
            pw.local = w.optString("local", null);
            pw.baseCount = w.optInt("count");
            pw.postedAt = now() - w.optLong("days_ago") * 86400000L;
            publicWishes.add(pw);
        }
        JSONArray notices = data.optJSONArray("secret_notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.optJSONObject(i);
            Post p = new Post();
            p.id = newId();
            p.notice = true;
            p.title = n.optString("title");
            p.body = n.optString("body");
            p.nickname = n.optString("nickname");
            p.createdAt = now() - n.optLong("days_ago") * 86400000L;
            posts.add(p);
        }
    }

    // ---- model ----

    static class User {
        String id, username, password, fbId, email, gender, nickname, phone, birthday, profilePic, stateIcon;
        String registrationId, deviceType, coupleId, mailValidation = "invalid", mailCode, awsKey, awsSecret;
        int heartCount;
        long createdAt;
        final Map<String, Integer> quests = new HashMap<>();
        final Set<String> stickers = new HashSet<>();
        final Set<String> giftedStickers = new HashSet<>();
        final List<Long> sessions = new ArrayList<>();
        final List<Note> notes = new ArrayList<>();
    }

    static class Couple {
        String id, a, b, startedAt, coverUrl, adSubs;
        int period = 28;
        boolean showAd = true;
        long createdAt;
        final List<Msg> msgs = new ArrayList<>();
        final List<Moment> moments = new ArrayList<>();
        final List<Sched> scheds = new ArrayList<>();
        final TreeMap<String, Cal> cal = new TreeMap<>();
        final List<Event> events = new ArrayList<>();
        final List<Letter> letters = new ArrayList<>();
        final List<Call> calls = new ArrayList<>();

        String other(String userId) {
            return userId.equals(a) ? b : a;
        }
    }

    static class CoupleRequest {
        String id, from, toPhone;
    }

    static class Msg {
        String id, user, message, iconId;
        long postedAt;
        boolean read;
    }

    static class Moment {
        String id, owner, title, description, date, type, thumb;
        long postedAt;
        final List<Photo> photos = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static class Photo {
        String id, url, owner;
        long postedAt;
        final List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        String id, user, body;
        long postedAt;
    }

    static class Sched {
        String id, owner, kind, title, description, start, end, alarm = "none", repeat = "none";
        long postedAt;
    }

    static class Cal {
        String date;
        boolean menses, done, condom;
    }

    static class Event {
        String id, owner, title, date, repeat, dDay, description;
    }

    static class Letter {
        String id, from, to, body, type, icon;
        int count, hour, cost, hits;
        long postedAt;
    }

    static class Call {
        String user;
        int duration;
        boolean fromMe;
        long at;
    }

    static class Note {
        String type, message, imageUrl, momentId, photoId;
        long createdAt;
    }

    static class Wish {
        String id, owner, title, description, type, image, thumb, detail, local, date, latitude, longitude;
        boolean view, done;
        long postedAt, doneAt;
    }

    static class PublicWish {
        String id, title, description, type, image, thumb, detail, local;
        int baseCount;
        long postedAt;
    }

    static class SecretUser {
        String id, key, token, nickname, gender, pushId, device;
        int age;
    }

    static class Post {
        String id, owner, title, body, nickname;
        boolean notice;
        int hits;
        long createdAt;
        final Set<String> likes = new HashSet<>();
        final Set<String> hates = new HashSet<>();
        final List<SComment> comments = new ArrayList<>();
    }

    static class SComment {
        String id, owner, nickname, body;
        long createdAt;
        final Set<String> likes = new HashSet<>();
        final Set<String> hates = new HashSet<>();
    }

    // ---- lookups ----

    /** The account behind an access token; an unknown token is answered as the servers did, UserNotExistsError. */
    User auth(Req r) {
        String userId = tokens.get(r.p("access_token", ""));
        User u = userId == null ? null : users.get(userId);
        if (u == null) throw new StubServer.ApiError("UserNotExistsError", 404, "no user for this access token");
        return u;
    }

    Couple coupleOf(User u) {
        return u.coupleId == null ? null : couples.get(u.coupleId);
    }

    /** The requester's couple; a single user gets NotCoupleError. */
    Couple needCouple(User u) {
        Couple c = coupleOf(u);
        if (c == null) throw new StubServer.ApiError("NotCoupleError", 403, "the user has no partner yet");
        return c;
    }

    User partnerOf(User u) {
        Couple c = coupleOf(u);
        return c == null ? null : users.get(c.other(u.id));
    }

    User byUsername(String username) {
        for (User u : users.values()) if (u.username != null && u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    String issueToken(User u) {
        String t = hex(16);
        tokens.put(t, u.id);
        return t;
    }

    /** Mail and SMS the servers would send: kept in the outbox and printed. */
    void send(String to, String text) {
        outbox.add("To: " + to + "\n" + text);
        System.out.println("[stubserver] to " + to + ": " + text);
    }

    void notify(User to, String type, String message, String imageUrl, String momentId, String photoId) {
        if (to == null) return;
        Note n = new Note();
        n.type = type;
        n.message = message;
        n.imageUrl = imageUrl;
        n.momentId = momentId;
        n.photoId = photoId;
        n.createdAt = now();
        to.notes.add(0, n);
    }

    /** How many accounts hold a public wish with this title, plus the catalogue's own count. */
    int wishCount(String title) {
        int n = 0;
        for (PublicWish pw : publicWishes) if (pw.title.equalsIgnoreCase(title)) n += pw.baseCount;
        for (Wish w : wishes) if (w.view && w.title != null && w.title.equalsIgnoreCase(title)) n++;
        return n;
    }

    // ---- helpers ----

    synchronized String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String iso(long t) {
        return Instant.ofEpochMilli(t).toString();
    }

    static String today() {
        return LocalDate.now().toString();
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static JSONArray arr(Collection<?> items) {
        JSONArray a = new JSONArray();
        for (Object x : items) a.put(x);
        return a;
    }

    static void put(JSONObject j, String key, Object value) {
        try {
            j.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    /** A localised text from {"en": .., "ko": ..}: the language asked for, else English. */
    static String lang(JSONObject texts, String lang) {
        if (texts == null) return null;
        return texts.optString(lang, texts.optString("en", null));
    }
}
