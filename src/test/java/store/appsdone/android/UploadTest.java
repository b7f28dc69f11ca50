/*
 * Runs the upload flow as a signed-in developer through helpers that must be called in order.
 * openUpload reaches the upload screen, pick hands back an APK through the activity-result path,
 * and fill sets category and description and starts the upload. scanAndPublish then waits through
 * the scan stages, and publish submits. Every helper reads the current overlay view through u().
 * One test publishes a new app and then an update to a seeded app; the other covers size and
 * description refusals and an adult app held for review.
 */
package store.appsdone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.appsdone.android.ui.LoginFragment;
import store.appsdone.android.ui.UploadFragment;
import store.appsdone.android.util.Cats;

/** Pick an APK, fill the form, upload, scan, publish, and update one's own app. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends StoreTest {
    /**
     * Temp folder made by openUpload for the APKs each test builds.
     */
    private File dir;

    /**
     * Looked up each time, because the overlay fragment is replaced as screens change.
     */
    private View u() { return fragment("overlay").requireView(); }

    private String openUpload() throws Exception {
        // Signed in before launch, so the account button opens a screen that offers the upload
        // button.
        String c = signIn("dana@dev.test", "Dana Dev");
        launch().findViewById(R.id.account_btn).performClick();
        waitUntil("account", () -> fragment("overlay") instanceof LoginFragment);
        u().findViewById(R.id.upload_btn).performClick();
        waitUntil("upload screen", () -> fragment("overlay") instanceof UploadFragment);
        dir = Files.createTempDirectory("up").toFile();
        return c;
    }

    private void pick(File apk) {
        u().findViewById(R.id.pick_btn).performClick();
        ShadowActivity a = shadowOf(controller.get());
        // The picker intent is never run; its result is delivered directly with the APK's file
        // URI, as if the user had chosen it.
        a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(apk)));
    }

    private void fill(String category, String description) {
        u().findViewById(R.id.category_value).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item at the category's index in Cats, then confirms.
        shadowOf(d).clickOnItem(Cats.indexOf(category));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper tasks so the dialog's choice takes effect before the
        // description is set and upload starts.
        idleFor(0);
        ((EditText) u().findViewById(R.id.desc_input)).setText(description);
        u().findViewById(R.id.upload_start_btn).performClick();
    }

    private void scanAndPublish(boolean leaveMidScan) {
        waitUntil("upload", () -> shown(u(), R.id.scan_area));
        // By the time the scan area shows, the upload bar must read 100.
        assertEquals(100, ((ProgressBar) u().findViewById(R.id.upload_bar)).getProgress());
        for (String stage : new String[]{"Receiving file · 20%", "Static analysis · 50%", "AI review · 80%"}) {
            waitUntil(stage, () -> text(u(), R.id.scan_text).equals(stage));
            // Between stages, idleFor(2000) moves the clock on. With leaveMidScan, a pause and
            // resume instead checks that the scan keeps going after the screen leaves and returns.
            if (leaveMidScan) controller.pause().resume(); else idleFor(2000);
        }
        waitUntil("scan facts", () -> shown(u(), R.id.publish_btn));
    }

    private void publish() {
        u().findViewById(R.id.publish_btn).performClick();
        waitUntil("result", () -> shown(u(), R.id.result_card));
    }

    @Test public void publishesNewAppThenAddsVersionToOwnApp() throws Exception {
        openUpload();
        pick(buildApk(new File(dir, "note-maker.apk"), "test.note.maker", "1.0", "Note Maker"));
        assertTrue(shown(u(), R.id.picked_row));
        assertEquals("note-maker.apk", text(u(), R.id.file_name));
        fill("Productivity", "A tidy notebook for quick notes");
        scanAndPublish(false);
        View v = u();
        // Facts read from the built manifest: package, versionName, minSdk 24, targetSdk 34, and
        // No because buildApk does not sign.
        assertEquals(Arrays.asList("test.note.maker", "1.0", "24", "34", "No"), Arrays.asList(text(v, R.id.ai_pkg),
                text(v, R.id.ai_version), text(v, R.id.ai_minsdk), text(v, R.id.ai_targetsdk), text(v, R.id.ai_signed)));
        assertFalse(shown(v, R.id.update_banner));
        publish();
        assertEquals("Your app is live!", text(v, R.id.result_title));
        // Found by a word of its description, so the new app is listed right after publishing.
        JSONObject listed = http("GET", "/api/apps?q=tidy", null, null).getJSONArray("apps").getJSONObject(0);
        assertEquals("note-maker", listed.getString("slug"));
        assertEquals("Productivity", listed.getString("category"));

        v.findViewById(R.id.done_btn).performClick();
        // Same package as the seeded Pixel Notes with a newer version, so the scan treats it as an
        // update.
        pick(buildApk(new File(dir, "pn.apk"), "test.pixel.notes", "2.2", "Pixel Notes"));
        fill("Productivity", "Quick notes that sync everywhere");
        scanAndPublish(false);
        assertEquals("Publishing 2.2 as an update to Pixel Notes", text(v, R.id.update_text));
        AlertDialog prefill = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers to prefill the form from the existing app, naming it and its current
        // version 2.1.
        assertEquals(controller.get().getString(R.string.prefill_msg, "Pixel Notes", "2.1"), shadowOf(prefill).getMessage());
        prefill.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        publish();
        assertEquals("Update published", text(v, R.id.result_title));
        assertTrue(text(v, R.id.result_text).startsWith("Version 2.2 added"));
        assertEquals("2.2", http("GET", "/api/apps/pixel-notes", null, null).getJSONObject("app").getString("version"));
    }

    @Test public void refusesSmallFileAndShortDescriptionAndHoldsAdultAppForModeration() throws Exception {
        String cookie = openUpload();
        File tiny = new File(dir, "tiny.apk");
        // 2047 bytes of zeros, under the 2048 bytes that the valid APKs exceed.
        Files.write(tiny.toPath(), new byte[2047]);
        pick(tiny);
        assertEquals(controller.get().getString(R.string.upload_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(u(), R.id.picked_row));

        pick(buildApk(new File(dir, "owl.apk"), "test.night.owl", "1.0", "Night Owl"));
        // The refused second pick keeps the earlier valid APK, which is the one uploaded below.
        pick(tiny);
        fill("Adult", "Too short");
        // "Too short" is refused as a description, so the upload area stays hidden.
        assertEquals(controller.get().getString(R.string.desc_required_first), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(u(), R.id.upload_area));
        assertEquals(controller.get().getString(R.string.adult_category_note), text(u(), R.id.category_note));
        assertTrue(shown(u(), R.id.category_note));

        ((EditText) u().findViewById(R.id.desc_input)).setText("Stories for grown-ups only");
        u().findViewById(R.id.upload_start_btn).performClick();
        scanAndPublish(true);
        publish();
        assertEquals("Submitted for review", text(u(), R.id.result_title));
        // A held app is not listed in search, while the developer's scans show it as pending.
        assertEquals(0, http("GET", "/api/apps?q=owl", null, null).getJSONArray("apps").length());
        assertEquals("pending", http("GET", "/api/auth/scans", null, cookie).getJSONArray("apps").getJSONObject(0).getString("status"));
    }
}
