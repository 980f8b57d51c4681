package com.lanrovo.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalBackend;

/**
 * Starts MainActivity as the app joins it, with what only the phone's WebView provides (its
 * package, a service-worker controller) supplied here, and calls plugins the way Capacitor's page
 * runtime does: a JSON message to the bridge's MessageHandler, answered by JavaScript evaluated on
 * the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTest.WorkerController.class, HostTest.RecordingWebView.class})
public abstract class HostTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    private int callbacks;

    @Before public void supplyWebView() throws Exception {
        PortalBackend.start();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
        idle();
        return activity;
    }

    /** Sends the page to url, as a finished load in the WebView would. */
    void at(String url) {
        web.loadUrl(url);
        idle();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static List<String> scripts(WebView view) { return ((RecordingWebView) shadowOf(view)).scripts; }

    /** Sends plugin.method as the page runtime does and returns the call's id. */
    String send(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbacks);
        Field field = activity.getBridge().getClass().getDeclaredField("msgHandler");
        field.setAccessible(true);
        ((MessageHandler) field.get(activity.getBridge())).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Runs the main looper until found gives a value, for at most 20 seconds. */
    <T> T waitFor(String what, Callable<T> found) throws Exception {
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            idle();
            T value = found.call();
            if (value != null) return value;
        }
        throw new AssertionError("no " + what);
    }

    /** Waits for Capacitor's answer to a call: {success, data} or {success:false, error}. */
    JSONObject answer(String id) throws Exception {
        return waitFor("answer to call " + id, () -> {
            for (String script : scripts(web)) {
                if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
                if (id.equals(answer.optString("callbackId"))) return answer;
            }
            return null;
        });
    }

    /** A MobileHost call that must resolve; returns its data. */
    JSONObject ok(String method, Object... options) throws Exception { return resolved(answer(send("MobileHost", method, json(options)))); }

    static JSONObject resolved(JSONObject answer) {
        assertTrue(answer.toString(), answer.optBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.optJSONObject("data");
    }

    /** A MobileHost call that must reject; returns its message. */
    String error(String method, Object... options) throws Exception {
        JSONObject answer = answer(send("MobileHost", method, json(options)));
        assertFalse(answer.toString(), answer.optBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** A native action that must resolve; returns its value. */
    Object act(String method, JSONObject payload) throws Exception { return ok("nativeRequest", "method", method, "payload", payload).get("value"); }

    String refused(String method, JSONObject payload) throws Exception { return error("nativeRequest", "method", method, "payload", payload); }

    /** Waits for the Auth Tab that the app starts. */
    Intent launched() throws Exception {
        return waitFor("Auth Tab", () -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
    }

    /** The parameters that a relay URL carries in its fragment, read as a query. */
    static Uri relayParameters(Uri relay) { return Uri.parse("https://relay/?" + relay.getEncodedFragment()); }

    static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) object.put((String) pairs[index], pairs[index + 1]);
        return object;
    }

    /** The service-worker controller that Capacitor asks for, which only a real WebView provides. */
    @Implements(ServiceWorkerController.class)
    public static class WorkerController {
        @Implementation protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script evaluated on a WebView, so that each answer can be read back. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        @Override @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
