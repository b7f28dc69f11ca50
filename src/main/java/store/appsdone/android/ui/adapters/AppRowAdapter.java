/*
 * Binds a list of app cards to vertical rows, using ListAdapter with a slug-based DiffUtil
 * callback so updates only rebind changed rows. Each bind fills the name, subtitle, rating, size
 * and download text, shapes the icon, and asks the image loader for the icon. Tapping a row hands
 * the bound card and the row's icon frame view to the listener.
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

/** Vertical app row. */
public class AppRowAdapter extends ListAdapter<Models.AppCard, AppRowAdapter.Holder> {

    /**
     * Receives the tapped card and that row's icon frame view.
     */
    public interface Listener { void onOpen(Models.AppCard a, View iconTransitionView); }
    private final Listener listener;
    public AppRowAdapter(Listener l) { super(new Diff()); listener = l; }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int vt) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_row, parent, false));
    }

    @Override public void onBindViewHolder(Holder h, int pos) {
        final Models.AppCard a = getItem(pos);
        h.name.setText(a.name);
        // With an empty developer the subtitle is just the category. Otherwise it is "category •
        // developer". The developer must not be null.
        h.sub.setText(a.category + (a.developer.isEmpty()? "" : " • " + a.developer));
        h.rating.setText(Fmt.rating(a.rating));
        // For example "12 MB • 3K downloads", depending on how Fmt formats size and count.
        h.meta.setText(Fmt.size(a.sizeMb) + " • " + Fmt.count(a.downloads) + " downloads");
        Ui.iconShape(h.icon);
        // The icon URL, background and text all go to the loader, which fills both the image view
        // and the letter view.
        ImageLoader.with(h.itemView.getContext()).icon(a.iconUrl, a.iconBg, a.iconText, h.icon, h.letter);
        // The lambda captures the card bound here, so a recycled holder reports the card from its
        // latest bind. The null check runs at tap time.
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onOpen(a, h.iconFrame); });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final View iconFrame; final ImageView icon; final TextView letter, name, sub, rating, meta;
        Holder(View v) {
            super(v); iconFrame = v.findViewById(R.id.icon_frame); icon = v.findViewById(R.id.icon_iv);
            letter = v.findViewById(R.id.icon_letter); name = v.findViewById(R.id.name); sub = v.findViewById(R.id.sub);
            rating = v.findViewById(R.id.rating); meta = v.findViewById(R.id.meta);
        }
    }

    private static class Diff extends DiffUtil.ItemCallback<Models.AppCard> {
        /**
         * Two cards are the same item when their slugs match, which lets DiffUtil detect moves.
         */
        @Override public boolean areItemsTheSame(Models.AppCard a, Models.AppCard b) { return a.slug.equals(b.slug); }
        @Override public boolean areContentsTheSame(Models.AppCard a, Models.AppCard b) {
            // Only slug, downloads and version are compared. A change to name, rating or icon
            // alone is not treated as changed content, so the row keeps its old text.
            return a.slug.equals(b.slug) && a.downloads == b.downloads && Objects.equals(a.version, b.version);
        }
    }
}
