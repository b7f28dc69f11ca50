package store.appsdone.android.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Number, size, date and colour formatting helpers. */
public final class Fmt {
    private Fmt() {}

    /** compact(): 1500 -> "1.5K", 1000000 -> "1M". */
    public static String count(long n) {
        // Values below 1000, negatives included, are returned as plain numbers.
        if (n < 1000) return String.valueOf(n);
        // From 999,500 on, the K form would round to "1000K", so the M form takes over.
        if (n < 999_500) {
            float v = n / 1000f;
            // From 100K on the decimal is dropped: 250000 -> "250K". Below that, one decimal is
            // kept and a trailing ".0" removed: 1000 -> "1K", 12500 -> "12.5K".
            return v >= 100
                ? String.format(Locale.US, "%.0fK", v)
                : String.format(Locale.US, "%.1fK", v).replaceAll("\\.0K", "K");
        }
        // Same rule in millions: 2500000 -> "2.5M", 150000000 -> "150M".
        float v = n / 1_000_000f;
        return v >= 100
            ? String.format(Locale.US, "%.0fM", v)
            : String.format(Locale.US, "%.1fM", v).replaceAll("\\.0M", "M");
    }

    /** size(mb): 128 -> "128.0 MB", 2048 -> "2.0 GB", 0 -> "—". */
    public static String size(double mb) {
        // Checked before the zero test: 1536 -> "1.5 GB".
        if (mb >= 1024) return String.format(Locale.US, "%.1f GB", mb / 1024);
        // Zero and negative sizes show as a dash.
        if (mb <= 0) return "—";
        return String.format(Locale.US, "%.1f MB", mb);
    }

    /** rating(): 0 -> "New", 4.23 -> "4.2". */
    public static String rating(double rating) {
        if (rating <= 0) return "New";
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f", rating);
    }

    /** Human file size from bytes — B, KB (one decimal), MB / GB (two decimals). */
    public static String bytes(long b) {
        if (b < 0) return "—";
        // For example, 1536 -> "1.5 KB" and 5242880 -> "5.00 MB".
        if (b < 1024) return b + " B";
        double k = b / 1024.0;
        if (k < 1024) return String.format(Locale.US, "%.1f KB", k);
        double m = k / 1024;
        if (m < 1024) return String.format(Locale.US, "%.2f MB", m);
        return String.format(Locale.US, "%.2f GB", m / 1024);
    }

    /** Gradient classes picked by {@link #userGradient}. */
    private static final String[] PALETTE = {
        "from-emerald-500 to-teal-700", "from-sky-500 to-blue-700",
        "from-violet-500 to-purple-700", "from-rose-500 to-pink-700",
        "from-amber-500 to-orange-700", "from-lime-500 to-green-700",
        "from-fuchsia-500 to-purple-700", "from-cyan-500 to-sky-700",
        "from-indigo-500 to-violet-700", "from-teal-500 to-cyan-700",
        "from-orange-500 to-red-700", "from-blue-500 to-indigo-700",
    };

    /** Gradient colours chosen by a hash of the key; the first palette entry for a null or empty key. */
    public static int[] userGradient(String key) {
        if (key == null || key.isEmpty()) return gradient(PALETTE[0]);
        int h = 0;
        // Same sum as String.hashCode, with int wrapping, so a key always maps to the same palette
        // entry.
        for (int i = 0; i < key.length(); i++) h = h * 31 + key.charAt(i);
        if (h < 0) h = -h;
        // The index is the hash modulo the 12 palette entries.
        return gradient(PALETTE[h % PALETTE.length]);
    }

