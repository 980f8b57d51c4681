/*
 * Checks the rules the native jobs depend on: which navigation models navigation.sync accepts, how
 * a payment return must match its relay's state and is taken only once, how a sign-in callback is
 * matched, and when a pending link lapses. Each test drives MainActivity through HostTest's
 * helpers. The outcome is judged by the applied flag, the WebView's last loaded URL, the resolved
 * call, or the LanroVoIncomingLink shared preferences.
 */
package com.lanrovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The checks that the jobs rest on: navigation models, payment and sign-in returns, pending links. */
public class HostRulesTest extends HostTest {
    /**
     * Sends model through navigation.sync and reads the applied flag from the action's value.
     */
    boolean applied(JSONObject model) throws Exception { return ((JSONObject) act("navigation.sync", model)).getBoolean("applied"); }

    @Test public void navigationModelsAreValidatedAndOrdered() throws Exception {
        start(null);
        JSONObject wrongColor = NativeActionsTest.model(1, "ltr", null);
        // #12 has neither three, four, six nor eight digits, so it is not a valid color.
        wrongColor.getJSONObject("theme").put("text", "#12");
        JSONObject tooManyButtons = NativeActionsTest.model(1, "ltr", null);
        JSONArray leading = tooManyButtons.getJSONObject("header").getJSONArray("leading");
        // Adding four buttons to the model's single leading button takes that row past what the
        // shell accepts.
        for (int index = 0; index < 4; index++) leading.put(new JSONObject().put("id", "b" + index).put("label", "B"));
        JSONObject badCloseSide = NativeActionsTest.model(1, "ltr", json("title", "Menu", "closeActionId", "c", "closeLabel", "Close", "closeIcon", "x",
            "closeSide", "top", "items", new JSONArray()));
        // Also rejected: a fractional revision, a direction of up, and a null theme. Each is
        // checked on a fresh copy of the base model, so only one rule is broken at a time.
        for (JSONObject invalid : new JSONObject[] {wrongColor, tooManyButtons, badCloseSide, NativeActionsTest.model(1, "ltr", null).put("revision", 1.5),
            NativeActionsTest.model(1, "up", null), NativeActionsTest.model(1, "ltr", null).put("theme", JSONObject.NULL)}) assertFalse(invalid.toString(), applied(invalid));

        JSONObject colors = NativeActionsTest.model(1, "ltr", null);
        // Percentage rgba, three-digit hex and eight-digit hex are all accepted color forms.
        colors.getJSONObject("theme").put("background", "rgba(100%, 0, 0, 50%)").put("menuControl", "#abc").put("error", "#11223380");
        assertTrue(applied(colors));
        // A model from another session is refused even with a higher revision. Revisions may skip,
        // as 1 to 5 shows, but after 5 the lower revision 4 is refused.
        assertFalse(applied(NativeActionsTest.model(2, "ltr", null).put("sessionId", "other")));
        assertTrue(applied(NativeActionsTest.model(5, "ltr", null)));
        assertFalse(applied(NativeActionsTest.model(4, "ltr", null)));
    }

    /** Configures env, opens a payment from the site's returnPath and returns the relay's state. */
    String openPayment(String env, String orderId, String returnPath) throws Exception {
        start(null);
        ok("configure", "environment", env);
        // payment.open requires the page to be on the configured site, so the WebView is sent
        // there first. The return later reloads returnPath on that same origin.
        at("https://" + env + ".app-portal.example" + returnPath);
        act("payment.open", json("checkoutUrl", "https://checkout.stripe.com/pay", "orderId", orderId, "returnPath", returnPath));
        // The relay is started as an ordinary activity, not for a result, and carries its state in
        // the fragment.
        Uri relay = shadowOf(activity).getNextStartedActivity().getData();
        return relayParameters(relay).getQueryParameter("state");
    }

