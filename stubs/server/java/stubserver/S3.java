package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Path-style S3 for the buckets "couplete" and "wish-images": PUT, GET, HEAD and DELETE of
 * /<bucket>/<key>. Signatures (headers or presigned query parameters) are accepted unchecked;
 * aws-chunked bodies (SigV4 streaming uploads) are unwrapped.
 */
class S3 {
    private static class Obj {
        byte[] body;
        String type;
        String etag;
    }

    private final Map<String, Obj> objects = new ConcurrentHashMap<>();

    void handle(HttpExchange ex, byte[] body) throws IOException {
        // The bucket is only the first part of the key, so any bucket name works, where real S3
        // answers NoSuchBucket.
        String key = Req.decode(ex.getRequestURI().getRawPath().substring(1), false);
        String method = ex.getRequestMethod();
        if (method.equals("PUT")) {
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) body = unchunk(body);
            Obj o = new Obj();
            o.body = body;
            // Unlike S3, x-amz-meta headers are dropped and Content-MD5 is not checked.
            o.type = ex.getRequestHeaders().getFirst("Content-Type");
            o.etag = "\"" + md5(body) + "\"";
            objects.put(key, o);
            ex.getResponseHeaders().set("ETag", o.etag);
            StubServer.send(ex, 200, null, new byte[0]);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Obj o = objects.get(key);
            if (o == null) {
                StubServer.send(ex, 404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                        + "<Message>The specified key does not exist.</Message><Key>" + key + "</Key></Error>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("ETag", o.etag);
            // Range and conditional headers are ignored, where S3 answers a range request with
            // 206.
            StubServer.send(ex, 200, o.type == null ? "application/octet-stream" : o.type, o.body);
        } else if (method.equals("DELETE")) {
            objects.remove(key);
            StubServer.send(ex, 204, null, new byte[0]);
        } else {
            StubServer.send(ex, 405, null, new byte[0]);
        }
    }

    /** aws-chunked: "<hex size>;chunk-signature=..\r\n<data>\r\n" repeated, ending with a chunk of size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String header = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
