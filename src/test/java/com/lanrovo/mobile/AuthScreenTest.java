/*
 * Checks the methods the local auth screen calls on the MobileHost plugin, and the Preferences
 * plugin, through HostTest's helpers. Those helpers post a bridge message and wait for the answer
 * evaluated back on the WebView. Each test starts MainActivity with or without a VIEW intent, then
 * usually calls configure, because the server, the captured link and request routing all follow
 * from the chosen environment. Outcomes are read from the request echo that the backend returns,
 * the WebView's last loaded URL, CookieManager and the intents the activity starts.
 */
package com.lanrovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;

/** The MobileHost methods of the local auth screen, through the backend stand-in, and Preferences. */
public class AuthScreenTest extends HostTest {
    /**
     * Wraps url in an ACTION_VIEW intent, the shape in which both app links and custom-scheme
     * returns arrive. HostRulesTest and NativeActionsTest reuse it.
     */
    static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    @Test public void configureSelectsTheServerAndCapturesTheLaunchLink() throws Exception {
        // The dev player link that launches the app is held until configure names the matching
        // environment, and only then does pendingLink report it.
        start(view("https://dev.mobile-app.example/clubs/abc_1"));
        ok("configure", "environment", "dev");
        JSONObject link = ok("pendingLink").getJSONObject("link");
        assertEquals("dev", link.getString("environment"));
        assertEquals("/clubs/abc_1", link.getString("path"));
        // The id must be 36 characters of lowercase hex digits and dashes, the length of a UUID
        // string, and receivedAt must be a positive time.
        assertTrue(link.getString("id").matches("[a-f0-9-]{36}") && link.getLong("receivedAt") > 0);
        // request goes to the configured backend. The echoed Host header shows that choosing dev
        // routes /v1/me to dev-backend.app-portal.example.
        JSONObject echo = new JSONObject(ok("request", "path", "/v1/me").getString("body"));
        assertEquals("dev-backend.app-portal.example", echo.getJSONObject("headers").getString("host"));
        // prod is not among the accepted environments, so configure rejects it.
        assertEquals("Invalid server", error("configure", "environment", "prod"));
        at("https://dev.app-portal.example/lobby");
        assertEquals("This operation is available only in the app authentication screen", error("configure", "environment", "stage"));
    }

    @Test public void linksArrivingWhileRunningGoToLoginAndBadOnesAreNotCaptured() throws Exception {
        start(null);
        ok("configure", "environment", "stage");
        // Without a launch link, pendingLink answers with a null link rather than rejecting.
        assertTrue(ok("pendingLink").isNull("link"));
        for (String bad : new String[] {"http://stage.mobile-app.example/wallet", "https://stage.mobile-app.example.evil/wallet",
            "https://stage.mobile-app.example/clubs/../wallet"}) controller.newIntent(view(bad));
        idle();
        assertTrue(ok("pendingLink").isNull("link"));
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
        // A backend club-invitation link is rewritten to /join with its last segment dropped.
        // Because the app is already running, the WebView is sent straight to the login page.
        controller.newIntent(view("https://stage-backend.mobile-app.example/club-invitation/abc/DRO-0123456789abcdef/0123456789abcdef"));
        idle();
        assertEquals("https://localhost/login", shadowOf(web).getLastLoadedUrl());
        assertEquals("/join/abc/DRO-0123456789abcdef", ok("pendingLink").getJSONObject("link").getString("path"));
    }

    @Test public void requestProxiesToTheBackendWithOriginCookiesAndAllowedHeaders() throws Exception {
        start(null);
        ok("configure", "environment", "stage");
        // The lowercase method reaches the backend as GET. Of the two page headers, only Accept is
        // forwarded and X-Other is dropped.
        JSONObject first = ok("request", "path", "/v1/profile?x=1", "method", "get", "headers", json("Accept", "application/json", "X-Other", "1"));
        assertEquals(200, first.getInt("status"));
        assertEquals("application/json", first.getJSONObject("headers").getString("Content-type"));
        JSONObject echo = new JSONObject(first.getString("body"));
        assertEquals("GET", echo.getString("method"));
        assertEquals("x=1", echo.getString("query"));
        JSONObject headers = echo.getJSONObject("headers");
        // Origin and Referer are set to the configured site's origin, not to the local screen's.
        assertEquals("https://stage.app-portal.example", headers.getString("origin"));
        assertEquals("https://stage.app-portal.example/", headers.getString("referer"));
        assertEquals("application/json", headers.getString("accept"));
        assertFalse(headers.has("x-other"));
        // The cookie set by the first response is stored in CookieManager under the backend host.
        String cookie = CookieManager.getInstance().getCookie("https://stage-backend.app-portal.example/v1/orders");
        assertTrue(cookie, cookie.startsWith("session="));

        // A cookie placed directly in CookieManager is sent with the next request together with
        // the one from the first response.
        CookieManager.getInstance().setCookie("https://stage-backend.app-portal.example", "sid=app");
        // The status=404 query makes the backend answer 404. The call still resolves and carries
        // that status, and the POST body comes back unchanged in the echo.
        JSONObject second = ok("request", "path", "/v1/orders?status=404", "method", "POST", "body", "{\"a\":1}");
        assertEquals(404, second.getInt("status"));
        echo = new JSONObject(second.getString("body"));
        assertEquals("{\"a\":1}", echo.getString("body"));
        String sent = echo.getJSONObject("headers").getString("cookie");
        assertTrue(sent, sent.contains("sid=app") && sent.contains(cookie));
        // A path outside /v1 and the TRACE method both get the same rejection.
        assertEquals("Invalid API request", error("request", "path", "/v2/orders"));
        assertEquals("Invalid API request", error("request", "path", "/v1/orders", "method", "TRACE"));
    }

