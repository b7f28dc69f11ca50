/*
 * Base class for the Robolectric tests. Before each test it starts a node server on a free port
 * with a fixed JSON seed, reads the server's URL and publishes it as the appsdone.api system
 * property. After each test it kills the process and tears down the activity. Subclasses call
 * launch() and then poll with waitUntil and look views up with fragment, text and shown. http
 * reaches the server directly, and signIn pairs it with prefs so the app starts signed in.
 */
package store.appsdone.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import store.appsdone.android.api.Api;
import store.appsdone.android.data.PrefsHolder;

/**
 * Runs the app against the stand-in server of stubs/, started for each test on a free port with
 * the seed below: two users, three apps (one with an icon, screenshots and an APK built by aapt),
 * a follow and an unread message.
 */
public abstract class StoreTest {
    /**
     * Only pixel-notes names an icon, screenshots and an APK file, which seed() writes beside this
     * JSON. road-racer has none of these, and sky-weather also has no version.
     */
    static final String SEED = "{\"users\":["
        + "{\"id\":\"dana\",\"email\":\"dana@dev.test\",\"name\":\"Dana Dev\",\"bio\":\"Makes tools\",\"joined\":\"2024-03-05T10:00:00Z\"},"
        + "{\"id\":\"max\",\"email\":\"max@fan.test\",\"name\":\"Max Fan\"}],"
        + "\"apps\":["
        + "{\"slug\":\"pixel-notes\",\"name\":\"Pixel Notes\",\"packageName\":\"test.pixel.notes\",\"category\":\"Productivity\","
        + "\"developerId\":\"dana\",\"rating\":4.6,\"downloads\":1500,\"version\":\"2.1\",\"icon\":\"icon.png\","
        + "\"description\":\"Quick notes that sync\",\"whatsNew\":\"Dark theme\",\"tags\":[\"notes\"],"
        + "\"screens\":[\"s1.png\",\"s2.png\",\"s3.png\"],\"file\":\"app.apk\",\"publishedAt\":\"2025-01-01T00:00:00Z\"},"
        + "{\"slug\":\"road-racer\",\"name\":\"Road Racer\",\"packageName\":\"test.road\",\"category\":\"Games\","
        + "\"developerId\":\"dana\",\"downloads\":9000,\"version\":\"1.0\",\"tags\":[\"racing\"],\"publishedAt\":\"2025-02-01T00:00:00Z\"},"
        + "{\"slug\":\"sky-weather\",\"name\":\"Sky Weather\",\"packageName\":\"test.sky\",\"category\":\"Weather\","
        + "\"developerId\":\"max\",\"downloads\":20,\"publishedAt\":\"2025-03-01T00:00:00Z\"}],"
        + "\"follows\":[{\"follower\":\"max\",\"followee\":\"dana\"}],"
        + "\"messages\":[{\"from\":\"max\",\"to\":\"dana\",\"body\":\"Love Pixel Notes\",\"appName\":\"Pixel Notes\"}]}";

    /**
     * Shared by all tests in the JVM so the images and the APK are built once.
     */
    static File seedDir;
    Process server;
    String base;
    ActivityController<MainActivity> controller;

    @Before public void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port. stderr is discarded so its output
        // is never left unread in a pipe.
        server = new ProcessBuilder("node", "stubs/store-server.js", "--port", "0", "--seed", seed().getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The server's first stdout line must be its base URL; readLine blocks until that line
        // arrives.
        base = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("appsdone.api", base);
        // Clears any session cookie that an earlier test's signIn left in Api.
        Api.setSessionCookie(null);
    }

    @After public void stopServer() {
        server.destroy();
        // Only tests that called launch() have a controller to tear down.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The seed folder, made once: the seed, PNG images and an APK of more than 2048 bytes. */
    static synchronized File seed() throws Exception {
        // Later calls reuse the folder. seedDir is assigned last, so a failed build leaves it null
        // and the next call builds everything again.
        if (seedDir != null) return new File(seedDir, "seed.json");
        File d = Files.createTempDirectory("seed").toFile();
        Files.write(new File(d, "seed.json").toPath(), SEED.getBytes(StandardCharsets.UTF_8));
        for (String n : new String[]{"icon", "s1", "s2", "s3"}) {
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(d, n + ".png"));
        }
        buildApk(new File(d, "app.apk"), "test.pixel.notes", "2.1", "Pixel Notes");
        seedDir = d;
        return new File(d, "seed.json");
    }

