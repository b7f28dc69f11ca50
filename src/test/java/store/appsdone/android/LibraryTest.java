/*
 * Follows Library rows against the seeded apps and Robolectric's DownloadManager shadow. A saved
 * entry with no file is written to prefs before launch. A second download is started from an app
 * page while the Library tab is hidden, and its status is then driven by hand through running,
 * successful and the completion broadcast. The same Prefs object is read throughout to check what
 * each click stored, and the last clicks cover install, remove and clear.
 */
package store.appsdone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;

/** The Library's downloads, from Retry through progress and completion to Install, remove and clear. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends StoreTest {
    /** A saved app whose download ended without a file, so its row offers Retry. */
    private static void save(Prefs p, String slug, String name, String version) {
        // An entry marked done with a fileName but no file on disk makes the row offer Retry
        // rather than Install. The name is built as slug + "-v" + version + ".apk", e.g.
        // road-racer-v1.0.apk.
        Prefs.LibItem it = new Prefs.LibItem();
        it.slug = slug; it.name = name; it.version = version; it.done = true; it.fileName = slug + "-v" + version + ".apk";
        p.upsertLibrary(it);
    }

    @Test public void downloadRunsCompletesInstallsAndRowsGo() throws Exception {
        // Written before launch() so the Library holds exactly one row when it is first shown.
        PrefsHolder p = PrefsHolder.get(org.robolectric.RuntimeEnvironment.getApplication());
        save(p, "road-racer", "Road Racer", "1.0");
        MainActivity a = launch();
        android.view.ViewGroup bar = a.findViewById(R.id.bottom_bar);
        bar.getChildAt(3).performClick();
        waitUntil("library", () -> fragment("library") != null && fragment("library").isVisible());
        View lib = fragment("library").requireView();
        RecyclerView list = lib.findViewById(R.id.list);
        waitUntil("saved row", () -> list.getChildCount() == 1);

        // The app's page starts a download while the Library tab is hidden; the tab lists it once shown again.
        bar.getChildAt(0).performClick();
        RecyclerView trending = fragment("home").requireView().findViewById(R.id.trending_list);
        waitUntil("trending apps", () -> trending.getChildCount() == 3);
        trending.getChildAt(1).performClick();
        waitUntil("app page", () -> fragment("overlay") != null && text(fragment("overlay").requireView(), R.id.name).equals("Pixel Notes"));
        fragment("overlay").requireView().findViewById(R.id.download_btn).performClick();
        bar.getChildAt(3).performClick();
        waitUntil("library again", () -> fragment("library").isVisible());
        // Two items: the saved one plus the new download, which takes index 0, so the Retry row
        // moves to index 1.
        assertEquals(2, list.getAdapter().getItemCount());
        waitUntil("rows", () -> list.getChildCount() == 2);
        assertEquals("Retry", text(list.getChildAt(1), R.id.action_btn));

        list.getChildAt(1).findViewById(R.id.action_btn).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(DownloadManager.class));
        // Retry starts a fresh DownloadManager request, and its id is stored on the road-racer
        // entry.
        assertEquals(base + "/api/apps/road-racer/download", shadowOf(dm.getRequest(p.findLibrary("road-racer").dlId)).getUri().toString());
        long id = p.findLibrary("pixel-notes").dlId;
        DownloadManager.Request r = dm.getRequest(id);
        assertEquals(base + "/api/apps/pixel-notes/download", shadowOf(r).getUri().toString());
        // Status and sizes are set on the shadow request by hand. 1<<19 of 1<<21 bytes is 524288
        // of 2097152, which the row shows as 25%.
        shadowOf(r).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(r).setBytesSoFar(1 << 19);
        shadowOf(r).setTotalSize(1 << 21);
        // Advances the main looper clock by a second so any delayed progress refresh of the row
        // runs.
        idleFor(1000);
        View running = list.getChildAt(0);
        assertTrue(shown(running, R.id.progress_row));
        assertTrue(text(running, R.id.progress_text).startsWith("Downloading… 25%"));

        // The file must exist where the download puts it, under the slug-and-version name, before
        // the completion broadcast is sent.
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pixel-notes-v2.1.apk");
        Files.write(apk.toPath(), new byte[4096]);
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Sent directly so the app's completion handling runs for this download id.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitUntil("done", () -> p.findLibrary("pixel-notes").done);
        assertEquals(a.getString(R.string.install_prompt), ShadowToast.getTextOfLatestToast());
        waitUntil("install offered", () -> text(list.getChildAt(0), R.id.action_btn).equals(a.getString(R.string.install)));
        assertFalse(shown(list.getChildAt(0), R.id.progress_row));

        list.getChildAt(0).findViewById(R.id.action_btn).performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file through a content URI under the app's
        // own authority, not a file URI.
        assertEquals("content://store.appsdone.android.files/downloads/pixel-notes-v2.1.apk", install.getData().toString());

        // A long press on the remaining road-racer row removes it from the list and from prefs.
        list.getChildAt(1).performLongClick();
        waitUntil("row removed", () -> list.getChildCount() == 1);
        assertNull(p.findLibrary("road-racer"));

        // Clear empties the stored library and also deletes the downloaded file.
        lib.findViewById(R.id.clear_lib).performClick();
        assertFalse(apk.exists());
        assertTrue(p.library().isEmpty());
        waitUntil("empty view", () -> shown(lib, R.id.empty));
    }
}
