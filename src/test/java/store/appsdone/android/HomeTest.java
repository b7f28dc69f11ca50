/*
 * Covers Home: the stats, chips and rows, pull-to-refresh, and the links to other tabs. It also
 * covers dark mode kept across launches, Settings clearing data and signing out, icons loaded
 * through the disk cache, and stats falling back to cached values when the server is silent. home
 * waits for the stats, trending and new sections, then lets a further second of scheduled work run
 * before texts are read. Night mode is process-wide in AppCompatDelegate, so each test resets it
 * to day afterwards.
 */
package store.appsdone.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.ui.SearchFragment;
import store.appsdone.android.ui.SettingsFragment;

/** Home, dark mode, settings and images, all reached from Home, and Home's stats fallback. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StoreTest {
    final PrefsHolder prefs = PrefsHolder.get(RuntimeEnvironment.getApplication());
    /**
     * The image disk cache directory under the app's cache dir; tests count its files.
     */
    final File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img");

    @After public void day() { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); }

    View home() {
        View h = fragment("home").requireView();
        waitUntil("home loaded", () -> shown(h, R.id.stats_row) && shown(h, R.id.trending_list) && shown(h, R.id.new_list));
        idleFor(1000);
        return h;
    }

    java.util.List<String> stats(View h) {
        return asList(text(h, R.id.stat_apps_value), text(h, R.id.stat_dl_value), text(h, R.id.stat_cat_value));
    }

    @Test public void homeShowsStoreRefreshesOnPullAndLinksTabs() throws Exception {
        MainActivity a = launch();
        View h = home();
        // The stats are total apps, total downloads and category count.
        assertEquals(asList("3", "10.5K", "3"), stats(h));
        assertEquals(asList("Games  1", "Productivity  1", "Weather  1"), texts(h.findViewById(R.id.chips_container)));
        RecyclerView trending = h.findViewById(R.id.trending_list);
        // Row texts are the initials tile, name, category with developer, rating placeholder with
        // downloads, and the badge.
        assertEquals(asList("RR", "Road Racer", "Games • Dana Dev", "— • 9K downloads", "New"), texts(trending.getChildAt(0)));
        assertEquals("— • 1.5K downloads", text(trending.getChildAt(1), R.id.meta));
        assertEquals(asList("SW", "Sky Weather", "Weather", "New", "— • 20"), texts(((RecyclerView) h.findViewById(R.id.new_list)).getChildAt(0)));

        // Sixty real downloads through the API raise the displayed count from 1.5K to 1.6K.
        for (int i = 0; i < 60; i++) new URL(base + "/api/apps/pixel-notes/download").openStream().readAllBytes();
        SwipeRefreshLayout refresh = h.findViewById(R.id.refresh);
        // A synthetic 700 px drag in 50 px steps, down then moves then up, is what triggers the
        // refresh.
        for (int y = 0; y <= 700; y += 50) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y < 700 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, y, action, 200, 100 + y, 0));
        }
        assertTrue(refresh.isRefreshing());
        // Robolectric draws no frames, so the spinner's settle animation never reports its end by itself.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(refresh.getChildAt(1));
        waitUntil("refreshed", () -> !refresh.isRefreshing() && text(trending.getChildAt(1), R.id.meta).equals("— • 1.6K downloads"));
        idleFor(1000);
        assertEquals(asList("3", "10.6K", "3"), stats(h));

        h.findViewById(R.id.see_all_categories).performClick();
        // "See all" for categories switches to tab 1.
        assertEquals(1, a.getCurrentTab());
        ((ViewGroup) a.findViewById(R.id.bottom_bar)).getChildAt(0).performClick();
        h.findViewById(R.id.search_pill).performClick();
        waitUntil("search tab", () -> fragment("search") instanceof SearchFragment && fragment("search").isVisible());
        assertEquals(2, a.getCurrentTab());
        assertTrue(fragment("home").isHidden());
        // Input focus arrives after a delay, so the test idles before checking it.
        idleFor(300);
        assertTrue(fragment("search").requireView().findViewById(R.id.search_input).hasFocus());
    }

    @Test public void darkModeFlipsIsKeptAcrossLaunchesAndSettingsFlipsBack() {
        launch();
        fragment("home").requireView().findViewById(R.id.theme_btn).performClick();
        // Tapping the theme button recreates the activity in night mode and stores the choice.
        waitUntil("recreated in night mode", () -> night(controller.get()));
        assertTrue(prefs.darkMode());
        assertEquals(R.drawable.ic_sun, shadowOf(((ImageView) fragment("home").requireView().findViewById(R.id.theme_btn)).getDrawable()).getCreatedFromResId());

        controller.pause().stop().destroy();
        // The default is reset to day, so only Application.onCreate reading the stored choice can
        // restore night.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        launch().findViewById(R.id.settings_btn).performClick();
        waitUntil("settings", () -> fragment("overlay") instanceof SettingsFragment);
        Switch sw = fragment("overlay").requireView().findViewById(R.id.dark_switch);
        assertTrue(night(controller.get()) && sw.isChecked());
        // The switch stores day and recreates the activity in day mode.
        sw.performClick();
        waitUntil("recreated in day mode", () -> !night(controller.get()));
        assertFalse(prefs.darkMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    static boolean night(MainActivity a) {
        // uiMode packs several fields, so only the night bits are compared.
        return (a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test public void settingsClearsDataAndSignsOut() throws Exception {
        String cookie = signIn("dana@dev.test", "Dana Dev");
        prefs.addRecentSearch("notes");
        Prefs.LibItem it = new Prefs.LibItem();
        it.slug = "road-racer";
        prefs.upsertLibrary(it);
        MainActivity a = launch();
        // Waits until at least one icon file is on disk, so the cache clear has something to
        // remove.
        waitUntil("icon cached", () -> img.list() != null && img.list().length > 0);
        a.findViewById(R.id.settings_btn).performClick();
        waitUntil("settings", () -> fragment("overlay") instanceof SettingsFragment);
        View s = fragment("overlay").requireView();
        assertEquals(asList("D", "Dana Dev", "dana@dev.test"), asList(text(s, R.id.s_avatar), text(s, R.id.s_name), text(s, R.id.s_email)));

        s.findViewById(R.id.cache_row).performClick();
        assertEquals(0, img.list().length);
        assertEquals("Image cache cleared", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.library_row).performClick();
        // Clearing the library asks first; nothing changes until the dialog is confirmed.
        assertEquals(1, prefs.library().size());
        confirm();
        assertTrue(prefs.library().isEmpty());
        s.findViewById(R.id.recent_row).performClick();
        // Recent searches are cleared without a dialog.
        assertTrue(prefs.recentSearches().isEmpty());

        s.findViewById(R.id.logout_btn).performClick();
        // Logout also waits for confirmation.
        assertTrue(prefs.loggedIn());
        confirm();
        assertFalse(prefs.loggedIn());
        assertEquals("Not signed in", text(s, R.id.s_name));
        waitUntil("server session ended", () -> session(cookie).isNull("user"));
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Briefly idles so that work posted by the confirmed action runs.
        idleFor(10);
    }

    JSONObject session(String cookie) {
        try { return http("GET", "/api/auth/session", null, cookie); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test public void iconsLoadThroughDiskCacheOrShowLetterTile() {
        launch();
        RecyclerView trending = home().findViewById(R.id.trending_list);
        View notes = trending.getChildAt(1), sky = trending.getChildAt(2);
        waitUntil("icon loaded", () -> notes.findViewById(R.id.icon_letter).getVisibility() == View.GONE);
        // Pixel Notes has an icon URL, so it gets a bitmap, one cache file and a hidden letter
        // tile. Sky Weather has none, so it keeps the letter tile and an empty image.
        assertTrue(((ImageView) notes.findViewById(R.id.icon_iv)).getDrawable() instanceof BitmapDrawable);
        assertEquals(1, img.list().length);
        assertTrue(shown(sky, R.id.icon_letter));
        assertEquals("SW", text(sky, R.id.icon_letter));
        assertNull(((ImageView) sky.findViewById(R.id.icon_iv)).getDrawable());
    }

    @Test public void failedStatsKeepCachedCountsAndToast() throws Exception {
        // The cached values are formatted like live ones: 1200 becomes "1.2K" and 2500000 becomes
        // "2.5M". The chip keeps the raw count.
        prefs.saveStats("{\"totalApps\":1200,\"totalDownloads\":2500000,\"categories\":[{\"name\":\"Games\",\"count\":1200}]}");
        // The API is pointed at a local socket that accepts but never replies; closing it after a
        // second makes the pending stats request fail, which produces the toast.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("appsdone.api", "http://127.0.0.1:" + silent.getLocalPort());
            launch();
            idleFor(1000);
        }
        waitUntil("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        View h = fragment("home").requireView();
        assertEquals(asList("1.2K", "2.5M", "1"), stats(h));
        assertEquals(asList("Games  1200"), texts(h.findViewById(R.id.chips_container)));
    }
}
