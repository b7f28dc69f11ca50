package store.appsdone.android.data;

import android.content.Context;

/** The one Prefs that the screens share, over the application context. */
public class PrefsHolder extends Prefs {
    private static PrefsHolder instance;
    private final Context app;

    private PrefsHolder(Context app) { super(app); this.app = app; }

    public static synchronized PrefsHolder get(Context c) {
        Context app = c.getApplicationContext();
        if (instance == null || instance.app != app) instance = new PrefsHolder(app);
        return instance;
    }
}
