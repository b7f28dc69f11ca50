/*
 * Hosts the whole UI in one container: four tab fragments switched by the bottom bar, with detail,
 * list, account, upload, settings and profile pages stacked above them as overlays. Tabs are kept
 * alive and hidden or shown, while overlays are added on top under the shared tag and back-stack
 * name "overlay", so a single lookup or pop finds them. The bottom bar slides away while an
 * overlay is open and slides back once none remain. Download completions are received only while
 * the activity is resumed and are forwarded to the library tab and an open detail page.
 */
package store.appsdone.android;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import org.json.JSONObject;

import store.appsdone.android.api.Api;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.dl.Dl;
import store.appsdone.android.ui.AppListFragment;
import store.appsdone.android.ui.BottomBar;
import store.appsdone.android.ui.CategoriesFragment;
import store.appsdone.android.ui.DetailFragment;
import store.appsdone.android.ui.HomeFragment;
import store.appsdone.android.ui.LibraryFragment;
import store.appsdone.android.ui.LoginFragment;
import store.appsdone.android.ui.ProfileFragment;
import store.appsdone.android.ui.SearchFragment;
import store.appsdone.android.ui.SettingsFragment;
import store.appsdone.android.ui.UploadFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Index order must match tabClass; the "library" tag is also how download results reach the
     * library tab.
     */
    public static final String[] TAB_TAGS = {"home", "categories", "search", "library"};

    private BottomBar bottomBar;
    private int currentTab = 0;
    private long lastBackAt = 0;
    /**
     * One-shot flag: set by setPendingSearchFocus and cleared when read.
     */
    private boolean pendingSearchFocus = false;

    public void setPendingSearchFocus() { pendingSearchFocus = true; }
    /**
     * Returns the flag and resets it, so only the first call after setPendingSearchFocus gets
     * true.
     */
    public boolean consumePendingSearchFocus() {
        boolean v = pendingSearchFocus; pendingSearchFocus = false; return v;
    }
    private BroadcastReceiver dlReceiver;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // keep system bars visible but make content draw edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Padding replaces the system's own inset handling. Example: status bar 24, nav bar 48,
        // keyboard 800 gives padding top 24 and bottom 800, so content sits above the keyboard.
        // Returning CONSUMED stops the insets reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // bottom: cover nav bar and IME (keyboard)
            int bottom = sys.bottom;
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            if (ime.bottom > bottom) bottom = ime.bottom;
            v.setPadding(0, sys.top, 0, bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setListener(this::onTab);
        bottomBar.select(0);

        // On a fresh start tab 0 is built without animation and a launch deep link is handled.
        // After recreation the fragment manager restores the fragments itself, so only the saved
        // tab index and bar selection are restored.
        if (savedInstanceState == null) {
            showTab(0, false);
            maybeHandleDeepLink(getIntent());
        } else {
            currentTab = savedInstanceState.getInt("tab", 0);
            bottomBar.select(currentTab);
        }
        refreshSession();
    }

    /** Refresh the cached user from the server. The user is cleared only when
     *  the server reports no session; a failed request leaves it intact. */
    private void refreshSession() {
        Prefs p = PrefsHolder.get(this);
        // Without a cached login no request is made.
        if (!p.loggedIn()) return;
        Api.get("/api/auth/session", null, new Api.Callback() {
            public void ok(JSONObject r) {
                JSONObject u = r.optJSONObject("user");
                if (u == null) {
                    p.clearUser();
                    Api.setSessionCookie(null);
                } else {
                    p.setUser(u.optString("email"), u.optString("name"), u.optString("role"));
                }
            }
            public void err(String message) { /* keep cached session on failure */ }
        });
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        maybeHandleDeepLink(intent);
    }

    // catalog.example/app/<slug> → open its detail overlay
    private void maybeHandleDeepLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri d = intent.getData();
        if (d == null) return;
        String host = d.getHost();
        if (host == null || !host.equals("catalog.example")) return;
        String path = d.getPath();
        if (path == null || !path.startsWith("/app/")) return;
        // Example: catalog.example/app/notes opens the detail page for slug "notes".
        String slug = d.getLastPathSegment();
        if (slug != null && !slug.isEmpty()) openDetail(slug, null);
    }

    public void onTab(int idx) {
        // Tapping the active tab never rebuilds it; it only closes an overlay if one is open.
        if (idx == currentTab) {
            // re-tap: close the open overlay
            Fragment overlay = getSupportFragmentManager().findFragmentByTag("overlay");
            if (overlay != null) popOverlay();
            return;
        }
        currentTab = idx;
        // Every overlay entry uses the name "overlay", so this pops all of them and the new tab
        // appears bare.
        getSupportFragmentManager().popBackStack("overlay", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        bottomBar.animate().translationY(0).setDuration(260).start();
        bottomBar.select(idx);
        showTab(idx, true);
    }

    private void showTab(int idx, boolean anim) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (anim) ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        for (String t : TAB_TAGS) {
            Fragment f = fm.findFragmentByTag(t);
            // Hidden tabs are capped at STARTED so only the visible tab is RESUMED.
            if (f != null) ft.hide(f).setMaxLifecycle(f, Lifecycle.State.STARTED);
        }
        String tag = TAB_TAGS[idx];
        Fragment f = fm.findFragmentByTag(tag);
        // Tab fragments are created lazily on first visit through their no-argument constructor.
        if (f == null) {
            try {
                f = tabClass(idx).getDeclaredConstructor().newInstance();
                ft.add(R.id.fragment_container, f, tag);
            } catch (Exception e) {
                // If creation fails the transaction is dropped uncommitted, so the visible
                // fragments stay as they were.
                return;
            }
        } else {
            ft.show(f);
        }
        ft.setMaxLifecycle(f, Lifecycle.State.RESUMED);
        ft.commit();
    }

    private Class<? extends Fragment> tabClass(int idx) {
        switch (idx) {
            case 1: return CategoriesFragment.class;
            case 2: return SearchFragment.class;
            case 3: return LibraryFragment.class;
            // Index 0 and any out-of-range index fall back to the home tab.
            default: return HomeFragment.class;
        }
    }

    // ---------- overlays ----------
    public void openDetail(String slug, Object unused) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Animations are enter, exit, then the pair played when the entry is popped by back.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_right);
        // add rather than replace keeps the tab fragment underneath, so closing the overlay
        // returns to it.
        ft.add(R.id.fragment_container, DetailFragment.newInstance(slug), "overlay");
        ft.addToBackStack("overlay");
        ft.commit();
        // Moves the bar down by its full height plus 40 px so it is entirely off-screen.
        bottomBar.animate().translationY(bottomBar.getHeight() + 40).setDuration(260).start();
    }

    public void openList(String title, String category, String sort, String q) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_right);
        ft.add(R.id.fragment_container, AppListFragment.newInstance(title, category, sort, q),
                "overlay");
        ft.addToBackStack("overlay");
        ft.commit();
        bottomBar.animate().translationY(bottomBar.getHeight() + 40).setDuration(260).start();
    }

    public void openAccount() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_right);
        ft.add(R.id.fragment_container, new LoginFragment(), "overlay");
        ft.addToBackStack("overlay");
        ft.commit();
        bottomBar.animate().translationY(bottomBar.getHeight() + 40).setDuration(260).start();
    }

    public void openUpload() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_right);
        ft.add(R.id.fragment_container, new UploadFragment(), "overlay");
        ft.addToBackStack("overlay");
        ft.commit();
        bottomBar.animate().translationY(bottomBar.getHeight() + 40).setDuration(260).start();
    }

    public void openSettings() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_right);
        ft.add(R.id.fragment_container, new SettingsFragment(), "overlay");
        ft.addToBackStack("overlay");
        ft.commit();
        bottomBar.animate().translationY(bottomBar.getHeight() + 40).setDuration(260).start();
    }

    /** Profile page, pushed as an overlay. */
    public void openProfile(String username) {
        // A null or empty username opens nothing.
        if (username == null || username.isEmpty()) return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Unlike the other overlays, popping replays slide-in and fade-out instead of the reverse
        // pair.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out,
                R.anim.slide_in_right, R.anim.fade_out);
        ft.add(R.id.fragment_container, ProfileFragment.newInstance(username), "overlay");
        ft.addToBackStack("overlay");
        ft.commit();
        bottomBar.animate().translationY(bottomBar.getHeight() + 40).setDuration(260).start();
    }

    public void popOverlay() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack runs asynchronously, so the count below still includes the entry being
        // popped.
        if (fm.findFragmentByTag("overlay") != null) fm.popBackStack();
        // A count of 1 means this pop leaves no overlay, so the bar returns. Example: two stacked
        // overlays give a count of 2 and the bar stays hidden.
        if (fm.getBackStackEntryCount() <= 1) bottomBar.animate().translationY(0).setDuration(260).start();
    }

    // back: overlay → tab; double-press from root to exit
    @Override public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("overlay") != null) { popOverlay(); return; }
        long now = System.currentTimeMillis();
        // Second press within 2200 ms exits. Example: presses at 0 ms and 1500 ms exit, while a
        // second press at 3000 ms only shows the hint again. lastBackAt starts at 0, so the first
        // press always shows the hint.
        if (now - lastBackAt < 2200) { super.onBackPressed(); }
        else { lastBackAt = now; Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT).show(); }
    }

    @Override public void onResume() {
        super.onResume();
        // The receiver is created here and released in onPause, so completions only arrive while
        // the activity is in the foreground.
        if (dlReceiver == null) {
            dlReceiver = Dl.receiver(new Dl.DownloadListener() {
                public void onFinished(String slug, boolean success) {
                    // forward completion to library + detail fragments
                    Fragment lib = getSupportFragmentManager().findFragmentByTag("library");
                    if (lib instanceof LibraryFragment) ((LibraryFragment) lib).onDownloadFinished(slug, success);
                    Fragment det = getSupportFragmentManager().findFragmentByTag("overlay");
                    // Only forwarded when the overlay found is a detail page; other overlays are
                    // skipped.
                    if (det instanceof DetailFragment) ((DetailFragment) det).onDownloadFinished(slug, success);
                    // The install hint appears only for successful downloads with a known slug.
                    if (success && slug != null) {
                        Toast.makeText(MainActivity.this, getString(R.string.install_prompt),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ContextCompat.registerReceiver(this, dlReceiver, Dl.filter(),
                    ContextCompat.RECEIVER_EXPORTED);
        }
    }
    @Override public void onPause() {
        super.onPause();
        // Cleared to null so onResume registers again and onDestroy does not unregister twice.
        if (dlReceiver != null) { unregisterReceiver(dlReceiver); dlReceiver = null; }
    }
    @Override public void onDestroy() {
        super.onDestroy();
        if (dlReceiver != null) { unregisterReceiver(dlReceiver); dlReceiver = null; }
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back under the same "tab" key in onCreate.
        out.putInt("tab", currentTab);
    }

    public int getCurrentTab() { return currentTab; }
}
