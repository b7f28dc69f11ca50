package store.appsdone.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Everything kept across launches: theme, session, user, stats cache, recent searches, library. */
public class Prefs {
    private static final int MAX_RECENT = 8;
    private final SharedPreferences sp;

    public Prefs(Context c) { sp = c.getSharedPreferences("appsdone", Context.MODE_PRIVATE); }

    public boolean darkMode() { return sp.getBoolean("dark", false); }
    public void setDarkMode(boolean dark) { sp.edit().putBoolean("dark", dark).apply(); }

    public String sessionCookie() { return sp.getString("cookie", null); }
    public void setSessionCookie(String cookie) { sp.edit().putString("cookie", cookie).apply(); }

    public boolean loggedIn() { return !userEmail().isEmpty(); }
    public void setUser(String email, String name, String role) {
        sp.edit().putString("email", email).putString("name", name).putString("role", role).apply();
    }
    /** Forgets the user and the session cookie. */
    public void clearUser() { sp.edit().remove("email").remove("name").remove("role").remove("cookie").apply(); }
    public String userEmail() { return sp.getString("email", ""); }
    public String userName() { return sp.getString("name", ""); }
    public String userRole() { return sp.getString("role", ""); }

    public String statsCache() { return sp.getString("stats", null); }
    public void saveStats(String json) { sp.edit().putString("stats", json).apply(); }

    /** Newest first, no repeats, at most eight. */
    public List<String> recentSearches() {
        List<String> l = new ArrayList<>();
        JSONArray a = array("recent");
        for (int i = 0; i < a.length(); i++) l.add(a.optString(i));
        return l;
    }
    public void addRecentSearch(String q) {
        List<String> l = recentSearches();
        l.remove(q);
        l.add(0, q);
        while (l.size() > MAX_RECENT) l.remove(l.size() - 1);
        sp.edit().putString("recent", new JSONArray(l).toString()).apply();
    }
    public void clearRecent() { sp.edit().remove("recent").apply(); }

    /** A saved app of the library and the state of its download. */
    public static class LibItem {
        public String slug = "", name = "", version = "", iconUrl = "", iconBg = "", iconText = "", fileName = "";
        public double sizeMb;
        public long dlId = -1;
        public boolean done;

        JSONObject toJson() throws Exception {
            return new JSONObject().put("slug", slug).put("name", name).put("version", version)
                    .put("sizeMb", sizeMb).put("iconUrl", iconUrl).put("iconBg", iconBg)
                    .put("iconText", iconText).put("dlId", dlId).put("done", done).put("fileName", fileName);
        }
        static LibItem from(JSONObject o) {
            LibItem it = new LibItem();
            it.slug = o.optString("slug"); it.name = o.optString("name"); it.version = o.optString("version");
            it.sizeMb = o.optDouble("sizeMb", 0); it.iconUrl = o.optString("iconUrl");
            it.iconBg = o.optString("iconBg"); it.iconText = o.optString("iconText");
            it.dlId = o.optLong("dlId", -1); it.done = o.optBoolean("done"); it.fileName = o.optString("fileName");
            return it;
        }
    }

    public List<LibItem> library() {
        List<LibItem> l = new ArrayList<>();
        JSONArray a = array("library");
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(LibItem.from(a.optJSONObject(i)));
        return l;
    }
    public LibItem findLibrary(String slug) {
        for (LibItem it : library()) if (it.slug.equals(slug)) return it;
        return null;
    }
    /** Replaces the item with the same slug in place, or adds a new one at the top. */
    public void upsertLibrary(LibItem item) {
        List<LibItem> l = library();
        int i = 0;
        while (i < l.size() && !l.get(i).slug.equals(item.slug)) i++;
        if (i < l.size()) l.set(i, item); else l.add(0, item);
        saveLibrary(l);
    }
    public void removeLibrary(String slug) {
        List<LibItem> l = library();
        l.removeIf(it -> it.slug.equals(slug));
        saveLibrary(l);
    }
    public void clearLibrary() { sp.edit().remove("library").apply(); }

    private void saveLibrary(List<LibItem> l) {
        JSONArray a = new JSONArray();
        try { for (LibItem it : l) a.put(it.toJson()); } catch (Exception ignored) { }
        sp.edit().putString("library", a.toString()).apply();
    }

    private JSONArray array(String key) {
        try { return new JSONArray(sp.getString(key, "[]")); } catch (Exception e) { return new JSONArray(); }
    }
}
