/*
 * Builds the settings screen: it shows the stored account, toggles dark mode, and clears the image
 * cache, library and recent entries, with logout behind a confirmation. onCreateView looks up the
 * views and wires the listeners once. onResume re-reads the preferences each time the screen
 * returns, so changes made elsewhere appear. Every action reads or writes the shared Prefs object
 * from PrefsHolder. Logout and library clearing go through an AlertDialog first, while cache and
 * recent clearing act at once with only a toast.
 */
package store.appsdone.android.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import store.appsdone.android.MainActivity;
import store.appsdone.android.R;
import store.appsdone.android.api.Api;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.data.PrefsHolder;
import store.appsdone.android.img.ImageLoader;

public class SettingsFragment extends Fragment {

    /**
     * These are filled in onCreateView and read again by onResume and renderAccount, so those
     * methods rely on onCreateView having run first.
     */
    private TextView sAvatar, sName, sEmail;
    private CompoundButton darkSwitch;
    private ImageView darkIcon;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        sAvatar = v.findViewById(R.id.s_avatar);
        sName = v.findViewById(R.id.s_name);
        sEmail = v.findViewById(R.id.s_email);
        darkSwitch = v.findViewById(R.id.dark_switch);
        darkIcon = v.findViewById(R.id.dark_icon);

        v.findViewById(R.id.back_btn).setOnClickListener(x ->
                ((MainActivity) requireActivity()).popOverlay());

        Ui.pressScale(v.findViewById(R.id.logout_btn));
        v.findViewById(R.id.logout_btn).setOnClickListener(x -> confirmLogout());

        // Saves the choice first and then applies the night mode to the whole app. The icon is
        // repainted here because the switch changes in place.
        darkSwitch.setOnCheckedChangeListener((btn, checked) -> {
            PrefsHolder.get(requireContext()).setDarkMode(checked);
            AppCompatDelegate.setDefaultNightMode(checked ?
                    AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            paintDarkIcon(checked);
        });

        Ui.pressScale(v.findViewById(R.id.cache_row));
        // Clears only the on-disk image cache, with no confirmation.
        v.findViewById(R.id.cache_row).setOnClickListener(x -> {
            ImageLoader.with(getContext()).clearDisk();
            Toast.makeText(getContext(), R.string.cache_cleared, Toast.LENGTH_SHORT).show();
        });
        Ui.pressScale(v.findViewById(R.id.library_row));
        v.findViewById(R.id.library_row).setOnClickListener(x -> confirmClearLibrary());
        Ui.pressScale(v.findViewById(R.id.recent_row));
        v.findViewById(R.id.recent_row).setOnClickListener(x -> {
            PrefsHolder.get(requireContext()).clearRecent();
            Toast.makeText(getContext(), R.string.recent_cleared, Toast.LENGTH_SHORT).show();
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        renderAccount();
        // setChecked calls the listener only when the state actually changes. In that case it
        // writes back the same stored value.
        darkSwitch.setChecked(PrefsHolder.get(requireContext()).darkMode());
        // The icon is painted directly because the listener does not run when the switch already
        // matches the stored value.
        paintDarkIcon(PrefsHolder.get(requireContext()).darkMode());
    }

    private void renderAccount() {
        Prefs p = PrefsHolder.get(requireContext());
        if (p.loggedIn()) {
            String email = p.userEmail();
            String nm = p.userName();
            sName.setText((nm == null || nm.isEmpty()) ? (email == null ? "" : email.split("@")[0]) : nm);
            sEmail.setText(email == null ? "" : email);
            // The avatar letter comes only from the name and never from the email. An empty name
            // gives "A", and the name "maria" gives "M".
            String init = (nm == null || nm.isEmpty()) ? "A" : nm;
            sAvatar.setText(String.valueOf(Character.toUpperCase(init.charAt(0))));
        } else {
            sName.setText(R.string.not_signed_in);
            sEmail.setText(R.string.sign_in_prompt);
            sAvatar.setText("?");
        }
    }

    private void paintDarkIcon(boolean dark) {
        // The null check covers a layout that has no dark_icon view. Dark mode shows the sun
        // drawable and light mode shows the moon.
        if (darkIcon != null) darkIcon.setImageResource(dark ? R.drawable.ic_sun : R.drawable.ic_moon);
    }

    public void confirmLogout() {
        Prefs p = PrefsHolder.get(requireContext());
        // When no one is signed in, a toast replaces the dialog and nothing is cleared.
        if (!p.loggedIn()) {
            Toast.makeText(getContext(), R.string.not_signed_in, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.logout)
                .setMessage(getString(R.string.logout_confirm_msg))
                .setPositiveButton(R.string.logout, (d, w) -> doLogout(p))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void doLogout(Prefs p) {
        try {
            // Both callbacks are empty, so the server's answer never changes what happens next.
            // The request is sent before the session cookie is cleared below.
            Api.post("/api/auth/logout", new JSONObject(), false, new Api.Callback() {
                @Override public void ok(JSONObject j) { }
                @Override public void err(String m) { /* still clear locally */ }
            });
        } catch (Exception ignored) { /* clear locally regardless */ }
        // Local sign-out runs whether the request succeeds, fails or throws: stored user data is
        // removed and the session cookie is set to null.
        p.clearUser();
        Api.setSessionCookie(null);
        // The header is redrawn at once, so it shows the signed-out text without waiting for
        // onResume.
        renderAccount();
        Toast.makeText(getContext(), R.string.logged_out, Toast.LENGTH_SHORT).show();
    }

    public void confirmClearLibrary() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.clear_library)
                .setMessage(getString(R.string.confirm_clear_library))
                .setPositiveButton(R.string.clear, (d, w) -> {
                    PrefsHolder.get(requireContext()).clearLibrary();
                    Toast.makeText(getContext(), R.string.library_cleared, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
