/*
 * Builds the home screen: site totals as counting-up numbers, a strip of category chips, a
 * vertical popular list and a horizontal newest list, plus buttons that route to other screens
 * through MainActivity. onViewCreated first paints the stats from a cached JSON string when one is
 * stored, then loadAll fires three independent requests, and each callback hides only its own
 * skeleton. A successful stats request rewrites that cache. Pull-to-refresh reruns loadAll, but
 * only the stats callbacks stop the spinner. The theme button stores the flipped dark-mode flag
 * and applies it, and onResume repaints the icon from that flag.
 */
package store.appsdone.android.ui;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.IntProperty;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.api.Models;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.ui.adapters.AppRowAdapter;
import store.appsdone.android.ui.adapters.AppWideAdapter;
import store.appsdone.android.util.Fmt;

/** Home: stats coins, category chip strip, trending / new lists. */
public class HomeFragment extends Fragment {

    private SwipeRefreshLayout refresh;
    private View statsRow;
    private View statsSkeleton;
    private View trendingSkeleton;
    private View newSkeleton;
    private TextView statApps, statDl, statCat;
    private RecyclerView trendingList;
    private RecyclerView newList;
    private View chipsContainer;
    private ImageButton themeBtn;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        refresh = v.findViewById(R.id.refresh);
        refresh.setColorSchemeColors(0xFF10B981, 0xFF14B8A6);
        refresh.setOnRefreshListener(this::loadAll);

        statsRow = v.findViewById(R.id.stats_row);
        statsSkeleton = v.findViewById(R.id.stats_skeleton);
        trendingSkeleton = v.findViewById(R.id.trending_skeleton);
        newSkeleton = v.findViewById(R.id.new_skeleton);
        statApps = v.findViewById(R.id.stat_apps_value);
        statDl = v.findViewById(R.id.stat_dl_value);
        statCat = v.findViewById(R.id.stat_cat_value);

        trendingList = v.findViewById(R.id.trending_list);
        trendingList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        trendingList.setNestedScrollingEnabled(false);
        // Both lists ignore the clicked view and open the detail screen by the card's slug.
        trendingList.setAdapter(new AppRowAdapter((card, cardView) -> open(card.slug)));

        newList = v.findViewById(R.id.new_list);
        newList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        newList.setAdapter(new AppWideAdapter((card, cardView) -> open(card.slug)));

        chipsContainer = v.findViewById(R.id.chips_container);

        v.findViewById(R.id.search_pill).setOnClickListener(x -> {
            MainActivity a = (MainActivity) requireActivity();
            // The pending-focus flag is set before the switch to tab 2, so it is already in place
            // when that tab change runs.
            a.setPendingSearchFocus();
            a.onTab(2);
        });
        v.findViewById(R.id.see_all_categories).setOnClickListener(x -> {
            MainActivity a = (MainActivity) requireActivity();
            a.onTab(1);
        });
        v.findViewById(R.id.see_all_trending).setOnClickListener(x ->
                ((MainActivity) requireActivity()).openList(getString(R.string.trending), null, "popular", null));
        v.findViewById(R.id.see_all_new).setOnClickListener(x ->
                ((MainActivity) requireActivity()).openList(getString(R.string.new_releases), null, "newest", null));
        v.findViewById(R.id.settings_btn).setOnClickListener(x ->
                ((MainActivity) requireActivity()).openSettings());
        v.findViewById(R.id.account_btn).setOnClickListener(x ->
                ((MainActivity) requireActivity()).openAccount());

        // Theme toggle flips dark mode.
        themeBtn = v.findViewById(R.id.theme_btn);
        themeBtn.setOnClickListener(x -> {
            Prefs p = PrefsHolder.get(requireContext());
            boolean nowDark = !p.darkMode();
            // The new mode is stored before it is applied; setDefaultNightMode can recreate the
            // activity, and onResume then paints the icon from the stored flag.
            p.setDarkMode(nowDark);
            AppCompatDelegate.setDefaultNightMode(nowDark
                    ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        });

        return v;
    }

    /**
     * Repainting on every resume keeps the icon in step with the stored mode after a theme change.
     */
    @Override public void onResume() { super.onResume(); paintThemeIcon(); }

    /** Moon = tap for dark, Sun = tap for light, based on the current mode. */
    private void paintThemeIcon() {
        // Guards against a call before onCreateView has set the button or after the fragment is
        // detached.
        if (themeBtn == null || !isAdded()) return;
        boolean dark = PrefsHolder.get(requireContext()).darkMode();
        themeBtn.setImageResource(dark ? R.drawable.ic_sun : R.drawable.ic_moon);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paint the counts instantly from the cached stats, then reload from the network.
        String cached = PrefsHolder.get(requireContext()).statsCache();
        // When no cache is stored (null), the skeletons stay until the network answers.
        if (cached != null) {
            try { paintStats(Models.Stats.from(new JSONObject(cached))); }
            catch (Exception ignored) { /* corrupt cache — fall back to skeletons */ }
        }
        // Runs even after a cache hit, so cached numbers are replaced by fresh ones.
        loadAll();
    }

