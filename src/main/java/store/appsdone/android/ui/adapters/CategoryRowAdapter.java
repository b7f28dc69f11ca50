/*
 * Shows categories as rows, each with a name, a pluralised app count, an icon drawable looked up
 * by a name built from the category, and a rounded diagonal gradient tile. The tile's colour
 * family comes from the first letter of the name. The list is replaced wholesale through submit,
 * and a tap reports the category to the listener.
 */
package store.appsdone.android.ui.adapters;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import store.appsdone.android.R;
import store.appsdone.android.api.Models;
import store.appsdone.android.util.Fmt;

/**
 * A plain RecyclerView adapter without diffing, so every update redraws all rows.
 */
public class CategoryRowAdapter extends RecyclerView.Adapter<CategoryRowAdapter.Holder> {

    public interface Listener { void onOpen(Models.Category c); }
    private final Listener listener;
    /**
     * The adapter keeps its own copy of the list, which submit replaces in full.
     */
    private final List<Models.Category> items = new ArrayList<>();
    public CategoryRowAdapter(Listener l) { this.listener = l; }

    /**
     * The list is copied and fully invalidated, so every visible row is rebound even if nothing
     * changed.
     */
    public void submit(List<Models.Category> list) { items.clear(); items.addAll(list); notifyDataSetChanged(); }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int vt) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_row, parent, false));
    }

    @Override public void onBindViewHolder(Holder h, int pos) {
        final Models.Category c = items.get(pos);
        h.name.setText(c.name);
        // 1 gives "1 app"; 0 or any other count gives "N apps".
        h.count.setText(c.count + (c.count == 1 ? " app" : " apps"));
        // Letter is the first character of the category name
        String letter = c.name.substring(0, 1).toUpperCase();
        // The drawable name is the lowercased name with spaces and '&' turned into '_', e.g.
        // "Health & Fitness" becomes cat_health___fitness. getIdentifier returns 0 when no such
        // drawable exists.
        int icon = h.itemView.getResources().getIdentifier(
                "cat_" + c.name.toLowerCase().replace(' ', '_').replace('&', '_'),
                "drawable", "store.appsdone.android");
        // Categories without their own drawable fall back to the generic one
        h.letter.setImageResource(icon == 0
                ? h.itemView.getResources().getIdentifier("cat_others", "drawable", "store.appsdone.android")
                : icon);
        // Tailwind gradient — map first letter to a color family
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            Fmt.gradient("from-" + twFor(letter) + "-500 to-" + twFor(letter) + "-700"));
        // Corner radius is 15 dp in pixels, e.g. 30 px at density 2.
        g.setCornerRadius(Math.round(h.itemView.getResources().getDisplayMetrics().density * 15f));
        h.tile.setBackground(g);
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onOpen(c); });
    }

    /**
     * Maps a letter to a colour family by its offset from 'A', e.g. 'C' gives index 2, "violet".
     * Several families repeat among the 26 entries.
     */
    private static String twFor(String s) {
        String[] mapping = {"emerald","sky","violet","rose","amber","teal","indigo","orange","cyan","fuchsia",
                            "lime","blue","purple","red","green","pink","yellow","slate","indigo","teal",
                            "orange","violet","emerald","rose","sky","cyan"};
        char c = s.charAt(0);
        int idx = c - 'A';
        // Anything outside 'A'–'Z', such as a digit or an accented letter, falls back to index 0,
        // "emerald".
        if (idx < 0 || idx >= mapping.length) idx = 0;
        return mapping[idx];
    }

    /**
     * The count comes from the adapter's own copy, not from the list passed to submit.
     */
    @Override public int getItemCount() { return items.size(); }

    public static class Holder extends RecyclerView.ViewHolder {
        final View tile; final ImageView letter; final TextView name, count;
        Holder(View v) {
            super(v); tile = v.findViewById(R.id.tile); letter = v.findViewById(R.id.tile_letter);
            name = v.findViewById(R.id.name); count = v.findViewById(R.id.count);
        }
    }
}
