/*
 * Answers the account, chat and main API routes of a local server: auth, chat and api each try
 * their routes in turn with r.is and return a JSON object built with o(), or null when no route
 * matches the method and path. All state is held in the shared Store s (users, tokens, match
 * codes, couple requests, couples, surveys, reset and phone codes), and nearly every route first
 * resolves the caller with s.auth(r). Failures surface as StubServer.ApiError carrying an error
 * name and an HTTP status. A session starts with POST access-token/request, which issues the
 * token. Pairing runs in one of two orders: one user asks for a match code and the other checks it
 * and then matches with it, or one user sends a couple request to a phone number and the owner of
 * that number, compared on its last eight digits, lists and accepts it. pair() links both users to
 * the new couple and drops their open match codes and the couple requests they sent.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static stubserver.Store.o;

/** Accounts and tokens (auth/v1), the MQTT host (chat/v1), and user, couple, pairing and resource calls (api/v2). */
class AccountApi {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final List<String> USER_SETTABLE = Arrays.asList("nickname", "gender", "birthday", "phone_number",
            "state_icon", "registration_id", "device_type");

    private final Store s;

    AccountApi(Store s) {
        this.s = s;
    }

    // ---- auth/v1 ----

    Object auth(Req r) {
        if (r.is("POST", "users")) {
            String username = r.need("username");
            if (s.byUsername(username) != null) {
                throw new StubServer.ApiError("UserAlreadyExistsError", 409, username + " is taken");
            }
            Store.User u = newUser(username, r.need("password"), r.p("gender"), r.p("nickname"));
            u.email = username;
            u.phone = r.p("phone_number");
            return o("user", userJson(u));
        }
        if (r.is("PUT", "users")) {
            Store.User u = s.auth(r);
            if (r.has("username")) {
                Store.User other = s.byUsername(r.p("username"));
                if (other != null && other != u) {
                    throw new StubServer.ApiError("UserAlreadyExistsError", 409, r.p("username") + " is taken");
                }
                u.username = r.p("username");
            }
            if (r.has("password")) u.password = r.p("password");
            if (r.has("phone_number")) u.phone = r.p("phone_number");
            return o("user", userJson(u));
        }
        if (r.is("POST", "access-token/request")) return login(r);
        if (r.is("POST", "access-token/validate")) {
            Store.User u = s.auth(r);
            return o("user_auth", o("id", u.id, "username", u.username, "mail_validation", u.mailValidation));
        }
        if (r.is("POST", "mail/send")) {
            Store.User u = s.auth(r);
            u.email = r.p("email", u.email);
            u.mailCode = s.hex(8);
            s.send(u.email, "Confirm your address: " + s.base + "/auth/v1/mail/confirm?code=" + u.mailCode);
            return o("result", "sent", "email", u.email);
        }
        if (r.is("GET", "mail/confirm")) {
            for (Store.User u : s.users.values()) {
                if (u.mailCode != null && u.mailCode.equals(r.p("code"))) {
                    u.mailCode = null;
                    u.mailValidation = "valid";
                    return Ext.html("Confirmed", u.email + " is confirmed.");
                }
            }
            return Ext.html("Not confirmed", "This link is not valid (any more).");
        }
        if (r.is("PUT", "help/password")) {
            String email = r.need("email");
            Store.User u = s.byUsername(email);
            if (u == null) {
                for (Store.User x : s.users.values()) if (email.equalsIgnoreCase(x.email)) u = x;
            }
            if (u == null) throw new StubServer.ApiError("UserNotExistsError", 404, "no account for " + email);
            s.send(email, "Reset your password: " + resetLink(u));
            return o("result", "sent");
        }
        if (r.is("PUT", "help/password/partner")) {
            Store.User u = s.auth(r);
            Store.User partner = s.partnerOf(u);
            if (partner == null || !r.p("username", "").equalsIgnoreCase(partner.username)) {
                throw new StubServer.ApiError("NotCoupleError", 403, "not the partner's username");
            }
            return o("result", resetLink(partner));
        }
        if (r.is("GET", "help/password/reset")) {
            String userId = s.resetCodes.remove(r.p("code", ""));
            Store.User u = userId == null ? null : s.users.get(userId);
            if (u == null) return Ext.html("Password", "This link is not valid (any more).");
            u.password = s.hex(4);
            return Ext.html("Password", "The new password of " + u.username + " is " + u.password);
        }
        if (r.is("GET", "accounts/recovery/forgotusername")) {
            String phone = r.need("phone_number");
            JSONArray found = new JSONArray();
            for (Store.User u : s.users.values()) {
                if (samePhone(u.phone, phone)) found.put(o("username", u.username));
            }
            return o("users", found);
        }
        if (r.is("POST", "phone-auth-number/request")) {
            String number = String.format("%04d", Integer.parseInt(s.hex(2), 16) % 10000);
            s.authNumbers.put(r.need("username") + "|" + digits(r.need("phone_number")), number);
            s.send(r.p("phone_number"), "Your number: " + number);
            return o("result", "sent");
        }
        if (r.is("POST", "phone-auth-number/check")) {
            String number = s.authNumbers.get(r.need("username") + "|" + digits(r.need("phone_number")));
            if (number == null || !number.equals(r.p("auth_number"))) {
                throw new StubServer.ApiError("InvalidAuthNumberError", 400, "wrong number");
            }
            return o("result", true);
        }
        return null;
    }

