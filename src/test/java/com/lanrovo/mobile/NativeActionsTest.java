/*
 * Covers the page's native actions, each sent as a MobileHost nativeRequest call with a method
 * name and payload through HostTest's act and refused helpers, along with the WebView client's
 * navigation rules. Each test starts a fresh MainActivity. Results are checked through window and
 * WebView colors, shell views, the last dispatched script, started intents and shadow system
 * services. The model helper builds the base navigation model that HostRulesTest also alters.
 */
package com.lanrovo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The page's native actions, reached through MobileHost.nativeRequest, and the WebView's navigation policy. */
public class NativeActionsTest extends HostTest {
    /**
     * Reads the window decor view's background color, which the theme action sets.
     */
    int background() { return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor(); }

    @Test public void themeIsSetSavedPreviewedAndFollowsNightMode() throws Exception {
        start(null);
        // With persist true, the preference is stored under dr-odds-mobile-theme in
        // LanroVoAppearance. The reply gives both the chosen preference and the resolved light or
        // dark value, and the WebView background changes with the window's.
        JSONObject light = (JSONObject) act("theme.set", json("preference", "light", "persist", true));
        assertEquals("light", light.getString("preference"));
        assertEquals("light", light.getString("resolved"));
        assertEquals(0xfff5f5f5, background());
        assertEquals(0xfff5f5f5, shadowOf(web).getBackgroundColor());
        assertEquals("light", activity.getSharedPreferences("LanroVoAppearance", 0).getString("dr-odds-mobile-theme", null));

        // With persist false, only the current view changes. Once a page starts loading, the
        // window returns to the stored light theme.
        assertEquals("dark", ((JSONObject) act("theme.set", json("preference", "dark", "persist", false))).getString("resolved"));
        assertEquals(0xff0d0d0d, background());
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://localhost/", null);
        assertEquals(0xfff5f5f5, background());

        // With system, the background follows the night mode of each configuration change.
        act("theme.set", json("preference", "system", "persist", false));
        nightMode(Configuration.UI_MODE_NIGHT_YES);
        assertEquals(0xff0d0d0d, background());
        nightMode(Configuration.UI_MODE_NIGHT_NO);
        assertEquals(0xfff5f5f5, background());

        // An unknown preference and a non-boolean persist get the same rejection.
        assertEquals("Invalid theme preference", refused("theme.set", json("preference", "blue", "persist", true)));
        assertEquals("Invalid theme preference", refused("theme.set", json("preference", "dark", "persist", "yes")));
        // A new start reads back the theme saved earlier with persist true.
        start(null);
        assertEquals(0xfff5f5f5, background());
    }

    /**
     * Sets night mode both in the configuration handed to the activity and in Robolectric's
     * qualifiers, so resources resolved afterwards agree with it. The looper is then run so the
     * change is applied before the test reads the color.
     */
    private void nightMode(int night) {
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.uiMode = night | Configuration.UI_MODE_TYPE_NORMAL;
        RuntimeEnvironment.setQualifiers(night == Configuration.UI_MODE_NIGHT_YES ? "+night" : "+notnight");
        controller.configurationChange(configuration);
        idle();
    }

    /**
     * Builds a valid version 1 model for session s1 with the given revision and direction. It has
     * a header with a menu button and an avatar, one selected footer item, and an optional menu; a
     * null menu is sent as JSON null.
     */
    static JSONObject model(long revision, String direction, JSONObject menu) throws Exception {
        return json("version", 1, "sessionId", "s1", "revision", revision, "direction", direction, "backActionId", "back",
            "theme", json("background", "#101010", "surface", "#202020", "text", "#fff", "muted", "rgb(153 153 153)",
                "accent", "#ff0000ff", "border", "rgba(51, 51, 51, 0.5)"),
            "header", json("title", "Lobby", "leading", new JSONArray().put(json("id", "open", "label", "Menu", "icon", "\uE900")),
                "trailing", new JSONArray().put(json("id", "me", "label", "Me",
                    "image", json("url", "https://stage.app-portal.example/avatar.png", "alt", "Me")))),
            "footer", json("label", "Main", "items", new JSONArray().put(json("id", "home", "label", "Home", "selected", true))),
            "menu", menu == null ? JSONObject.NULL : menu);
    }

