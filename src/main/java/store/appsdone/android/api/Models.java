package store.appsdone.android.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The server's answers as plain objects; strings are never null. */
public final class Models {
    private Models() {}

    /** A string field; "" when absent or JSON null. */
    static String str(JSONObject o, String key) { return o.isNull(key) ? "" : o.optString(key); }

    private static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return a != null ? a : new JSONArray();
    }

    public static class Category {
        public String name; public int count;
        static Category from(JSONObject o) {
            Category c = new Category();
            c.name = str(o, "name"); c.count = o.optInt("count");
            return c;
        }
    }

    private static List<Category> categories(JSONArray a) {
        List<Category> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(Category.from(a.optJSONObject(i)));
        return l;
    }

    public static class Stats {
        public long totalApps, totalDownloads; public List<Category> categories;
        public static Stats from(JSONObject o) {
            Stats s = new Stats();
            s.totalApps = o.optLong("totalApps"); s.totalDownloads = o.optLong("totalDownloads");
            s.categories = categories(arr(o, "categories"));
            return s;
        }
    }

    public static List<Category> tagList(JSONObject o) { return categories(arr(o, "tags")); }

    public static class AppCard {
        public String slug, name, category, developer, version, iconUrl, iconBg, iconText;
        public double rating, sizeMb; public long downloads;
        void fill(JSONObject o) {
            slug = str(o, "slug"); name = str(o, "name"); category = str(o, "category");
            developer = str(o, "developer"); version = str(o, "version"); iconUrl = str(o, "iconUrl");
            iconBg = str(o, "iconBg"); iconText = str(o, "iconText");
            rating = o.optDouble("rating", 0); sizeMb = o.optDouble("sizeMb", 0); downloads = o.optLong("downloads");
        }
    }

    private static List<AppCard> cards(JSONArray a) {
        List<AppCard> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            AppCard c = new AppCard(); c.fill(o); l.add(c);
        }
        return l;
    }

    public static List<AppCard> appList(JSONObject o) { return cards(arr(o, "apps")); }

    public static class Screen { public String url; }

    /** GET /api/apps/{slug}: the card's fields and the detail page's. */
    public static class AppDetail extends AppCard {
        public String description, whatsNew, developerId; public List<Screen> screens = new ArrayList<>();
        /** Null when the answer holds no app. */
        public static AppDetail from(JSONObject body) {
            JSONObject o = body.optJSONObject("app");
            if (o == null) return null;
            AppDetail d = new AppDetail(); d.fill(o);
            d.description = str(o, "description"); d.whatsNew = str(o, "whatsNew");
            d.developerId = str(o, "developerId");
            JSONArray s = arr(o, "screens");
            for (int i = 0; i < s.length(); i++) {
                JSONObject so = s.optJSONObject(i);
                Screen sc = new Screen();
                sc.url = so != null ? str(so, "url") : s.optString(i);
                if (!sc.url.isEmpty()) d.screens.add(sc);
            }
            return d;
        }
    }

    public static class MsgItem {
        public String otherId, otherName, appName, body; public boolean read;
        public static List<MsgItem> list(JSONObject o) {
            List<MsgItem> l = new ArrayList<>();
            JSONArray a = arr(o, "messages");
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.optJSONObject(i);
                if (m == null) continue;
                MsgItem it = new MsgItem();
                it.otherId = str(m, "otherId"); it.otherName = str(m, "otherName");
                it.appName = str(m, "appName"); it.body = str(m, "body"); it.read = m.optBoolean("read");
                l.add(it);
            }
            return l;
        }
    }

    public static class UserProfile {
        public String id, name, joined, role, bio;
        public long uploads, totalDownloads, followers, following;
        public boolean isFollowing, isSelf;
        public List<AppCard> apps;
        /** Null when the answer holds no user. */
        public static UserProfile from(JSONObject body) {
            JSONObject u = body.optJSONObject("user");
            if (u == null) return null;
            UserProfile p = new UserProfile();
            p.id = str(u, "id"); p.name = str(u, "name"); p.joined = str(u, "joined");
            p.role = str(u, "role"); p.bio = str(u, "bio");
            p.uploads = u.optLong("uploads"); p.totalDownloads = u.optLong("totalDownloads");
            p.followers = u.optLong("followers"); p.following = u.optLong("following");
            p.isFollowing = u.optBoolean("isFollowing"); p.isSelf = u.optBoolean("isSelf");
            p.apps = cards(arr(body, "apps"));
            return p;
        }
    }
}