    /**
     * Formats the "yyyy-MM-dd" prefix of a date string as "MMM d, yyyy";
     * "" when empty or unparseable.
     */
    public static String date(String raw) {
        try {
            if (TextUtils.isEmpty(raw)) return "";
            // Only the first 10 characters are parsed, so any time part after the date is ignored.
            String iso = raw.length() > 10 ? raw.substring(0, 10) : raw;
            // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
            // gives English month abbreviations.
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso);
            if (d == null) return "";
            return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(d);
        } catch (Exception e) { return ""; }
    }

    // ── Tailwind "from-<color>-<shade> to-<color>-<shade>" -> 2 colours ──

    /** Tailwind -500 colours by family name. */
    private static final Map<String, Integer> TW = new HashMap<>();
    static {
        // Static initialisers run in textual order, so this block must stay after TW is created.
        // Placed earlier, put() would hit a null map.
        put("slate", "#64748B"); put("gray", "#6B7280"); put("zinc", "#71717A");
        put("red", "#EF4444"); put("orange", "#F97316"); put("amber", "#F59E0B");
        put("yellow", "#EAB308"); put("lime", "#84CC16"); put("green", "#22C55E");
        put("emerald", "#10B981"); put("teal", "#14B8A6"); put("cyan", "#06B6D4");
        put("sky", "#0EA5E9"); put("blue", "#3B82F6"); put("indigo", "#6366F1");
        put("violet", "#8B5CF6"); put("purple", "#A855F7"); put("fuchsia", "#D946EF");
        put("pink", "#EC4899"); put("rose", "#F43F5E"); put("stone", "#78716C");
    }
    private static void put(String name, String hex) { TW.put(name, Color.parseColor(hex)); }

    /** Fallback colours. */
    private static final int FB_FROM = Color.parseColor("#10B981"); // emerald-500
    private static final int FB_TO = Color.parseColor("#14B8A6");   // teal-500

    /**
     * Two colours from Tailwind "from-X to-Y" classes; a missing or unknown
     * side keeps its fallback colour.
     */
    public static int[] gradient(String gradientCss) {
        if (gradientCss == null) return new int[]{FB_FROM, FB_TO};
        String from = null, to = null;   // "emerald-800" / "teal-500"
        // The last "from-" and "to-" tokens win, and other tokens are ignored.
        for (String p : gradientCss.split("\\s+")) {
            if (p.startsWith("from-")) from = p.substring(5);
            else if (p.startsWith("to-")) to = p.substring(3);
        }
        Integer f = from != null ? twColor(from) : null;
        Integer t = to != null ? twColor(to) : null;
        // Each side falls back on its own: "from-emerald-500 to-nope-500" keeps emerald and uses
        // the teal fallback.
        return new int[]{f != null ? f : FB_FROM, t != null ? t : FB_TO};
    }

    /** The family's -500 colour scaled by the shade: above 500 darker, below brighter (500 if unparseable). */
    private static Integer twColor(String cs) {
        // "emerald-800" gives family "emerald" and shade 800. "sky" with no dash gives family
        // "sky" and shade 500. A family name containing dashes is looked up whole, up to the last
        // dash.
        int cut = cs.lastIndexOf('-');
        String family = cut > 0 ? cs.substring(0, cut) : cs;
        Integer base = TW.get(family);
        if (base == null) return null;
        int shade = 500;
        if (cut > 0) {
            try { shade = Integer.parseInt(cs.substring(cut + 1)); } catch (NumberFormatException ignored) { }
        }
        // For example, 800 -> 0.64. Shades outside about 42..958 hit the cap.
        float f = 1f - (shade - 500) * 0.0012f;            // 300 -> 1.24, 700 -> 0.76
        if (f < 0.45f) f = 0.45f; else if (f > 1.55f) f = 1.55f;   // cap
        return adjust(base, f);
    }

    /** Scales the RGB channels by f, capped at 255; alpha is kept. */
    private static int adjust(int color, float f) {
        // No lower clamp is needed, since f is at least 0.45.
        return Color.argb(Color.alpha(color),
            Math.min(255, Math.round(Color.red(color) * f)),
            Math.min(255, Math.round(Color.green(color) * f)),
            Math.min(255, Math.round(Color.blue(color) * f)));
    }

    // ── Bundled avatar backgrounds av_<palette>_<variant> ──
    private static final int PALETTE_N = 12, VARIANTS_N = 6;
    private static final String AV_PKG = "store.appsdone.android";

    /**
     * Sets an avatar background: the bundled av_<h>_<v> tile chosen by an FNV-1a
     * hash of the user id, clipped by {@link AvatarOutline}; when no such tile
     * exists, a diagonal gradient from {@link #userGradient}.
     */
    public static void avatar(View v, String userId) {
        if (v == null) return;
        // FNV-1a 32-bit offset basis and prime. A null id skips the loop, so all null ids get the
        // same tile.
        int h = 0x811c9dc5;
        if (userId != null) {
            for (int i = 0; i < userId.length(); i++) {
                h ^= userId.charAt(i);
                h *= 16777619;                 // int overflow: mod 2^32
            }
        }
        // Negating Integer.MIN_VALUE leaves it negative; the checks after each modulo correct
        // that.
        if (h < 0) h = -h;
        // The palette index 0..11 comes from the hash modulo 12, and the variant 0..5 from the
        // bits above the low 8, giving names like "av_3_5".
        int hu = h % PALETTE_N;
        if (hu < 0) hu += PALETTE_N;
        int va = (h >>> 8) % VARIANTS_N;
        if (va < 0) va += VARIANTS_N;
        // 0 when no drawable by that name is bundled; the gradient is used instead.
        int resId = v.getResources().getIdentifier("av_" + hu + "_" + va, "drawable", AV_PKG);
        if (resId != 0) {
            v.setBackgroundResource(resId);
            v.setClipToOutline(true);
            v.setOutlineProvider(new AvatarOutline());
        } else {
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    userGradient(userId));
            // The fallback colours come from userGradient's own hash, not the FNV value, so they
            // do not follow the tile index.
            v.setBackground(bg);
            v.setClipToOutline(true);
        }
    }
}
