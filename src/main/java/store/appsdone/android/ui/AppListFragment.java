package store.appsdone.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.api.Models;
import store.appsdone.android.ui.adapters.AppRowAdapter;

/** A titled list of apps: "see all" lists and categories, filtered and sorted by the server. */
public class AppListFragment extends Fragment {

    /** category and q may be null for no filter. */
    public static AppListFragment newInstance(String title, String category, String sort, String q) {
        AppListFragment f = new AppListFragment();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("category", category);
        b.putString("sort", sort);
        b.putString("q", q);
        f.setArguments(b);
        return f;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_list, container, false);
        Bundle a = requireArguments();
        ((TextView) v.findViewById(R.id.list_title)).setText(a.getString("title"));
        v.findViewById(R.id.back_btn).setOnClickListener(x -> ((MainActivity) requireActivity()).popOverlay());
        TextView empty = v.findViewById(R.id.empty_text);
        RecyclerView list = v.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        AppRowAdapter adapter = new AppRowAdapter((card, icon) ->
                ((MainActivity) requireActivity()).openDetail(card.slug, icon));
        list.setAdapter(adapter);

        Api.get("/api/apps", Api.q("category", a.getString("category"), "sort", a.getString("sort"),
                "q", a.getString("q")), new Api.Callback() {
            @Override public void ok(JSONObject json) {
                if (!isAdded()) return;
                List<Models.AppCard> apps = Models.appList(json);
                adapter.submitList(apps);
                empty.setText(R.string.no_apps);
                empty.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void err(String message) {
                if (!isAdded()) return;
                empty.setText(message);
                empty.setVisibility(View.VISIBLE);
            }
        });
        return v;
    }
}