    @Test public void navigationShellDrawsTheModelAndDispatchesActions() throws Exception {
        start(null);
        assertEquals(1, ((JSONObject) act("navigation.capabilities", null)).getInt("version"));
        assertTrue(((JSONObject) act("navigation.sync", model(1, "ltr", null))).getBoolean("applied"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_navigation_header).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_navigation_footer).getVisibility());
        assertEquals("Lobby", ((TextView) activity.findViewById(R.id.native_navigation_title)).getText().toString());
        // Remote images are tagged native-image plus their URL and load asynchronously, so the
        // test waits for a drawable to appear.
        ImageView avatar = web.getRootView().findViewWithTag("native-image:https://stage.app-portal.example/avatar.png");
        assertNotNull(waitFor("avatar image", avatar::getDrawable));

        // The same revision again is not applied, and neither is version 2 even with a higher
        // revision.
        assertFalse(((JSONObject) act("navigation.sync", model(1, "ltr", null))).getBoolean("applied"));
        assertFalse(((JSONObject) act("navigation.sync", model(2, "ltr", null).put("version", 2))).getBoolean("applied"));

        // Buttons are tagged native-action plus their id. A tap dispatches that id, and back
        // dispatches the model's backActionId.
        web.getRootView().findViewWithTag("native-action:home").performClick();
        assertDispatched("home");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertDispatched("back");