    /** An APK made with aapt: manifest with package, version and label, and 4 KB of asset bytes. */
    static File buildApk(File out, String pkg, String version, String label) throws Exception {
        File d = Files.createTempDirectory("apk").toFile(), assets = new File(d, "assets");
        assets.mkdirs();
        byte[] noise = new byte[4096];
        new Random(7).nextBytes(noise);
        Files.write(new File(assets, "data.bin").toPath(), noise);
        Files.write(new File(d, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionName=\"" + version + "\"><uses-sdk android:minSdkVersion=\"24\""
                + " android:targetSdkVersion=\"34\"/><application android:label=\"" + label + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        // -0 bin stores data.bin uncompressed, so its 4096 bytes keep the APK above 2048. Random
        // seed 7 keeps those bytes the same on every run. -I links against the framework resources
        // so the android: attributes in the manifest resolve.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-0", "bin", "-M", d + "/AndroidManifest.xml", "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        // The APK is packaged but never signed, and UploadTest expects the scan to report No for
        // signed.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        return out;
    }

    MainActivity launch() {
        // setup() drives the activity through create, start and resume, so its views exist on
        // return. The controller is kept for recreate and teardown.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper (and lets the network threads work) until the condition holds. */
    static void waitUntil(String what, BooleanSupplier c) {
        // A 15 s deadline. The condition is checked after each idle, so one that already holds
        // returns after a single pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The short sleep gives background threads, such as network calls, time to finish and
            // post their results to the looper.
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Moves the main looper's clock forward by ms, running tasks posted with delays up to then;
     * idleFor(0) runs only what is due now.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The visible overlay or tab fragment with this tag. */
    Fragment fragment(String tag) {
        // Returns null when no fragment carries the tag, which is why callers check for null
        // before asking about visibility.
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static boolean shown(View root, int id) {
        View v = root.findViewById(id);
        // isShown is false if the view or any of its ancestors is not visible.
        return v != null && v.isShown();
    }

    /** Every TextView text under the view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Depth-first, a parent's text before its children's, children in index order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** A call to the stand-in server from outside the app, to read or set up its state. */
    JSONObject http(String method, String path, JSONObject body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // A 4xx or 5xx reply is read from the error stream, so its JSON body is still returned.
        String s = new String((code >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes(), StandardCharsets.UTF_8);
        if (code == 200 && c.getHeaderField("Set-Cookie") != null) {
            // Only the name=value part before the first ';' is kept, e.g. "sid=abc; Path=/" gives
            // "sid=abc"; this reply carries no status field.
            return new JSONObject(s).put("cookie", c.getHeaderField("Set-Cookie").split(";")[0]);
        }
        // Every other reply gets the HTTP status added under status, next to the body's own
        // fields.
        return new JSONObject(s).put("status", code);
    }

    /** Signs in on the server and stores the session as the app's sign-in does; returns the cookie. */
    String signIn(String email, String name) throws Exception {
        // The server returns the one-time code as devCode in its reply, and verify then answers
        // with the session cookie.
        String code = http("POST", "/api/auth/otp/request", new JSONObject().put("email", email), null).getString("devCode");
        String cookie = http("POST", "/api/auth/otp/verify", new JSONObject().put("email", email).put("code", code), null).getString("cookie");
        PrefsHolder p = PrefsHolder.get(org.robolectric.RuntimeEnvironment.getApplication());
        // Stored in prefs and in Api alike, so an app launched afterwards finds the user signed
        // in; openUpload calls this before launch().
        p.setSessionCookie(cookie);
        p.setUser(email, name, "user");
        Api.setSessionCookie(cookie);
        return cookie;
    }
}
