/*
 * Covers the app page: facts from the trending row, the full-screen screenshot viewer, starting a
 * download, and opening the page from a deep link. openLink tears down any running activity and
 * starts a new one with a VIEW intent for the URL. It waits for home, then returns the overlay's
 * view, or null when the link opened nothing. That null return is how links the app should ignore
 * are checked.
 */
package store.appsdone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.ui.DetailFragment;

/** The app page with its screenshots viewer and download, and the deep link. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends StoreTest {
    private View openLink(String url) {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        waitUntil("home", () -> fragment("home").getView() != null);
        return fragment("overlay") == null ? null : fragment("overlay").requireView();
    }

    @Test public void trendingRowOpensDetailWithScreensViewerAndDownload() {
        launch();
        RecyclerView trending = fragment("home").requireView().findViewById(R.id.trending_list);
        waitUntil("trending apps", () -> trending.getChildCount() == 3);
        // The second trending row is Pixel Notes.
        trending.getChildAt(1).performClick();
        waitUntil("detail", () -> fragment("overlay") instanceof DetailFragment);
        View d = fragment("overlay").requireView();
        waitUntil("app facts", () -> text(d, R.id.name).equals("Pixel Notes"));
        assertEquals(Arrays.asList("Dana Dev", "Productivity", "v2.1", "1.5K downloads", "Quick notes that sync", "Dark theme"),
                Arrays.asList(text(d, R.id.developer), text(d, R.id.category), text(d, R.id.version),
                        text(d, R.id.downloads), text(d, R.id.description), text(d, R.id.whats_new)));

        RecyclerView screens = d.findViewById(R.id.screens_list);
        waitUntil("3 screens", () -> screens.getAdapter().getItemCount() == 3 && screens.getChildCount() > 0);
        ((ViewGroup) screens.getChildAt(0)).getChildAt(0).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertEquals("1 / 3", text(full.getWindow().getDecorView(), R.id.count));
        View w = full.getWindow().getDecorView();
        // In the viewer, follow_btn and message_btn both step forward. The second forward tap
        // stays at "3 / 3", so the count stops at the last screenshot rather than wrapping.
        w.findViewById(R.id.follow_btn).performClick();
        assertEquals("2 / 3", text(w, R.id.count));
        w.findViewById(R.id.message_btn).performClick();
        w.findViewById(R.id.message_btn).performClick();
        assertEquals("3 / 3", text(w, R.id.count));
        w.findViewById(R.id.back_btn).performClick();
        assertFalse(full.isShowing());

        // The tap saves a library entry named slug-v<version>.apk that is not done, and the button
        // changes to Downloading. This only happens if the download start returned a non-negative
        // id.
        d.findViewById(R.id.download_btn).performClick();
        Prefs.LibItem it = PrefsHolder.get(controller.get()).findLibrary("pixel-notes");
        assertEquals("pixel-notes-v2.1.apk", it.fileName);
        assertFalse(it.done);
        assertEquals(controller.get().getString(R.string.downloading), text(d, R.id.download_btn));
    }

    @Test public void deepLinkOpensThatApp() {
        View d = openLink("https://catalog.example/app/pixel-notes");
        assertTrue(fragment("overlay") instanceof DetailFragment);
        waitUntil("app name", () -> text(d, R.id.name).equals("Pixel Notes"));
    }

    @Test public void unknownSlugShowsErrorAndForeignLinksAreIgnored() {
        View d = openLink("https://catalog.example/app/no-such-app");
        waitUntil("error view", () -> shown(d, R.id.error_view));
        assertEquals("app not found", text(d, R.id.error_view));
        // The error view replaces the content.
        assertFalse(shown(d, R.id.content));
        // Links on another host, or on a path other than /app/, open no overlay.
        assertNull(openLink("https://evil.example/app/pixel-notes"));
        assertNull(openLink("https://catalog.example/user/pixel-notes"));
    }
}
