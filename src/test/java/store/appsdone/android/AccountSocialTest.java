/*
 * Drives MainActivity under Robolectric through messaging, one-time-code sign-in, profile editing,
 * following, and session restore on launch. Each flow is checked both on screen and by asking the
 * test server over HTTP afterwards. The private helpers reach the library tab, the account overlay
 * or any overlay fragment by class, fill the latest dialog, and mint a second user's session
 * cookie so a test can read that user's inbox. The tests that stop the server cover the offline
 * paths: an optimistic follow that rolls back, and a stored session that is kept.
 */
package store.appsdone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.appsdone.android.api.Api;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.ui.DetailFragment;
import store.appsdone.android.ui.LoginFragment;
import store.appsdone.android.ui.ProfileFragment;

/** Messages, sign-in and account, creator profiles; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountSocialTest extends StoreTest {

    /**
     * The signed-in creator has one unread fixture message, which gives the badge "1" and one
     * inbox row.
     */
    @Test public void inboxShowsUnreadBadgeRepliesAndOpensSenderProfile() throws Exception {
        signIn("dana@dev.test", "Dana Dev");
        View lib = library(launch());
        waitUntil("unread badge", () -> shown(lib, R.id.msg_badge) && text(lib, R.id.msg_badge).equals("1"));
        lib.findViewById(R.id.lib_tab_msgs).performClick();
        ViewGroup list = lib.findViewById(R.id.msg_list);
        waitUntil("inbox", () -> list.getChildCount() == 1);
        // Row texts in order are the sender's initials, the sender's name, the subject, the body,
        // then the two action labels.
        assertEquals(List.of("MF", "Max Fan", "About Pixel Notes", "Love Pixel Notes", "Send", "View profile"), texts(list));
        // The row's third child holds the actions: index 0 is reply and index 1 is view profile.
        // Reordering the layout breaks these indexes.
        ViewGroup actions = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(2);
        actions.getChildAt(0).performClick();
        answer("Thanks, Max");
        String max = cookie("max@fan.test");
        // The reply is confirmed from the other side, through the recipient's own inbox fetched
        // with a freshly minted cookie; a reply from the inbox carries an empty appName.
        waitUntil("reply held", () -> get("/api/messages?box=inbox", max).toString().contains("\"otherName\":\"Dana Dev\",\"appName\":\"\",\"body\":\"Thanks, Max\""));
        actions.getChildAt(1).performClick();
        View p = overlay(ProfileFragment.class);
        waitUntil("Max's profile", () -> text(p, R.id.p_name).equals("Max Fan"));
    }

    @Test public void signedOutMessagesShowHintAndSendNothing() {
        View lib = library(launch());
        lib.findViewById(R.id.lib_tab_msgs).performClick();
        // Nothing here can be awaited, so a fixed pause lets any stray background work finish
        // before the checks.
        moment();
        assertEquals("Sign in to see your messages", text(lib, R.id.msg_empty));
        assertFalse(shown(lib, R.id.msg_badge));
    }

    @Test public void signsInByCodeKeepsSessionEditsProfileAndSignsOut() throws Exception {
        MainActivity a = launch();
        View v = account();
        type(v, R.id.email_input, "dana@dev.test");
        v.findViewById(R.id.send_btn).performClick();
        waitUntil("dev code", () -> shown(v, R.id.dev_note));
        // Removing every non-digit from the dev note leaves only the code to type.
        type(v, R.id.code_input, text(v, R.id.dev_note).replaceAll("\\D", ""));
        v.findViewById(R.id.verify_btn).performClick();
        ViewGroup stats = v.findViewById(R.id.profile_stats_row), ups = v.findViewById(R.id.uploads_list);
        // The stats row must have four children and the uploads list two before anything is read.
        waitUntil("account", () -> stats.getChildCount() == 4 && ups.getChildCount() == 2);
        assertEquals(List.of("Dana Dev", "dana@dev.test"), List.of(text(v, R.id.acc_name), text(v, R.id.acc_email)));
        // The stats children alternate between a value and its label.
        assertEquals(List.of("2", "Uploads", "10.5K", "Downloads", "1", "Followers", "0", "Following"), texts(stats));
        assertEquals("My uploads (2)", text(v, R.id.uploads_header));
        Prefs prefs = PrefsHolder.get(a);
        String ck = prefs.sessionCookie();
        // The cookie kept in Prefs and the one Api sends must be the same string.
        assertTrue(ck.startsWith("sid="));
        assertEquals(ck, Api.sessionCookie());

        ups.getChildAt(1).performClick();
        View d = overlay(DetailFragment.class);
        waitUntil("detail", () -> text(d, R.id.name).equals("Pixel Notes"));
        a.onBackPressed();

        v.findViewById(R.id.edit_btn).performClick();
        // The edit dialog's fields are name, then bio.
        answer("Dana D", "Builds tools");
        waitUntil("saved profile", () -> text(v, R.id.acc_name).equals("Dana D") && text(v, R.id.bio_text).equals("Builds tools"));
        JSONObject u = get("/api/auth/session", ck).getJSONObject("user");
        assertEquals(List.of("Dana D", "Builds tools"), List.of(u.getString("name"), u.getString("bio")));

        // Changes the name on the server behind the app. Clearing Api's cookie and re-running
        // Application.onCreate stands in for a cold start, which must restore the session from
        // Prefs and pull the new name.
        http("POST", "/api/auth/profile", new JSONObject().put("name", "Dana Remote"), ck);
        Api.setSessionCookie(null);
        a.getApplication().onCreate();
        relaunch();
        waitUntil("refreshed user", () -> prefs.userName().equals("Dana Remote"));
        View v2 = account();
        v2.findViewById(R.id.logout_btn).performClick();
        // Logout is checked locally without waiting, while the server side ending the session is
        // polled, since that request is asynchronous.
        assertTrue(shown(v2, R.id.login_card));
        assertFalse(prefs.loggedIn());
        waitUntil("server session ended", () -> get("/api/auth/session", ck).isNull("user"));
    }

    @Test public void profileShowsCreatorFollowsUnfollowsAndMessages() throws Exception {
        signIn("max@fan.test", "Max Fan");
        launch().openDetail("pixel-notes", null);
        View d = overlay(DetailFragment.class);
        waitUntil("detail", () -> text(d, R.id.developer).equals("Dana Dev"));
        d.findViewById(R.id.developer).performClick();
        View p = overlay(ProfileFragment.class);
        waitUntil("profile", () -> text(p, R.id.p_name).equals("Dana Dev"));
        // The join line is formatted from the fixture's join date.
        assertEquals("Joined Mar 5, 2024", text(p, R.id.p_joined));
        // The order is uploads, downloads, followers, following.
        assertEquals(List.of("2", "10.5K", "1", "0"), List.of(text(p, R.id.p_uploads), text(p, R.id.p_downloads), text(p, R.id.p_followers), text(p, R.id.p_following)));
        assertEquals(2, ((RecyclerView) p.findViewById(R.id.p_apps_list)).getAdapter().getItemCount());
        TextView follow = p.findViewById(R.id.p_follow_btn);
        // The fixture already has this user following the creator, so the button starts as
        // Following.
        assertEquals("Following", follow.getText().toString());

        follow.performClick();
        // The label flips at once, before the server answers; the counter and the server count
        // follow later.
        assertEquals("Follow", follow.getText().toString());
        waitUntil("unfollowed", () -> text(p, R.id.p_followers).equals("0"));
        assertEquals(0, followers());
        follow.performClick();
        waitUntil("followed", () -> text(p, R.id.p_followers).equals("1"));
        assertEquals("Following", follow.getText().toString());
        assertEquals(1, followers());

        p.findViewById(R.id.p_msg_btn).performClick();
        answer("Great app");
        String dana = cookie("dana@dev.test");
        waitUntil("message held", () -> get("/api/messages?box=inbox", dana).toString().contains("\"otherName\":\"Max Fan\",\"appName\":\"\",\"body\":\"Great app\""));
    }

    @Test public void loginRefusesBadEmailLocallyAndShowsServerErrorForWrongCode() {
        MainActivity a = launch();
        View v = account();
        // An address without "@" is refused without a request, so the status is set synchronously.
        type(v, R.id.email_input, "dana.dev.test");
        v.findViewById(R.id.send_btn).performClick();
        assertEquals("Enter a valid email address", text(v, R.id.status_text));
        type(v, R.id.email_input, "dana@dev.test");
        v.findViewById(R.id.send_btn).performClick();
        waitUntil("dev code", () -> shown(v, R.id.dev_note));
        // Picks a code that cannot equal the one in the dev note, so the verify is sure to fail.
        type(v, R.id.code_input, text(v, R.id.dev_note).endsWith("111111") ? "222222" : "111111");
        v.findViewById(R.id.verify_btn).performClick();
        // The server's error text is shown as it arrives.
        waitUntil("server error", () -> text(v, R.id.status_text).equals("wrong or expired code"));
        assertFalse(PrefsHolder.get(a).loggedIn());
        assertTrue(shown(v, R.id.login_card));
    }

    @Test public void followNeedsSignInAndRollsBackWhenTheRequestFails() throws Exception {
        launch().openProfile("dana");
        View p = overlay(ProfileFragment.class);
        TextView follow = p.findViewById(R.id.p_follow_btn);
        waitUntil("profile", () -> follow.isShown());
        follow.performClick();
        // While signed out, a tap only toasts and leaves the label unchanged.
        assertEquals("Sign in to follow creators", ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", follow.getText().toString());

        signIn("max@fan.test", "Max Fan");
        // The test waits for the server process to exit so that the next request surely fails.
        server.destroy();
        server.waitFor();
        follow.performClick();
        // An optimistic flip to Following, followed by a rollback once the request fails.
        assertEquals("Following", follow.getText().toString());
        waitUntil("rollback", () -> follow.getText().toString().equals("Follow"));
    }

    @Test public void launchKeepsSessionWhenServerIsDownAndClearsItWhenServerEndedIt() throws Exception {
        String ck = signIn("dana@dev.test", "Dana Dev");
        // Ending the session on the server first means the launch check gets no user back, so
        // local state must be cleared.
        http("POST", "/api/auth/logout", new JSONObject(), ck);
        Prefs prefs = PrefsHolder.get(launch());
        waitUntil("session cleared", () -> !prefs.loggedIn());
        assertNull(prefs.sessionCookie());
        assertNull(Api.sessionCookie());

        String ck2 = signIn("dana@dev.test", "Dana Dev");
        server.destroy();
        server.waitFor();
        // With the server gone, the session check cannot answer, and the stored cookie must
        // survive in both Prefs and Api.
        relaunch();
        moment();
        assertTrue(prefs.loggedIn());
        assertEquals(ck2, Api.sessionCookie());
        assertEquals(ck2, prefs.sessionCookie());
    }

    private MainActivity relaunch() {
        // Runs the old activity through its full teardown before the new launch.
        controller.pause().stop().destroy();
        return launch();
    }

    private View library(MainActivity a) {
        ((ViewGroup) a.findViewById(R.id.bottom_bar)).getChildAt(3).performClick();
        // The fragment can exist before its view is created, so both are awaited.
        waitUntil("library", () -> fragment("library") != null && fragment("library").getView() != null);
        return fragment("library").requireView();
    }

    private View account() {
        fragment("home").requireView().findViewById(R.id.account_btn).performClick();
        return overlay(LoginFragment.class);
    }

    private View overlay(Class<?> c) {
        waitUntil(c.getSimpleName(), () -> c.isInstance(fragment("overlay")) && fragment("overlay").getView() != null);
        return fragment("overlay").requireView();
    }

    private static void type(View v, int id, String s) { ((EditText) v.findViewById(id)).setText(s); }

    private static void moment() {
        // Waits about 800 ms of wall-clock time, polled through waitUntil.
        long end = System.currentTimeMillis() + 800;
        waitUntil("a moment", () -> System.currentTimeMillis() > end);
    }

    /** Types into the latest dialog's fields, in order, and presses its positive button. */
    private static void answer(String... fields) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds its EditTexts as direct children, in field order.
        ViewGroup box = (ViewGroup) shadowOf(d).getView();
        for (int i = 0; i < fields.length; i++) ((EditText) box.getChildAt(i)).setText(fields[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JSONObject get(String path, String cookie) {
        // Wraps checked exceptions so the call can be used inside waitUntil lambdas.
        try { return http("GET", path, null, cookie); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Reads the creator's follower count from the public user endpoint, which needs no cookie.
     */
    private int followers() throws Exception { return get("/api/users/dana", null).getJSONObject("user").getInt("followers"); }

    private String cookie(String email) throws Exception {
        // Runs the one-time-code login over HTTP using the server's devCode, giving an independent
        // session for that email.
        String code = http("POST", "/api/auth/otp/request", new JSONObject().put("email", email), null).getString("devCode");
        return http("POST", "/api/auth/otp/verify", new JSONObject().put("email", email).put("code", code), null).getString("cookie");
    }
}
