/*
 * Runs one screen that swaps between an email one-time-code sign-in form and a signed-in profile
 * view. Sign-in goes through requestCode and then verify. A successful verify stores the session
 * cookie and user in prefs, then calls render(true) and loadUploads. render toggles the cards and,
 * when signed in, paints the banner and starts loadBio and loadStats, which each make their own
 * session request. The view fields and prefs set up in onCreateView are shared by all methods, and
 * network callbacks check isAdded before touching views because replies may arrive after the
 * fragment is detached.
 */
package store.appsdone.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.util.Fmt;

/**
 * Sign-in (email + OTP) and — once signed in — the user's profile banner, stats
 * and their uploaded apps (tap a published one to open its detail page).
 */
public class LoginFragment extends Fragment {

    /**
     * Fetched once in onCreateView; render, the dialogs and the callbacks read signed-in state and
     * the stored email, name and role only from here.
     */
    private Prefs prefs;
    /**
     * All view fields are bound in onCreateView, which must run before any other method of this
     * class touches them.
     */
    private View loginCard, profileCard, uploadsSection;
    private LinearLayout statsRow, uploadsList, roleRow;
    private TextView uploadsHeader, uploadsEmpty, avatar, accName, accEmail, devNote, sendBtn, verifyBtn, statusText, logoutBtn, bioText, uploadBtn, editBtn;
    private EditText emailInput, codeInput;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        prefs = PrefsHolder.get(requireContext());
        loginCard = v.findViewById(R.id.login_card);
        profileCard = v.findViewById(R.id.profile_banner_card);
        statsRow = v.findViewById(R.id.profile_stats_row);
        uploadsSection = v.findViewById(R.id.uploads_section);
        emailInput = v.findViewById(R.id.email_input);
        codeInput = v.findViewById(R.id.code_input);
        sendBtn = v.findViewById(R.id.send_btn);
        verifyBtn = v.findViewById(R.id.verify_btn);
        statusText = v.findViewById(R.id.status_text);
        devNote = v.findViewById(R.id.dev_note);
        avatar = v.findViewById(R.id.avatar);
        accName = v.findViewById(R.id.acc_name);
        accEmail = v.findViewById(R.id.acc_email);
        roleRow = v.findViewById(R.id.role_row);
        logoutBtn = v.findViewById(R.id.logout_btn);
        uploadsHeader = v.findViewById(R.id.uploads_header);
        uploadsList = v.findViewById(R.id.uploads_list);
        uploadsEmpty = v.findViewById(R.id.uploads_empty);
        bioText = v.findViewById(R.id.bio_text);
        uploadBtn = v.findViewById(R.id.upload_btn);
        editBtn = v.findViewById(R.id.edit_btn);
        Ui.pressScale(sendBtn); Ui.pressScale(verifyBtn); Ui.pressScale(logoutBtn); Ui.pressScale(uploadBtn); Ui.pressScale(editBtn);
        // The host activity is cast to MainActivity here and in other handlers, so this fragment
        // must be hosted by MainActivity or the cast throws ClassCastException.
        v.findViewById(R.id.back_btn).setOnClickListener(x -> ((MainActivity) requireActivity()).popOverlay());
        sendBtn.setOnClickListener(x -> requestCode());
        verifyBtn.setOnClickListener(x -> verify());
        logoutBtn.setOnClickListener(x -> logout());
        // Login is checked at tap time rather than by hiding the button, so a signed-out user gets
        // a toast instead of the upload screen.
        uploadBtn.setOnClickListener(x -> {
            if (prefs.loggedIn()) ((MainActivity) requireActivity()).openUpload();
            else Toast.makeText(getContext(), R.string.login_to_upload, Toast.LENGTH_SHORT).show();
        });
        editBtn.setOnClickListener(x -> showEditProfile());
        // The initial state comes from prefs alone; the uploads list is only requested when signed
        // in, because /api/auth/scans lists the signed-in user's apps.
        render(prefs.loggedIn());
        if (prefs.loggedIn()) loadUploads();
        return v;
    }

    /** Edit profile dialog — display name and bio, saved on the server via
     *  POST /api/auth/profile; a failed request surfaces a Toast. */
    public void showEditProfile() {
        // Both paddings are dp converted to pixels; on a density of 2.0, pad is 32px and sm is
        // 8px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        int sm = Math.round(4 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, sm, pad, sm);
        final EditText nameIn = new EditText(requireContext());
        nameIn.setHint(R.string.your_name); nameIn.setText(prefs.userName()); nameIn.setSingleLine(true);
        box.addView(nameIn);
        final EditText bioIn = new EditText(requireContext());
        // The bio is prefilled from what the card already shows, not fetched again; while bioText
        // is hidden the field starts empty.
        bioIn.setHint(R.string.your_bio); bioIn.setText(bioText.getVisibility() == View.VISIBLE ? bioText.getText().toString() : "");
        bioIn.setMinLines(2); bioIn.setGravity(Gravity.TOP);
        // The top margin is 3 × 4dp = 12dp.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.topMargin = sm * 3;
        bioIn.setLayoutParams(bp);
        box.addView(bioIn);
        // Both fields are trimmed before saveProfile; the Cancel button has no listener and simply
        // closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.edit_profile)
                .setView(box)
                .setPositiveButton(R.string.save, (d, w) -> saveProfile(nameIn.getText().toString().trim(), bioIn.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Sends the edited name and bio via POST /api/auth/profile and, on success,
     *  updates the locally stored name. An empty name falls back to the email's local part. */
    private void saveProfile(String name, String bio) {
        final String display = name.isEmpty() ? prefs.userEmail().split("@")[0] : name;
        JSONObject b = new JSONObject();
        // The catch only satisfies the checked JSONException; with literal keys and string values
        // these puts do not throw.
        try {
            b.put("name", display);
            b.put("bio", bio);
        } catch (Exception ignored) { }
        Api.post("/api/auth/profile", b, false, new Api.Callback() {
            @Override public void ok(JSONObject response) {
                if (!isAdded()) return;
                // Only the name changes locally, and email and role are stored again unchanged;
                // the bio is not kept in prefs, so render re-fetches it through loadBio.
                prefs.setUser(prefs.userEmail(), display, prefs.userRole());
                Toast.makeText(getContext(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
                // render(true) repaints the banner with the new name and initials and reloads bio
                // and stats, then the uploads list is fetched again.
                render(true); loadUploads();
            }
            @Override public void err(String message) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the bio from GET /api/auth/session and shows it in the profile card.
     * Hidden when the backend reports none.
     */
    private void loadBio() {
        Api.get("/api/auth/session", null, new Api.Callback() {
            @Override public void ok(JSONObject o) {
                if (!isAdded()) return;
                JSONObject user = o.optJSONObject("user");
                // The isNull test is needed because org.json's optString turns a JSON null into
                // the text "null", which would otherwise be shown as a bio.
                String bio = user == null || user.isNull("bio") ? "" : user.optString("bio");
                if (bio == null || bio.isEmpty()) { bioText.setVisibility(View.GONE); return; }
                bioText.setText(bio); bioText.setVisibility(View.VISIBLE);
            }
            @Override public void err(String message) { /* silent — bio simply stays as it is */ }
        });
    }

    /**
     * Shows either the sign-in card or the profile parts. For false it only hides the profile
     * parts and returns, leaving the form's previous text in place. Each signed-in call starts
     * three requests: the session fetch in loadBio, and the session plus public-profile fetches in
     * loadStats.
     */
    public void render(boolean loggedIn) {
        if (!isAdded()) return;
        loginCard.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        profileCard.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        statsRow.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        uploadsSection.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (!loggedIn) return;
        String email = prefs.userEmail();
        String name = prefs.userName().isEmpty() ? (email.isEmpty() ? "App user" : email.split("@")[0]) : prefs.userName();
        avatar.setText(initialsFor(name));
        // The gradient colours are seeded with the email, or with the name when no email is
        // stored.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, Fmt.userGradient(email.isEmpty() ? name : email));
        float density = getResources().getDisplayMetrics().density;
        // 22dp in pixels, for example 44px at density 2.0.
        bg.setCornerRadius(22f * density);
        profileCard.setBackground(bg);
        // semi-transparent white fill and ring around the avatar lozenge
        GradientDrawable ring = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0x33FFFFFF, 0x23FFFFFF});
        ring.setCornerRadius(19f * density);
        ring.setStroke(Math.round(2.5f * density), 0x66FFFFFF);
        avatar.setBackground(ring);
        accName.setText(name); accEmail.setText(email);
        // Cleared first so repeated renders do not stack chips; the admin chip matches the role
        // case-insensitively, so "Admin" also qualifies.
        roleRow.removeAllViews();
        if ("admin".equalsIgnoreCase(prefs.userRole())) {
            roleRow.addView(Ui.chip(roleRow, getString(R.string.role_admin), 0x115EAAFF, Ui.color(roleRow, R.color.white)));
        }
        loadBio();
        loadStats();
    }

    /**
     * Loads the four profile stat tiles: uploads come from the user payload
     * (/api/auth/session → user.appsCount), downloads/followers/following from
     * the public profile (/api/users/<id>). A failed profile fetch shows 0.
     */
    private void loadStats() {
        // Two requests run in sequence: the session supplies the user id and upload count, and the
        // id is then needed for the public profile URL.
        Api.get("/api/auth/session", null, new Api.Callback() {
            @Override public void ok(JSONObject o) {
                if (!isAdded()) return;
                JSONObject user = o.optJSONObject("user");
                // A session reply without a user object leaves the tiles untouched.
                if (user == null) return;
                final String id = user.optString("id");
                final int uploadsCount = user.optInt("appsCount");
                // Without an id the profile request is skipped and the tiles show the upload count
                // with zeros.
                if (id.isEmpty()) { bindStats(uploadsCount, 0, 0, 0); return; }
                Api.get("/api/users/" + id, null, new Api.Callback() {
                    @Override public void ok(JSONObject p) {
                        if (!isAdded()) return;
                        JSONObject pu = p.optJSONObject("user");
                        // A profile reply lacking a user object also yields zeros for the three
                        // profile figures.
                        bindStats(uploadsCount,
                                pu != null ? pu.optLong("totalDownloads") : 0,
                                pu != null ? pu.optInt("followers") : 0,
                                pu != null ? pu.optInt("following") : 0);
                    }
                    @Override public void err(String message) { if (isAdded()) bindStats(uploadsCount, 0, 0, 0); }
                });
            }
            @Override public void err(String message) { /* tiles stay as they are */ }
        });
    }

    /** Fills the four stat tiles (equal-weight columns). */
    public void bindStats(long uploads, long downloads, int followers, int following) {
        // The null check covers a call before onCreateView has bound statsRow.
        if (statsRow == null || !isAdded()) return;
        statsRow.removeAllViews();
        // dp is the density rounded to a whole number, so sizes are multiples of it; at density
        // 2.625 dp is 3 and at 1.5 it is 2.
        int dp = Math.round(getResources().getDisplayMetrics().density);
        // The two int counts widen to long so all four values share one array; the order of v and
        // l must match tile by tile.
        long[] v = {uploads, downloads, followers, following};
        String[] l = {getString(R.string.uploads_stat), getString(R.string.downloads_stat), getString(R.string.followers_stat), getString(R.string.following_stat)};
        for (int i = 0; i < 4; i++) {
            LinearLayout col = new LinearLayout(requireContext());
            col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(dp * 8, dp * 10, dp * 8, dp * 10);
            GradientDrawable b = new GradientDrawable();
            b.setColor(Ui.color(col, R.color.bg_elev)); b.setCornerRadius(dp * 14);
            col.setBackground(b);
            TextView num = new TextView(requireContext());
            num.setText(Fmt.count(v[i])); num.setTextSize(16);
            num.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            num.setTextColor(Ui.color(num, R.color.text_primary)); num.setGravity(Gravity.CENTER);
            col.addView(num);
            TextView label = new TextView(requireContext());
            label.setText(l[i]); label.setTextSize(10.5f);
            label.setTextColor(Ui.color(label, R.color.text_muted));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp * 2;
            label.setLayoutParams(lp); col.addView(label);
            // Zero width with weight 1 splits the row into four equal columns; only columns after
            // the first get the 6dp left gap.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) cp.leftMargin = dp * 6;
            statsRow.addView(col, cp);
        }
    }

    /**
     * Two or more words give the first letters of the first two words, and one word gives its
     * first two characters, uppercased: "Mary Ann Smith" gives "MA", "bo" gives "BO", "x" gives
     * "X".
     */
    private String initialsFor(String name) {
        if (name == null || name.isEmpty()) return "A";
        String[] parts = name.trim().split("\\s+");
        if (parts.length >= 2) return (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase();
        return (name.length() >= 2 ? name.substring(0, 2) : name.substring(0, 1)).toUpperCase();
    }

    private void requestCode() {
        final String email = emailInput.getText().toString().trim();
        // The check only requires a non-empty address with "@" after the first character; "@x.org"
        // is rejected while "a@" passes to the server.
        if (email.isEmpty() || email.indexOf('@') < 1) { statusText.setTextColor(Ui.color(statusText, R.color.danger)); statusText.setText(R.string.invalid_email); return; }
        statusText.setTextColor(Ui.color(statusText, R.color.text_secondary));
        statusText.setText(R.string.sending_code);
        // The button stays disabled until a reply so repeated taps cannot send duplicate requests;
        // both callbacks and the catch below enable it again.
        sendBtn.setEnabled(false);
        try {
            Api.post("/api/auth/otp/request", new JSONObject().put("email", email), false, new Api.Callback() {
                @Override public void ok(JSONObject o) {
                    if (!isAdded()) return;
                    sendBtn.setEnabled(true);
                    // There are three outcomes: "sent" shows the confirmation with the address;
                    // otherwise a devCode fills devNote and shows the server message or the
                    // dev-mode text; otherwise the server message or "OK" is shown.
                    if (o.optBoolean("sent")) statusText.setText(getString(R.string.code_sent_to, email));
                    else {
                        String devCode = o.optString("devCode");
                        if (!devCode.isEmpty()) { devNote.setVisibility(View.VISIBLE); devNote.setText(getString(R.string.dev_code_fmt, devCode)); statusText.setText(o.optString("message", getString(R.string.dev_mode))); }
                        else statusText.setText(o.optString("message", "OK"));
                    }
                    // The code field and verify button are revealed after every successful reply,
                    // whichever branch ran above.
                    codeInput.setVisibility(View.VISIBLE); verifyBtn.setVisibility(View.VISIBLE); codeInput.requestFocus();
                }
                @Override public void err(String message) {
                    if (!isAdded()) return;
                    sendBtn.setEnabled(true); statusText.setTextColor(Ui.color(statusText, R.color.danger)); statusText.setText(message);
                }
            });
        } catch (Exception e) { sendBtn.setEnabled(true); }
    }

    private void verify() {
        final String email = emailInput.getText().toString().trim();
        // Non-digits are stripped, so "123 456" or "123-456" becomes "123456"; anything other than
        // exactly six digits is rejected before a request.
        String code = codeInput.getText().toString().replaceAll("\\D", "");
        if (email.isEmpty() || code.length() != 6) { statusText.setTextColor(Ui.color(statusText, R.color.danger)); statusText.setText(R.string.wrong_code); return; }
        statusText.setTextColor(Ui.color(statusText, R.color.text_secondary));
        statusText.setText(R.string.verifying);
        verifyBtn.setEnabled(false);
        try {
            Api.post("/api/auth/otp/verify", new JSONObject().put("email", email).put("code", code), true, new Api.Callback() {
                @Override public void ok(JSONObject o) {
                    if (!isAdded()) return;
                    verifyBtn.setEnabled(true);
                    // The cookie is read from Api once the reply arrives and copied into prefs.
                    prefs.setSessionCookie(Api.sessionCookie());
                    JSONObject u = o.optJSONObject("user");
                    // Without a user object in the reply, the typed email is stored with an empty
                    // name and role "user".
                    if (u == null) prefs.setUser(email, "", "user");
                    else prefs.setUser(u.optString("email"), u.optString("name"), u.optString("role"));
                    // The greeting uses the stored name, or the typed email when no name came
                    // back.
                    Toast.makeText(getContext(), getString(R.string.login_success, prefs.userName().isEmpty() ? email : prefs.userName()), Toast.LENGTH_SHORT).show();
                    render(true); loadUploads();
                }
                @Override public void err(String message) {
                    if (!isAdded()) return;
                    verifyBtn.setEnabled(true); statusText.setTextColor(Ui.color(statusText, R.color.danger)); statusText.setText(message);
                }
            });
        } catch (Exception e) { verifyBtn.setEnabled(true); }
    }

    private void logout() {
        // The reply is ignored; the local sign-out below happens right away whatever the server
        // answers, and the request is issued before the cookie is cleared.
        try { Api.post("/api/auth/logout", new JSONObject(), false, new Api.Callback() { @Override public void ok(JSONObject o) { } @Override public void err(String message) { } }); } catch (Exception ignored) { }
        prefs.clearUser(); Api.setSessionCookie(null);
        // render(false) shows the sign-in card again and hides the profile parts.
        render(false);
        Toast.makeText(getContext(), getString(R.string.logged_out), Toast.LENGTH_SHORT).show();
    }

    /** "My uploads" — the signed-in user's apps from /api/auth/scans. Published
     *  rows open their detail page. */
    public void loadUploads() {
        // The empty note is hidden while the request runs so a previous message does not linger.
        uploadsEmpty.setVisibility(View.GONE);
        Api.get("/api/auth/scans", null, new Api.Callback() {
            // A reply without an "apps" array reaches bindUploads as null and shows the empty
            // state.
            @Override public void ok(JSONObject o) { if (isAdded()) bindUploads(o.optJSONArray("apps")); }
            @Override public void err(String message) {
                if (!isAdded()) return;
                // On failure the header loses its count and the error message appears where the
                // empty note normally sits.
                uploadsHeader.setText(getString(R.string.my_uploads));
                uploadsEmpty.setVisibility(View.VISIBLE);
                uploadsEmpty.setText(message);
            }
        });
    }

    /**
     * Rebuilds the list from scratch. The header counts the whole array but at most 30 rows are
     * drawn, so 45 apps show "45" with 30 rows; null entries are skipped yet still counted.
     */
    public void bindUploads(JSONArray apps) {
        uploadsList.removeAllViews();
        int dp = Math.round(getResources().getDisplayMetrics().density);
        int n = apps == null ? 0 : apps.length();
        uploadsHeader.setText(getString(R.string.my_uploads_count, n));
        if (n == 0) {
            uploadsEmpty.setVisibility(View.VISIBLE);
            uploadsEmpty.setText(R.string.uploads_empty);
            return;
        }
        uploadsEmpty.setVisibility(View.GONE);
        for (int i = 0; i < n && i < 30; i++) {
            JSONObject a = apps.optJSONObject(i);
            if (a == null) continue;
            final String slug = a.optString("slug");
            String status = a.optString("status", "pending");
            String appName = a.optString("name", "Unnamed");
            // A missing or empty version both show as "1.0"; for example version "2.3" gives "v2.3
            // •  " followed by the formatted download count and "downloads".
            String meta = "v" + (a.optString("version", "1.0").isEmpty() ? "1.0" : a.optString("version", "1.0")) + "  \u2022  " + Fmt.count(a.optLong("downloads")) + " downloads";
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            // Rows use 14dp sides and 12dp top and bottom, and the corner radius equals the side
            // padding.
            int pad = 14 * dp;
            row.setPadding(pad, pad - 2 * dp, pad, pad - 2 * dp);
            GradientDrawable b = new GradientDrawable();
            b.setColor(Ui.color(uploadsList, R.color.bg_elev)); b.setCornerRadius(pad);
            row.setBackground(b);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.bottomMargin = dp * 8; row.setLayoutParams(rp);
            LinearLayout texts = new LinearLayout(requireContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView nm = new TextView(requireContext());
            nm.setText(appName); nm.setTextSize(15);
            nm.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            nm.setTextColor(Ui.color(uploadsList, R.color.text_primary));
            nm.setMaxLines(1);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            TextView md = new TextView(requireContext());
            md.setText(meta); md.setTextSize(12);
            md.setTextColor(Ui.color(uploadsList, R.color.text_secondary));
            md.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) md.getLayoutParams()).topMargin = dp * 2;
            texts.addView(nm); texts.addView(md);
            TextView badge = Ui.chip(row, statusLabel(status), statusBg(status), statusTx(status));
            // The text column takes the remaining width with weight 1, so the badge keeps its
            // natural width at the right and long names end in an ellipsis on one line.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); row.addView(badge);
            // Only published rows with a slug are tappable; a missing status counts as "pending",
            // so such rows stay inert.
            if ("published".equals(status) && !slug.isEmpty()) {
                Ui.pressScale(row);
                row.setOnClickListener(v -> ((MainActivity) requireActivity()).openDetail(slug, null));
            }
            uploadsList.addView(row);
        }
    }

    /**
     * Any status other than published, draft or rejected, including a missing one, gets the
     * pending label.
     */
    private String statusLabel(String s) {
        switch (s) {
            case "published": return getString(R.string.status_published);
            case "draft":     return getString(R.string.status_draft);
            case "rejected":  return getString(R.string.status_rejected);
            default:          return getString(R.string.status_pending);
        }
    }
    /**
     * Published and rejected get their own colours, and every other status, draft included, gets
     * the star-chip background.
     */
    private int statusBg(String s) {
        if ("published".equals(s)) return Ui.color(uploadsList, R.color.badge_verified_bg);
        if ("rejected".equals(s))  return Ui.color(uploadsList, R.color.badge_danger_bg);
        return Ui.color(uploadsList, R.color.star_chip_bg);
    }
    /**
     * Follows the same three branches as statusBg, so each badge's text colour pairs with its
     * background.
     */
    private int statusTx(String s) {
        if ("published".equals(s)) return Ui.color(uploadsList, R.color.badge_verified_tx);
        if ("rejected".equals(s))  return Ui.color(uploadsList, R.color.badge_danger_tx);
        return Ui.color(uploadsList, R.color.star_chip_tx);
    }
}
