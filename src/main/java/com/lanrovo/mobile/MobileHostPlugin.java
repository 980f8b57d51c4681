package com.lanrovo.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields and WebView calls are touched on the main thread; background tasks return to it through
 * onMain or mainHandler before reading or changing shared state.
 */
@CapacitorPlugin(name = "MobileHost")
public class MobileHostPlugin extends Plugin {
  /**
   * Origin of the bundled pages; requireLocal allows only this origin, and returnToAuth loads
   * paths against it.
   */
  private static final String LOCAL_ORIGIN = "https://localhost";
  /**
   * Allowlist given to the WebView when registering the message listener and bridge script. It is
   * fixed at class load and covers both remote environments, so the listener also checks isTrusted
   * against the current environment.
   */
  private static final Set<String> TRUSTED_ORIGINS = values(LOCAL_ORIGIN, "https://stage.app-portal.example", "https://dev.app-portal.example");
  /**
   * Returns a new mutable HashSet; used for origin allowlists and small membership tests.
   */
  private static Set<String> values(String... items) {
    return new HashSet<>(Arrays.asList(items));
  }

  /**
   * A single thread runs network requests, social-login starts and session clears strictly in the
   * order they are queued; shut down in handleOnDestroy.
   */
  private final ExecutorService httpExecutor = Executors.newSingleThreadExecutor();
  /**
   * Always "stage" or "dev"; webOrigin and apiOrigin are built from it, so a change retargets
   * every later request.
   */
  private String environment = "stage";
  /**
   * Volatile because background tasks read it; incremented on the main thread by configure (on an
   * environment change) and by clearSession. Each task captures it at the start and gives up if it
   * differs later.
   */
  private volatile int sessionGeneration = 0;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * One-shot script that seeds history.state for the next local page; pageFinished removes it once
   * a local page loads.
   */
  private ScriptHandler authStateScript;
  /**
   * Handle of the script that writes the chosen language on the web origin; replaced on each
   * openSite.
   */
  private ScriptHandler preferencesScript;
  /**
   * Set before app-initiated loads so pageFinished clears back history once the new page finishes.
   */
  private boolean clearHistoryAfterLoad;
  /**
   * Null until attachNavigationShell runs, and every caller checks for null first.
   */
  private NativeNavigationShell navigationShell;
  // Injected at document start: exposes window.LanroVoNative.request() over the LanroVoHost message channel.
  private static final String BRIDGE_SCRIPT = "(() => {\n" +
    "  if (window !== window.top || !window.LanroVoHost || window.LanroVoNative) return;\n" +
    "  let sequence = 0;\n" +
    "  const pending = new Map();\n" +
    "  window.LanroVoHost.onmessage = event => {\n" +
    "    let message;\n" +
    "    try { message = JSON.parse(event.data); } catch { return; }\n" +
    "    const call = pending.get(message.id);\n" +
    "    if (!call) return;\n" +
    "    pending.delete(message.id);\n" +
    "    clearTimeout(call.timeout);\n" +
    "    if (message.error) call.reject(new Error(message.error));\n" +
    "    else call.resolve(message.value);\n" +
    "  };\n" +
    "  const request = (method, payload = {}) => new Promise((resolve, reject) => {\n" +
    "    const id = String(++sequence);\n" +
    "    const timeout = setTimeout(() => { pending.delete(id); reject(new Error('Native request timed out')); }, 15000);\n" +
    "    pending.set(id, {resolve, reject, timeout});\n" +
    "    window.LanroVoHost.postMessage(JSON.stringify({id, method, payload}));\n" +
    "  });\n" +
    "  Object.defineProperty(window, 'LanroVoNative', {value: Object.freeze({platform:'android', request}), configurable:false});\n" +
    "  const route = () => {\n" +
    "    if (location.hostname !== 'localhost' && new RegExp('^/(?:login|signup|forgot-password|reset-password)(?:/|$)').test(location.pathname)) {\n" +
    "      const state = history.state?.usr;\n" +
    "      void request('navigation.auth', {path: location.pathname + location.search + location.hash,\n" +
    "        addAccount: state?.addAccount === true, from: typeof state?.from === 'string' ? state.from : undefined}).catch(() => {});\n" +
    "    }\n" +
    "  };\n" +
    "  for (const name of ['pushState', 'replaceState']) {\n" +
    "    const original = history[name];\n" +
    "    history[name] = function(...args) { const result = original.apply(this,args); route(); return result; };\n" +
    "  }\n" +
    "  window.addEventListener('popstate', route);\n" +
    "  window.addEventListener('DOMContentLoaded', route, {once:true});\n" +
    "})();\n";

