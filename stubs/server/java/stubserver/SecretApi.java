package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.Store.o;

/**
 * The anonymous board (/secret/v1/). PUT user with the key "couplete_<user id>" as access_token makes
 * or updates the anonymous profile and hands out the board token every other call sends.
 */
class SecretApi {
    // SecretActivity loads the next page when a full page of 100 rows has been shown.
    private static final int PAGE = 100;

    private final Store s;

    SecretApi(Store s) {
        this.s = s;
    }

    Object handle(Req r) {
        if (r.is("PUT", "user")) return putUser(r);
        Store.SecretUser me = auth(r);
        if (r.is("GET", "user")) return o("result", userJson(me));
        if (r.is("GET", "board")) {
            int page = Math.max(1, r.i("page", 1));
            JSONArray result = new JSONArray(), notices = new JSONArray();
            int skip = (page - 1) * PAGE;
            for (int i = s.posts.size() - 1; i >= 0; i--) {
                Store.Post p = s.posts.get(i);
                if (p.notice) {
                    notices.put(o("_id", p.id, "title", p.title, "nickname", p.nickname, "hits", p.hits,
                            "created_at", Store.iso(p.createdAt)));
                } else if (skip > 0) {
                    skip--;
                } else if (result.length() < PAGE) {
                    result.put(postJson(p, false));
                }
            }
            return o("result", result, "notices", notices);
        }
        if (r.is("POST", "board")) {
            Store.Post p = new Store.Post();
            p.id = s.newId();
            p.owner = me.id;
            p.title = r.need("title");
            p.body = r.need("body");
            p.createdAt = Store.now();
            s.posts.add(p);
            return o("result", postJson(p, true));
        }
        if (r.is("GET", "board/*") || r.is("GET", "notice/*")) {
            Store.Post p = post(r.arg(0), r.seg[0].equals("notice"));
            if (!"0".equals(r.p("hit"))) p.hits++;
            return o("result", postJson(p, true));
        }
        if (r.is("PUT", "board/*")) {
            Store.Post p = own(me, post(r.arg(0), false));
            if (r.has("title")) p.title = r.p("title");
            if (r.has("body")) p.body = r.p("body");
            return o("result", postJson(p, true));
        }
        if (r.is("DELETE", "board/*")) {
            Store.Post p = own(me, post(r.arg(0), false));
            s.posts.remove(p);
            return o("result", postJson(p, false));
        }
        if (r.is("PUT", "board/*/comment") || r.is("PUT", "notice/*/comment")) {
            Store.Post p = post(r.arg(0), r.seg[0].equals("notice"));
            Store.SComment c = new Store.SComment();
            c.id = s.newId();
            c.owner = me.id;
            c.nickname = me.nickname;
            c.body = r.need("body");
            c.createdAt = Store.now();
            p.comments.add(c);
            return o("result", commentJson(c));
        }
        if (r.is("PUT", "board/*/like") || r.is("PUT", "board/*/hate")) {
            Store.Post p = post(r.arg(0), false);
            boolean like = r.seg[2].equals("like");
            // One vote per profile: voting again takes it back, voting the other way moves it.
            (like ? p.hates : p.likes).remove(me.id);
            if (!(like ? p.likes : p.hates).remove(me.id)) (like ? p.likes : p.hates).add(me.id);
            return o("result", postJson(p, false));
        }
        if (r.is("PUT", "comment/*/like")) {
            for (Store.Post p : s.posts) {
                for (Store.SComment c : p.comments) {
                    if (c.id.equals(r.arg(0))) {
                        if (!c.likes.remove(me.id)) c.likes.add(me.id);
                        return o("result", commentJson(c));
                    }
                }
            }
            throw new StubServer.ApiError("NotFoundError", 404, "no comment " + r.arg(0));
        }
        return null;
    }

    private Object putUser(Req r) {
        String token = r.p("access_token", "");
        Store.SecretUser su = null;
        for (Store.SecretUser x : s.secretUsers.values()) if (token.equals(x.key) || token.equals(x.token)) su = x;
        if (su == null) {
            if (!token.startsWith("couplete_") || !s.users.containsKey(token.substring(9))) {
                throw new StubServer.ApiError("UserNotExistsError", 404, "no account for this key");
            }
            su = new Store.SecretUser();
            su.id = s.newId();
            su.key = token;
            su.token = s.hex(16);
        }
        String nickname = r.p("nickname");
        if (nickname != null) {
            for (Store.SecretUser x : s.secretUsers.values()) {
                if (x != su && nickname.equalsIgnoreCase(x.nickname)) {
                    throw new StubServer.ApiError("NicknameExistsError", 409, nickname + " is taken");
                }
            }
            su.nickname = nickname;
        }
        if (r.has("gender")) su.gender = r.p("gender");
        if (r.has("age")) su.age = r.i("age", 0);
        if (r.has("push_id")) su.pushId = r.p("push_id");
        if (r.has("device")) su.device = r.p("device");
        s.secretUsers.put(su.id, su);
        return o("result", userJson(su));
    }

    private Store.SecretUser auth(Req r) {
        String token = r.p("access_token", "");
        for (Store.SecretUser x : s.secretUsers.values()) if (token.equals(x.token)) return x;
        throw new StubServer.ApiError("UserNotExistsError", 404, "no board profile for this token");
    }

    private Store.Post post(String id, boolean notice) {
        for (Store.Post p : s.posts) if (p.id.equals(id) && p.notice == notice) return p;
        throw new StubServer.ApiError("NotFoundError", 404, "no post " + id);
    }

    private static Store.Post own(Store.SecretUser me, Store.Post p) {
        if (!me.id.equals(p.owner)) throw new StubServer.ApiError("PermissionError", 403, "not your post");
        return p;
    }

    private JSONObject postJson(Store.Post p, boolean detail) {
        Store.SecretUser owner = p.owner == null ? null : s.secretUsers.get(p.owner);
        JSONArray comments = new JSONArray();
        if (detail) for (Store.SComment c : p.comments) comments.put(commentJson(c));
        return o("_id", p.id, "title", p.title, "body", detail ? p.body : null, "created_at", Store.iso(p.createdAt),
                "hits", p.hits, "like_count", p.likes.size(), "hate_count", p.hates.size(), "comment_count", p.comments.size(),
                "owner", owner == null ? null : o("_id", owner.id, "nickname", owner.nickname == null ? "" : owner.nickname),
                "nickname", p.notice ? p.nickname : null, "comments", detail ? comments : null);
    }

    private static JSONObject commentJson(Store.SComment c) {
        return o("_id", c.id, "nickname", c.nickname, "body", c.body, "created_at", Store.iso(c.createdAt),
                "like_count", c.likes.size(), "hate_count", c.hates.size());
    }

    private static JSONObject userJson(Store.SecretUser su) {
        return o("_id", su.id, "nickname", su.nickname, "gender", su.gender, "age", su.age, "token", su.token);
    }
}
