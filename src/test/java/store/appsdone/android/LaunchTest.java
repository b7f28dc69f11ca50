/*
 * Drives one launch of MainActivity through the StoreTest helpers. The Home tab must load three
 * trending apps from the server, and a bottom-bar click must swap which tagged fragment is
 * visible. A recreate must keep the chosen tab, and back must be pressed twice to finish.
 */
package store.appsdone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import store.appsdone.android.ui.CategoriesFragment;
import store.appsdone.android.ui.HomeFragment;

/** The app opens on Home, the bottom bar switches tabs, a tab survives recreation, back twice exits. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends StoreTest {

    @Test public void opensOnHomeSwitchesTabsAndExitsOnSecondBack() {
        MainActivity a = launch();
        ViewGroup bar = a.findViewById(R.id.bottom_bar);
        // Four tab buttons: index 1 is Categories here, and index 3 is Library in LibraryTest.
        assertEquals(4, bar.getChildCount());
        assertTrue(fragment("home") instanceof HomeFragment);
        View home = fragment("home").requireView();
        RecyclerView trending = home.findViewById(R.id.trending_list);
        // The seed holds three apps, so three items means the list has loaded from the server.
        waitUntil("trending apps", () -> trending.getAdapter().getItemCount() == 3);

        bar.getChildAt(1).performClick();
        waitUntil("categories tab", () -> fragment("categories") != null && fragment("categories").isVisible());
        assertTrue(fragment("categories") instanceof CategoriesFragment);
        assertTrue(fragment("home").isHidden());
        assertTrue(bar.getChildAt(1).isSelected());

        // Recreating rebuilds the activity, so the old reference is stale and is read again from
        // the controller.
        controller.recreate();
        a = controller.get();
        assertEquals(1, a.getCurrentTab());
        assertTrue(fragment("categories").isVisible());

        // The first back only shows the exit hint and keeps the activity open; the second one
        // finishes it.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
