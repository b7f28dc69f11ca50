/*
 * Shows one user's profile from /api/users/{uid}, lets a logged-in viewer follow or unfollow that
 * user and message them, and lists their apps. newInstance puts the id into the arguments.
 * onCreateView reads it back, binds the views and click handlers, then calls load. A successful
 * load stores the parsed result in profile and calls paint to fill the screen. toggleFollow and
 * showMessageDialog both read profile, so they do nothing until a load has succeeded. Every
 * network callback checks isAdded first, because a reply can arrive after the fragment has been
 * detached.
 */
package store.appsdone.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.api.Models;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.ui.adapters.AppRowAdapter;
import store.appsdone.android.util.Fmt;

/** A creator profile (/api/users/{id}) — banner, stats, follow, message, their apps. */
public class ProfileFragment extends Fragment {
    /**
     * Argument key that newInstance writes and onCreateView reads; the two must match or uid falls
     * back to an empty string.
     */
    private static final String ARG_UID = "uid";
    private String uid;

    private LinearLayout banner;
    private TextView avatar, pName, joined, role, bio, followers, following, uploads, downloads;
    private TextView followBtn, msgBtn, appsHeader, emptyView, errorView;
    private RecyclerView appsList;

    /**
     * Local follow state, seeded from the server in load. toggleFollow flips it before the request
     * finishes and restores it if the request fails.
     */
    private boolean isFollowing = false;
    /**
     * Null until load succeeds; the paint, toggleFollow and showMessageDialog methods each return
     * early while it is null.
     */
    private Models.UserProfile profile;

