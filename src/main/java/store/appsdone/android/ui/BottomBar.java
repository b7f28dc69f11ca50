package store.appsdone.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import store.appsdone.android.R;

/** The bottom navigation: one tab for each of MainActivity.TAB_TAGS. */
public class BottomBar extends LinearLayout {

    public interface Listener { void onTab(int index); }

    private static final int[] LABELS = {R.string.tab_home, R.string.tab_categories,
            R.string.tab_search, R.string.tab_library};
    private Listener listener;

    public BottomBar(Context c) { this(c, null); }
    public BottomBar(Context c, AttributeSet a) {
        super(c, a);
        setOrientation(HORIZONTAL);
        int pad = Math.round(14 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < LABELS.length; i++) {
            final int idx = i;
            TextView t = new TextView(c);
            t.setText(LABELS[i]);
            t.setGravity(Gravity.CENTER);
            t.setTextSize(13);
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            t.setPadding(0, pad, 0, pad);
            t.setOnClickListener(v -> { if (listener != null) listener.onTab(idx); });
            addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setListener(Listener l) { listener = l; }

    /** Marks the chosen tab. */
    public void select(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView t = (TextView) getChildAt(i);
            t.setSelected(i == index);
            t.setTextColor(Ui.color(t, i == index ? R.color.brand : R.color.text_muted));
        }
    }
}
