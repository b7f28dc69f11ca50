/*
 * Shows the categories from the /api/stats response as a two-column grid with pull-to-refresh, and
 * opens a category's app list when a tile is tapped. onCreateView builds the grid and starts the
 * first load. The refresh gesture reruns load, and on success its callback fills the adapter,
 * swaps the skeleton for the grid and stops the spinner. A tap goes through onOpen to the hosting
 * activity, which must be a MainActivity for the casts to succeed.
 */
package store.appsdone.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.api.Models;
import store.appsdone.android.ui.adapters.CategoryRowAdapter;

/** Categories: grid of category tiles, each opens that category's list. */
public class CategoriesFragment extends Fragment implements CategoryRowAdapter.Listener {

    private RecyclerView list;
    private View skeleton;
    private CategoryRowAdapter adapter;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);
        list = v.findViewById(R.id.list);
        skeleton = v.findViewById(R.id.skeleton);
        adapter = new CategoryRowAdapter(this);
        list.setLayoutManager(new GridLayoutManager(getContext(), 2));
        list.setAdapter(adapter);

        SwipeRefreshLayout refresh = v.findViewById(R.id.refresh);
        refresh.setColorSchemeColors(0xFF10B981, 0xFF14B8A6);
        refresh.setOnRefreshListener(this::load);

        load();
        return v;
    }

    /**
     * The category name is passed twice, once as the title and once as the filter, with the list
     * sorted by "popular"; the same call is made by the chips on the home screen.
     */
    @Override public void onOpen(Models.Category c) {
        ((MainActivity) requireActivity()).openList(c.name, c.name, "popular", null);
    }

    public void load() {
        // Looked up on each call instead of kept in a field; it is null when the fragment has no
        // view yet, so both callbacks check it before use.
        SwipeRefreshLayout refresh = getView() != null
                ? getView().findViewById(R.id.refresh) : null;
        Api.get("/api/stats", null, new Api.Callback() {
            @Override public void ok(JSONObject json) {
                // The response can arrive after the fragment is detached, when views and context
                // are no longer usable, so the result is dropped.
                if (!isAdded()) return;
                adapter.submit(Models.Stats.from(json).categories);
                skeleton.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                if (refresh != null) refresh.setRefreshing(false);
            }

            @Override public void err(String error) {
                if (!isAdded()) return;
                // On failure the skeleton stays visible and the grid stays hidden; only the
                // spinner stops and the error text is shown as a toast.
                if (refresh != null) refresh.setRefreshing(false);
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