        JSONObject menu = json("title", "Menu", "closeActionId", "close", "closeLabel", "Close", "closeIcon", "x",
            "items", new JSONArray().put(json("id", "dark", "label", "Dark mode", "kind", "toggle", "checked", true)));
        // An open menu is shown, and rtl mirrors the whole shell. Back then sends the menu's
        // closeActionId instead of backActionId.
        assertTrue(((JSONObject) act("navigation.sync", model(2, "rtl", menu))).getBoolean("applied"));
        View menuView = activity.findViewById(R.id.native_navigation_menu);
        assertEquals(View.VISIBLE, menuView.getVisibility());
        ViewGroup toggleRow = menuView.findViewWithTag("native-action:dark");
        // A toggle row's switch is its last child.
        assertTrue(((SwitchCompat) toggleRow.getChildAt(toggleRow.getChildCount() - 1)).isChecked());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.findViewById(R.id.native_navigation_shell).getLayoutDirection());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertDispatched("close");

        // After a page starts loading, back no longer dispatches to the page. It goes back in
        // WebView history, and with no history left it moves the task to the back.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://localhost/", null);
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * Takes the last evaluated script, which must raise a dr-odds:navigation-action event. It then
     * parses the JSON between detail: and the closing brackets, skipping the 7 characters of
     * detail:, to check the session and action ids.
     */
    private void assertDispatched(String actionId) throws Exception {
        String script = scripts(web).get(scripts(web).size() - 1);
        assertTrue(script, script.contains("'dr-odds:navigation-action'"));
        JSONObject detail = new JSONObject(script.substring(script.indexOf("detail:") + 7, script.lastIndexOf("}));}")));
        assertEquals("s1", detail.getString("sessionId"));
        assertEquals(actionId, detail.getString("actionId"));
    }

    @Test public void paymentOpensTheRelayAndTheReturnLoadsTheResult() throws Exception {
        start(null);
        ok("configure", "environment", "dev");
        JSONObject payment = json("checkoutUrl", "https://checkout.stripe.com/c/pay/cs_1", "orderId", "0123456789abcdef01234567", "returnPath", "/wallet");
        // payment.open is refused while the page is the local auth screen rather than the
        // configured site.
        assertEquals("Untrusted payment page", refused("payment.open", payment));
        at("https://dev.app-portal.example/wallet");
        assertEquals(1, ((JSONObject) act("payment.capabilities", null)).getInt("version"));
        // A three-digit orderId is rejected as a destination, while the 24-character one is
        // accepted.
        assertEquals("Invalid payment destination", refused("payment.open", new JSONObject(payment.toString()).put("orderId", "123")));
        assertTrue(((JSONObject) act("payment.open", payment)).getBoolean("opened"));
        // The checkout URL is not opened directly. The site's /mobile/payment relay opens instead,
        // with checkoutUrl, returnPath and state in its fragment.
        Uri relay = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("https://dev.app-portal.example/mobile/payment", relay.buildUpon().fragment(null).build().toString());
        Uri fragment = relayParameters(relay);
        assertEquals("https://checkout.stripe.com/c/pay/cs_1", fragment.getQueryParameter("checkoutUrl"));
        assertEquals("/wallet", fragment.getQueryParameter("returnPath"));
        // A return with the relay's state loads returnPath on the site, with the order and result
        // added as query parameters.
        controller.newIntent(AuthScreenTest.view("com.lanrovo.mobile://payment/return?state=" + fragment.getQueryParameter("state")
            + "&orderId=0123456789abcdef01234567&result=returned"));
        assertEquals("https://dev.app-portal.example/wallet?paymentOrder=0123456789abcdef01234567&paymentResult=returned", shadowOf(web).getLastLoadedUrl());
        assertTrue(((JSONObject) act("payment.clear", null)).getBoolean("cleared"));
    }

    /**
     * Builds a main-frame GET with a user gesture and no redirect, so shouldOverrideUrlLoading
     * treats url as a top-level navigation.
     */
    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void authRoutingAndNavigationPolicy() throws Exception {
        start(null);
        at("https://stage.app-portal.example/clubs/abc");
        // navigation.auth accepts only auth routes, and /lobby is refused.
        assertEquals("Invalid route", refused("navigation.auth", json("path", "/lobby")));
        // Routing to /login loads the local auth screen and saves the current site path as the
        // pending link.
        assertEquals(true, act("navigation.auth", json("path", "/login", "from", "/clubs/abc")));
        assertEquals("https://localhost/login", shadowOf(web).getLastLoadedUrl());
        assertEquals("/clubs/abc", activity.getSharedPreferences("LanroVoIncomingLink", 0).getString("path", null));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing the login page clears the WebView history, so back cannot return to the site
        // page.
        client.onPageFinished(web, "https://localhost/login");
        assertTrue(shadowOf(web).wasClearHistoryCalled());

        assertTrue(client.shouldOverrideUrlLoading(web, mainFrame("https://stage.app-portal.example/signup?ref=1#x")));
        assertEquals("https://localhost/signup?ref=1", shadowOf(web).getLastLoadedUrl());
        // Other site pages are not overridden, so they load in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, mainFrame("https://stage.app-portal.example/lobby")));
        // Foreign web links and mailto links are handed to the system as ACTION_VIEW intents.
        for (String outside : new String[] {"https://example.org/terms", "mailto:help@example.org"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, mainFrame(outside)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(outside, opened.getDataString());
        }
        // intent URLs are overridden, and nothing is started for them.
        assertTrue(client.shouldOverrideUrlLoading(web, mainFrame("intent://scan#Intent;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void hapticsVibrateAndPushIsNotConfigured() throws Exception {
        start(null);
        Vibrator vibrator = ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        // A single duration of 5000 is capped at 1000 milliseconds.
        assertEquals(true, act("haptics.vibrate", json("pattern", 5000)));
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        // A pattern gets a leading zero delay before it reaches the vibrator.
        assertEquals(true, act("haptics.vibrate", json("pattern", new JSONArray("[100, 50, 100]"))));
        assertArrayEquals(new long[] {0, 100, 50, 100}, shadowOf(vibrator).getPattern());
        // A non-numeric entry or an empty array makes the action return false instead of
        // rejecting.
        assertEquals(false, act("haptics.vibrate", json("pattern", new JSONArray("[100, \"x\"]"))));
        assertEquals(false, act("haptics.vibrate", json("pattern", new JSONArray())));
        // Both push status and push request report that push is not configured, with the
        // permission still at prompt. push.pending returns null, and push.register is not a
        // supported action.
        for (String method : new String[] {"push.status", "push.request"}) {
            JSONObject push = (JSONObject) act(method, null);
            assertFalse(push.getBoolean("configured"));
            assertEquals("prompt", push.getString("permission"));
        }
        assertEquals(JSONObject.NULL, act("push.pending", null));
        assertEquals("Unsupported native action", refused("push.register", null));
    }
}
