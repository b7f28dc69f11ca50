/*
 * Drives the search tab. A search runs 380 ms after the last keystroke, at once on the keyboard's
 * search action, or when a recent-search or tag chip fills the box. search asks /api/apps for up
 * to 24 popular matches and switches among three panels: suggestions, results list and no-results.
 * A reply is discarded unless the box still holds the query that produced it. Recent searches are
 * read from PrefsHolder and redrawn on creation, on clear, and on resume while the box is empty.
 * The fragment is itself the list's listener and opens app details through MainActivity.
 */
package store.appsdone.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.api.Models;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.ui.adapters.AppRowAdapter;

/** Search tab — debounced live search (380ms, 24 results), recent-searches chips,
 *  tag chips, suggestions, and a no-results view. */
public class SearchFragment extends Fragment implements AppRowAdapter.Listener {

    private EditText input;
    private View suggestions, results, noResults;
    private RecyclerView rv;
    private WrapLayout recentContainer, tagsContainer;
    private AppRowAdapter adapter;
    /**
     * Bound to the main looper so posted searches run on the UI thread; it holds only pending
     * search requests, which each text change cancels.
     */
    private final Handler debounce = new Handler(Looper.getMainLooper());

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        input = v.findViewById(R.id.search_input);
        ImageButton clearBtn = v.findViewById(R.id.clear_btn);
        suggestions = v.findViewById(R.id.suggestions);
        results = v.findViewById(R.id.results);
        noResults = v.findViewById(R.id.no_results);
        // rv and results look up the same id, so hiding results also hides the list.
        rv = v.findViewById(R.id.results);
        recentContainer = v.findViewById(R.id.recent_container);
        tagsContainer = v.findViewById(R.id.tags_container);

        adapter = new AppRowAdapter(this);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);

        // Clearing the text also fires afterTextChanged with an empty query, which cancels any
        // pending search.
        clearBtn.setOnClickListener(v2 -> {
            input.setText("");
            showSuggestions();
        });

        v.findViewById(R.id.clear_recent).setOnClickListener(v2 -> {
            PrefsHolder.get(requireContext()).clearRecent();
            bindRecent();
        });

        // Each change cancels the previous pending search and schedules a new one. Typing "abc"
        // quickly sends one request for "abc", not three.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                String q = s.toString().trim();
                // Must come before the empty check so that deleting the text also drops a search
                // already scheduled for the old text.
                debounce.removeCallbacksAndMessages(null);
                if (q.isEmpty()) { showSuggestions(); return; }
                // The delayed task may run after the fragment is detached; isAdded guards against
                // that.
                debounce.postDelayed(() -> { if (isAdded()) search(q); }, 380);
            }
        });

        // Handles only the search action. Returning false for other actions leaves them to the
        // default handling.
        input.setOnEditorActionListener((TextView tv, int actionId, KeyEvent event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            String q = input.getText().toString().trim();
            if (!q.isEmpty()) {
                PrefsHolder.get(requireContext()).addRecentSearch(q);
                search(q);
            }
            return true;
        });

        bindRecent();
        loadTags();
        return v;
    }

    /**
     * On return, recents are redrawn only when the box is empty, so existing results are not
     * disturbed.
     */
    @Override public void onResume() {
        super.onResume();
        if (!isAdded() || input == null) return;
        if (input.getText().length() == 0) bindRecent();
        // Focus and the soft keyboard are requested only when MainActivity reports a pending focus
        // request through consumePendingSearchFocus.
        if (getActivity() instanceof MainActivity
                && ((MainActivity) getActivity()).consumePendingSearchFocus()) {
            // Delayed by 240 ms, and the view state is rechecked when it runs, since the fragment
            // may be gone by then.
            input.postDelayed(() -> {
                if (!isAdded() || input == null) return;
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(input, 0);
            }, 240);
        }
    }

    public void showSuggestions() {
        suggestions.setVisibility(View.VISIBLE);
        results.setVisibility(View.GONE);
        noResults.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the chip row from scratch each time, so calling it repeatedly never duplicates
     * chips.
     */
    private void bindRecent() {
        if (recentContainer == null) return;
        recentContainer.removeAllViews();
        List<String> recents = PrefsHolder.get(requireContext()).recentSearches();
        for (String q : recents) {
            TextView chip = Ui.chip(recentContainer, q,
                    Ui.color(recentContainer, R.color.surface2),
                    Ui.color(recentContainer, R.color.text_primary));
            chip.setOnClickListener(v -> { input.setText(q); search(q); });
            recentContainer.addView(chip);
        }
        // With no recents, a muted placeholder line is shown instead of leaving the row blank.
        if (recents.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText("No recent searches yet");
            empty.setTextSize(12);
            empty.setTextColor(Ui.color(recentContainer, R.color.text_muted));
            recentContainer.addView(empty);
        }
    }

    /**
     * Fetched once per view creation. On error the tag row keeps whatever the layout held.
     */
    private void loadTags() {
        Api.get("/api/tags", null, new Api.Callback() {
            @Override public void ok(JSONObject body) {
                if (!isAdded()) return;
                // Each tag chip shows its name with a "#" prefix but fills the box and searches
                // with the bare name.
                List<Models.Category> tags = Models.tagList(body);
                tagsContainer.removeAllViews();
                for (Models.Category t : tags) {
                    TextView chip = Ui.chip(tagsContainer, "#" + t.name,
                            Ui.color(tagsContainer, R.color.badge_verified_bg),
                            Ui.color(tagsContainer, R.color.badge_verified_tx));
                    chip.setOnClickListener(v -> {
                        input.setText(t.name);
                        search(t.name);
                    });
                    tagsContainer.addView(chip);
                }
            }
            @Override public void err(String message) { /* tags are optional */ }
        });
    }

    /**
     * Every call, including debounced live-typing calls, records the query in recent searches
     * before the request is sent.
     */
    public void search(String q) {
        PrefsHolder.get(requireContext()).addRecentSearch(q);
        Api.get("/api/apps", Api.q("q", q, "perPage", "24", "sort", "popular"), new Api.Callback() {
            @Override public void ok(JSONObject body) {
                // A reply for a query that is no longer in the box is stale and dropped.
                if (!isAdded() || !q.equals(input.getText().toString().trim())) return;
                List<Models.AppCard> apps = Models.appList(body);
                adapter.submitList(apps);
                suggestions.setVisibility(View.GONE);
                if (apps.isEmpty()) {
                    results.setVisibility(View.GONE);
                    noResults.setVisibility(View.VISIBLE);
                } else {
                    results.setVisibility(View.VISIBLE);
                    noResults.setVisibility(View.GONE);
                }
            }
            @Override public void err(String message) {
                // The same staleness check as the success path. A failure for a query still in the
                // box brings back suggestions and shows the error text.
                if (!isAdded() || !q.equals(input.getText().toString().trim())) return;
                suggestions.setVisibility(View.VISIBLE);
                results.setVisibility(View.GONE);
                noResults.setVisibility(View.GONE);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Passes the row's cover view to openDetail as the shared element.
     */
    @Override public void onOpen(Models.AppCard app, View sharedCover) {
        ((MainActivity) requireActivity()).openDetail(app.slug, sharedCover);
    }
}