    private Object login(Req r) {
        Store.User u;
        if ("facebook".equals(r.p("auth_type"))) {
            String fbId = r.need("fb_id");
            if (r.p("fb_token", "").isEmpty()) throw new StubServer.ApiError("InvalidTokenError", 401, "no facebook token");
            u = null;
            for (Store.User x : s.users.values()) if (fbId.equals(x.fbId)) u = x;
            if (u == null) {
                String gender = r.p("fb_gender", "");
                if (gender.isEmpty()) throw new StubServer.ApiError("GenderRequiredError", 400, "the new account needs a gender");
                u = newUser("facebook_" + fbId, null, gender, null);
                u.fbId = fbId;
                u.email = r.p("email");
                u.mailValidation = "valid";
            }
        } else {
            u = s.byUsername(r.p("username", ""));
            if (u == null || u.password == null) throw new StubServer.ApiError("UserNotExistsError", 404, "no such user");
            if (!u.password.equals(r.p("password"))) throw new StubServer.ApiError("InvalidPasswordError", 401, "wrong password");
        }
        return o("access_token", s.issueToken(u), "mail_validation", u.mailValidation, "user", userJson(u));
    }

    private Store.User newUser(String username, String password, String gender, String nickname) {
        Store.User u = new Store.User();
        u.id = s.newId();
        u.username = username;
        u.password = password;
        u.gender = gender;
        u.nickname = nickname;
        u.createdAt = Store.now();
        u.heartCount = s.data.optInt("new_account_hearts");
        u.awsKey = "AKLOCAL" + s.hex(7).toUpperCase();
        u.awsSecret = s.hex(20);
        s.users.put(u.id, u);
        return u;
    }

    private String resetLink(Store.User u) {
        String code = s.hex(8);
        s.resetCodes.put(code, u.id);
        return s.base + "/auth/v1/help/password/reset?code=" + code;
    }

    // ---- chat/v1 ----

    Object chat(Req r) {
        if (r.is("GET", "ip")) {
            s.auth(r);
            return o("ip", "127.0.0.1");
        }
        return null;
    }

    // ---- api/v2 ----

