/*
 * Hosts the web content in a Capacitor bridge activity and routes window, navigation, back and
 * authentication events to the MobileHost plugin. onCreate applies the native theme to the window,
 * registers the plugins, then installs a web view client that hands main-frame navigations and
 * page start and finish to the plugin. An Auth Tab started by launchAuthentication reports its
 * result code and URI back to the plugin. Configuration changes are forwarded through a post to
 * the web view.
 */
package com.lanrovo.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.browser.auth.AuthTabIntent;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    private NativeTheme nativeTheme;
    NativeTheme nativeTheme() { return nativeTheme; }
    /**
     * This is a field initializer because an activity result launcher must be registered before
     * the activity is started.
     */
    private final ActivityResultLauncher<Intent> authLauncher = AuthTabIntent.registerActivityResultLauncher(this, result -> { if (getBridge() != null) ((MobileHostPlugin) getBridge().getPlugin("MobileHost").getInstance()).authTabResult(result.resultCode, result.resultUri); });
    void launchAuthentication(Uri relay) { new AuthTabIntent.Builder().build().launch(authLauncher, relay, "com.lanrovo.mobile"); }
    @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); if (getBridge() != null) getBridge().getWebView().post(() -> ((MobileHostPlugin) getBridge().getPlugin("MobileHost").getInstance()).navigationConfigurationChanged()); }
    @Override public void onCreate(Bundle savedInstanceState) {
        // Theme and window colours are set, and MobileHost is registered, before super.onCreate
        // builds the bridge. Preferences is registered afterwards on the existing bridge.
        nativeTheme = new NativeTheme(this);
        nativeTheme.applyWindow();
        registerPlugin(MobileHostPlugin.class);
        super.onCreate(savedInstanceState);
        if (getBridge() == null) return;
        getBridge().registerPlugin(MobilePreferencesPlugin.class);
        MobileHostPlugin host = (MobileHostPlugin) getBridge().getPlugin("MobileHost").getInstance();
        host.attachNavigationShell();
        host.applyTheme();
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { host.pageStarted(); super.onPageStarted(view, url, favicon); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sub-frame loads keep the default bridge handling. For main-frame loads,
                // returning true from host cancels the WebView load.
                if (!request.isForMainFrame()) return super.shouldOverrideUrlLoading(view, request);
                return host.handleNavigation(request.getUrl());
            }
            @Override public void onPageFinished(WebView view, String url) { super.onPageFinished(view, url); host.pageFinished(url); }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back falls through from the plugin, to web history, and finally to moving the
                // task to the background rather than finishing it.
                if (host.handleBack()) return;
                WebView view = getBridge().getWebView();
                if (view.canGoBack()) view.goBack(); else moveTaskToBack(true);
            }
        });
    }
}
