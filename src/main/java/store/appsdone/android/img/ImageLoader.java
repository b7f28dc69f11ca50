package store.appsdone.android.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import store.appsdone.android.api.Api;
import store.appsdone.android.util.Fmt;

/** Icons and screenshots: memory cache, disk cache in the app's cache folder, loads off the main thread. */
public final class ImageLoader {
    public interface Callback { void done(boolean ok); }

    private static ImageLoader instance;

    private final Context app;
    private final File dir;
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());

    private ImageLoader(Context app) {
        this.app = app;
        dir = new File(app.getCacheDir(), "img");
    }

    public static synchronized ImageLoader with(Context c) {
        Context app = c.getApplicationContext();
        if (instance == null || instance.app != app) instance = new ImageLoader(app);
        return instance;
    }

    /** The letter tile in the app's colours, with the icon loaded over it when there is one. */
    public void icon(String url, String iconBg, String iconText, ImageView iv, TextView letter) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, Fmt.gradient(iconBg));
        letter.setBackground(g);
        letter.setText(iconText);
        letter.setVisibility(View.VISIBLE);
        iv.setImageDrawable(null);
        iv.setTag(null);
        if (url == null || url.isEmpty()) return;
        image(url, iv, 192, 192, ok -> { if (ok) letter.setVisibility(View.GONE); });
    }

    /** Loads a bitmap sampled down to about w by h into iv; a later load for iv wins. */
    public void image(String url, ImageView iv, int w, int h, Callback cb) {
        if (url == null || url.isEmpty()) return;
        String full = url.startsWith("/") ? Api.base() + url : url;
        String key = full + "@" + w + "x" + h;
        iv.setTag(key);
        Bitmap hit = memory.get(key);
        if (hit != null) { iv.setImageBitmap(hit); if (cb != null) cb.done(true); return; }
        io.execute(() -> {
            Bitmap b = null;
            try { b = decode(fetch(full), w, h); } catch (Exception ignored) { }
            Bitmap got = b;
            if (got != null) memory.put(key, got);
            main.post(() -> {
                if (!key.equals(iv.getTag())) return;
                if (got != null) iv.setImageBitmap(got);
                if (cb != null) cb.done(got != null);
            });
        });
    }

    /** Empties the disk cache. */
    public void clearDisk() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /** The cached file for the URL, downloaded first when missing. */
    private File fetch(String url) throws Exception {
        File f = new File(dir, sha1(url));
        if (f.length() > 0) return f;
        dir.mkdirs();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (c.getResponseCode() / 100 != 2) throw new Exception("HTTP " + c.getResponseCode());
            File tmp = new File(dir, f.getName() + ".part");
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (!tmp.renameTo(f)) throw new Exception("cache write failed");
            return f;
        } finally {
            c.disconnect();
        }
    }

    private static Bitmap decode(File f, int w, int h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= w && o.outHeight / (sample * 2) >= h) sample *= 2;
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o);
    }

    private static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
        return b.toString();
    }
}