    Object api(Req r) {
        if (r.is("GET", "user")) return o("user", userJson(s.auth(r)));
        if (r.is("PUT", "user")) return putUser(r);
        if (r.is("GET", "resource")) return resource(r);
        if (r.is("DELETE", "user/good-bye")) return quit(r);
        if (r.is("PUT", "user/survey/*")) {
            JSONObject survey = s.surveys.get(r.arg(0));
            if (survey == null) throw new StubServer.ApiError("NotFoundError", 404, "no withdrawal " + r.arg(0));
            for (String k : new String[] {"types", "detail1", "detail2", "feedback"}) Store.put(survey, k, r.p(k));
            return o("result", survey);
        }
        if (r.is("GET", "user/survey/*")) {
            // What a survey holds, for checking what the app sent.
            JSONObject survey = s.surveys.get(r.arg(0));
            if (survey == null) throw new StubServer.ApiError("NotFoundError", 404, "no withdrawal " + r.arg(0));
            return o("result", survey);
        }
        if (r.is("PUT", "couple")) return putCouple(r);
        if (r.is("GET", "ad")) {
            Store.Couple c = s.coupleOf(s.auth(r));
            return o("result", c == null || c.showAd);
        }
        if (r.is("GET", "api-key")) {
            Store.User u = s.auth(r);
            JSONArray keys = new JSONArray();
            keys.put(o("name", "aws_access_key", "value", u.awsKey));
            keys.put(o("name", "aws_secret_key", "value", u.awsSecret));
            JSONObject api = s.data.optJSONObject("api_keys");
            for (Iterator<String> it = api.keys(); it.hasNext(); ) {
                String k = it.next();
                keys.put(o("name", k, "value", api.optString(k)));
            }
            return o("keys", keys);
        }
        if (r.is("POST", "exchange")) {
            Store.User u = s.auth(r);
            // Accounts made here never held the old currency, so nothing is converted.
            return o("result", o("exchanged", 0, "heart_count", u.heartCount));
        }
        if (r.is("POST", "match-code/request")) {
            Store.User u = s.auth(r);
            for (Map.Entry<String, String> e : s.matchCodes.entrySet()) {
                if (e.getValue().equals(u.id)) return o("code", e.getKey());
            }
            String code;
            do {
                StringBuilder sb = new StringBuilder();
                String h = s.hex(6);
                for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16) % CODE_CHARS.length()));
                code = sb.toString();
            } while (s.matchCodes.containsKey(code));
            s.matchCodes.put(code, u.id);
            return o("code", code);
        }
        if (r.is("GET", "match-code/check")) {
            Store.User owner = codeOwner(s.auth(r), r.need("code"));
            return o("nickname", owner.nickname, "gender", owner.gender, "profile_pic", owner.profilePic);
        }
        if (r.is("PUT", "match-code/match")) {
            Store.User u = s.auth(r);
            return o("couple", coupleJson(pair(u, codeOwner(u, r.need("code")))));
        }
        if (r.is("POST", "couple/request")) {
            Store.User u = s.auth(r);
            Store.CoupleRequest cr = new Store.CoupleRequest();
            cr.id = s.newId();
            cr.from = u.id;
            cr.toPhone = r.need("partner_phone_number");
            s.coupleRequests.add(cr);
            return o("result", o("_id", cr.id, "to_phone", cr.toPhone));
        }
        if (r.is("GET", "couple/check")) {
            Store.User u = s.auth(r);
            JSONArray list = new JSONArray();
            for (Store.CoupleRequest cr : s.coupleRequests) {
                Store.User from = s.users.get(cr.from);
                if (from != null && samePhone(u.phone, cr.toPhone)) {
                    list.put(o("_id", cr.id, "to_phone", cr.toPhone, "from_user",
                            o("_id", from.id, "nickname", from.nickname, "phone_number", from.phone == null ? "" : from.phone)));
                }
            }
            return o("request_list", list);
        }
        if (r.is("POST", "couple/accept")) {
            Store.User u = s.auth(r);
            for (Store.CoupleRequest cr : s.coupleRequests) {
                if (cr.id.equals(r.p("request_id")) && samePhone(u.phone, cr.toPhone)) {
                    Store.User from = s.users.get(cr.from);
                    if (from == null || from.coupleId != null || u.coupleId != null) break;
                    return o("couple", coupleJson(pair(u, from)));
                }
            }
            throw new StubServer.ApiError("RequestNotExistsError", 404, "no such couple request");
        }
        return null;
    }

    private Object putUser(Req r) {
        Store.User u = s.auth(r);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.equals("heart_count")) {
                // The app reports the hearts it has just been given (a purchase or a reward); they are added.
                try {
                    u.heartCount += Integer.parseInt(v);
                } catch (NumberFormatException ex) {
                    throw new StubServer.ApiError("InvalidParameterError", 400, "heart_count " + v);
                }
            } else if (k.equals("profile_pic")) {
                u.profilePic = "EXPIRED".equals(v) ? null : v;
            } else if (USER_SETTABLE.contains(k)) {
                setUserField(u, k, v);
                if (k.equals("state_icon")) s.notify(s.partnerOf(u), "state_icon", v, null, null, null);
            }
        }
        return o("user", userJson(u));
    }

    private static void setUserField(Store.User u, String k, String v) {
        switch (k) {
            case "nickname": u.nickname = v; break;
            case "gender": u.gender = v; break;
            case "birthday": u.birthday = v; break;
            case "phone_number": u.phone = v; break;
            case "state_icon": u.stateIcon = v; break;
            case "registration_id": u.registrationId = v; break;
            default: u.deviceType = v; break;
        }
    }

    private Object putCouple(Req r) {
        Store.User u = s.auth(r);
        Store.Couple c = s.needCouple(u);
        int changed = 0;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "started_at": c.startedAt = v; break;
                case "period":
                    try {
                        c.period = Integer.parseInt(v);
                    } catch (NumberFormatException ex) {
                        throw new StubServer.ApiError("InvalidParameterError", 400, "period " + v);
                    }
                    break;
                case "cover_url": c.coverUrl = v; break;
                case "show_ad": c.showAd = Boolean.parseBoolean(v); break;
                case "ad_subs": c.adSubs = v; break;
                default: continue;
            }
            changed++;
        }
        return o("couple", coupleJson(c), "count", changed);
    }

    /** The resource query: fields=user.fields(a,b),partner.same_as_user(),couple.fields(c); only those fields come back. */
    private Object resource(Req r) {
        Store.User u = s.auth(r);
        Store.User partner = s.partnerOf(u);
        Store.Couple c = s.coupleOf(u);
        String fields = r.p("fields", "user.fields(),partner.same_as_user(),couple.fields()");
        if (fields.contains("same_as_user")) u.sessions.add(Store.now());
        JSONObject out = new JSONObject();
        List<String> userKeys = null;
        for (String part : splitTop(fields)) {
            int dot = part.indexOf('.');
            if (dot < 0) continue;
            String name = part.substring(0, dot), sel = part.substring(dot + 1);
            List<String> keys = null;
            if (sel.startsWith("same_as_user")) {
                keys = userKeys;
            } else if (sel.startsWith("fields(") && sel.endsWith(")")) {
                String inner = sel.substring(7, sel.length() - 1).trim();
                if (!inner.isEmpty()) keys = Arrays.asList(inner.split("\\s*,\\s*"));
            }
            if (name.equals("user")) userKeys = keys;
            JSONObject src = name.equals("user") ? userJson(u) : name.equals("partner") ? (partner == null ? null : userJson(partner))
                    : name.equals("couple") ? (c == null ? null : coupleJson(c)) : null;
            if (src != null) Store.put(out, name, pick(src, keys));
        }
        return out;
    }

    private Object quit(Req r) {
        Store.User u = s.auth(r);
        r.need("code");
        Store.Couple c = s.coupleOf(u);
        if (c != null) {
            Store.User partner = s.users.get(c.other(u.id));
            if (partner != null) partner.coupleId = null;
            s.couples.remove(c.id);
        }
        s.users.remove(u.id);
        s.tokens.values().removeIf(id -> id.equals(u.id));
        s.matchCodes.values().removeIf(id -> id.equals(u.id));
        s.wishes.removeIf(w -> w.owner.equals(u.id));
        String id = s.newId();
        s.surveys.put(id, o("user", u.id, "username", u.username, "at", Store.iso(Store.now())));
        return o("bye", o("withdrawal", id));
    }

    private Store.User codeOwner(Store.User u, String code) {
        String ownerId = s.matchCodes.get(code.trim().toUpperCase());
        Store.User owner = ownerId == null ? null : s.users.get(ownerId);
        if (owner == null || owner == u || owner.coupleId != null) {
            throw new StubServer.ApiError("CodeNotExistsError", 404, "no such couple code");
        }
        if (u.coupleId != null) throw new StubServer.ApiError("AlreadyCoupleError", 409, "already a couple");
        return owner;
    }

    private Store.Couple pair(Store.User a, Store.User b) {
        Store.Couple c = new Store.Couple();
        c.id = s.newId();
        c.a = a.id;
        c.b = b.id;
        c.startedAt = Store.today();
        c.createdAt = Store.now();
        s.couples.put(c.id, c);
        a.coupleId = c.id;
        b.coupleId = c.id;
        s.matchCodes.values().removeIf(id -> id.equals(a.id) || id.equals(b.id));
        s.coupleRequests.removeIf(cr -> cr.from.equals(a.id) || cr.from.equals(b.id));
        s.notify(a, "couple_start", b.nickname, null, null, null);
        s.notify(b, "couple_start", a.nickname, null, null, null);
        return c;
    }

    JSONObject userJson(Store.User u) {
        JSONObject quests = new JSONObject();
        for (Map.Entry<String, Integer> e : u.quests.entrySet()) Store.put(quests, e.getKey(), e.getValue());
        return o("id", u.id, "username", u.username, "gender", u.gender, "nickname", u.nickname, "phone_number", u.phone,
                "status", u.coupleId != null ? "couple" : "single", "couple", u.coupleId, "profile_pic", u.profilePic,
                "birthday", u.birthday, "state_icon", u.stateIcon, "heart_count", u.heartCount, "quests", quests);
    }

    static JSONObject coupleJson(Store.Couple c) {
        String cover = null;
        if (c.coverUrl != null) {
            // The app URL-decodes cover_url.
            try {
                cover = "EXPIRED".equals(c.coverUrl) ? c.coverUrl : URLEncoder.encode(c.coverUrl, StandardCharsets.UTF_8.name());
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return o("id", c.id, "users", Store.arr(Arrays.asList(c.a, c.b)), "started_at", c.startedAt, "period", c.period,
                "cover_url", cover, "show_ad", c.showAd);
    }

    private static JSONObject pick(JSONObject src, List<String> keys) {
        if (keys == null) return src;
        JSONObject out = new JSONObject();
        for (String k : keys) if (src.has(k)) Store.put(out, k, src.opt(k));
        return out;
    }

    /** Splits at the commas that are not inside parentheses. */
    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= s.length(); i++) {
            char ch = i < s.length() ? s.charAt(i) : ',';
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == ',' && depth == 0) {
                String p = s.substring(start, i).trim();
                if (!p.isEmpty()) parts.add(p);
                start = i + 1;
            }
        }
        return parts;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Phone numbers match on their last eight digits, so "+82 10-1234-5678" matches "010-1234-5678". */
    static boolean samePhone(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        return x.substring(Math.max(0, x.length() - 8)).equals(y.substring(Math.max(0, y.length() - 8)));
    }
}
