package store.appsdone.android.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** JSON over HTTP to the store's server: work runs off the main thread, answers on it. */
public final class Api {
    private Api() {}

    public interface Callback { void ok(JSONObject json); void err(String message); }
    public interface UploadSource { long size(); void write(OutputStream out) throws Exception; }
    public interface Progress { void onProgress(long done, long total); }

    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile String cookie;

    /** The server's base URL: system property appsdone.api, default the store's host. */
    public static String base() { return System.getProperty("appsdone.api", "https://catalog.example"); }

    public static void setSessionCookie(String c) { cookie = c; }
    public static String sessionCookie() { return cookie; }

    /** Query string from key/value pairs, values encoded, null values left out. */
    public static String q(String... kv) {
        Uri.Builder b = new Uri.Builder();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) b.appendQueryParameter(kv[i], kv[i + 1]);
        return b.build().getEncodedQuery();
    }

    public static void get(String path, String query, Callback cb) {
        String p = query == null || query.isEmpty() ? path : path + (path.contains("?") ? "&" : "?") + query;
        run(cb, ck -> call("GET", p, null, null, false, null, ck));
    }

    /** keepCookie is true only for the sign-in verify call: its Set-Cookie becomes the session. */
    public static void post(String path, JSONObject body, boolean keepCookie, Callback cb) {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        run(cb, ck -> call("POST", path, "application/json", out -> out.write(b), keepCookie, null, ck));
    }

    public static void delete(String path, Callback cb) {
        run(cb, ck -> call("DELETE", path, null, null, false, null, ck));
    }

    /** Streams fields and the source as multipart/form-data, reporting bytes sent. */
    public static void uploadMultipart(String path, Map<String, String> fields, String fileField,
                                       String fileName, UploadSource src, Progress progress, Callback cb) {
        String boundary = "----appsdone" + UUID.randomUUID();
        StringBuilder head = new StringBuilder();
        if (fields != null) for (Map.Entry<String, String> f : fields.entrySet()) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(f.getKey()).append("\"\r\n\r\n").append(f.getValue()).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
            .append(fileField).append("\"; filename=\"").append(fileName)
            .append("\"\r\nContent-Type: application/vnd.android.package-archive\r\n\r\n");
        byte[] pre = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] post = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        long total = src.size();
        run(cb, ck -> call("POST", path, "multipart/form-data; boundary=" + boundary, out -> {
            out.write(pre);
            src.write(new OutputStream() {
                long done;
                @Override public void write(int b) throws java.io.IOException { write(new byte[]{(byte) b}, 0, 1); }
                @Override public void write(byte[] b, int off, int len) throws java.io.IOException {
                    out.write(b, off, len);
                    done += len;
                    long d = done;
                    if (progress != null) MAIN.post(() -> progress.onProgress(d, total));
                }
            });
            out.write(post);
        }, false, pre.length + total + post.length, ck));
    }

    private interface Body { void write(OutputStream out) throws Exception; }
    private interface Call { JSONObject run(String cookie) throws Exception; }

    /** The cookie is read when the request is made, so clearing it right after still sends it. */
    private static void run(Callback cb, Call c) {
        String ck = cookie;
        IO.execute(() -> {
            try {
                JSONObject r = c.run(ck);
                MAIN.post(() -> cb.ok(r));
            } catch (Exception e) {
                String m = e.getMessage() != null ? e.getMessage() : e.toString();
                MAIN.post(() -> cb.err(m));
            }
        });
    }

    private static JSONObject call(String method, String path, String type, Body body, boolean keepCookie,
                                   Long length, String ck) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Accept", "application/json");
            if (ck != null && !ck.isEmpty()) c.setRequestProperty("Cookie", ck);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                if (length != null) c.setFixedLengthStreamingMode(length);
                try (OutputStream out = c.getOutputStream()) { body.write(out); }
            }
            int code = c.getResponseCode();
            if (keepCookie && code / 100 == 2) {
                String set = c.getHeaderField("Set-Cookie");
                if (set != null) cookie = set.split(";", 2)[0];
            }
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : read(in);
            JSONObject json;
            try { json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text); }
            catch (Exception e) { json = null; }
            if (code / 100 != 2) {
                String m = json != null ? json.optString("error") : "";
                throw new Exception(m.isEmpty() ? "HTTP " + code : m);
            }
            if (json == null) throw new Exception("Bad answer from server");
            return json;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = i.read(buf)) > 0) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }
}