    private void open(String slug) {
        ((MainActivity) requireActivity()).openDetail(slug, null);
    }

    public void loadAll() {
        // The three requests are independent, so their callbacks can finish in any order.
        loadStats();
        loadList("popular", trendingList, trendingSkeleton);
        loadList("newest", newList, newSkeleton);
    }

    private void loadStats() {
        Api.get("/api/stats", null, new Api.Callback() {
            @Override public void ok(JSONObject json) {
                if (!isAdded()) return;
                // Cache the stats so the next launch can paint them instantly.
                PrefsHolder.get(requireContext()).saveStats(json.toString());
                paintStats(Models.Stats.from(json));
                // Only this callback and the stats error stop the spinner, so it can stop before
                // the two lists have reloaded.
                refresh.setRefreshing(false);
            }

            @Override public void err(String error) {
                if (!isAdded()) return;
                // Only fall back to placeholders when nothing is on screen yet.
                if (statApps.getText().length() == 0) {
                    // An empty value means nothing has been painted yet; if a cache or earlier
                    // load already painted, those numbers stay and only the toast reports the
                    // failure.
                    statApps.setText("\u2014"); statDl.setText("\u2014"); statCat.setText("\u2014");
                    statsRow.setVisibility(View.VISIBLE);
                    statsSkeleton.setVisibility(View.GONE);
                }
                refresh.setRefreshing(false);
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Render hero coins + category chips from stats. Shared by network and fast-path cache. */
    public void paintStats(Models.Stats s) {
        // The totals are cast to int because the animator works on ints; the category figure is
        // the size of the list.
        animateCounter(statApps, (int) s.totalApps);
        animateCounter(statDl, (int) s.totalDownloads);
        animateCounter(statCat, s.categories.size());
        statsRow.setVisibility(View.VISIBLE);
        statsSkeleton.setVisibility(View.GONE);
        Ui.pop(statsRow);
        bindChips(s.categories);
    }

    /** Counts the value up from 0. */
    private void animateCounter(TextView tv, int target) {
        // The range 0 to target is given explicitly, so the getter's fixed 0 is never used as the
        // start. Each frame is formatted through Fmt.count; for a target of 1234 the text climbs
        // from 0 to 1234 over 900 ms, fastest at first because of the decelerating curve.
        ObjectAnimator a = ObjectAnimator.ofInt(tv, new IntProperty<TextView>("count") {
            @Override public void setValue(TextView o, int v) { o.setText(Fmt.count(v)); }
            @Override public Integer get(TextView o) { return 0; }
        }, 0, target);
        a.setDuration(900);
        a.setInterpolator(new DecelerateInterpolator());
        a.start();
    }

    private void bindChips(List<Models.Category> cats) {
        ViewGroup container = (ViewGroup) chipsContainer;
        // Cleared first because paintStats can run twice per launch, once from the cache and once
        // from the network, which would otherwise duplicate the chips.
        container.removeAllViews();
        // Six dp converted to pixels and doubled below, giving each chip a 12 dp right margin, for
        // example 36 px at density 3.0.
        int hGap = Math.round(6 * getResources().getDisplayMetrics().density);
        int bg = Ui.color(container,R.color.chip_bg);
        int fg = Ui.color(container,R.color.text_secondary);
        // At most 14 chips are made, taken from the front of the list in the order the stats give.
        for (int i = 0; i < cats.size() && i < 14; i++) {
            Models.Category c = cats.get(i);
            // The label is the name, two spaces and the count.
            TextView t = Ui.chip(container, c.name + "  " + c.count, bg, fg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = hGap * 2;
            t.setLayoutParams(lp);
            // Same route as a tile on the categories screen: the name serves as title and filter,
            // sorted by "popular".
            t.setOnClickListener(x -> ((MainActivity) requireActivity())
                    .openList(c.name, c.name, "popular", null));
            container.addView(t);
        }
        // Only true when the category list is empty, since every loop pass adds one chip.
        if (container.getChildCount() == 0) {
            // No categories — show a neutral label rather than an empty strip.
            container.addView(Ui.chip(container, "All categories", bg, fg));
        }
    }

    private void loadList(String sort, RecyclerView list, View skeleton) {
        // Each home list requests six apps in the given sort order.
        Api.get("/api/apps", Api.q("sort", sort, "perPage", "6"), new Api.Callback() {
            @Override public void ok(JSONObject json) {
                if (!isAdded()) return;
                List<Models.AppCard> apps = Models.appList(json);
                // The field is typed as a plain RecyclerView, so the adapter's class decides which
                // submitList is called.
                RecyclerView.Adapter<?> a = list.getAdapter();
                if (a instanceof AppRowAdapter) ((AppRowAdapter) a).submitList(apps);
                else if (a instanceof AppWideAdapter) ((AppWideAdapter) a).submitList(apps);
                skeleton.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }

            @Override public void err(String error) {
                if (!isAdded()) return;
                // On failure the skeleton is still swapped for the list, which stays empty or
                // keeps earlier items; no toast is shown here, only the stats failure shows one.
                skeleton.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        });
    }
}