  /**
   * Restores the environment only when the server-selector flag is saved as "true"; any saved
   * value other than "dev" falls back to "stage". The message channel and bridge script are
   * registered only when both WebView features exist, because the script needs document-start
   * injection. Without them, only the plugin methods reach nativeAction.
   */
  @Override public void load() {
    // Removes any Java object exposed to page script under the name androidBridge.
    getBridge().getWebView().removeJavascriptInterface("androidBridge");
    SharedPreferences preferences = getContext().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    if ("true".equals(preferences.getString("dr-odds-mobile-server-selector", null))) {
      String saved = preferences.getString("dr-odds-mobile-environment", null);
      environment = "dev".equals(saved) ? "dev" : "stage";
    }
    // Cookies must be accepted for the WebView and for the CookieManager reads and writes done by
    // the proxy methods.
    CookieManager.getInstance().setAcceptCookie(true);
    // Third-party cookies are accepted for this WebView, so cookies from origins other than the
    // page's own are kept.
    CookieManager.getInstance().setAcceptThirdPartyCookies(getBridge().getWebView(), true);
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // Drops messages from subframes, from origins other than the local or current web origin,
      // and from senders whose origin no longer matches the frame's URL. Malformed JSON is
      // swallowed, so the page's promise ends through the bridge script's 15-second timeout.
      WebViewCompat.addWebMessageListener(getBridge().getWebView(), "LanroVoHost", TRUSTED_ORIGINS, (view, message, sourceOrigin, isMainFrame, reply) -> {
        if (!isMainFrame || !isTrusted(sourceOrigin)) return;
        String current = view.getUrl();
        if (current == null || !sameOrigin(Uri.parse(current), sourceOrigin.toString())) return;
        try {
          JSONObject input = new JSONObject(message.getData());
          String id = input.optString("id");
          // Ids longer than 32 characters get no reply at all; the bridge script's own ids are
          // short counters.
          if (id.length() > 32) return;
          // Each reply echoes the id so the bridge script can settle the matching pending promise.
          nativeAction(input.optString("method"), input.optJSONObject("payload"), value -> reply(reply, id, value, null), error -> reply(reply, id, null, error));
        } catch (Exception ignored) {}
      });
      // The script itself returns early inside iframes, when LanroVoHost is missing, or when
      // LanroVoNative already exists.
      WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), BRIDGE_SCRIPT, TRUSTED_ORIGINS);
      refreshThemeScript();
    }
    // Applied now and again after the current main-loop work, so the theme also holds once startup
    // finishes.
    applyTheme();
    mainHandler.post(this::applyTheme);
  }

  private String webOrigin() { return "https://" + environment + ".app-portal.example"; }
  private String apiOrigin() { return "https://" + environment + "-backend.app-portal.example"; }

  private boolean sameOrigin(Uri uri, String origin) {
    Uri expected = Uri.parse(origin);
    return uri != null
      && expected.getScheme().equals(uri.getScheme())
      && expected.getHost().equals(uri.getHost())
      && (uri.getPort() == -1 || uri.getPort() == 443)
      && uri.getUserInfo() == null;
  }

  /**
   * Accepts only the local origin or the web origin of the current environment, so the result
   * changes after configure switches servers.
   */
  private boolean isTrusted(Uri uri) {
    return sameOrigin(uri, LOCAL_ORIGIN) || sameOrigin(uri, webOrigin());
  }

  /**
   * Requires the activity to be MainActivity. The first lambda admits URIs on the current web or
   * API origin that carry no fragment. The second forwards shell actions to the page as a DOM
   * event.
   */
  void attachNavigationShell() {
    navigationShell = new NativeNavigationShell(
      (MainActivity) getActivity(),
      getBridge().getWebView(),
      uri -> (sameOrigin(uri, webOrigin()) || sameOrigin(uri, apiOrigin())) && uri.getFragment() == null,
      (sessionId, revision, actionId) -> {
        String current = getBridge().getWebView().getUrl();
        // Actions are dropped unless the page is on the local or current web origin.
        if (current == null || !isTrusted(Uri.parse(current))) return;
        Uri uri = Uri.parse(current);
        // The expected origin comes from the URL at this moment. The injected check repeats it
        // against location.origin when the script runs, so a page that navigated in between gets
        // no event.
        String expectedOrigin = sameOrigin(uri, LOCAL_ORIGIN) ? LOCAL_ORIGIN : webOrigin();
        // JSObject serialises to JSON, which is inserted directly as the event's detail object
        // literal.
        JSObject detail = new JSObject().put("sessionId", sessionId).put("revision", revision).put("actionId", actionId);
        getBridge().getWebView().evaluateJavascript("if(window===window.top && location.origin===" + JSONObject.quote(expectedOrigin) + "){window.dispatchEvent(new CustomEvent('dr-odds:navigation-action',{detail:" + detail + "}));}", null);
      }
    );
  }

  private NativeTheme nativeTheme() {
    return ((MainActivity) getActivity()).nativeTheme();
  }

  /**
   * Applies the window colours, then matches the WebView background to the theme's background
   * colour.
   */
  void applyTheme() {
    nativeTheme().applyWindow();
    getBridge().getWebView().setBackgroundColor(nativeTheme().background());
  }

  /**
   * Reads public/native-theme.js from assets once and caches it. Each call substitutes a JSON
   * bootstrap (saved preference or null, local origin, current web origin) and re-registers the
   * document-start script. Registration is scoped to the local and current web origins, so
   * configure calls this again after a server change. If the feature is absent it returns early; a
   * failure leaves the previous script in place.
   */
  private void refreshThemeScript() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    try {
      if (themeTemplate == null) {
        // Reads the asset in 4 KB chunks and decodes the whole text as UTF-8.
        try (InputStream input = getContext().getAssets().open("public/native-theme.js")) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          int count;
          while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
          themeTemplate = new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
      }
      JSONObject bootstrap = new JSONObject()
        .put("preference", nativeTheme().saved() == null ? JSONObject.NULL : nativeTheme().saved())
        .put("localOrigin", LOCAL_ORIGIN)
        .put("webOrigin", webOrigin());
      // Every occurrence of the placeholder is replaced with the bootstrap JSON text.
      String script = themeTemplate.replace("__DR_ODDS_THEME_BOOTSTRAP__", bootstrap.toString());
      // The old registration is removed first, so only one theme script is active at a time.
      if (themeScript != null) themeScript.remove();
      themeScript = WebViewCompat.addDocumentStartJavaScript(
        getBridge().getWebView(), script, values(LOCAL_ORIGIN, webOrigin())
      );
    } catch (Exception ignored) {}
  }

  /**
   * Handle of the currently registered theme script, or null before the first successful
   * registration.
   */
  private ScriptHandler themeScript;
  /**
   * Cached asset text, loaded on the first refreshThemeScript call.
   */
  private String themeTemplate;

  /**
   * Resets the theme preview and the navigation shell, then reapplies the theme. Called before
   * app-initiated loads and whenever the server or session changes.
   */
  void pageStarted() {
    nativeTheme().resetPreview();
    if (navigationShell != null) navigationShell.reset();
    applyTheme();
  }

  /**
   * Returns false when no shell is attached, leaving back handling to the caller.
   */
  boolean handleBack() {
    return navigationShell != null && navigationShell.handleBack();
  }

  void navigationConfigurationChanged() {
    applyTheme();
    if (navigationShell != null) navigationShell.configurationChanged();
  }

  /**
   * Rejects the call and returns false unless the WebView is on LOCAL_ORIGIN; callers must stop on
   * false because the call is already settled. It reads getUrl, so it runs on the main thread.
   */
  private boolean requireLocal(PluginCall call) {
    String current = getBridge().getWebView().getUrl();
    if (current == null || !sameOrigin(Uri.parse(current), LOCAL_ORIGIN)) {
      call.reject("This operation is available only in the app authentication screen");
      return false;
    }
    return true;
  }

  /**
   * A server change bumps sessionGeneration so in-flight work discards its results. After the
   * first configure it also clears payment state and drops a pending link aimed at the other
   * environment. The theme script is then rebuilt and runtimeConfigured is set. An app link on the
   * launch intent is captured at once; social and payment callbacks on that intent are handled in
   * a posted task, after this call resolves.
   */
  @PluginMethod public void configure(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!requireLocal(call)) return;
      String selected = call.getString("environment", "stage");
      // Anything other than exactly "stage" or "dev" is refused, and the environment stays
      // unchanged.
      if (!values("stage", "dev").contains(selected)) { call.reject("Invalid server"); return; }
      if (!selected.equals(environment)) {
        sessionGeneration++;
        // On the first configure after launch, stored payment and link state is kept so the launch
        // intent can still complete against it.
        if (runtimeConfigured) {
          clearPaymentReturn();
          JSObject pending = pendingAppLink();
          // A pending link survives only if it targets the newly selected environment.
          if (pending != null && !selected.equals(pending.optString("environment"))) {
            incomingLinkPreferences().edit().clear().commit();
          }
        }
        pageStarted();
      }
      environment = selected;
      refreshThemeScript();
      runtimeConfigured = true;
      // Clearing the intent data stops the same link from being captured again on a later
      // configure.
      Intent initialLinkIntent = getActivity().getIntent();
      if (initialLinkIntent != null && captureIncomingLink(initialLinkIntent.getData())) {
        initialLinkIntent.setData(null);
      }
      call.resolve();
      mainHandler.post(() -> {
        Intent initial = getActivity().getIntent();
        // The || short-circuits: payment completion is tried only when the URI is not a valid
        // social callback.
        if (initial != null && (completeSocialCallback(initial.getData()) || completePaymentCallback(initial.getData()))) initial.setData(null);
      });
    });
  }

  /**
   * Resolves with link null when nothing is stored or the entry has expired; pendingAppLink also
   * erases invalid entries.
   */
  @PluginMethod public void pendingLink(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!requireLocal(call)) return;
      JSObject pending = pendingAppLink();
      call.resolve(new JSObject().put("link", pending == null ? JSONObject.NULL : pending));
    });
  }

  /**
   * Only paths that pass validPath and start with /v1/, and six methods, are allowed; a lowercase
   * "post" is upper-cased first. Origins and generation are captured on the main thread before
   * queueing, so a later server switch cannot retarget this request.
   */
  @PluginMethod public void request(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!requireLocal(call)) return;
      String path = call.getString("path", "");
      String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
      String origin = apiOrigin();
      String frontend = webOrigin();
      int generation = sessionGeneration;
      if (!validPath(path) || !path.startsWith("/v1/") || !values("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD").contains(method)) {
        call.reject("Invalid API request");
        return;
      }
      httpExecutor.execute(() -> performRequest(call, origin, frontend, path, method, generation));
    });
  }

  /**
   * Runs the callable on the main looper and blocks the caller for up to 35 s. Exceptions reach
   * the caller wrapped by FutureTask.get. Called only from the executor thread: on the main thread
   * it would block the looper that must run the task, ending in the timeout.
   */
  private <T> T onMain(Callable<T> action) throws Exception {
    FutureTask<T> task = new FutureTask<>(action);
    mainHandler.post(task);
    return task.get(35, TimeUnit.SECONDS);
  }

  /**
   * Writes each Set-Cookie value for url on the main thread, then flushes once every asynchronous
   * callback has fired. With three cookies, remaining starts at 3 and the third callback runs
   * complete. An empty list flushes at once. A generation change before writing or after waiting,
   * or a 35 s timeout, throws.
   */
  private void storeCookies(String url, List<String> cookies, int generation) throws Exception {
    CountDownLatch finished = new CountDownLatch(1);
    mainHandler.post(() -> {
      if (generation != sessionGeneration) { finished.countDown(); return; }
      Runnable complete = () -> { CookieManager.getInstance().flush(); finished.countDown(); };
      if (cookies.isEmpty()) complete.run();
      else {
        AtomicInteger remaining = new AtomicInteger(cookies.size());
        for (String value : cookies) {
          CookieManager.getInstance().setCookie(url, value, accepted -> {
            if (remaining.decrementAndGet() == 0) complete.run();
          });
        }
      }
    });
    if (!finished.await(35, TimeUnit.SECONDS) || generation != sessionGeneration) throw new IllegalStateException();
  }

  /**
   * Runs on the executor. Redirects are not followed, so a 3xx reaches the page unchanged. Origin
   * and Referer are set to the web origin, and only allowlisted request headers are copied.
   * Set-Cookie goes into the cookie store instead of the result. Any exception produces the same
   * generic rejection.
   */
  private void performRequest(PluginCall call, String origin, String frontend, String path, String method, int generation) {
    HttpURLConnection connection = null;
    try {
      // Cookies are read on the main thread, and the generation is checked before any network work
      // begins.
      String cookie = onMain(() -> {
        if (generation != sessionGeneration) throw new IllegalStateException();
        return CookieManager.getInstance().getCookie(origin + path);
      });
      connection = (HttpURLConnection) new URI(origin + path).toURL().openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20_000);
      connection.setReadTimeout(30_000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Origin", frontend);
      connection.setRequestProperty("Referer", frontend + "/");
      // CookieManager returns null when no cookie applies, and then no Cookie header is sent.
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      JSObject headers = call.getObject("headers", new JSObject());
      Iterator<String> keys = headers.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String lower = key.toLowerCase(Locale.ROOT);
        // The header name is matched case-insensitively, but the caller's spelling is kept when
        // the header is set.
        if (values("accept", "content-type", "authorization", "idempotency-key", "x-csrf-token", "x-request-id", "x-dr-odds-login-context").contains(lower)) {
          connection.setRequestProperty(key, headers.getString(key));
        }
      }
      String body = call.getString("body");
      // A body is sent only for methods other than GET and HEAD; a body on those is silently
      // ignored.
      if (body != null && !method.equals("GET") && !method.equals("HEAD")) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        // Fixed-length streaming sends Content-Length from the UTF-8 byte count, not the string
        // length.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
      }

      int status = connection.getResponseCode();
      List<String> cookies = new ArrayList<>();
      JSObject responseHeaders = new JSObject();
      for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
        // The null key holds the HTTP status line, which is skipped.
        if (entry.getKey() == null) continue;
        if (entry.getKey().equalsIgnoreCase("Set-Cookie")) cookies.addAll(entry.getValue());
        else if (!entry.getKey().equalsIgnoreCase("Set-Cookie2")) responseHeaders.put(entry.getKey(), TextUtils.join(", ", entry.getValue()));
      }
      // Error statuses are read from the error stream, which may be null when there is no body.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      if (stream != null) {
        try (InputStream input = stream) {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) {
            // The cap is 2 MiB; with 2,090,000 bytes already read, an 8,192-byte chunk would
            // exceed it, so the request fails with the generic rejection.
            if (content.size() + count > 2_097_152) throw new IllegalStateException("Response too large");
            content.write(buffer, 0, count);
          }
        }
      }
      JSObject result = new JSObject().put("status", status).put("body", new String(content.toByteArray(), StandardCharsets.UTF_8)).put("headers", responseHeaders);
      // Cookies are stored before the call resolves, so the page's next request sees them.
      storeCookies(origin + path, cookies, generation);
      onMain(() -> {
        // A server change during the request turns a completed response into a rejection.
        if (generation != sessionGeneration) call.reject("Server selection changed");
        else call.resolve(result);
        return null;
      });
    } catch (Exception ignored) {
      call.reject("The server could not be reached");
    } finally {
      // Runs on success and failure, and also after an abandoned generation.
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The path defaults to /lobby, and any language other than "fa" becomes "en". The work is queued
   * on the single executor, so it runs after earlier proxied requests. It then checks on the main
   * thread that the server and the queued link are unchanged before navigating.
   */
  @PluginMethod public void openSite(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!requireLocal(call)) return;
      String path = call.getString("path", "/lobby");
      if (!validPath(path)) { call.reject("Invalid destination"); return; }
      String language = "fa".equals(call.getString("language")) ? "fa" : "en";
      String linkId = call.getString("linkId");
      // A linkId present with a non-string value is refused rather than treated as absent.
      if (call.getData().has("linkId") && !(call.getData().opt("linkId") instanceof String)) {
        call.reject("Invalid invitation reference");
        return;
      }
      JSObject queuedLink = pendingAppLink();
      // The queued link id is recorded now and compared later, so a link captured in between
      // rejects the call.
      String queuedLinkId = queuedLink == null ? null : queuedLink.optString("id");
      int generation = sessionGeneration;
      httpExecutor.execute(() -> {
        try {
          onMain(() -> {
            if (generation != sessionGeneration) {
              call.reject("Server selection changed");
              return null;
            }
            JSObject pending = pendingAppLink();
            String currentLinkId = pending == null ? null : pending.optString("id");
            // Objects.equals treats null on both sides as unchanged.
            if (!Objects.equals(queuedLinkId, currentLinkId)) {
              call.reject("Invitation destination changed");
              return null;
            }
            // When a linkId is given, it must still name the pending link for this environment and
            // exactly this path.
            if (
              linkId != null
                && (pending == null
                  || !linkId.equals(currentLinkId)
                  || !environment.equals(pending.optString("environment"))
                  || !path.equals(pending.optString("path")))
            ) {
              call.reject("Invitation destination changed");
              return null;
            }
            // The previous language script is removed first; the new one runs only in the top
            // frame of the web origin.
            if (preferencesScript != null) preferencesScript.remove();
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
              String script = "if(window===window.top){try{localStorage.setItem('dr-odds-language'," + JSONObject.quote(language) + ");}catch{}}";
              preferencesScript = WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), script, values(webOrigin()));
            }
            // A used invitation is erased before navigating, and if the commit fails the page is
            // not opened.
            if (linkId != null && !incomingLinkPreferences().edit().clear().commit()) {
              call.reject("Invitation could not be opened");
              return null;
            }
            call.resolve();
            // Resolved before loadUrl, since the load replaces the requesting local page.
            clearHistoryAfterLoad = true;
            getBridge().getWebView().loadUrl(webOrigin() + path);
            return null;
          });
        } catch (Exception ignored) {
          call.reject("The page could not be opened");
        }
      });
    });
  }

  /**
   * Bumps the generation at once so queued and running requests drop their results. It clears
   * payment state, resets the page, and rejects any active social login. Cookie removal then runs
   * on the executor, after earlier tasks, and the call resolves only once removal and flush finish
   * within 35 s.
   */
  @PluginMethod public void clearSession(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!requireLocal(call)) return;
      sessionGeneration++;
      clearPaymentReturn();
      pageStarted();
      finishSocialLogin(null, "Server selection changed");
      httpExecutor.execute(() -> {
        CountDownLatch finished = new CountDownLatch(1);
        mainHandler.post(() -> CookieManager.getInstance().removeAllCookies(done -> { CookieManager.getInstance().flush(); finished.countDown(); }));
        try {
          if (!finished.await(35, TimeUnit.SECONDS)) throw new IllegalStateException();
          onMain(() -> { call.resolve(); return null; });
        } catch (Exception ignored) {
          call.reject("The session could not be cleared");
        }
      });
    });
  }

  /**
   * Becomes true on the first configure; until then payment and OAuth intents are parked on the
   * activity for configure to process.
   */
  private boolean runtimeConfigured;
  /**
   * The single social-login call in progress; starting another rejects the old one with "Social
   * login replaced".
   */
  private PluginCall socialLoginCall;
  /**
   * Set when an OAuth callback intent arrives, so a later cancelled auth result does not override
   * it.
   */
  private boolean receivedSocialCallbackIntent;

  /**
   * Accepts only google or facebook with a path whose path part is /v1/auth/<provider>/start and
   * no fragment. It fetches that URL on the executor and checks the redirect to the provider. Its
   * cookies are stored, the pending state is recorded, and a relay page opens. The call stays
   * pending until a callback, cancellation, failure or the 10-minute expiry settles it through
   * finishSocialLogin.
   */
  @PluginMethod public void startSocialLogin(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!requireLocal(call)) return;
      String provider = call.getString("provider", "");
      String path = call.getString("path", "");
      if (!values("google", "facebook").contains(provider) || !validPath(path) || !Uri.parse(path).getPath().equals("/v1/auth/" + provider + "/start") || Uri.parse(path).getFragment() != null) {
        call.reject("Invalid sign-in provider");
        return;
      }
      finishSocialLogin(null, "Social login replaced");
      receivedSocialCallbackIntent = false;
      socialLoginCall = call;
      String selectedEnvironment = environment;
      String frontend = webOrigin();
      String api = apiOrigin();
      int generation = sessionGeneration;
      httpExecutor.execute(() -> {
        HttpURLConnection connection = null;
        try {
          String cookie = onMain(() -> {
            // Abandons the start if another login replaced this call or the server changed.
            if (socialLoginCall != call || generation != sessionGeneration) throw new IllegalStateException();
            return CookieManager.getInstance().getCookie(api + path);
          });
          connection = (HttpURLConnection) new URI(api + path).toURL().openConnection();
          // Redirects are not followed, so the Location header can be inspected here.
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(20_000);
          connection.setReadTimeout(30_000);
          connection.setRequestProperty("Origin", frontend);
          connection.setRequestProperty("Referer", frontend + "/");
          if (cookie != null) connection.setRequestProperty("Cookie", cookie);
          int status = connection.getResponseCode();
          String location = connection.getHeaderField("Location");
          // Only a 3xx with a Location header continues; for example, a 302 passes and a 200
          // fails.
          if (status < 300 || status >= 400 || location == null) throw new IllegalStateException();
          Uri authorization = Uri.parse(location);
          String expectedProvider = provider.equals("google") ? "https://accounts.google.com" : "https://www.facebook.com";
          String expectedPath = provider.equals("google") ? "/o/oauth2/v2/auth" : "/v26.0/dialog/oauth";
          String state = authorization.getQueryParameter("state");
          // The redirect must target the provider's authorization endpoint with single state,
          // response_type and redirect_uri values, response_type "code", and a 16–8192 character
          // state. Its redirect_uri must be <web origin>/login/<provider>.
          if (
            !sameOrigin(authorization, expectedProvider)
            || !expectedPath.equals(authorization.getPath())
            || authorization.getFragment() != null
            || authorization.getQueryParameters("state").size() != 1
            || authorization.getQueryParameters("response_type").size() != 1
            || authorization.getQueryParameters("redirect_uri").size() != 1
            || !"code".equals(authorization.getQueryParameter("response_type"))
            || state == null
            || state.length() < 16
            || state.length() > 8192
            || !(frontend + "/login/" + provider).equals(authorization.getQueryParameter("redirect_uri"))
          ) throw new IllegalStateException();
          List<String> cookies = new ArrayList<>();
          for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) cookies.addAll(header.getValue());
          }
          // A start response without cookies is treated as a failure.
          if (cookies.isEmpty()) throw new IllegalStateException();
          // The parameters travel in the URI fragment, which is not part of the HTTP request for
          // the relay page.
          Uri relay = Uri.parse(frontend + "/mobile/oauth").buildUpon().encodedFragment(new Uri.Builder()
            .appendQueryParameter("provider", provider)
            .appendQueryParameter("authorizationUrl", location)
            .appendQueryParameter("state", state)
            .build().getEncodedQuery()).build();
          storeCookies(api + path, cookies, generation);
          onMain(() -> {
            if (socialLoginCall != call || generation != sessionGeneration) return null;
            // Provider, state, environment and start time are what completeSocialCallback later
            // checks the callback against.
            socialPreferences().edit()
              .putString("provider", provider)
              .putString("state", state)
              .putString("environment", selectedEnvironment)
              .putLong("createdAt", System.currentTimeMillis())
              .commit();
            try {
              ((MainActivity) getActivity()).launchAuthentication(relay);
            } catch (Exception ignored) {
              finishSocialLogin(null, "A browser could not be opened");
            }
            // After 600,000 ms the call is rejected if it is still the active login.
            mainHandler.postDelayed(() -> {
              if (socialLoginCall == call) finishSocialLogin(null, "Social login expired");
            }, 10 * 60_000L);
            return null;
          });
        } catch (Exception ignored) {
          // Failures are settled on the UI thread, and only if this call is still the active one.
          getActivity().runOnUiThread(() -> {
            if (socialLoginCall == call) finishSocialLogin(null, "Social login could not be started");
          });
        } finally {
          if (connection != null) connection.disconnect();
        }
      });
    });
  }

  private SharedPreferences socialPreferences() {
    return getContext().getSharedPreferences("LanroVoSocialLogin", Context.MODE_PRIVATE);
  }

  /**
   * Always clears the active call and the stored social state. A waiting call resolves with {url}
   * or rejects with error, defaulting to "Social login cancelled". With no waiting call, a
   * successful url is loaded directly through returnToAuth.
   */
  private void finishSocialLogin(String url, String error) {
    PluginCall call = socialLoginCall;
    socialLoginCall = null;
    socialPreferences().edit().clear().commit();
    if (call != null) {
      if (url != null) call.resolve(new JSObject().put("url", url));
      else call.reject(error == null ? "Social login cancelled" : error);
    } else if (url != null) returnToAuth(url);
  }

  /**
   * App links are tried first; once configured, they send the page to /login. Then
   * com.lanrovo.mobile payment and oauth intents are handled. Before the first configure, the
   * intent is kept on the activity for configure to finish.
   */
  @Override protected void handleOnNewIntent(Intent intent) {
    Uri uri = intent.getData();
    if (uri == null) return;
    if (captureIncomingLink(uri)) {
      intent.setData(null);
      if (runtimeConfigured) returnToAuth("/login");
      return;
    }
    if (!"com.lanrovo.mobile".equals(uri.getScheme())) return;
    if ("payment".equals(uri.getHost())) {
      if (!runtimeConfigured) {
        getActivity().setIntent(intent);
        return;
      }
      completePaymentCallback(uri);
      intent.setData(null);
      return;
    }
    if (!"oauth".equals(uri.getHost())) return;
    // Recorded even before configure, so a cancelled auth result arriving alongside this intent is
    // ignored.
    receivedSocialCallbackIntent = true;
    if (!runtimeConfigured) {
      getActivity().setIntent(intent);
      return;
    }
    if (completeSocialCallback(uri)) intent.setData(null);
  }

  private boolean completeSocialCallback(Uri uri) {
    if (uri == null || !"com.lanrovo.mobile".equals(uri.getScheme()) || !"oauth".equals(uri.getHost()) || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null) return false;
    SharedPreferences pending = socialPreferences();
    String provider = pending.getString("provider", "");
    String expectedState = pending.getString("state", "");
    // A missing createdAt reads as 0, so the age is about the current epoch time and is rejected.
    long age = System.currentTimeMillis() - pending.getLong("createdAt", 0L);
    String receivedState = uri.getQueryParameter("state");
    if (
      expectedState.isEmpty()
      || receivedState == null
      || !("/" + provider).equals(uri.getPath())
      || age < 0
      || age > 10 * 60_000L
      || !environment.equals(pending.getString("environment", ""))
      || !MessageDigest.isEqual(expectedState.getBytes(StandardCharsets.UTF_8), receivedState.getBytes(StandardCharsets.UTF_8))
    ) return false;
    String code = uri.getQueryParameter("code");
    String error = uri.getQueryParameter("error");
    // Query names must be exactly {state, code} or {state, error}, each appearing once; a callback
    // carrying both code and error must match {state, error}.
    Set<String> expectedKeys = code != null && error == null
      ? values("state", "code")
      : values("state", "error");
    if (
      !uri.getQueryParameterNames().equals(expectedKeys)
      || uri.getQueryParameters("state").size() != 1
      || (code != null && uri.getQueryParameters("code").size() != 1)
      || (error != null && uri.getQueryParameters("error").size() != 1)
    ) return false;
    Uri.Builder destination = new Uri.Builder()
      .path("/login/" + provider)
      .appendQueryParameter("state", receivedState);
    // An empty or over-long code becomes an error: ?state=S&code= yields
    // /login/<provider>?state=S&error=invalid_response.
    if (code != null && !code.isEmpty() && code.length() <= 8192 && error == null) {
      destination.appendQueryParameter("code", code);
    } else {
      // Error texts over 200 characters are replaced by invalid_response.
      destination.appendQueryParameter("error", error != null && error.length() <= 200 ? error : "invalid_response");
    }
    finishSocialLogin(destination.build().toString(), null);
    return true;
  }

  /**
   * Ignored when no social state is stored. RESULT_OK must carry a valid callback or the login is
   * rejected. A cancel is posted so a callback intent handled in the same pass can win first; it
   * then resolves {cancelled: true} instead of rejecting.
   */
  void authTabResult(int resultCode, Uri uri) {
    if (!socialPreferences().contains("state")) return;
    if (resultCode == Activity.RESULT_OK) {
      if (!completeSocialCallback(uri)) finishSocialLogin(null, "Invalid sign-in response");
    } else if (resultCode == Activity.RESULT_CANCELED) {
      PluginCall cancelledCall = socialLoginCall;
      mainHandler.post(() -> {
        if (!receivedSocialCallbackIntent && socialLoginCall == cancelledCall && socialPreferences().contains("state")) {
          socialLoginCall = null;
          socialPreferences().edit().clear().commit();
          if (cancelledCall != null) cancelledCall.resolve(new JSObject().put("cancelled", true));
        }
      });
    } else finishSocialLogin(null, "Social login could not be completed");
  }

  /**
   * The same actions as the message channel, allowed on the local or current web origin; the
   * result is wrapped under value, with null sent as JSON null.
   */
  @PluginMethod public void nativeRequest(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      String current = getBridge().getWebView().getUrl();
      if (current == null || !isTrusted(Uri.parse(current))) { call.reject("Untrusted page"); return; }
      nativeAction(call.getString("method", ""), call.getObject("payload"), value -> {
        JSObject result = new JSObject().put("value", value == null ? JSONObject.NULL : value);
        call.resolve(result);
      }, call::reject);
    });
  }

  /**
   * Dispatches a method name to its handler, using resolve for a value and reject for an error
   * message; unknown names are rejected.
   */
  private void nativeAction(String method, JSONObject payload, Consumer<Object> resolve, Consumer<String> reject) {
    switch (method) {
      // The preference must be a string NativeTheme accepts, and persist must be an actual
      // boolean, not "true". Persisting rebuilds the theme script so later documents start with
      // the saved choice.
      case "theme.set": {
          Object preference = payload == null ? null : payload.opt("preference");
          if (!(preference instanceof String) || !NativeTheme.valid((String) preference)) {
            reject.accept("Invalid theme preference");
            break;
          }
          Object read = payload == null ? null : payload.opt("persist");
          if (!(read instanceof Boolean)) {
            reject.accept("Invalid theme preference");
            break;
          }
          boolean persist = (Boolean) read;
          if (!nativeTheme().set((String) preference, persist)) {
            reject.accept("Theme preference could not be saved");
            break;
          }
          if (persist) refreshThemeScript();
          applyTheme();
          resolve.accept(new JSObject().put("preference", nativeTheme().preference()).put("resolved", nativeTheme().resolved()));
          break;
        }
      // Payment actions are answered only for pages on the current web origin.
      case "payment.capabilities": {
        String current = getBridge().getWebView().getUrl();
        if (current == null || !sameOrigin(Uri.parse(current), webOrigin())) reject.accept("Untrusted payment page");
        else resolve.accept(new JSObject().put("version", 1));
        break;
      }
      case "payment.open":
        openPayment(payload, resolve, reject);
        break;
      case "payment.clear": {
        String current = getBridge().getWebView().getUrl();
        if (current == null || !sameOrigin(Uri.parse(current), webOrigin())) {
          reject.accept("Untrusted payment page");
          break;
        }
        clearPaymentReturn();
        resolve.accept(new JSObject().put("cleared", true));
        break;
      }
      case "navigation.capabilities":
        resolve.accept(new JSObject().put("version", 1).put("resolvedAccessoryIcons", true));
        break;
      case "navigation.sync": {
          // Reports applied false when no shell is attached or the shell declines the payload.
          boolean applied = navigationShell != null && navigationShell.apply(payload);
          resolve.accept(new JSObject().put("applied", applied));
          break;
        }
      case "push.status":
      case "push.request":
        // Push is reported as unconfigured with permission "prompt" for both status and request.
        resolve.accept(new JSObject().put("configured", false).put("permission", "prompt"));
        break;
      case "push.pending":
        resolve.accept(null);
        break;
      case "haptics.vibrate":
        // Resolves with vibrate's boolean, so false means nothing was played.
        resolve.accept(vibrate(payload == null ? null : payload.opt("pattern")));
        break;
      // The path must pass validPath and be an auth route, or the call is rejected. The call
      // resolves before navigating, because the load replaces the sender. A valid from destination
      // is saved as a pending app link when not adding an account and none is queued, so
      // pendingLink can return it.
      case "navigation.auth":
        String path = payload == null ? "" : payload.optString("path");
        if (!validPath(path) || !isAuthPath(Uri.parse(path).getPath())) { reject.accept("Invalid route"); break; }
        resolve.accept(true);
        JSObject state = new JSObject();
        if (payload.optBoolean("addAccount")) state.put("addAccount", true);
        String from = payload.optString("from", "");
        if (validPath(from)) state.put("from", from);
        if (!payload.optBoolean("addAccount") && pendingAppLink() == null && IncomingAppLink.validDestination(environment, from)) {
          saveIncomingLink(environment, from);
        }
        returnToAuth(path, state);
        break;
      default:
        reject.accept("Unsupported native action");
    }
  }

  private SharedPreferences paymentPreferences() {
    return getContext().getSharedPreferences("LanroVoPaymentReturn", Context.MODE_PRIVATE);
  }

  private void clearPaymentReturn() {
    paymentPreferences().edit().clear().commit();
  }

  private SharedPreferences incomingLinkPreferences() {
    return getContext().getSharedPreferences("LanroVoIncomingLink", Context.MODE_PRIVATE);
  }

  /**
   * Treats the stored link as valid only when the id has lowercase UUID form, its age is
   * 0–86,400,000 ms (24 h), and IncomingAppLink accepts the destination. Otherwise any stored
   * entry is erased and null is returned, so reading can also delete.
   */
  private JSObject pendingAppLink() {
    SharedPreferences saved = incomingLinkPreferences();
    String id = saved.getString("id", "");
    String selected = saved.getString("environment", "");
    String path = saved.getString("path", "");
    long receivedAt = saved.getLong("receivedAt", 0);
    long age = System.currentTimeMillis() - receivedAt;
    boolean valid =
      id.matches("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$")
        && age >= 0
        && age <= 24 * 60 * 60 * 1000L
        && IncomingAppLink.validDestination(selected, path);
    if (!valid) {
      if (saved.contains("id")) saved.edit().clear().commit();
      return null;
    }
    return new JSObject()
      .put("id", id)
      .put("environment", selected)
      .put("path", path)
      .put("receivedAt", receivedAt);
  }

  /**
   * Replaces any earlier link; UUID.randomUUID().toString() is lowercase hex, which
   * pendingAppLink's pattern accepts. Returns whether the commit succeeded.
   */
  private boolean saveIncomingLink(String selected, String path) {
    return incomingLinkPreferences().edit()
      .clear()
      .putString("id", UUID.randomUUID().toString())
      .putString("environment", selected)
      .putString("path", path)
      .putLong("receivedAt", System.currentTimeMillis())
      .commit();
  }

  /**
   * Returns false for null, for URIs IncomingAppLink does not parse, or when saving fails.
   */
  private boolean captureIncomingLink(Uri uri) {
    IncomingAppLink link = uri == null ? null : IncomingAppLink.parse(uri.toString());
    return link != null && saveIncomingLink(link.environment, link.path);
  }

  /**
   * Allows /wallet or /clubs/<1–128 of letters, digits, _ or ->/exchange; for example,
   * /clubs/abc_1/exchange passes and /clubs//exchange does not.
   */
  private boolean validPaymentPath(String path) {
    return path != null && (
      "/wallet".equals(path)
        || path.matches("^/clubs/[A-Za-z0-9_-]{1,128}/exchange$")
    );
  }

  /**
   * Accepted only from a page on the current web origin. All three fields must be strings. The
   * checkout URL must be https on checkout.stripe.com at the default port, with no user info and
   * at most 16,384 characters. The order id must be 24 lowercase hex digits, and the return path
   * must pass validPaymentPath.
   */
  private void openPayment(JSONObject payload, Consumer<Object> resolve, Consumer<String> reject) {
    String current = getBridge().getWebView().getUrl();
    if (current == null || !sameOrigin(Uri.parse(current), webOrigin())) {
      reject.accept("Untrusted payment page");
      return;
    }
    String checkoutUrl = payload == null ? "" : payload.optString("checkoutUrl");
    String orderId = payload == null ? "" : payload.optString("orderId");
    String returnPath = payload == null ? "" : payload.optString("returnPath");
    try {
      URI checkout = new URI(checkoutUrl);
      // The pattern refuses any character from 0x00 to 0x20 and any backslash anywhere in the
      // checkout URL.
      if (
        payload == null
        || !(payload.opt("checkoutUrl") instanceof String)
        || !(payload.opt("orderId") instanceof String)
        || !(payload.opt("returnPath") instanceof String)
        || checkoutUrl.length() > 16_384
        || checkoutUrl.matches(".*[\\x00-\\x20\\\\].*")
        || !"https".equals(checkout.getScheme())
        || !"checkout.stripe.com".equals(checkout.getHost())
        || checkout.getRawUserInfo() != null
        || (checkout.getPort() != -1 && checkout.getPort() != 443)
        || !orderId.matches("^[a-f0-9]{24}$")
        || !validPaymentPath(returnPath)
      ) throw new IllegalArgumentException();
    } catch (Exception ignored) {
      reject.accept("Invalid payment destination");
      return;
    }
    try {
      // 32 random bytes in URL-safe Base64 without padding make ceil(256/6) = 43 characters, the
      // exact length completePaymentCallback requires.
      byte[] random = new byte[32];
      new SecureRandom().nextBytes(random);
      String state = android.util.Base64.encodeToString(random, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
      Uri relay = Uri.parse(webOrigin() + "/mobile/payment").buildUpon().encodedFragment(new Uri.Builder()
        .appendQueryParameter("checkoutUrl", checkoutUrl)
        .appendQueryParameter("orderId", orderId)
        .appendQueryParameter("returnPath", returnPath)
        .appendQueryParameter("state", state)
        .build().getEncodedQuery()).build();
      // The state is stored before the browser opens, so a quick return can already be matched.
      if (!paymentPreferences().edit()
        .clear()
        .putString("state", state)
        .putString("orderId", orderId)
        .putString("returnPath", returnPath)
        .putString("environment", environment)
        .putLong("createdAt", System.currentTimeMillis())
        .commit()) throw new IllegalStateException();
      CookieManager.getInstance().flush();
      new CustomTabsIntent.Builder().build().launchUrl(getActivity(), relay);
      resolve.accept(new JSObject().put("opened", true));
    } catch (Exception ignored) {
      // Any failure while opening removes the state that may just have been stored.
      clearPaymentReturn();
      reject.accept("The payment page could not be opened");
    }
  }

  private boolean completePaymentCallback(Uri uri) {
    if (
      uri == null
        || !"com.lanrovo.mobile".equals(uri.getScheme())
        || !"payment".equals(uri.getHost())
        || !"payment".equals(uri.getEncodedAuthority())
        || !"/return".equals(uri.getEncodedPath())
        || uri.getUserInfo() != null
        || uri.getPort() != -1
        || uri.getFragment() != null
        || uri.toString().length() > 1024
    ) return false;
    try {
      // Set equality rejects both missing and extra parameter names.
      if (!uri.getQueryParameterNames().equals(values("state", "orderId", "result"))) return false;
      for (String key : new String[] {"state", "orderId", "result"}) {
        if (uri.getQueryParameters(key).size() != 1) return false;
      }
      String state = uri.getQueryParameter("state");
      String orderId = uri.getQueryParameter("orderId");
      String result = uri.getQueryParameter("result");
      // result must be "returned" or "cancelled", and the state must be 43 URL-safe Base64
      // characters.
      if (
        state == null
          || !state.matches("^[A-Za-z0-9_-]{43}$")
          || orderId == null
          || !orderId.matches("^[a-f0-9]{24}$")
          || !values("returned", "cancelled").contains(result)
      ) return false;
      SharedPreferences pending = paymentPreferences();
      String expectedState = pending.getString("state", "");
      String path = pending.getString("returnPath", "");
      long age = System.currentTimeMillis() - pending.getLong("createdAt", 0);
      if (age < 0 || age > 60 * 60_000L
        || !environment.equals(pending.getString("environment", ""))
        || !orderId.equals(pending.getString("orderId", ""))
        || !validPaymentPath(path)
        || !MessageDigest.isEqual(expectedState.getBytes(StandardCharsets.UTF_8), state.getBytes(StandardCharsets.UTF_8))
      ) return false;
      // Stored state is cleared before navigating. A repeat of the same URI then compares against
      // an empty state and fails.
      if (!pending.edit().clear().commit()) return false;
      // For example, returnPath /wallet yields <web
      // origin>/wallet?paymentOrder=<id>&paymentResult=returned.
      Uri destination = Uri.parse(webOrigin() + path).buildUpon()
        .appendQueryParameter("paymentOrder", orderId)
        .appendQueryParameter("paymentResult", result)
        .build();
      pageStarted();
      clearHistoryAfterLoad = true;
      getBridge().getWebView().loadUrl(destination.toString());
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns false when the device has no vibrator or the pattern is not a number or a 1–20 element
   * array of numbers. Values are clamped to 0–1000 ms; [100, 50, 2000] becomes the durations [0,
   * 100, 50, 1000].
   */
  private boolean vibrate(Object pattern) {
    Vibrator vibrator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? ((VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
      : (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return false;
    if (pattern instanceof Number) {
      // Clamping makes -5 into 0, which cancels, and 1500 into 1000.
      long value = Math.max(0, Math.min(((Number) pattern).longValue(), 1000));
      if (value == 0) vibrator.cancel();
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(value, VibrationEffect.DEFAULT_AMPLITUDE));
      else vibrator.vibrate(value);
      return true;
    }
    if (!(pattern instanceof JSONArray) || ((JSONArray) pattern).length() <= 0 || ((JSONArray) pattern).length() > 20) return false;
    JSONArray values = (JSONArray) pattern;
    // Leading zero delay, followed by the alternating on/off durations.
    long[] durations = new long[values.length() + 1];
    for (int index = 0; index < values.length(); index += 1) {
      Object value = values.opt(index);
      if (!(value instanceof Number)) return false;
      durations[index + 1] = Math.max(0, Math.min(((Number) value).longValue(), 1000));
    }
    // A pattern of only zeros, like a single 0, cancels vibration.
    if (Arrays.stream(durations).sum() == 0) { vibrator.cancel(); return true; }
    // A repeat index of -1 plays the waveform once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(durations, -1));
    else vibrator.vibrate(durations, -1);
    return true;
  }

  /**
   * Builds the {id, error} or {id, value} message that the bridge script's onmessage settles a
   * pending promise from.
   */
  private void reply(JavaScriptReplyProxy reply, String id, Object value, String error) {
    JSObject response = new JSObject().put("id", id);
    if (error != null) response.put("error", error);
    else response.put("value", value == null ? JSONObject.NULL : value);
    reply.postMessage(response.toString());
  }

  /**
   * Requires exactly one leading slash, no backslash, control or space characters, no scheme or
   * host, and a path unchanged by normalisation. For example, /lobby?x=1 passes, while //host/x,
   * /a/../b and /a/./b fail. Unparseable input returns false.
   */
  private boolean validPath(String path) {
    if (path == null || !path.startsWith("/") || path.startsWith("//") || path.matches(".*[\\\\\\x00-\\x20].*")) return false;
    try {
      URI parsed = new URI(path);
      return parsed.getHost() == null && parsed.getScheme() == null && parsed.normalize().getPath().equals(parsed.getPath());
    } catch (Exception ignored) { return false; }
  }

  private boolean isAuthPath(String path) {
    // Matches /login or /login/google, but not /loginx.
    return path != null && path.matches("^/(?:login|signup|forgot-password|reset-password)(?:/.*)?$");
  }

  /**
   * Returns true when this method handles the destination instead of letting the WebView load it.
   * Local URLs load normally. Auth paths on the web origin move to the local page, keeping the
   * encoded path and query. Other web-origin URLs load normally, and any other destination stays
   * out of the WebView.
   */
  boolean handleNavigation(Uri destination) {
    if (sameOrigin(destination, LOCAL_ORIGIN)) return false;
    if (sameOrigin(destination, webOrigin())) {
      if (isAuthPath(destination.getPath())) {
        returnToAuth(destination.getEncodedPath() + (destination.getEncodedQuery() != null ? "?" + destination.getEncodedQuery() : ""));
        return true;
      }
      return false;
    }
    // Only http(s), mailto and tel go to an external app; other schemes are dropped, and a missing
    // handler is ignored.
    if (values("https", "http", "mailto", "tel").contains(destination.getScheme() == null ? "" : destination.getScheme())) {
      try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, destination)); } catch (Exception ignored) {}
    }
    return true;
  }

  private void returnToAuth(String path) { returnToAuth(path, new JSObject()); }

  /**
   * Invalid paths are ignored. The method clears payment state, resets the page, and installs a
   * one-shot local-origin script that replaces history.state with {usr: state, key, idx: 0}. The
   * bridge script's route function reads that usr shape.
   */
  private void returnToAuth(String path, JSObject state) {
    if (!validPath(path)) return;
    clearPaymentReturn();
    pageStarted();
    if (authStateScript != null) authStateScript.remove();
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        // For example, state {"addAccount":true} makes history.state.usr.addAccount true on the
        // loaded page.
        String script = "history.replaceState({usr:" + state.toString() + ",key:'mobile-auth',idx:0},'',location.href);";
        authStateScript = WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), script, values(LOCAL_ORIGIN));
    }
    clearHistoryAfterLoad = true;
    getBridge().getWebView().loadUrl(LOCAL_ORIGIN + path);
  }

  /**
   * After a local page finishes, the one-shot auth state script is removed so later local loads do
   * not reuse it. Back history is cleared once the pending flag is set and the finished URL is on
   * the local or current web origin.
   */
  void pageFinished(String url) {
    if (url != null && sameOrigin(Uri.parse(url), LOCAL_ORIGIN)) {
      if (authStateScript != null) {
        authStateScript.remove();
        authStateScript = null;
      }
    }
    if (clearHistoryAfterLoad && url != null && isTrusted(Uri.parse(url))) {
      getBridge().getWebView().clearHistory();
      clearHistoryAfterLoad = false;
    }
  }

  /**
   * shutdownNow interrupts the running task and discards queued ones.
   */
  @Override protected void handleOnDestroy() {
    httpExecutor.shutdownNow();
    if (navigationShell != null) navigationShell.destroy();
  }
}
