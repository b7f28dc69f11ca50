/*
 * Shows one catalog app's page and drives its download button. newInstance stores the slug in the
 * arguments; onCreateView reads it back, wires the back button and a horizontal screenshot list,
 * and then fetches the app by slug. On success the response is parsed, paint fills the views and
 * the screenshots go to the adapter. A failed or unparseable response hides the content and shows
 * the error text instead. The download button's label and action always come from the saved
 * library entry for the slug: paintDownload runs after paint, again after a download starts, and
 * again when onDownloadFinished reports a finish for this app.
 */
package store.appsdone.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.api.Models;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.dl.Dl;
import store.appsdone.android.img.ImageLoader;
import store.appsdone.android.ui.adapters.ScreensAdapter;
import store.appsdone.android.util.Fmt;

/** One app's page: facts, description, screenshots and its download. */
public class DetailFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView. It keys every library lookup, so it must be set
     * before paintDownload first runs.
     */
    private String slug;
    /**
     * Stays null until the request succeeds and parses. download reads it unchecked, which holds
     * because download is only reachable through the listener that paintDownload sets after paint.
     */
    private Models.AppDetail app;
    private TextView downloadBtn;

    /**
     * The slug travels under the key "slug" so the fragment can be re-created from its arguments.
     * onCreateView reads the same key through requireArguments, which throws if the fragment was
     * built without them.
     */
    public static DetailFragment newInstance(String slug) {
        DetailFragment f = new DetailFragment();
        Bundle b = new Bundle();
        b.putString("slug", slug);
        f.setArguments(b);
        return f;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail, container, false);
        slug = requireArguments().getString("slug");
        // The cast assumes the fragment is hosted by MainActivity; back removes this overlay
        // there.
        v.findViewById(R.id.back_btn).setOnClickListener(x -> ((MainActivity) requireActivity()).popOverlay());
        downloadBtn = v.findViewById(R.id.download_btn);
        Ui.pressScale(downloadBtn);
        RecyclerView screens = v.findViewById(R.id.screens_list);
        screens.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        ScreensAdapter adapter = new ScreensAdapter();
        screens.setAdapter(adapter);

        // The slug is URI-encoded so that it stays one path segment; for example, "a b" is sent as
        // "a%20b".
        Api.get("/api/apps/" + android.net.Uri.encode(slug), null, new Api.Callback() {
            @Override public void ok(JSONObject json) {
                // Results that land after the fragment has left its activity are dropped, since
                // getString and requireContext need an attached fragment.
                if (!isAdded()) return;
                app = Models.AppDetail.from(json);
                // A response that from() cannot turn into an app takes the same path as a network
                // failure, with the not-found text as the message.
                if (app == null) { err(getString(R.string.app_not_found)); return; }
                paint(v);
                // Screenshots are submitted only after paint, so a paint failure leaves the list
                // empty.
                adapter.submit(app.screens);
            }
            @Override public void err(String message) {
                if (!isAdded()) return;
                TextView e = v.findViewById(R.id.error_view);
                e.setText(message);
                e.setVisibility(View.VISIBLE);
                // The content is hidden so that only the message shows; the tests check both
                // views.
                v.findViewById(R.id.content).setVisibility(View.GONE);
            }
        });
        return v;
    }

    private void paint(View v) {
        Models.AppDetail a = app;
        ImageView icon = v.findViewById(R.id.icon_iv);
        Ui.iconShape(icon);
        ImageLoader.with(requireContext()).icon(a.iconUrl, a.iconBg, a.iconText, icon, v.findViewById(R.id.icon_letter));
        text(v, R.id.name, a.name);
        text(v, R.id.developer, a.developer);
        text(v, R.id.category, a.category);
        // For example, a rating of 4.23 is shown as "4.2".
        text(v, R.id.rating, Fmt.rating(a.rating));
        // Counts are shortened; for example, 250_000 becomes "250K" and 999_999 becomes "1M".
        text(v, R.id.downloads, Fmt.count(a.downloads) + " downloads");
        // Takes megabytes: 128 becomes "128.0 MB" and 1536 becomes "1.5 GB".
        text(v, R.id.size, Fmt.size(a.sizeMb));
        // An empty version is shown as "v1.0"; version "2.1" is shown as "v2.1".
        text(v, R.id.version, "v" + (a.version.isEmpty() ? "1.0" : a.version));
        text(v, R.id.description, a.description);
        text(v, R.id.whats_new, a.whatsNew);
        // The lambda captures the app as it was at paint time, so the tap opens that app's
        // developer.
        v.findViewById(R.id.developer).setOnClickListener(x ->
                ((MainActivity) requireActivity()).openProfile(a.developerId));
        // This runs last because it reads the library entry for the slug, independent of the
        // response.
        paintDownload();
    }

    /**
     * Each id must refer to a TextView; any other view type fails the cast.
     */
    private static void text(View v, int id, String s) { ((TextView) v.findViewById(id)).setText(s); }

    /** Install once the file is there, a running download waits, else Download. */
    private void paintDownload() {
        Prefs.LibItem it = PrefsHolder.get(requireContext()).findLibrary(slug);
        // A non-null file means a finished download is on disk, and that outranks any entry state.
        java.io.File f = Dl.fileFor(it, requireContext());
        if (f != null) {
            downloadBtn.setText(R.string.install);
            downloadBtn.setOnClickListener(x -> Dl.install(requireContext(), f));
        } else if (it != null && !it.done && it.dlId >= 0) {
            downloadBtn.setText(R.string.downloading);
            downloadBtn.setOnClickListener(null);
        } else {
            downloadBtn.setText(R.string.download);
            downloadBtn.setOnClickListener(x -> download());
        }
    }

    private void download() {
        Models.AppDetail a = app;
        long id = Dl.start(requireContext(), a.slug, a.name, a.version);
        // A negative id means no download began. Nothing is saved, and the button keeps its
        // Download action.
        if (id < 0) return;
        Prefs.LibItem it = new Prefs.LibItem();
        // The entry copies the facts needed to list the app without the network. done=false with
        // the new id makes paintDownload show Downloading.
        it.slug = a.slug; it.name = a.name; it.version = a.version; it.sizeMb = a.sizeMb;
        it.iconUrl = a.iconUrl; it.iconBg = a.iconBg; it.iconText = a.iconText;
        // DetailTest shows slug "pixel-notes" with version "2.1" giving "pixel-notes-v2.1.apk".
        it.dlId = id; it.done = false; it.fileName = Dl.fileName(a.slug, a.version);
        // The entry is saved before the repaint, because paintDownload re-reads it from Prefs
        // rather than using the local object.
        PrefsHolder.get(requireContext()).upsertLibrary(it);
        paintDownload();
    }

    /** Called by MainActivity when a download finishes; settles the button when it is this app's. */
    public void onDownloadFinished(String finishedSlug, boolean success) {
        // Finishes for other apps, or ones that arrive before load or after detach, are ignored.
        // The success flag is not consulted: the entry is marked done either way, and the label
        // then depends on whether Dl.fileFor finds a file.
        if (!isAdded() || app == null || !app.slug.equals(finishedSlug)) return;
        Prefs p = PrefsHolder.get(requireContext());
        Prefs.LibItem it = p.findLibrary(finishedSlug);
        if (it != null) { it.done = true; p.upsertLibrary(it); }
        paintDownload();
    }
}
