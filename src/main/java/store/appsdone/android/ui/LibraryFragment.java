/*
 * Shows two switchable panels: a library of saved apps with live download state, and an inbox of
 * direct messages loaded from the server. The library list is read from Prefs, handed to
 * LibraryAdapter and re-read by refresh whenever items change. While the fragment is resumed, a
 * main-thread poll runs every 900 ms. Each poll marks finished or failed downloads as done and
 * expands the first unfinished row. Messages and the unread count are fetched from the inbox
 * endpoint, either fully when the messages panel opens or for the badge alone on resume. The
 * shared msgTabActive flag decides which panel a late response or refresh may update.
 */
package store.appsdone.android.ui;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.api.Models;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.dl.Dl;
import store.appsdone.android.ui.adapters.LibraryAdapter;
import store.appsdone.android.util.Fmt;

/** Downloads tab = your saved apps (with progress). Messages tab = DMs. */
public class LibraryFragment extends Fragment
        implements LibraryAdapter.Listener {
    private RecyclerView list;
    private View empty;
    private TextView clearLib, libSub;
    private LibraryAdapter adapter;
    /**
     * Bound to the main looper so pollTask and everything it calls run on the UI thread, where
     * views may be touched.
     */
    private final Handler poll = new Handler(Looper.getMainLooper());

    // Tabs
    private TextView tabDownloads, tabMsgs, msgBadge;
    private View downloadsArea;
    private NestedScrollView messagesArea;
    private LinearLayout msgList;
    private TextView msgEmpty;

    /**
     * Set only by showTab; refresh, loadMessages and loadUnreadBadgeOnly read it so that work for
     * a hidden panel does not overwrite the visible one.
     */
    private boolean msgTabActive = false;
    /**
     * Filled by either inbox loader and read by bindMessages; it starts empty so a bind before any
     * response shows the empty text.
     */
    private List<Models.MsgItem> messages = new ArrayList<>();
    private int unread = 0;
    /**
     * Reschedules itself after each run, so one posted instance keeps polling until onPause
     * removes it. The isAdded check stops the chain once the fragment is detached.
     */
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (!isAdded()) return;
            settleDownloads();
            // The adapter receives the index of the first item not yet done, or -1 when every item
            // is done.
            adapter.setExpanded(findDownloading());
            poll.postDelayed(this, 900);
        }
    };

    /** Completed/failed rows still flagged active become done. */
    public void settleDownloads() {
        // Walks the saved items and asks the download service for the status of each one still in
        // flight.
        Prefs prefs = PrefsHolder.get(requireContext());
        boolean changed = false;
        for (Prefs.LibItem it : prefs.library()) {
            // Items already done, or with a negative dlId (no download started), have no status to
            // query.
            if (it.done || it.dlId < 0) continue;
            long[] progress = Dl.progress(requireContext(), it.dlId);
            // Only a final status ends an item; pending, running or paused downloads stay active
            // and are checked again on the next poll.
            if (progress[0] == DownloadManager.STATUS_SUCCESSFUL
                    || progress[0] == DownloadManager.STATUS_FAILED) {
                it.done = true;
                prefs.upsertLibrary(it);
                changed = true;
            }
        }
        // The list is rebuilt once after the loop, and only when at least one item changed, to
        // avoid work on every 900 ms tick.
        if (changed) refresh();
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inf,
                                                 @Nullable ViewGroup c,
                                                 @Nullable Bundle b) {
        View v = inf.inflate(R.layout.fragment_library, c, false);
        list = v.findViewById(R.id.list);
        empty = v.findViewById(R.id.empty);
        clearLib = v.findViewById(R.id.clear_lib);
        libSub = v.findViewById(R.id.lib_sub);

        // The adapter gets this fragment as its Listener, so row taps come back through onOpen,
        // onAction and onRemoved.
        adapter = new LibraryAdapter(this,
                PrefsHolder.get(requireContext()));
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        tabDownloads = v.findViewById(R.id.lib_tab_downloads);
        tabMsgs = v.findViewById(R.id.lib_tab_msgs);
        msgBadge = v.findViewById(R.id.msg_badge);
        downloadsArea = v.findViewById(R.id.downloads_area);
        messagesArea = v.findViewById(R.id.messages_area);
        msgList = v.findViewById(R.id.msg_list);
        msgEmpty = v.findViewById(R.id.msg_empty);

        // Files are deleted before clearLibrary, because Dl.fileFor needs each item to find its
        // file; items with no file are skipped.
        clearLib.setOnClickListener(x -> {
            Prefs prefs = PrefsHolder.get(requireContext());
            for (Prefs.LibItem it : prefs.library()) {
                File f = Dl.fileFor(it, requireContext());
                if (f != null) f.delete();
            }
            prefs.clearLibrary();
            refresh();
        });

        v.findViewById(R.id.browse_btn).setOnClickListener(x -> {
            MainActivity a = (MainActivity) requireActivity();
            if (a != null) a.onTab(0);
        });

        // Both tabs go through showTab, and the initial call below selects downloads so the panels
        // and tab styles start in a consistent state.
        tabDownloads.setOnClickListener(x -> showTab(false));
        tabMsgs.setOnClickListener(x -> showTab(true));
        showTab(false);
        return v;
    }

    /**
     * Swaps panel visibility and the two tabs' pill backgrounds and text colours, then loads
     * content for the panel now shown.
     */
    public void showTab(boolean msgs) {
        if (!isAdded()) return;
        msgTabActive = msgs;
        downloadsArea.setVisibility(msgs ? View.GONE : View.VISIBLE);
        messagesArea.setVisibility(msgs ? View.VISIBLE : View.GONE);

        tabDownloads.setBackgroundResource(
                msgs ? R.drawable.pill_soft : R.drawable.pill_gradient);
        tabDownloads.setTextColor(
                Ui.color(tabDownloads, msgs ? R.color.text_secondary : R.color.white));
        tabMsgs.setBackgroundResource(
                msgs ? R.drawable.pill_gradient : R.drawable.pill_soft);
        tabMsgs.setTextColor(
                Ui.color(tabMsgs, msgs ? R.color.white : R.color.text_secondary));

        if (msgs) {
            libSub.setText(R.string.msgs_sub);
            loadMessages();
        } else {
            // This default subtitle stays only when the library is empty; refresh replaces it with
            // an item count otherwise.
            libSub.setText(R.string.downloads_sub);
            refresh();
        }
    }

    /**
     * A logged-out user gets a hint instead of a request. Otherwise the inbox is fetched
     * asynchronously.
     */
    private void loadMessages() {
        Prefs p = PrefsHolder.get(requireContext());
        if (!p.loggedIn()) {
            msgList.removeAllViews();
            msgEmpty.setText(R.string.msgs_login_hint);
            msgEmpty.setVisibility(View.VISIBLE);
            return;
        }
        Api.get("/api/messages?box=inbox", null, new Api.Callback() {
            @Override public void ok(JSONObject r) {
                // The response is dropped if the fragment is gone or the user has switched back to
                // downloads while it was in flight.
                if (!isAdded() || !msgTabActive) return;
                messages = Models.MsgItem.list(r);
                unread = r.optInt("unread");
                updateBadge();
                bindMessages();
            }
            @Override public void err(String m) {
                if (!isAdded() || !msgTabActive) return;
                msgList.removeAllViews();
                // The error text from the API is shown in place of the empty-state message.
                msgEmpty.setText(m);
                msgEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    public void updateBadge() {
        // The badge view exists only after onCreateView, so calls made before that return here.
        if (msgBadge == null) return;
        msgBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        msgBadge.setText(String.valueOf(unread));
    }

    /**
     * Builds one card per message in code, up to 30 cards, after clearing the previous ones.
     */
    public void bindMessages() {
        msgList.removeAllViews();
        if (messages.isEmpty()) { msgEmpty.setText(R.string.msgs_empty); msgEmpty.setVisibility(View.VISIBLE); return; }
        msgEmpty.setVisibility(View.GONE);
        // The density is rounded to a whole pixel multiplier; at density 2.75 it becomes 3, so the
        // 14-unit padding below is 42 px.
        int dp = Math.round(getResources().getDisplayMetrics().density);
        int cap = Math.min(messages.size(), 30);
        for (int i = 0; i < cap; i++) {
            final Models.MsgItem m = messages.get(i);
            LinearLayout card = new LinearLayout(requireContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(14 * dp, 12 * dp, 14 * dp, 12 * dp);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Ui.color(card, R.color.bg_elev));
            gd.setCornerRadius(14 * dp);
            // Unread messages get a brand-coloured outline at least 1 px wide, and below, a bullet
            // after the sender's name.
            if (!m.read) gd.setStroke(Math.max(1, dp),
                    Ui.color(card, R.color.brand));
            card.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = 8 * dp;
            card.setLayoutParams(lp);

            LinearLayout head = new LinearLayout(requireContext());
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView ava = new TextView(requireContext());
            ava.setText(initialsFor(m.otherName));
            ava.setTextSize(15);
            ava.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            ava.setTextColor(Color.WHITE);
            ava.setGravity(Gravity.CENTER);
            Fmt.avatar(ava, m.otherId);
            head.addView(ava, new LinearLayout.LayoutParams(
                    38 * dp, 38 * dp));
            LinearLayout mid = new LinearLayout(requireContext());
            mid.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            midLp.leftMargin = 10 * dp;
            mid.setLayoutParams(midLp);
            TextView who = new TextView(requireContext());
            who.setText(m.otherName + (m.read ? "" : "  •"));
            who.setTextSize(14);
            who.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            who.setTextColor(Ui.color(who, R.color.text_primary));
            mid.addView(who);
            // The line about an app is added only when the message names one.
            if (!m.appName.isEmpty()) {
                TextView app = new TextView(requireContext());
                app.setText(getString(R.string.msg_about_fmt, m.appName));
                app.setTextSize(11.5f);
                app.setTextColor(Ui.color(app, R.color.text_muted));
                app.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                mid.addView(app);
            }
            head.addView(mid);
            card.addView(head);

            TextView body = new TextView(requireContext());
            body.setText(m.body);
            body.setTextSize(13.5f);
            body.setTextColor(Ui.color(body, R.color.text_secondary));
            body.setLineSpacing(2 * dp, 1f);
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyLp.topMargin = 8 * dp;
            body.setLayoutParams(bodyLp);
            card.addView(body);

            LinearLayout actions = new LinearLayout(requireContext());
            actions.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams actLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            actLp.topMargin = 10 * dp;
            actions.setLayoutParams(actLp);
            TextView send = new TextView(requireContext());
            send.setText(R.string.msg_send);
            send.setTextSize(13);
            send.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            send.setTextColor(Ui.color(send, R.color.brand_soft));
            send.setPadding(0, 0, 16 * dp, 0);
            // Each card's lambda captures its own message, so Reply opens a dialog addressed to
            // that sender.
            send.setOnClickListener(x -> showReplyDialog(m));
            actions.addView(send);
            TextView profile = new TextView(requireContext());
            profile.setText(R.string.view_profile);
            profile.setTextSize(13);
            profile.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            profile.setTextColor(Ui.color(profile, R.color.text_secondary));
            profile.setOnClickListener(x -> {
                MainActivity a = (MainActivity) requireActivity();
                if (a != null) a.openProfile(m.otherId);
            });
            actions.addView(profile);
            card.addView(actions);
            msgList.addView(card);
        }
    }

    public void showReplyDialog(@NonNull final Models.MsgItem m) {
        // Unlike in bindMessages, this value is already 16 units in pixels: at density 2.0 it is
        // 32 px of side padding, with 8 px on top.
        int dp = Math.round(getResources().getDisplayMetrics().density * 16);
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp, Math.round(getResources().getDisplayMetrics().density * 4),
                dp, 0);
        final EditText input = new EditText(requireContext());
        input.setHint(R.string.msg_hint);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP);
        box.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(requireContext())
                .setTitle(m.otherName)
                .setView(box)
                .setPositiveButton(R.string.msg_send, (d, w) -> {
                    String t = input.getText().toString().trim();
                    // Blank or whitespace-only input closes the dialog without sending anything.
                    if (t.isEmpty()) return;
                    JSONObject body = new JSONObject();
                    try {
                        body.put("receiverId", m.otherId);
                        body.put("body", t);
                    } catch (Exception ignored) {}
                    Api.post("/api/messages", body, false, new Api.Callback() {
                        @Override public void ok(JSONObject r) {
                            // The reply may finish after the fragment is detached, when getString
                            // could not be used, so the toast is skipped.
                            if (!isAdded()) return;
                            Toast.makeText(getContext(),
                                    getString(R.string.msg_sent, m.otherName),
                                    Toast.LENGTH_LONG).show();
                        }
                        @Override public void err(String msg) {
                            if (!isAdded()) return;
                            Toast.makeText(getContext(),
                                    getString(R.string.msg_failed, msg),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Takes the first letters of the first two words, or the first two characters of a single
     * word, in upper case. For example "Ada Lovelace" gives "AL", "bob" gives "BO", "x" gives "X",
     * and null or empty gives "U".
     */
    private String initialsFor(String name) {
        if (name == null || name.isEmpty()) return "U";
        String[] bits = name.trim().split("\\s+");
        if (bits.length >= 2) {
            return (bits[0].substring(0, 1) + bits[1].substring(0, 1))
                    .toUpperCase();
        }
        return (name.length() >= 2 ? name.substring(0, 2)
                : name.substring(0, 1)).toUpperCase();
    }

    @Override public void onResume() {
        super.onResume();
        // The library is re-read on resume, and the badge is refreshed even when the messages
        // panel is not showing.
        refresh();
        loadUnreadBadgeOnly();
        // Any pending poll is removed before posting, so repeated resumes never run two poll
        // chains at once.
        poll.removeCallbacks(pollTask);
        poll.postDelayed(pollTask, 900);
    }

    /**
     * Fetches the same inbox as loadMessages but always updates the badge. The card list is
     * rebuilt only if the messages panel is active, and failures are ignored.
     */
    private void loadUnreadBadgeOnly() {
        Prefs p = PrefsHolder.get(requireContext());
        // A logged-out user has the count reset to 0, which hides the badge.
        if (!p.loggedIn()) { unread = 0; updateBadge(); return; }
        Api.get("/api/messages?box=inbox", null, new Api.Callback() {
            @Override public void ok(JSONObject r) {
                if (!isAdded()) return;
                unread = r.optInt("unread");
                updateBadge();
                if (msgTabActive) {
                    messages = Models.MsgItem.list(r);
                    bindMessages();
                }
            }
            @Override public void err(String m) { /* silent */ }
        });
    }

    @Override public void onPause() {
        super.onPause();
        // Stops polling while the fragment is not in the foreground; onResume starts it again.
        poll.removeCallbacks(pollTask);
    }

    /**
     * Pushes the current saved items to the adapter and switches between the list and the empty
     * view; the clear button shows only when there are items.
     */
    public void refresh() {
        if (!isAdded()) return;
        List<Prefs.LibItem> items = PrefsHolder.get(requireContext()).library();
        adapter.submit(items);
        boolean isEmpty = items.isEmpty();
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        clearLib.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // While messages are shown, the subtitle belongs to that panel and is left alone.
        if (msgTabActive) return;
        int n = items.size();
        // For example, 3 items give "3 items • long-press to remove", and 1 gives "1 item •
        // long-press to remove".
        libSub.setText(n == 0 ? getString(R.string.downloads_sub)
                : n + (n == 1 ? " item" : " items") + " • long-press to remove");
    }

    /**
     * Returns the position of the first item not marked done, matching the order of the list given
     * to the adapter.
     */
    public int findDownloading() {
        List<Prefs.LibItem> items = PrefsHolder.get(requireContext()).library();
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).done) return i;
        return -1;
    }

    public void onDownloadFinished(String slug, boolean success) {
        if (!isAdded() || slug == null) return;
        Prefs prefs = PrefsHolder.get(requireContext());
        Prefs.LibItem it = prefs.findLibrary(slug);
        // The item is marked done whether the download succeeded or failed; only success triggers
        // the pop effect on the list.
        if (it != null) { it.done = true; prefs.upsertLibrary(it); }
        refresh();
        if (success) Ui.pop(list);
    }

    @Override public void onOpen(@NonNull Prefs.LibItem it) {
        MainActivity a = (MainActivity) requireActivity();
        if (a != null) a.openDetail(it.slug, null);
    }

    @Override public void onAction(@NonNull Prefs.LibItem it, @NonNull String action) {
        // Any action other than install starts a new download of the item.
        if (LibraryAdapter.ACTION_INSTALL.equals(action)) {
            Dl.install(requireContext(), Dl.fileFor(it, requireContext()));
        } else {
            startDownload(it);
        }
    }

    private void startDownload(Prefs.LibItem it) {
        long id = Dl.start(requireContext(), it.slug, it.name, it.version);
        // A negative id means the download did not start, so the item is left unchanged.
        if (id < 0) return;
        it.dlId = id;
        // Clearing done makes the poll track this item again and lets findDownloading pick it for
        // expansion.
        it.done = false;
        // An empty version falls back to "1.0": slug "notes" with no version gives
        // "notes-v1.0.apk", and version "2.3" gives "notes-v2.3.apk".
        it.fileName = it.slug + "-v" + (it.version.isEmpty() ? "1.0" : it.version)
                + ".apk";
        PrefsHolder.get(requireContext()).upsertLibrary(it);
        refresh();
    }

    /**
     * The adapter reports a removal, and the list and subtitle are rebuilt from Prefs.
     */
    @Override public void onRemoved() { refresh(); }
}
