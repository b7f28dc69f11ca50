package store.appsdone.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App categories (emoji + name), listed alphabetically with "Others" last.
 */
public final class Cats {
    private Cats() {}

    /**
     * Parallel to EMOJIS: the emoji at index i belongs to the name at index i. Both arrays must
     * change together and keep equal length (38 each).
     */
    private static final String[] NAMES = {
        "Adult", "AI", "Art & Design", "Auto & Vehicles", "Beauty", "Books & Reference",
        "Business", "Comics", "Communication", "Dating", "Developer Tools", "Education",
        "Entertainment", "Events", "Finance", "Food & Drink", "Games", "Health & Fitness",
        "House & Home", "Kids", "Libraries & Demo", "Lifestyle", "Maps & Navigation",
        "Medical", "Music & Audio", "News & Magazines", "Parenting", "Personalization",
        "Photography", "Productivity", "Shopping", "Social", "Sports", "Tools",
        "Travel & Local", "Video Players & Editors", "Weather", "Others"
    };

    private static final String[] EMOJIS = {
        "🔞", "🤖", "🎨", "🚗", "💅", "📚", "💼", "🦸", "💬", "💞",
        "💻", "🎓", "🎬", "🎟️", "💰", "🍔", "🎮", "💪", "🏠", "🦒",
        "🧪", "🌿", "🗺️", "🩺", "🎵", "📰", "🍼", "✨", "📸", "✅",
        "🛍️", "👥", "⚽", "🛠️", "✈️", "🎞️", "🌤️", "📦"
    };

    /** Category names, in the same order as {@link #EMOJIS}. */
    public static List<String> names() {
        // The list is backed by NAMES and is fixed-size. set() would write into the array and
        // break its pairing with EMOJIS, so callers must not modify it.
        return Arrays.asList(NAMES);
    }

    /** "🎮 Games" — the category with its emoji. */
    public static String display(String name) {
        // An unknown name shows with 📦, and null becomes "📦 null".
        return emojiFor(name) + " " + name;
    }

    /** Emoji for a category, or 📦 for an unknown value. */
    public static String emojiFor(String name) {
        // Matching is exact and case-sensitive. "Others" also maps to 📦, so the emoji alone cannot
        // tell Others from an unknown value.
        if (name == null) return "📦";
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return EMOJIS[i];
        }
        return "📦";
    }

    /** True only for a known category name (rejects arbitrary strings). */
    public static boolean isKnown(String name) {
        if (name == null) return false;
        for (String n : NAMES) if (n.equals(name)) return true;
        return false;
    }

    /** True when the value is the "Adult" 18+ category. */
    public static boolean isAdult(String name) {
        // With the constant on the left, null simply gives false.
        return "Adult".equals(name);
    }

    /** Zero-based position of a category in {@link #names()}, or -1. */
    public static int indexOf(String name) {
        if (name == null) return -1;
        // The index is also valid for EMOJIS.
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i;
        return -1;
    }

    /** Display labels (same order as {@link #names()}). */
    public static List<String> displayList() {
        // A fresh list on each call, so the caller may modify it.
        List<String> d = new ArrayList<>(NAMES.length);
        for (String n : NAMES) d.add(display(n));
        return d;
    }
}