    @Test public void openSiteLoadsTheSiteAndConsumesTheNamedLink() throws Exception {
        start(view("https://stage.mobile-app.example/wallet"));
        ok("configure", "environment", "stage");
        String id = ok("pendingLink").getJSONObject("link").getString("id");
        // A linkId different from the pending link's id is refused even though the path itself is
        // valid.
        assertEquals("Invitation destination changed", error("openSite", "path", "/wallet", "linkId", "ffffffff-ffff-4fff-8fff-ffffffffffff"));
        // A path starting with // would form a protocol-relative URL to another host, so it is not
        // a valid destination.
        assertEquals("Invalid destination", error("openSite", "path", "//evil.example/wallet"));
        // With the matching id, the site loads at the configured environment's origin plus the
        // path. The language option does not show in the loaded URL.
        ok("openSite", "path", "/wallet", "linkId", id, "language", "fa");
        assertEquals("https://stage.app-portal.example/wallet", shadowOf(web).getLastLoadedUrl());
        // Back on the auth screen, the link is gone: openSite consumed it, so it is not offered
        // twice.
        at("https://localhost/");
        assertTrue(ok("pendingLink").isNull("link"));
    }

    @Test public void clearSessionRemovesTheCookies() throws Exception {
        start(null);
        // The request is made so that the backend sets a session cookie for clearSession to
        // remove.
        ok("request", "path", "/v1/profile");
        assertTrue(CookieManager.getInstance().hasCookies());
        ok("clearSession");
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test public void socialSignInRunsThroughTheAuthTab() throws Exception {
        start(null);
        ok("configure", "environment", "dev");
        // twitter is not an accepted provider, so the call is rejected before any tab opens.
        assertEquals("Invalid sign-in provider", error("startSocialLogin", "provider", "twitter", "path", "/v1/auth/twitter/start"));

        // send is used instead of ok because this call stays pending until the sign-in callback or
        // a cancel arrives.
        String call = send("MobileHost", "startSocialLogin", json("provider", "google", "path", "/v1/auth/google/start"));
        Intent tab = launched();
        Uri relay = tab.getData();
        // The Auth Tab opens the site's /mobile/oauth relay page, and its parameters ride in the
        // URL fragment.
        assertEquals("https://dev.app-portal.example/mobile/oauth", relay.buildUpon().fragment(null).build().toString());
        Uri fragment = relayParameters(relay);
        assertEquals("google", fragment.getQueryParameter("provider"));
        Uri authorization = Uri.parse(fragment.getQueryParameter("authorizationUrl"));
        // The authorization URL redirects to the site's /login/google. Its state equals the
        // relay's state, which each callback is later matched against.
        assertEquals("https://dev.app-portal.example/login/google", authorization.getQueryParameter("redirect_uri"));
        String state = fragment.getQueryParameter("state");
        assertEquals(authorization.getQueryParameter("state"), state);
        // A callback delivered as a new intent resolves the pending call with a site-relative
        // login URL that holds the same state and code.
        controller.newIntent(view("com.lanrovo.mobile://oauth/google?state=" + state + "&code=c0de"));
        assertEquals("/login/google?state=" + state + "&code=c0de", resolved(answer(call)).getString("url"));

        call = send("MobileHost", "startSocialLogin", json("provider", "facebook", "path", "/v1/auth/facebook/start"));
        tab = launched();
        state = relayParameters(tab.getData()).getQueryParameter("state");
        // The callback can also come back as the Auth Tab's activity result.
        shadowOf(activity).receiveResult(tab, Activity.RESULT_OK, view("com.lanrovo.mobile://oauth/facebook?state=" + state + "&code=f"));
        assertEquals("/login/facebook?state=" + state + "&code=f", resolved(answer(call)).getString("url"));

        call = send("MobileHost", "startSocialLogin", json("provider", "google", "path", "/v1/auth/google/start"));
        // A cancelled tab with no data resolves the call with cancelled true instead of rejecting
        // it.
        shadowOf(activity).receiveResult(launched(), Activity.RESULT_CANCELED, null);
        assertTrue(resolved(answer(call)).getBoolean("cancelled"));
    }

    @Test public void preferencesPersistAndSelectTheServerAtTheNextStart() throws Exception {
        start(null);
        // Both preference keys are set through the Preferences plugin, and get reads the
        // environment back.
        resolved(answer(send("Preferences", "set", json("key", "dr-odds-mobile-server-selector", "value", "true"))));
        resolved(answer(send("Preferences", "set", json("key", "dr-odds-mobile-environment", "value", "dev"))));
        assertEquals("dev", resolved(answer(send("Preferences", "get", json("key", "dr-odds-mobile-environment")))).getString("value"));
        // After a fresh start with no configure call, requests already go to the dev backend, so
        // the stored environment is applied at launch.
        start(null);
        JSONObject echo = new JSONObject(ok("request", "path", "/v1/me").getString("body"));
        assertEquals("dev-backend.app-portal.example", echo.getJSONObject("headers").getString("host"));
    }
}
