/*
 * Shows library items as rows with an icon, name, version and size, and an action button whose
 * label and click target depend on download state. At most one row, the position held in expanded,
 * shows a progress bar, and only while its download is not done. The bar's numbers come from Dl
 * when the row is bound. A long press removes the item from Prefs and from the adapter's list,
 * then tells the listener.
 */
package store.appsdone.android.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import store.appsdone.android.R;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.dl.Dl;
import store.appsdone.android.img.ImageLoader;
import store.appsdone.android.ui.Ui;
import store.appsdone.android.util.Fmt;

/**
 * Library list — binds each row to a LibItem. The expanded row renders a download-progress mini bar
 * while its download isn't done.
 */
public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.Holder> {

    public interface Listener {
        void onOpen(Prefs.LibItem a);
        /**
         * kind is always one of ACTION_INSTALL or ACTION_RETRY below.
         */
        void onAction(Prefs.LibItem a, String kind);   // "install" | "retry"
        /**
         * Called after a long press has removed an item.
         */
        void onRemoved();
    }

    public static final String ACTION_INSTALL = "install";
    public static final String ACTION_RETRY   = "retry";

    private final Listener listener;
    private final Prefs prefs;
    private final List<Prefs.LibItem> items = new ArrayList<>();
    /**
     * -1 means no row is expanded; only one position can be expanded at a time.
     */
    private int expanded = -1;

    public LibraryAdapter(Listener l, Prefs prefs) { this.listener = l; this.prefs = prefs; }

    /**
     * Replaces the list and rebinds everything. The expanded index is kept as is.
     */
    public void submit(List<Prefs.LibItem> list) { items.clear(); items.addAll(list); notifyDataSetChanged(); }

    @Override public Holder onCreateViewHolder(ViewGroup p, int vt) {
        return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_library_row, p, false));
    }

    @Override public void onBindViewHolder(final Holder h, final int pos) {
        final Prefs.LibItem a = items.get(pos);
        h.name.setText(a.name);
        // An empty version shows as "v1.0", e.g. "v1.0 • 12 MB".
        h.sub.setText("v" + (a.version.isEmpty() ? "1.0" : a.version) + " • " + Fmt.size(a.sizeMb));
        Ui.iconShape(h.icon);
        ImageLoader.with(h.itemView.getContext()).icon(a.iconUrl, a.iconBg, a.iconText, h.icon, h.letter);

        // A done item never shows the bar, even at the expanded position.
        boolean exp = pos == expanded && !a.done;
        h.progressRow.setVisibility(exp ? View.VISIBLE : View.GONE);
        if (exp) {
            // Index 1 is used as bytes so far and index 2 as total bytes. They are read once per
            // bind, so the bar only moves when the row is rebound.
            long[] st = Dl.progress(h.itemView.getContext(), a.dlId);
            // Example: 5242880 of 20971520 gives 25% and a total of 20 MB. A total of 0 or less
            // shows plain text and leaves the bar as it was.
            if (st[2] > 0) {
                h.progress.setMax(100);
                h.progress.setProgress((int) (st[1] * 100 / st[2]));
                h.progressText.setText("Downloading… " + (st[1] * 100 / st[2]) + "%  ("
                        + Fmt.size(st[2] / 1048576.0) + ")");
            } else {
                h.progressText.setText("Downloading…");
            }
        }

        // A downloaded file means Install. A done item with no file means Retry. Anything else
        // gets "…" and no action.
        if (Dl.fileFor(a, h.itemView.getContext()) != null) {
            h.action.setText(R.string.install);
            h.action.setOnClickListener(v -> { if (listener != null) listener.onAction(a, ACTION_INSTALL); });
        } else if (a.done) {
            h.action.setText("Retry");
            h.action.setOnClickListener(v -> { if (listener != null) listener.onAction(a, ACTION_RETRY); });
        } else {
            h.action.setText("…");
            // Holders are recycled, so the listener from an earlier bind must be cleared here.
            h.action.setOnClickListener(null);
        }
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onOpen(a); });
        // The slug is removed from Prefs before the local list is touched.
        h.itemView.setOnLongClickListener(v -> {
            prefs.removeLibrary(a.slug);
            // The bound position goes stale once earlier rows are removed
            int p = h.getAdapterPosition();
            // With no current position, Prefs still drops the item but the list and the display
            // are left alone.
            if (p != RecyclerView.NO_POSITION) { items.remove(p); notifyItemRemoved(p); }
            if (listener != null) listener.onRemoved();
            return true;
        });
    }

    /**
     * Rebinds every row so the previously expanded row collapses. Pass -1 to collapse all rows.
     */
    public void setExpanded(int pos) { expanded = pos; notifyItemRangeChanged(0, getItemCount()); }

    @Override public int getItemCount() { return items.size(); }

    public static class Holder extends RecyclerView.ViewHolder {
        final View iconFrame, progressRow; final ImageView icon; final TextView letter, name, sub, action, progressText; final ProgressBar progress;
        Holder(View v) {
            super(v); iconFrame = v.findViewById(R.id.icon_frame); icon = v.findViewById(R.id.icon_iv);
            letter = v.findViewById(R.id.icon_letter); name = v.findViewById(R.id.name); sub = v.findViewById(R.id.sub);
            action = v.findViewById(R.id.action_btn); progressRow = v.findViewById(R.id.progress_row);
            progress = v.findViewById(R.id.progress_bar); progressText = v.findViewById(R.id.progress_text);
        }
    }
}
