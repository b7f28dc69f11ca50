/*
 * Sets up app-wide state once at startup: initialises the image loader, applies the saved
 * dark-mode choice and restores any stored session cookie.
 */
package store.appsdone.android;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import store.appsdone.android.api.Api;
import store.appsdone.android.data.Prefs;
import store.appsdone.android.img.ImageLoader;

public class AppsDoneApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        ImageLoader.with(this);
        Prefs p = new Prefs(this);
        AppCompatDelegate.setDefaultNightMode(p.darkMode()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        // A null or empty cookie is skipped, so Api only receives a non-empty value.
        String cookie = p.sessionCookie();
        if (cookie != null && !cookie.isEmpty()) Api.setSessionCookie(cookie);
    }
}
