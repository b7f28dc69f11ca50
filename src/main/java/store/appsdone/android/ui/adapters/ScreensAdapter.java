package store.appsdone.android.ui.adapters;

import android.app.Dialog;
import android.content.Context;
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
import store.appsdone.android.img.ImageLoader;
import store.appsdone.android.ui.Ui;

/**
 * Strip of app screenshots. Tapping a screen opens a full-screen viewer
 * ({@code screen_full.xml}): photo + counter ("3 / 8") + prev
 * ({@code message_btn}) / next ({@code follow_btn}) / close ({@code back_btn}).
 */
public class ScreensAdapter extends RecyclerView.Adapter<ScreensAdapter.Holder> {

    /**
     * The adapter's own copy of the screens. submit() replaces all of it, so later changes to the
     * caller's list never show here.
     */
    private final List<Models.Screen> screens = new ArrayList<>();

    /** Index of the screen shown in the full-screen viewer. */
    private int fullIndex;

    /**
     * Replaces every screen and rebinds the whole strip. A null list makes addAll throw.
     */
    public void submit(List<Models.Screen> items) {
        screens.clear();
        screens.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_screen, parent, false);
        // Fill the RecyclerView in both directions.
        v.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        ImageView shot = h.shot;
        // Round the corners now and again once the view has been laid out.
        Ui.round(shot, 16);
        shot.post(() -> Ui.round(shot, 16));
        // Before the first layout pass the width is 0, so 480 px is requested instead. The
        // requested height is always 480.
        int w = shot.getWidth() > 0 ? shot.getWidth() : 480;
        ImageLoader.with(shot.getContext()).image(screens.get(position).url, shot, w, 480, null);
        // The position is captured at each bind, and rebinding replaces the listener, so a
        // recycled view opens its current screen.
        shot.setOnClickListener(v -> showScreen(v, position));
    }

    @Override
    public int getItemCount() {
        return screens.size();
    }

    // Opens the full-screen viewer on screen `fullIndex` (clamped to the list).
    public void showScreen(View anchor, int fullIndex) {
        // An empty list opens nothing. An out-of-range index is clamped: 10 with 8 screens shows
        // the last one as "8 / 8".
        int count = screens.size();
        if (count <= 0) return;
        if (fullIndex < 0) fullIndex = 0;
        if (fullIndex >= count) fullIndex = count - 1;
        // Stored so step() continues from this screen. The adapter keeps one cursor, shared by any
        // open viewer.
        this.fullIndex = fullIndex;

        final Context ctx = anchor.getContext();
        // The viewer layout is resolved by name at runtime. 0 means no such layout, and no dialog
        // is shown.
        int layoutId = anchor.getResources()
                .getIdentifier("screen_full", "layout", "store.appsdone.android");
        if (layoutId == 0) return;

        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(layoutId);
        ImageView shot = dialog.findViewById(R.id.shot);
        TextView counter = dialog.findViewById(R.id.count);

        String url = screens.get(fullIndex).url;
        ImageLoader.with(ctx).image(url, shot, 1080, 1920, null);
        counter.setText((fullIndex + 1) + " / " + count);

        // Previous screen.
        dialog.findViewById(R.id.message_btn).setOnClickListener(btn -> step(dialog, -1));
        // Next screen.
        dialog.findViewById(R.id.follow_btn).setOnClickListener(btn -> step(dialog, 1));
        // Close.
        dialog.findViewById(R.id.back_btn).setOnClickListener(btn -> dialog.dismiss());

        dialog.show();
        // The dialog window is stretched to the full screen once shown.
        dialog.getWindow().setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
    }

    // Move the viewer cursor by dir (wrapping), update image + counter.
    public void step(Dialog dialog, int dir) {
        int count = screens.size();
        if (count <= 0) return;
        // Wraps at both ends: with 8 screens, -1 from index 0 gives 7 and +1 from index 7 gives 0.
        // The wrap holds for steps no larger than count; the buttons pass ±1.
        int moved = fullIndex + dir;
        int next = (moved < 0 ? moved + count : moved) % count;
        fullIndex = next;
        // Views are looked up on the passed dialog, so it must be one built by showScreen.
        ImageView shot = dialog.findViewById(R.id.shot);
        String url = screens.get(next).url;
        ImageLoader.with(shot.getContext()).image(url, shot, 1080, 1920, null);
        TextView counter = dialog.findViewById(R.id.count);
        counter.setText((next + 1) + " / " + count);
    }

    /** Holds the shot view for strip recycling. */
    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView shot;
        Holder(View v) { super(v); shot = v.findViewById(R.id.shot); }
    }
}
