package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One request of the replacement server: method, path below its prefix, and the query and form fields. */
class Req {
    final String method;
    final String path;
    final String[] seg;
    final Map<String, String> params = new HashMap<>();
    final List<String> args = new ArrayList<>();

    Req(HttpExchange ex, String prefix, byte[] body) {
        method = ex.getRequestMethod();
        path = decode(ex.getRequestURI().getRawPath().substring(prefix.length()), false);
        seg = path.isEmpty() ? new String[0] : path.split("/", -1);
        parseForm(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void parseForm(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) params.put(decode(pair, true), "");
            else params.put(decode(pair.substring(0, eq), true), decode(pair.substring(eq + 1), true));
        }
    }

    static String decode(String s, boolean form) {
        try {
            // URLDecoder turns '+' into a space, which only form encoding means.
            return URLDecoder.decode(form ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** True when the method matches and the path matches the pattern; each "*" segment is kept in args. */
    boolean is(String m, String pattern) {
        if (!method.equals(m)) return false;
        String[] p = pattern.split("/");
        if (p.length != seg.length) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) found.add(seg[i]);
            else if (!p[i].equals(seg[i])) return false;
        }
        args.clear();
        args.addAll(found);
        return true;
    }

    String arg(int i) {
        return args.get(i);
    }

    String p(String key) {
        return params.get(key);
    }

    String p(String key, String def) {
        String v = params.get(key);
        return v == null ? def : v;
    }

    int i(String key, int def) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    /** A required field: a missing one is answered as an InvalidParameterError. */
    String need(String key) {
        String v = params.get(key);
        if (v == null) throw new StubServer.ApiError("InvalidParameterError", 400, "missing " + key);
        return v;
    }
}
