package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import static stubserver.Store.o;

/**
 * Outside services whose answers the app parses, under /ext/<host>/<path>: the notice host's
 * version texts, the Naver, Yahoo! Japan Shopping, Rotten Tomatoes, Foursquare and Watcha searches,
 * all filtered from the "ext" part of data.json by the query; and the catalogue's images, drawn
 * on request (a coloured square per path).
 */
class Ext {
    private final Store s;

    Ext(Store s) {
        this.s = s;
    }

    /** A non-JSON answer. */
    static class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static Raw text(String type, String body) {
        return new Raw(type, body.getBytes(StandardCharsets.UTF_8));
    }

    static Raw html(String title, String text) {
        return text("text/html; charset=utf-8", "<html><head><title>" + escape(title) + "</title></head><body><p>"
                + escape(text) + "</p></body></html>");
    }

    Object handle(Req r) {
        JSONObject ext = s.data.optJSONObject("ext");
        String p = r.path;
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return null;
        if (p.equals("notice.example/app-version.txt")) return text("text/plain", ext.optString("app_version"));
        if (p.startsWith("notice.example/app-notice-")) {
            String v = ext.optJSONObject("notice_version").optString(p.substring("notice.example/app-notice-".length()), null);
            return v == null ? null : text("text/plain", v);
        }
        if (p.equals("openapi.naver.com/search")) return naver(r, ext);
        if (p.equals("movie.naver.com/movie/bi/mi/photoViewPopup.nhn")) {
            JSONObject m = byId(ext.optJSONArray("movies"), r.p("movieCode", ""));
            if (m == null) return null;
            return text("text/html; charset=utf-8", "<html><body><img id=\"targetImage\" src=\"http://movie.phinf.naver.net/"
                    + m.optString("id") + "/" + m.optString("id") + "_P01.jpg\" alt=\"" + escape(m.optString("title")) + "\"></body></html>");
        }
        if (p.equals("shopping.yahooapis.jp/ShoppingWebService/V1/json/itemSearch")) {
            List<JSONObject> items = match(ext.optJSONArray("shop_items"), r.p("query", ""));
            JSONObject result = new JSONObject();
            for (int i = 0; i < items.size(); i++) {
                JSONObject it = items.get(i);
                Store.put(result, String.valueOf(i), o("Name", it.optString("title"), "Url", it.optString("link"),
                        "Headline", it.optString("headline"), "Price", o("_value", it.optInt("price")),
                        "Image", o("Small", image(it, "s"), "Medium", image(it, "m"))));
            }
            // Yahoo's service needs an appid and pages results by hits and offset, but this stub
            // ignores all three, returns every match and reports the same count as available and
            // returned.
            return o("ResultSet", o("totalResultsAvailable", items.size(), "totalResultsReturned", items.size(),
                    "firstResultPosition", 0, "0", o("Result", result)));
        }
        if (p.equals("api.rottentomatoes.com/api/public/v1.0/movies.json")) {
            JSONArray movies = new JSONArray();
            for (JSONObject m : match(ext.optJSONArray("movies"), r.p("q", ""))) {
                movies.put(o("id", m.optString("id"), "title", m.optString("title"), "year", m.optString("year"),
                        "mpaa_rating", m.optString("mpaa_rating", null),
                        "posters", o("original", s.base + "/ext/content.flixster.com/movie/" + m.optString("id") + "_tmb.jpg"),
                        "links", o("alternate", m.optString("link", null)),
                        "ratings", o("audience_score", (int) Math.round(m.optDouble("rating") * 10))));
            }
            // Rotten Tomatoes pages its results and needs an API key, but this stub returns every
            // match at once and checks no key.
            return o("total", movies.length(), "movies", movies);
        }
        if (p.startsWith("api.foursquare.com/v2/venues/")) {
            JSONObject v = byId(ext.optJSONArray("venues"), p.substring("api.foursquare.com/v2/venues/".length()));
            // Foursquare refuses venue requests without credentials, but this stub checks none.
            return v == null ? null : o("meta", o("code", 200), "response", o("venue", venue(v)));
        }
        if (p.equals("watcha.net/api/search/movie.json")) {
            JSONArray items = new JSONArray();
            for (JSONObject m : match(ext.optJSONArray("movies"), r.p("query", ""))) {
                items.put(o("item", o("title", m.optString("title"), "subtitle", m.optString("year"),
                        "description", m.optString("director").replace("|", " ").trim(),
                        "poster", image(m, "poster"), "poster_huge", image(m, "poster_huge"))));
            }
            return o("items", items);
        }
        String lower = p.toLowerCase(Locale.ROOT);
        // Any path with an image extension gets a drawn picture, where a real image host answers
        // 404 for a file it does not have.
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) return draw(p);
        return null;
    }

    /** Naver's open search: an RSS document of movies or shop items whose title holds the query. */
    private Object naver(Req r, JSONObject ext) {
        // The real Naver search API refuses requests that lack client credentials, but this stub
        // reads no key or header and answers every caller.
        String target = r.p("target", "movie");
        String q = r.p("query", "");
        boolean movie = target.equals("movie");
        if (!movie && !target.equals("shop")) return null;
        List<JSONObject> found = match(ext.optJSONArray(movie ? "movies" : "shop_items"), q);
        found = found.subList(0, Math.min(found.size(), r.i("display", 10)));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        x.append("<title>Naver Open API - ").append(target).append(" ::'").append(escape(q)).append("'</title>");
        // Naver counts every match in total and honours start, but here start is always 1 and
        // total is what is left after trimming to display, so 25 matches with display 10 report
        // 10.
        x.append("<total>").append(found.size()).append("</total><start>1</start><display>").append(found.size()).append("</display>");
        for (JSONObject it : found) {
            x.append("<item><title>").append(escape(highlight(it.optString("title"), q))).append("</title>");
            x.append("<link>").append(escape(it.optString("link"))).append("</link>");
            if (movie) {
                x.append("<image>").append(escape(s.base + "/ext/movie.phinf.naver.net/" + it.optString("id") + "_P01.jpg")).append("</image>");
                x.append("<pubDate>").append(it.optString("year")).append("</pubDate>");
                x.append("<director>").append(escape(it.optString("director"))).append("</director>");
                x.append("<actor>").append(escape(it.optString("actor"))).append("</actor>");
                x.append("<userRating>").append(it.optDouble("rating")).append("</userRating>");
            } else {
                x.append("<image>").append(escape(image(it, "m"))).append("</image>");
                x.append("<lprice>").append(it.optInt("price")).append("</lprice>");
                x.append("<mallName>").append(escape(it.optString("mall"))).append("</mallName>");
            }
            x.append("</item>");
        }
        return text("text/xml; charset=utf-8", x.append("</channel></rss>").toString());
    }

    private JSONObject venue(JSONObject v) {
        JSONArray photoItems = new JSONArray();
        // Each venue gets exactly one photo and a photo count of 1, whatever the real venue holds.
        photoItems.put(o("prefix", s.base + "/ext/irs0.4sqi.net/img/general/", "suffix", "/" + v.optString("id") + ".jpg"));
        JSONArray tips = new JSONArray();
        for (JSONObject t : Store.list(v.optJSONArray("tips"))) {
            tips.put(o("text", t.optString("text"), "createdAt", Store.now() / 1000 - t.optLong("days_ago") * 86400,
                    "user", o("firstName", t.optString("user"))));
        }
        return o("id", v.optString("id"), "name", v.optString("name"), "rating", v.optDouble("rating"),
                "location", o("lat", v.optDouble("lat"), "lng", v.optDouble("lng"), "address", v.optString("address", null),
                        "city", v.optString("city", null)),
                "photos", o("count", 1, "groups", new JSONArray().put(o("type", "venue", "items", photoItems))),
                "tips", o("count", tips.length(), "groups", new JSONArray().put(o("type", "others", "items", tips))));
    }

    private String image(JSONObject item, String size) {
        return s.base + "/ext/images.example/" + item.optString("id") + "_" + size + ".jpg";
    }

    private static JSONObject byId(JSONArray list, String id) {
        for (JSONObject x : Store.list(list)) if (x.optString("id").equals(id)) return x;
        return null;
    }

    /** Entries whose title holds the query (ignoring case); an empty query matches all. */
    private static List<JSONObject> match(JSONArray list, String q) {
        String needle = q.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : Store.list(list)) if (x.optString("title").toLowerCase(Locale.ROOT).contains(needle)) out.add(x);
        return out;
    }

    private static String highlight(String title, String q) {
        int i = q.isEmpty() ? -1 : title.toLowerCase(Locale.ROOT).indexOf(q.toLowerCase(Locale.ROOT));
        return i < 0 ? title : title.substring(0, i) + "<b>" + title.substring(i, i + q.length()) + "</b>" + title.substring(i + q.length());
    }

    private static String escape(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Raw draw(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        // A .gif path is sent as PNG bytes labelled image/png, not as GIF as a real host would
        // serve it.
        boolean png = lower.endsWith(".png") || lower.endsWith(".gif");
        BufferedImage img = new BufferedImage(96, 96, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = path.hashCode();
        g.setColor(new Color(96 + (h & 0x7f), 96 + ((h >> 8) & 0x7f), 96 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(24, 24, 48, 48);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, png ? "png" : "jpg", bo);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Raw(png ? "image/png" : "image/jpeg", bo.toByteArray());
    }
}