    @Test public void aPaymentReturnMustMatchItsStateAndIsTakenOnce() throws Exception {
        String state = openPayment("stage", "aaaaaaaaaaaaaaaaaaaaaaaa", "/clubs/c1/exchange");
        String back = "com.lanrovo.mobile://payment/return?orderId=aaaaaaaaaaaaaaaaaaaaaaaa&result=cancelled&state=";
        // Three returns are ignored: a state with its first character dropped and another
        // appended, an extra query parameter, and the result changed from cancelled to paid. Each
        // leaves the page where it was.
        for (String wrong : new String[] {back + state.substring(1) + "A", back + state + "&extra=1", back.replace("cancelled", "paid") + state}) {
            controller.newIntent(AuthScreenTest.view(wrong));
            assertEquals("https://stage.app-portal.example/clubs/c1/exchange", shadowOf(web).getLastLoadedUrl());
        }
        // The exact return loads returnPath with paymentOrder and paymentResult appended as query
        // parameters.
        controller.newIntent(AuthScreenTest.view(back + state));
        String result = "https://stage.app-portal.example/clubs/c1/exchange?paymentOrder=aaaaaaaaaaaaaaaaaaaaaaaa&paymentResult=cancelled";
        assertEquals(result, shadowOf(web).getLastLoadedUrl());
        at("https://stage.app-portal.example/lobby");
        // Replaying the same return after the page has moved changes nothing, so a state is spent
        // on first use.
        controller.newIntent(AuthScreenTest.view(back + state));
        assertEquals("https://stage.app-portal.example/lobby", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void aReturnThatStartsTheAppIsCompletedByConfigure() throws Exception {
        String state = openPayment("dev", "bbbbbbbbbbbbbbbbbbbbbbbb", "/wallet");
        // The return here launches a new activity, so the state from the earlier one must survive
        // the restart. The return is held until configure selects dev, and after the looper runs
        // the result page loads.
        start(AuthScreenTest.view("com.lanrovo.mobile://payment/return?state=" + state + "&orderId=bbbbbbbbbbbbbbbbbbbbbbbb&result=returned"));
        ok("configure", "environment", "dev");
        idle();
        assertEquals("https://dev.app-portal.example/wallet?paymentOrder=bbbbbbbbbbbbbbbbbbbbbbbb&paymentResult=returned", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void aSignInCallbackMustCarryTheStateAndPassesProviderErrors() throws Exception {
        start(null);
        ok("configure", "environment", "stage");
        // The start path may carry its own query, as next=1 does here.
        String call = send("MobileHost", "startSocialLogin", json("provider", "facebook", "path", "/v1/auth/facebook/start?next=1"));
        String state = relayParameters(launched().getData()).getQueryParameter("state");
        // A state with a prefix is ignored, and so is a callback for the wrong provider, even with
        // the right state.
        controller.newIntent(AuthScreenTest.view("com.lanrovo.mobile://oauth/facebook?state=x" + state + "&code=c"));
        controller.newIntent(AuthScreenTest.view("com.lanrovo.mobile://oauth/google?state=" + state + "&code=c"));
        controller.newIntent(AuthScreenTest.view("com.lanrovo.mobile://oauth/facebook?state=" + state + "&error=access_denied"));
        // A matching state that carries error instead of code still resolves the call, and the
        // provider's error is passed on in the login URL.
        assertEquals("/login/facebook?state=" + state + "&error=access_denied", resolved(answer(call)).getString("url"));
    }

    @Test public void aPendingLinkExpiresAfterADay() throws Exception {
        start(AuthScreenTest.view("https://stage.mobile-app.example/inbox"));
        ok("configure", "environment", "stage");
        // Backdating receivedAt by 25 hours, more than a day, makes pendingLink report null and
        // removes the stored id.
        activity.getSharedPreferences("LanroVoIncomingLink", 0).edit().putLong("receivedAt", System.currentTimeMillis() - 25 * 3_600_000L).commit();
        assertTrue(ok("pendingLink").isNull("link"));
        assertFalse(activity.getSharedPreferences("LanroVoIncomingLink", 0).contains("id"));
    }
}
