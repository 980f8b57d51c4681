/*
 * Keeps the appearance choice ("dark", "light" or "system") in private shared preferences and
 * applies it to the activity window. saved is the persisted choice, and current is a preview that
 * may be unsaved; resetPreview sets current to saved, or to "dark" when nothing valid is stored.
 * resolved maps "system" to dark or light from the night-mode configuration. applyWindow uses that
 * result to choose the style, the window background and the status and navigation bar appearance.
 */
package com.lanrovo.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class NativeTheme {
    private static final String KEY = "dr-odds-mobile-theme";
    private final MainActivity activity;
    private final SharedPreferences preferences;
    private String saved;
    private String current;
    NativeTheme(MainActivity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("LanroVoAppearance", Context.MODE_PRIVATE);
        String value = preferences.getString(KEY, null);
        // A stored value other than the three accepted ones is treated as if nothing were saved.
        this.saved = valid(value) ? value : null;
        resetPreview();
    }
    static boolean valid(String value) { return "dark".equals(value) || "light".equals(value) || "system".equals(value); }
    String saved() { return saved; }
    String preference() { return current; }
    String resolved() {
        if (!"system".equals(current)) return current;
        int mode = activity.getResources().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }
    int background() { return "light".equals(resolved()) ? 0xfff5f5f5 : 0xff0d0d0d; }
    boolean set(String preference, boolean persist) {
        // If the commit fails, nothing changes and false is returned. With persist false, only the
        // preview moves.
        if (persist && !this.preferences.edit().putString(KEY, preference).commit()) return false;
        if (persist) this.saved = preference;
        this.current = preference;
        return true;
    }
    void resetPreview() { current = saved == null ? "dark" : saved; }
    void applyWindow() {
        boolean light = "light".equals(resolved());
        // Passing true to applyStyle makes the chosen style override attributes already set in the
        // theme.
        activity.getTheme().applyStyle(light ? R.style.MobileAppearanceLight : R.style.MobileAppearanceDark, true);
        Window window = activity.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(background()));
        window.getDecorView().setBackgroundColor(background());
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }
}
