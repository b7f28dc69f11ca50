/*
 * Binds a list of app cards to horizontal card views through ListAdapter, with a DiffUtil callback
 * keyed on slug. Each bind sets the name, category, rating and a combined size and download-count
 * line, shapes the icon, and loads it. A tap passes the bound card and the card's icon frame view
 * to the listener.
 */
package store.appsdone.android.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import store.appsdone.android.R;
import store.appsdone.android.api.Models;
import store.appsdone.android.img.ImageLoader;
import store.appsdone.android.ui.Ui;
import store.appsdone.android.util.Fmt;

/** Horizontal app card. */
public class AppWideAdapter extends ListAdapter<Models.AppCard, AppWideAdapter.Holder> {

    /**
     * Gets the tapped card and the icon frame view from the tapped card's layout.
     */
    public interface Listener { void onOpen(Models.AppCard a, View iconFrame); }
    private final Listener listener;
    public AppWideAdapter(Listener l) { super(new Diff()); this.listener = l; }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int vt) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_wide, parent, false));
    }

    @Override public void onBindViewHolder(Holder h, int pos) {
        final Models.AppCard a = getItem(pos);
        h.name.setText(a.name);
        h.category.setText(a.category);
        h.rating.setText(Fmt.rating(a.rating));
        // Size and raw download count share one line without the word "downloads", e.g. "12 MB •
        // 3K".
        h.size.setText(Fmt.size(a.sizeMb) + " • " + Fmt.count(a.downloads));
        Ui.iconShape(h.icon);
        // The loader receives the URL, background and fallback text, and fills both the icon image
        // and the letter view.
        ImageLoader.with(h.itemView.getContext()).icon(a.iconUrl, a.iconBg, a.iconText, h.icon, h.letter);
        // The captured card is the one bound at this position, so recycled holders report their
        // current card.
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onOpen(a, h.iconFrame); });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final View iconFrame; final ImageView icon; final TextView letter, name, category, rating, size;
        Holder(View v) {
            super(v); iconFrame = v.findViewById(R.id.icon_frame); icon = v.findViewById(R.id.icon_iv);
            letter = v.findViewById(R.id.icon_letter); name = v.findViewById(R.id.name); category = v.findViewById(R.id.category);
            rating = v.findViewById(R.id.rating); size = v.findViewById(R.id.size);
        }
    }

    private static class Diff extends DiffUtil.ItemCallback<Models.AppCard> {
        @Override public boolean areItemsTheSame(Models.AppCard a, Models.AppCard b) { return a.slug.equals(b.slug); }
        /**
         * Content counts as unchanged whenever slug and version match, so a new download count or
         * rating alone does not rebind the card.
         */
        @Override public boolean areContentsTheSame(Models.AppCard a, Models.AppCard b) { return a.slug.equals(b.slug) && Objects.equals(a.version, b.version); }
    }
}