    /**
     * Use this instead of the constructor so the id lives in the arguments bundle rather than a
     * plain field.
     */
    public static ProfileFragment newInstance(String uid) {
        ProfileFragment f = new ProfileFragment();
        Bundle b = new Bundle();
        b.putString(ARG_UID, uid);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        // Without arguments uid is "", so load requests "/api/users/" with no id.
        uid = getArguments() != null ? getArguments().getString(ARG_UID) : "";

        banner     = v.findViewById(R.id.profile_card);
        avatar     = v.findViewById(R.id.p_avatar);
        pName      = v.findViewById(R.id.p_name);
        joined     = v.findViewById(R.id.p_joined);
        role       = v.findViewById(R.id.p_role);
        bio        = v.findViewById(R.id.p_bio);
        followers  = v.findViewById(R.id.p_followers);
        following  = v.findViewById(R.id.p_following);
        uploads    = v.findViewById(R.id.p_uploads);
        downloads  = v.findViewById(R.id.p_downloads);
        followBtn  = v.findViewById(R.id.p_follow_btn);
        msgBtn     = v.findViewById(R.id.p_msg_btn);
        appsHeader = v.findViewById(R.id.p_apps_header);
        appsList   = v.findViewById(R.id.p_apps_list);
        emptyView  = v.findViewById(R.id.p_empty);
        errorView  = v.findViewById(R.id.error_view);

        appsList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tapping an app row opens its detail screen with no shared element, unlike the search
        // list, which passes its cover view.
        appsList.setAdapter(new AppRowAdapter(new AppRowAdapter.Listener() {
            @Override public void onOpen(Models.AppCard card, View shared) {
                MainActivity host = (MainActivity) requireActivity();
                if (host != null) host.openDetail(card.slug, null);
            }
        }));

        v.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                MainActivity host = (MainActivity) requireActivity();
                if (host != null) host.popOverlay();
            }
        });

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { toggleFollow(); }
        });
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { showMessageDialog(); }
        });
        Ui.pressScale(followBtn);
        Ui.pressScale(msgBtn);

        // Loading starts on every view creation, so returning to the fragment with a new view
        // fetches the profile again.
        load();
        return v;
    }

    private void load() {
        Api.get("/api/users/" + uid, null, new Api.Callback() {
            @Override public void ok(JSONObject body) {
                // The reply may arrive after the fragment has been removed; touching views or
                // resources then would fail.
                if (!isAdded()) return;
                profile = Models.UserProfile.from(body);
                // Models.UserProfile.from returning null is reported as a missing profile, not as
                // a network error.
                if (profile == null) { showError("Profile not found"); return; }
                isFollowing = profile.isFollowing;
                paint();
            }
            @Override public void err(String message) {
                if (!isAdded()) return;
                showError(message);
            }
        });
    }

    /**
     * Hides the banner card as well, so a failed load shows only the message. Does nothing if the
     * views were never bound.
     */
    public void showError(String message) {
        if (errorView != null) {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every profile view from profile, so it must run on the main thread after onCreateView
     * has bound the views.
     */
    public void paint() {
        Models.UserProfile p = profile;
        if (p == null) return;

        // The banner gradient is derived from the user id, so the same user always gets the same
        // colours; corners are 20dp, e.g. 60px at density 3.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, Fmt.userGradient(p.id));
        bg.setCornerRadius(20 * getResources().getDisplayMetrics().density);
        banner.setBackground(bg);

        // Avatar text comes from initialsFor; Fmt.avatar then styles the view from the same id.
        avatar.setText(initialsFor(p.name));
        Fmt.avatar(avatar, p.id);

        pName.setText(p.name);
        joined.setText(getString(R.string.joined_fmt, Fmt.date(p.joined)));
        // The role badge is shown only for "admin" in any letter case. Otherwise it is left in its
        // layout visibility.
        if ("admin".equalsIgnoreCase(p.role)) {
            role.setVisibility(View.VISIBLE);
            role.setText(getString(R.string.role_admin));
        }

        // An empty bio keeps the bio view in its layout state; p.bio is expected to be non-null
        // here.
        if (!p.bio.isEmpty()) { bio.setText(p.bio); bio.setVisibility(View.VISIBLE); }

        uploads.setText(Fmt.count(p.uploads));
        downloads.setText(Fmt.count(p.totalDownloads));
        followers.setText(Fmt.count(p.followers));
        following.setText(Fmt.count(p.following));

        appsHeader.setText(getString(R.string.apps_by_fmt, p.name));

        // Viewing your own profile hides both actions; showMessageDialog also rejects isSelf in
        // case it is reached another way.
        if (p.isSelf) {
            followBtn.setVisibility(View.GONE);
            msgBtn.setVisibility(View.GONE);
        } else {
            followBtn.setVisibility(View.VISIBLE);
            msgBtn.setVisibility(View.VISIBLE);
            updateFollowBtn();
        }

        // A null app list is treated like an empty one, so the empty view is shown instead of the
        // list.
        List<Models.AppCard> apps = p.apps == null ? new ArrayList<Models.AppCard>() : p.apps;
        if (apps.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            appsList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            appsList.setVisibility(View.VISIBLE);
            ((AppRowAdapter) appsList.getAdapter()).submitList(apps);
        }
    }

    /**
     * Only changes the label; the follow state itself lives in isFollowing.
     */
    public void updateFollowBtn() {
        followBtn.setText(isFollowing ? R.string.following : R.string.follow);
    }

    /**
     * Optimistic toggle. The button flips at once and the request runs in the background. On
     * success the follower count is taken from the reply; on failure the button goes back.
     */
    public void toggleFollow() {
        PrefsHolder prefs = PrefsHolder.get(requireContext());
        if (!prefs.loggedIn()) {
            Toast.makeText(getContext(), R.string.follow_login, Toast.LENGTH_LONG).show();
            return;
        }
        Models.UserProfile p = profile;
        if (p == null) return;
        final String userId = p.id;
        // The old state is captured first; it decides whether this is a follow or an unfollow and
        // what to restore on error.
        final boolean wasFollowing = isFollowing;
        isFollowing = !wasFollowing;
        updateFollowBtn();

        // Unfollow is a DELETE on the follow path; following is a POST with an empty body to the
        // same path.
        if (wasFollowing) {
            Api.delete("/api/users/" + userId + "/follow", new Api.Callback() {
                @Override public void ok(JSONObject body) {
                    if (!isAdded()) return;
                    // optInt gives 0 when the reply has no "followers" field, so the count would
                    // show 0.
                    followers.setText(Fmt.count(body.optInt("followers")));
                    Toast.makeText(getContext(), R.string.unfollowed, Toast.LENGTH_SHORT).show();
                }
                @Override public void err(String message) {
                    if (!isAdded()) return;
                    // Restores the state from before the tap; no message is shown on failure.
                    isFollowing = true; updateFollowBtn();
                }
            });
        } else {
            // The third argument false is passed to Api.post here and for messages; its meaning is
            // defined by Api.
            Api.post("/api/users/" + userId + "/follow", new JSONObject(), false, new Api.Callback() {
                @Override public void ok(JSONObject body) {
                    if (!isAdded()) return;
                    followers.setText(Fmt.count(body.optInt("followers")));
                    // Reads profile.name rather than the captured p, so it uses whatever profile
                    // is current when the reply arrives.
                    Toast.makeText(getContext(), getString(R.string.followed_fmt, profile.name), Toast.LENGTH_SHORT).show();
                }
                @Override public void err(String message) {
                    if (!isAdded()) return;
                    isFollowing = false; updateFollowBtn();
                }
            });
        }
    }

    /**
     * Requires login and a loaded profile that is not the viewer's own. It then builds a dialog
     * with a multi-line text field and posts the text to /api/messages when Send is pressed.
     */
    public void showMessageDialog() {
        PrefsHolder prefs = PrefsHolder.get(requireContext());
        if (!prefs.loggedIn()) {
            Toast.makeText(getContext(), R.string.msg_login, Toast.LENGTH_LONG).show();
            return;
        }
        final Models.UserProfile p = profile;
        if (p == null) return;
        if (p.isSelf) {
            Toast.makeText(getContext(), R.string.cant_msg_self, Toast.LENGTH_SHORT).show();
            return;
        }
        final String userId = p.id;
        final String userName = p.name;

        // 16dp side padding and 4dp top padding are converted to pixels, e.g. 48px and 12px at
        // density 3.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, Math.round(4 * getResources().getDisplayMetrics().density), pad, 0);
        final EditText msgInput = new EditText(requireContext());
        msgInput.setHint(R.string.msg_hint);
        msgInput.setMinLines(3);
        msgInput.setGravity(Gravity.TOP);
        box.addView(msgInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(requireContext())
                .setTitle(userName)
                .setView(box)
                .setPositiveButton(R.string.msg_send, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Blank or whitespace-only text sends nothing, though the positive button
                        // still closes the dialog.
                        String body = msgInput.getText().toString().trim();
                        if (body.isEmpty()) return;
                        JSONObject payload = new JSONObject();
                        try { payload.put("receiverId", userId); payload.put("body", body); }
                        catch (Exception ignored) { }
                        Api.post("/api/messages", payload, false, new Api.Callback() {
                            @Override public void ok(JSONObject resp) {
                                if (!isAdded()) return;
                                Toast.makeText(getContext(), getString(R.string.msg_sent, userName), Toast.LENGTH_LONG).show();
                            }
                            @Override public void err(String message) {
                                if (!isAdded()) return;
                                Toast.makeText(getContext(), getString(R.string.msg_failed, message), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Returns "U" for a null or empty name. Two or more words give their first letters, e.g. "mary
     * ann" → "MA". One word gives its first two letters, e.g. "bob" → "BO", or one letter for a
     * single character.
     */
    private String initialsFor(String name) {
        if (name == null || name.isEmpty()) return "U";
        // The name is trimmed before splitting, so leading spaces cannot produce an empty first
        // part.
        String[] parts = name.trim().split("\\s+");
        if (parts.length >= 2) return (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase();
        // This branch uses the untrimmed name, so a name with leading spaces takes its initials
        // from those spaces.
        return (name.length() >= 2 ? name.substring(0, 2) : name.substring(0, 1)).toUpperCase();
    }
}
