/*
 * Covers browsing: the categories grid, the Trending "see all" list, and the search tab with its
 * delayed live search, recent searches and tags. tab clicks a bottom-bar child and waits for the
 * fragment with that tag to become visible. rows waits until a list is shown with exactly n
 * children, and overlay waits for an overlay fragment of a given class. Recent searches are seeded
 * and read through the shared PrefsHolder, so state can be set up before launch.
 */
package store.appsdone.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.ui.AppListFragment;
import store.appsdone.android.ui.DetailFragment;

/** Categories, app lists and search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends StoreTest {
    final PrefsHolder prefs = PrefsHolder.get(RuntimeEnvironment.getApplication());

    View tab(MainActivity a, int i, String tag) {
        ((ViewGroup) a.findViewById(R.id.bottom_bar)).getChildAt(i).performClick();
        waitUntil(tag, () -> fragment(tag) != null && fragment(tag).isVisible());
        return fragment(tag).requireView();
    }

    static RecyclerView rows(View root, int id, int n) {
        RecyclerView rv = root.findViewById(id);
        waitUntil(n + " rows", () -> rv.isShown() && rv.getChildCount() == n);
        return rv;
    }

    View overlay(Class<?> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(fragment("overlay")) && fragment("overlay").isVisible());
        return fragment("overlay").requireView();
    }

    @Test public void categoriesGridOpensItsList() {
        RecyclerView grid = rows(tab(launch(), 1, "categories"), R.id.list, 3);
        // Each grid cell yields its name, then its app count.
        assertEquals(asList("Games", "1 app", "Productivity", "1 app", "Weather", "1 app"), texts(grid));
        // The third cell is Weather, whose list then holds a single app.
        grid.getChildAt(2).performClick();
        View list = overlay(AppListFragment.class);
        assertEquals("Weather", text(list, R.id.list_title));
        assertEquals("Sky Weather", text(rows(list, R.id.list, 1).getChildAt(0), R.id.name));
    }

    @Test public void seeAllListsByDownloadsAndOpensApp() {
        launch().findViewById(R.id.see_all_trending).performClick();
        View list = overlay(AppListFragment.class);
        assertEquals("Trending", text(list, R.id.list_title));
        RecyclerView rv = rows(list, R.id.list, 3);
        // Order is by downloads, highest first.
        assertEquals(asList("Road Racer", "Pixel Notes", "Sky Weather"),
                asList(text(rv.getChildAt(0), R.id.name), text(rv.getChildAt(1), R.id.name), text(rv.getChildAt(2), R.id.name)));
        rv.getChildAt(1).performClick();
        View d = overlay(DetailFragment.class);
        waitUntil("detail", () -> text(d, R.id.name).equals("Pixel Notes"));
        tab(controller.get(), 1, "categories");
        // Switching tabs closes the whole overlay stack, both the list and the detail.
        waitUntil("list and detail closed", () -> fragment("overlay") == null);
    }

    @Test public void searchLiveImeRecentsTagsAndNoResults() {
        prefs.addRecentSearch("weather");
        View s = tab(launch(), 2, "search");
        EditText input = s.findViewById(R.id.search_input);
        View recent = s.findViewById(R.id.recent_container), tags = s.findViewById(R.id.tags_container);
        assertEquals(asList("weather"), texts(recent));
        waitUntil("tags", () -> texts(tags).equals(asList("#notes", "#racing")));

        input.setText("p");
        // Typing again 200 ms later restarts the delay, so "p" is never searched or saved.
        idleFor(200);
        input.setText("pix");
        idleFor(379);
        // At 379 ms after "pix" nothing is saved yet; one more millisecond, reaching 380, runs the
        // search and saves "pix" ahead of the older recent.
        assertEquals(asList("weather"), prefs.recentSearches());
        idleFor(1);
        assertEquals(asList("pix", "weather"), prefs.recentSearches());
        assertEquals("Pixel Notes", text(rows(s, R.id.results, 1).getChildAt(0), R.id.name));

        input.setText("zzz");
        // The IME search action runs the query at once, without the delay.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("no results", () -> shown(s, R.id.no_results) && !shown(s, R.id.results));

        ((ViewGroup) recent).getChildAt(0).performClick();
        // Tapping a recent search copies it into the input and then searches.
        assertEquals("weather", input.getText().toString());
        waitUntil("recent search", () -> shown(s, R.id.results) && text(s, R.id.name).equals("Sky Weather"));
        ((ViewGroup) tags).getChildAt(1).performClick();
        waitUntil("tag search", () -> text(s, R.id.name).equals("Road Racer"));

        s.findViewById(R.id.clear_btn).performClick();
        s.findViewById(R.id.clear_recent).performClick();
        // The recent list empties at once and shows its placeholder line.
        assertTrue(prefs.recentSearches().isEmpty());
        assertEquals(asList("No recent searches yet"), texts(recent));

        input.setText("road");
        // The activity is destroyed while a delayed search is still pending; idling past the delay
        // afterwards must not throw. controller is nulled because it is already torn down.
        controller.pause().stop().destroy();
        controller = null;
        idleFor(380);
    }
}
