package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static stubserver.Store.o;

/**
 * Wishes: each account's own list, and the public pool the search, feed, rankings and curations
 * answer from (the catalogue in data.json plus every wish added with view=true). A public wish's
 * count is how many accounts hold it, plus the catalogue's own count.
 */
class WishApi {
    private static final int PAGE = 20;

    private final Store s;

    WishApi(Store s) {
        this.s = s;
    }

    Object handle(Req r) {
        if (r.is("GET", "wish")) {
            Store.User u = s.auth(r);
            Store.User partner = s.partnerOf(u);
            return o("user", ownWishes(u), "partner", partner == null ? new JSONArray() : ownWishes(partner));
        }
        if (r.is("PUT", "wish")) {
            Store.User u = s.auth(r);
            Store.Wish w = new Store.Wish();
            w.id = s.newId();
            w.owner = u.id;
            w.title = r.need("title");
            w.postedAt = Store.now();
            w.view = "true".equals(r.p("view"));
            w.local = r.p("local");
            w.date = r.p("date");
            setFields(w, r);
            s.wishes.add(w);
            if (w.view && findPublic(w.title) == null) {
                Store.PublicWish pw = new Store.PublicWish();
                pw.id = s.newId();
                pw.title = w.title;
                pw.description = w.description;
                pw.type = w.type;
                pw.image = w.image;
                pw.thumb = w.thumb;
                pw.detail = w.detail;
                pw.local = w.local;
                pw.postedAt = w.postedAt;
                s.publicWishes.add(pw);
            }
            s.notify(s.partnerOf(u), "wish_add", w.title, CoupleApi.encode(w.thumb), null, null);
            return o("result", wishJson(w));
        }
        if (r.is("PUT", "wish/*")) {
            Store.Wish w = coupleWish(s.auth(r), r.arg(0));
            if (r.has("title")) w.title = r.p("title");
            if (r.has("done")) {
                boolean done = "true".equals(r.p("done"));
                if (done && !w.done) w.doneAt = Store.now();
                w.done = done;
            }
            setFields(w, r);
            return o("result", wishJson(w));
        }
        if (r.is("DELETE", "wish/*")) {
            Store.Wish w = coupleWish(s.auth(r), r.arg(0));
            s.wishes.remove(w);
            return o("result", wishJson(w));
        }
        if (r.is("GET", "wish/search")) {
            s.auth(r);
            String q = r.p("q", "").trim().toLowerCase(Locale.ROOT);
            String type = r.p("type", "all");
            List<Store.PublicWish> found = new ArrayList<>();
            for (Store.PublicWish pw : s.publicWishes) {
                boolean text = pw.title.toLowerCase(Locale.ROOT).contains(q)
                        || (pw.description != null && pw.description.toLowerCase(Locale.ROOT).contains(q));
                if (text && (type.equals("all") || type.equals(pw.type))) found.add(pw);
            }
            found.sort(byCount());
            return o("results", publicList(found, 0, found.size()));
        }
        if (r.is("GET", "wish/custom/get")) {
            // The wishes the user typed in by hand, which carry no link to an outside page.
            JSONArray out = new JSONArray();
            Store.User u = s.auth(r);
            for (Store.Wish w : s.wishes) if (w.owner.equals(u.id) && w.detail == null) out.put(wishJson(w));
            return o("results", out);
        }
        if (r.is("GET", "wish/feed/*")) {
            s.auth(r);
            List<Store.PublicWish> list = local(r.p("local"));
            list.sort(Comparator.comparingLong((Store.PublicWish pw) -> pw.postedAt).reversed());
            int from = 0;
            for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(r.arg(0))) from = i + 1;
            return o("results", publicList(list, from, from + PAGE));
        }
        if (r.is("GET", "rank/wish/all/*")) {
            s.auth(r);
            List<Store.PublicWish> list = local(r.p("local"));
            list.sort(byCount());
            int from = Math.max(0, r.i("page", 0)) * PAGE;
            return o("results", publicList(list, from, from + PAGE));
        }
        if (r.is("GET", "rank/wish/*")) {
            s.auth(r);
            String type = r.arg(0).equals("movie") ? "to_watch" : r.arg(0).equals("place") ? "to_go"
                    : r.arg(0).equals("shop") ? "to_shop" : r.arg(0).equals("etc") ? "" : null;
            if (type == null) return null;
            List<Store.PublicWish> list = new ArrayList<>();
            for (Store.PublicWish pw : local(r.p("local"))) {
                boolean etc = !pw.type.equals("to_watch") && !pw.type.equals("to_go") && !pw.type.equals("to_shop");
                if (type.isEmpty() ? etc : pw.type.equals(type)) list.add(pw);
            }
            list.sort(byCount());
            return o("results", publicList(list, 0, PAGE));
        }
        if (r.is("GET", "wish/curations")) {
            s.auth(r);
            JSONArray out = new JSONArray();
            for (JSONObject cur : Store.list(s.data.optJSONArray("curations"))) out.put(curationJson(cur, false));
            return o("curations", out);
        }
        if (r.is("GET", "wish/curations/curation/*")) {
            s.auth(r);
            for (JSONObject cur : Store.list(s.data.optJSONArray("curations"))) {
                if (cur.optString("id").equals(r.arg(0))) return o("curation", curationJson(cur, true));
            }
            throw new StubServer.ApiError("NotFoundError", 404, "no curation " + r.arg(0));
        }
        return null;
    }

    private void setFields(Store.Wish w, Req r) {
        if (r.has("description")) w.description = r.p("description");
        if (r.has("type")) w.type = r.p("type");
        if (r.has("image_url")) w.image = r.p("image_url");
        if (r.has("thumbnail_url")) w.thumb = r.p("thumbnail_url");
        if (r.has("detail_url")) w.detail = r.p("detail_url");
        if (r.has("latitude")) w.latitude = r.p("latitude");
        if (r.has("longitude")) w.longitude = r.p("longitude");
        if (w.type == null) w.type = "to_etc";
    }

    private Store.Wish coupleWish(Store.User u, String id) {
        Store.User partner = s.partnerOf(u);
        for (Store.Wish w : s.wishes) {
            if (w.id.equals(id) && (w.owner.equals(u.id) || (partner != null && w.owner.equals(partner.id)))) return w;
        }
        throw new StubServer.ApiError("NotFoundError", 404, "no wish " + id);
    }

    private JSONArray ownWishes(Store.User u) {
        JSONArray out = new JSONArray();
        for (Store.Wish w : s.wishes) if (w.owner.equals(u.id)) out.put(wishJson(w));
        return out;
    }

    private Store.PublicWish findPublic(String title) {
        for (Store.PublicWish pw : s.publicWishes) if (pw.title.equalsIgnoreCase(title)) return pw;
        return null;
    }

    private List<Store.PublicWish> local(String lang) {
        List<Store.PublicWish> list = new ArrayList<>();
        for (Store.PublicWish pw : s.publicWishes) if (lang == null || pw.local == null || pw.local.equals(lang)) list.add(pw);
        return list;
    }

    private Comparator<Store.PublicWish> byCount() {
        return (a, b) -> Integer.compare(s.wishCount(b.title), s.wishCount(a.title));
    }

    private JSONArray publicList(List<Store.PublicWish> list, int from, int to) {
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(to, list.size()); i++) out.put(publicJson(list.get(i)));
        return out;
    }

    JSONObject publicJson(Store.PublicWish pw) {
        return o("id", pw.id, "type", pw.type, "title", pw.title, "description", pw.description == null ? "" : pw.description,
                "image_url", pw.image, "thumbnail_url", pw.thumb, "detail_url", pw.detail, "posted_at", Store.iso(pw.postedAt),
                "count", s.wishCount(pw.title));
    }

    JSONObject wishJson(Store.Wish w) {
        return o("id", w.id, "owner", w.owner, "type", w.type, "title", w.title, "description", w.description == null ? "" : w.description,
                "image_url", w.image, "thumbnail_url", w.thumb, "detail_url", w.detail, "done", w.done,
                "posted_at", w.date != null ? w.date : Store.iso(w.postedAt), "done_at", w.done ? Store.iso(w.doneAt) : null,
                "latitude", w.latitude, "longitude", w.longitude, "count", s.wishCount(w.title));
    }

    /** Public wishes the couple does not hold yet, most held first. */
    List<Store.PublicWish> recommended(Store.Couple c, int max) {
        List<Store.PublicWish> list = new ArrayList<>();
        for (Store.PublicWish pw : s.publicWishes) {
            boolean held = false;
            for (Store.Wish w : s.wishes) {
                if ((w.owner.equals(c.a) || w.owner.equals(c.b)) && w.title.equalsIgnoreCase(pw.title)) held = true;
            }
            if (!held) list.add(pw);
        }
        list.sort(byCount());
        return list.subList(0, Math.min(max, list.size()));
    }

    private JSONObject curationJson(JSONObject cur, boolean withWishes) {
        JSONArray wishes = new JSONArray();
        for (Object title : toList(cur.optJSONArray("wishes"))) {
            Store.PublicWish pw = findPublic((String) title);
            if (pw == null) continue;
            wishes.put(publicJson(pw));
        }
        JSONObject event = cur.optJSONObject("event");
        JSONObject ev = event == null ? null : o("type", event.optString("type", "none"), "start_date", event.optString("start_date", null),
                "end_date", event.optString("end_date", null), "detail_url", event.optString("detail_url", null), "count", event.optInt("goal"));
        return o("id", cur.optString("id"), "title", cur.optString("title"), "description", cur.optString("description"),
                "banner_url", cur.optString("banner_url", null), "cover_url", cur.optString("cover_url", null), "event", ev,
                "wishes", withWishes ? wishes : null);
    }

    private static List<Object> toList(JSONArray a) {
        List<Object> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.opt(i));
        return l;
    }
}
