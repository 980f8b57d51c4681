/*
 * Wraps an existing WebView in a native frame with a header bar above it, a navigation footer
 * below it and a full-screen menu overlay on top, all built from a JSON model. apply() first
 * validates the model, then accepts it only for the current session and only at a higher revision,
 * and then rebuilds every part from scratch. During that rebuild, bind() records the clickable
 * action ids in enabledActions and stamps each control with the session and revision it was drawn
 * under, so clicks from a replaced render are dropped. Accepted clicks and back presses go out
 * through ActionListener. Images load on a two-thread pool into a byte-bounded cache keyed by URL
 * and are painted onto every view tagged with that URL, while reset() bumps imageDocument so late
 * results are thrown away.
 */
package com.lanrovo.mobile;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The views, state and both HashSets are touched from apply, click listeners and runOnUiThread
 * callbacks, so they belong to the UI thread; pool threads read only imageDocument and run
 * downloadImage.
 */
final class NativeNavigationShell {
    /**
     * Receives the session id and revision the control was rendered under, plus the item's id; it
     * is called from bound clicks and from handleBack.
     */
    interface ActionListener {
        void onAction(String sessionId, long revision, String actionId);
    }

    /**
     * Supplies the assets, resources, cookies' UI thread hop and the window theme used throughout;
     * the shell never outlives calls into it.
     */
    private final MainActivity activity;
    private final WebView webView;
    private final FrameLayout root;
    private final LinearLayout content;
    private final FrameLayout header;
    private final LinearLayout footer;
    private final FrameLayout menu;
    private final ActionListener listener;
    private final Typeface icons;
    private final Typeface regular;
    private final Typeface semibold;
    private final Typeface bold;
    private final Typeface persian;
    /**
     * Tested once before any image request is queued and again before a downloaded bitmap is
     * cached, so a URL that becomes disallowed mid-download is not shown.
     */
    private final Predicate<Uri> allowedImage;
    /**
     * Two worker threads with a queue capped at 256 tasks; once full, AbortPolicy makes execute
     * throw RejectedExecutionException, which image() catches and leaves the view without a
     * bitmap.
     */
    private final ExecutorService images = new ThreadPoolExecutor(
        2, 2, 30, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(256), new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Bounded by bytes, not entries: sizeOf returns the bitmap's byte count, so with the default
     * ARGB_8888 decode a 512x512 image costs 1 MiB and about four such images fit in the 4 MiB
     * budget before the least recently used is evicted.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Ids of actions that may fire in the current render; apply clears it and bind refills it, and
     * each click listener checks membership, so disabled items and controls under an open menu
     * never reach the listener.
     */
    private final Set<String> enabledActions = new HashSet<>();
    /**
     * URLs with a download queued or running, used to start at most one request per URL; entries
     * leave in the UI callback, on rejection, or all at once in reset.
     */
    private final Set<String> loadingImages = new HashSet<>();

    /**
     * Last accepted model; null means nothing is shown, which makes handleBack decline.
     */
    private JSONObject state;
    /**
     * Null until a model is accepted, so the first valid model of any session is taken; afterwards
     * only models of this session are accepted until reset clears it.
     */
    private String sessionId;
    /**
     * Starts at -1 so revision 0 is accepted first; apply requires each later revision to be
     * strictly greater.
     */
    private long revision = -1;
    private boolean rtl;
    /**
     * Decides whether the insets listener pads the root for system bars or passes insets through
     * untouched.
     */
    private boolean hasChrome;
    /**
     * Set from the IME inset on every inset dispatch; while true the footer is hidden and the
     * root's bottom padding is zero.
     */
    private boolean keyboardVisible;
    /**
     * Generation counter bumped by reset; volatile because pool threads compare it before
     * downloading, and the UI callback compares it again before touching any state.
     */
    private volatile int imageDocument;
    /**
     * Scroll view of the current menu render, kept so apply can read its offset before renderMenu
     * replaces it and restore that offset on the new one.
     */
    private ScrollView menuScroll;

    /**
     * Theme colors resolved on each apply and read by the view factories while building, so each
     * view keeps the colors of the render that created it.
     */
    private int background;
    private int text;
    private int muted;
    private int accent;
    private int border;
    private int menuControlColor;
    private int errorColor;

    NativeNavigationShell(
        MainActivity activity,
        WebView webView,
        Predicate<Uri> allowedImage,
        ActionListener listener
    ) {
        this.activity = activity;
        this.webView = webView;
        this.allowedImage = allowedImage;
        this.listener = listener;
        icons = Typeface.createFromAsset(activity.getAssets(), "fonts/dr-odds.ttf");
        regular = Typeface.createFromAsset(activity.getAssets(), "fonts/Inter-Regular.ttf");
        semibold = Typeface.createFromAsset(activity.getAssets(), "fonts/Inter-SemiBold.ttf");
        bold = Typeface.createFromAsset(activity.getAssets(), "fonts/Inter-Bold.ttf");
        persian = Typeface.createFromAsset(activity.getAssets(), "fonts/Vazirmatn.ttf");

        // The WebView must already have a parent; the shell takes its exact slot, at the same
        // child index with the same layout params, so the surrounding layout is unchanged.
        ViewGroup parent = (ViewGroup) webView.getParent();
        int index = parent.indexOfChild(webView);
        ViewGroup.LayoutParams webLayout = webView.getLayoutParams();
        parent.removeView(webView);

        // Root stacks the content column and the menu overlay; the menu is added after the
        // content, so it draws above it and receives touches first.
        root = new FrameLayout(activity);
        root.setId(R.id.native_navigation_shell);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        header = new FrameLayout(activity);
        header.setId(R.id.native_navigation_header);
        header.setVisibility(View.GONE);
        // Starts at 60dp; renderHeader overwrites this height on each render to make room for
        // detail and statistics rows.
        content.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)));
        // Zero height with weight 1 makes the WebView take all space left between the header and
        // the footer, growing when either is gone.
        content.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        footer = new LinearLayout(activity);
        footer.setId(R.id.native_navigation_footer);
        footer.setGravity(Gravity.CENTER);
        footer.setVisibility(View.GONE);
        content.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, dp(63)));

        menu = new FrameLayout(activity);
        menu.setId(R.id.native_navigation_menu);
        menu.setVisibility(View.GONE);
        // Clickable so taps on empty areas of the overlay are consumed instead of falling through
        // to the hidden content.
        menu.setClickable(true);
        root.addView(menu, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        parent.addView(root, index, webLayout);
        // Runs on every inset dispatch, which apply, reset and configurationChanged request;
        // footer visibility is refreshed first because it depends only on the keyboard and the
        // state, not on hasChrome.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            keyboardVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            updateFooterVisibility();
            // Without chrome the root adds no padding and passes insets through unchanged, leaving
            // the WebView to handle them.
            if (!hasChrome) {
                root.setPadding(0, 0, 0, 0);
                return windowInsets;
            }
            Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            // With chrome, system bars and display cutout become root padding; the bottom side
            // drops to zero while the keyboard is shown.
            root.setPadding(
                insets.left,
                insets.top,
                insets.right,
                keyboardVisible ? 0 : insets.bottom
            );
            // The returned insets have system bars and cutout zeroed, so descendants such as the
            // WebView do not pad a second time for the area the root already covers.
            return new WindowInsetsCompat.Builder(windowInsets)
                .setInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                    Insets.NONE
                )
                .build();
        });
    }

    /**
     * Returns false and changes nothing when the model fails validation or is stale. For example,
     * with session "a" at revision 5, a model for "a" at revision 5 or 4 is refused and revision 6
     * is accepted, while any model for session "b" is refused until reset clears sessionId.
     */
    boolean apply(JSONObject next) {
        if (!validModel(next)) return false;
        String nextSession = next.optString("sessionId");
        long nextRevision = next.optLong("revision");
        if (sessionId != null && (!sessionId.equals(nextSession) || nextRevision <= revision)) {
            return false;
        }

        // Captured before renderMenu discards the old views: a menu that stays open keeps its
        // scroll offset, and a newly opened one starts at the top.
        boolean menuWasOpen = menu.getVisibility() == View.VISIBLE;
        int previousMenuScroll = menuScroll == null ? 0 : menuScroll.getScrollY();
        state = next;
        sessionId = nextSession;
        revision = nextRevision;
        // Emptied before rendering because each bind call re-adds the ids it enables; ids from the
        // previous render must not stay clickable.
        enabledActions.clear();
        rtl = "rtl".equals(next.optString("direction"));
        root.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        // validModel already required theme and its six colors, so these lookups parse;
        // menuControl and error fall back to the text color when null or absent, since isNull is
        // also true for missing keys.
        JSONObject theme = next.optJSONObject("theme");
        background = color(theme.optString("background"));
        text = color(theme.optString("text"));
        muted = color(theme.optString("muted"));
        accent = color(theme.optString("accent"));
        border = color(theme.optString("border"));
        menuControlColor = theme.isNull("menuControl")
            ? text
            : color(theme.optString("menuControl"));
        errorColor = theme.isNull("error") ? text : color(theme.optString("error"));
        // Set before the rendering and the inset request below, so the next inset pass pads the
        // root for system bars.
        hasChrome = true;
        root.setBackgroundColor(background);
        header.setBackgroundColor(background);
        footer.setBackgroundColor(background);
        menu.setBackgroundColor(background);

        renderHeader(next.optJSONObject("header"));
        renderFooter(next.optJSONObject("footer"));
        renderMenu(next.optJSONObject("menu"));
        // While the menu is open, the content column is both invisible and hidden from
        // accessibility with all its descendants, so screen readers reach only the menu.
        boolean menuOpen = next.optJSONObject("menu") != null;
        content.setImportantForAccessibility(
            menuOpen ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS :
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        );
        content.setVisibility(menuOpen ? View.INVISIBLE : View.VISIBLE);
        if (menuOpen) {
            // Posted so it runs after the new ScrollView has been laid out; before layout its
            // child has no height, and scrollTo would clamp the offset to zero.
            menuScroll.post(() -> menuScroll.scrollTo(0, menuWasOpen ? previousMenuScroll : 0));
            if (!menuWasOpen) {
                // Only on the transition from closed to open: announce a window state change and,
                // when system animations are on, slide the menu in from the trailing side over 200
                // ms. It starts at least 420dp away, or the full root width if wider, from the
                // right in LTR and the left in RTL.
                menu.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                if (animationsEnabled()) {
                    int direction = rtl ? -1 : 1;
                    menu.setTranslationX(direction * Math.max(root.getWidth(), dp(420)));
                    menu.animate().translationX(0).setDuration(200).start();
                }
            }
        } else {
            // Closing cancels any running slide and zeroes the offset, so a later opening starts
            // from a clean position.
            menu.animate().cancel();
            menu.setTranslationX(0);
        }
        // Also requests an inset pass, which applies the chrome padding set up above.
        configurationChanged();
        ViewCompat.requestApplyInsets(root);
        return true;
    }

    /**
     * Returns to a bare WebView: forgets the session so any next model is accepted, drops cached
     * and pending images, removes all native views and lets insets pass through.
     */
    void reset() {
        state = null;
        sessionId = null;
        revision = -1;
        // Bumping the generation makes queued downloads skip their request and makes running ones
        // discard their result in the UI callback.
        imageDocument++;
        loadingImages.clear();
        imageCache.evictAll();
        enabledActions.clear();
        hasChrome = false;
        header.removeAllViews();
        footer.removeAllViews();
        menu.removeAllViews();
        menuScroll = null;
        header.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);
        menu.animate().cancel();
        menu.setTranslationX(0);
        root.setPadding(0, 0, 0, 0);
        root.setBackgroundColor(Color.TRANSPARENT);
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        content.setVisibility(View.VISIBLE);
        activity.nativeTheme().applyWindow();
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Returns false when nothing is shown or no back action exists, leaving back handling to the
     * caller. While the menu is open, its closeActionId replaces backActionId, and validation
     * requires that id to be non-empty, so an open menu always consumes back.
     */
    boolean handleBack() {
        if (state == null) return false;
        String actionId = state.optString("backActionId");
        JSONObject openMenu = state.optJSONObject("menu");
        if (openMenu != null) {
            actionId = openMenu.optString("closeActionId");
        }
        if (actionId.isEmpty()) return false;
        // Reports the current session and revision, since back has no rendered view to capture
        // them from.
        listener.onAction(sessionId, revision, actionId);
        return true;
    }

    /**
     * Final teardown after reset: shutdownNow interrupts running downloads, and any later execute
     * is rejected, which image() catches.
     */
    void destroy() {
        reset();
        images.shutdownNow();
        imageCache.evictAll();
    }

    /**
     * Applies the window theme and requests a fresh inset pass so padding follows rotation or
     * other configuration changes.
     */
    void configurationChanged() {
        activity.nativeTheme().applyWindow();
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Rebuilds the header or hides it when the model has none; leading and trailing arrays are
     * always present here because validControls rejects a null array.
     */
    private void renderHeader(JSONObject model) {
        header.removeAllViews();
        header.setVisibility(model == null ? View.GONE : View.VISIBLE);
        if (model == null) return;

        // Game layout adds a 36dp detail row under the title bar; an empty statistics array still
        // selects it but adds no statistics row.
        boolean gameLayout = !model.optString("eyebrow").isEmpty()
            || !model.optString("subtitle").isEmpty()
            || model.optJSONObject("status") != null
            || model.optJSONArray("statistics") != null;
        JSONArray statistics = model.optJSONArray("statistics");
        // Height is 60dp, plus 36 in game layout, plus 40 when statistics exist: an eyebrow with
        // three statistics gives 136dp, and a plain title gives 60dp.
        int height = 60 + (gameLayout ? 36 : 0) + (statistics == null || statistics.length() == 0 ? 0 : 40);
        // Changes the existing params in place; the addView calls that follow trigger the layout
        // pass that applies the new height.
        header.getLayoutParams().height = dp(height);
        JSONArray leading = model.optJSONArray("leading");
        JSONArray trailing = model.optJSONArray("trailing");
        // A symmetric inset keeps a centered title clear of the wider button pack: one leading and
        // two trailing buttons give max(64, 12 + 88) = 100dp on both sides.
        int edge = Math.max(64, 12 + 44 * Math.max(leading.length(), trailing.length()));

        FrameLayout center = new FrameLayout(activity);
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(60));
        // In game layout the title is start-aligned, so each side only clears its own pack, for
        // example 16 + 44 = 60dp for one leading button.
        centerParams.setMarginStart(dp(gameLayout ? 16 + 44 * leading.length() : edge));
        centerParams.setMarginEnd(dp(gameLayout ? 16 + 44 * trailing.length() : edge));
        header.addView(center, centerParams);

        JSONObject logo = model.optJSONObject("logo");
        // A logo replaces the title entirely; its alt text becomes the only description.
        if (logo != null) {
            ImageView logoView = image(logo, false);
            logoView.setId(R.id.native_navigation_logo);
            center.addView(
                logoView,
                new FrameLayout.LayoutParams(dp(123), dp(35), Gravity.CENTER)
            );
        } else {
            TextView title = text(model.optString("title"), 20, text, true);
            title.setId(R.id.native_navigation_title);
            title.setGravity(gameLayout ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // Marks the title as a heading so screen readers can jump to it.
            ViewCompat.setAccessibilityHeading(title, true);
            if (gameLayout) {
                LinearLayout titleColumn = new LinearLayout(activity);
                titleColumn.setOrientation(LinearLayout.VERTICAL);
                titleColumn.setGravity(Gravity.CENTER_VERTICAL);
                if (!model.optString("eyebrow").isEmpty()) {
                    titleColumn.addView(
                        text(model.optString("eyebrow"), 11, accent, true),
                        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    );
                }
                // The eyebrow sits above a fixed 28dp title inside the 60dp bar, centered
                // vertically as one column.
                titleColumn.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));
                center.addView(titleColumn, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            } else {
                center.addView(title, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
        }

        // Packs are added after the center block, so they draw above it and take touches where
        // they overlap.
        headerPack(leading, Gravity.START);
        headerPack(trailing, Gravity.END);
        if (gameLayout) renderHeaderDetails(model, statistics);
    }

    /**
     * Builds the game-layout rows under the 60dp bar: a detail row at 60dp and, when statistics
     * exist, a statistics row at 96dp.
     */
    private void renderHeaderDetails(JSONObject model, JSONArray statistics) {
        LinearLayout details = new LinearLayout(activity);
        details.setGravity(Gravity.CENTER_VERTICAL);
        details.setPaddingRelative(dp(16), 0, dp(16), dp(4));
        FrameLayout.LayoutParams detailsParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(36));
        detailsParams.topMargin = dp(60);
        header.addView(details, detailsParams);

        TextView subtitle = text(model.optString("subtitle"), 12, accent, true);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 gives the subtitle all width left by the status block, ellipsizing before the
        // status is pushed off.
        details.addView(subtitle, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        JSONObject status = model.optJSONObject("status");
        if (status != null) {
            LinearLayout statusRow = new LinearLayout(activity);
            statusRow.setGravity(Gravity.CENTER_VERTICAL);
            View dot = new View(activity);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color(status.optString("color")));
            dot.setBackground(circle);
            // The colored dot is decoration; only the status label is read.
            dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
            dotParams.setMarginEnd(dp(6));
            statusRow.addView(dot, dotParams);
            statusRow.addView(
                text(status.optString("label"), 12, muted, false),
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            );
            // Polite live region so label changes in later renders are announced without moving
            // focus.
            statusRow.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            details.addView(statusRow, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        }

        if (statistics == null || statistics.length() == 0) return;
        LinearLayout statsRow = new LinearLayout(activity);
        statsRow.setPaddingRelative(dp(16), 0, dp(16), dp(4));
        FrameLayout.LayoutParams statsParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(40));
        statsParams.topMargin = dp(60 + 36);
        header.addView(statsRow, statsParams);
        // Up to four statistics, limited by validation, share the row equally; an image wins over
        // an icon glyph, and a statistic may have neither.
        for (int index = 0; index < statistics.length(); index++) {
            JSONObject statistic = statistics.optJSONObject(index);
            LinearLayout cell = new LinearLayout(activity);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setPaddingRelative(0, 0, dp(12), 0);
            JSONObject statisticImage = statistic.optJSONObject("image");
            if (statisticImage != null) {
                cell.addView(image(statisticImage, false), new LinearLayout.LayoutParams(dp(18), dp(18)));
            } else if (!statistic.optString("icon").isEmpty()) {
                cell.addView(
                    glyph(statistic.optString("icon"), 17, muted),
                    new LinearLayout.LayoutParams(dp(20), dp(24))
                );
            }
            TextView statisticLabel = text(statistic.optString("label"), 11, muted, false);
            statisticLabel.setPaddingRelative(dp(5), 0, dp(5), 0);
            statisticLabel.setMaxLines(2);
            cell.addView(statisticLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            cell.addView(
                text(statistic.optString("value"), 13, text, true),
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            );
            // The cell reads as one unit such as "Goals: 3", and screen reader focusable lets it
            // be focused even though it has no click action.
            cell.setContentDescription(
                statistic.optString("label") + ": " + statistic.optString("value")
            );
            ViewCompat.setScreenReaderFocusable(cell, true);
            statsRow.addView(cell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
    }

    /**
     * Adds one 44dp square button per item, aligned to the given side; an image is preferred, then
     * an icon glyph, then the label as text.
     */
    private void headerPack(JSONArray items, int gravity) {
        LinearLayout pack = new LinearLayout(activity);
        pack.setGravity(Gravity.CENTER_VERTICAL);
        pack.setPaddingRelative(dp(8), 0, dp(8), 0);
        header.addView(pack, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(60), gravity));
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            FrameLayout button = new FrameLayout(activity);
            button.setBackground(ripple(Color.TRANSPARENT, dp(8)));
            JSONObject itemImage = item.optJSONObject("image");
            if (itemImage != null) {
                button.addView(
                    image(itemImage, true),
                    new FrameLayout.LayoutParams(dp(35), dp(35), Gravity.CENTER)
                );
            } else if (!item.optString("icon").isEmpty()) {
                TextView glyph = glyph(item.optString("icon"), 24, text);
                button.addView(glyph, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            } else {
                button.addView(
                    text(item.optString("label"), 12, text, false),
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                );
            }
            bind(button, item, false);
            pack.addView(button, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
    }

    /**
     * The old strip's horizontal offset is kept only when its single child is a
     * HorizontalScrollView, which only renderGameFooter adds; otherwise the new strip starts at
     * zero.
     */
    private void renderFooter(JSONObject model) {
        int gameScrollX = footer.getChildCount() == 1
            && footer.getChildAt(0) instanceof HorizontalScrollView
            ? footer.getChildAt(0).getScrollX() : 0;
        footer.removeAllViews();
        // Uses state, which apply has already switched to the new model, so the footer shows only
        // if that model has one and the keyboard is hidden.
        updateFooterVisibility();
        if (model == null) return;
        footer.setContentDescription(model.optString("label"));
        // An explicit "ltr" forces left-to-right; any other value inherits the root's direction,
        // which follows the model's page direction.
        footer.setLayoutDirection("ltr".equals(model.optString("direction"))
            ? View.LAYOUT_DIRECTION_LTR : root.getLayoutDirection());
        if ("games".equals(model.optString("kind"))) {
            renderGameFooter(model, gameScrollX);
            return;
        }
        // Standard footer: up to eight items, limited by validation, share the width equally; the
        // selected one uses the accent color and the strong face.
        footer.setPaddingRelative(dp(16), dp(5), dp(16), dp(5));
        JSONArray items = model.optJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            boolean selected = item.optBoolean("selected");
            int itemColor = selected ? accent : muted;
            LinearLayout slot = new LinearLayout(activity);
            slot.setOrientation(LinearLayout.VERTICAL);
            slot.setGravity(Gravity.CENTER);
            slot.setBackground(ripple(Color.TRANSPARENT, dp(8)));
            if (!item.optString("icon").isEmpty()) {
                TextView glyph = glyph(item.optString("icon"), 24, itemColor);
                slot.addView(glyph, new LinearLayout.LayoutParams(MATCH_PARENT, dp(27)));
            }
            TextView label = text(item.optString("label"), 11, itemColor, selected);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            slot.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, dp(18)));
            bind(slot, item, false);
            footer.addView(slot, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
    }

    /**
     * Game strip: a horizontally scrolling row forced to LTR whatever the page direction, with up
     * to 80 items allowed by validation.
     */
    private void renderGameFooter(JSONObject model, int initialScrollX) {
        footer.setPadding(dp(20), dp(12), dp(20), dp(12));
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroller.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout slots = new LinearLayout(activity);
        slots.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        scroller.addView(slots, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        footer.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        JSONArray items = model.optJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            FrameLayout slot = new FrameLayout(activity);
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.TRANSPARENT);
            border.setCornerRadius(dp(6));
            // An explicit indicator color gives a 2dp border and takes precedence over the 1dp
            // accent border of a selected slot.
            if (!item.optString("indicatorColor").isEmpty()) {
                border.setStroke(dp(2), color(item.optString("indicatorColor")));
            } else if (item.optBoolean("selected")) {
                border.setStroke(dp(1), accent);
            }
            slot.setBackground(ripple(Color.TRANSPARENT, dp(6)));
            // The border is a foreground so it draws over the dimmed image, and outline clipping
            // keeps the ripple and children inside the rounded corners.
            slot.setForeground(border);
            slot.setClipToOutline(true);
            if (item.optJSONObject("image") != null) {
                ImageView club = image(item.optJSONObject("image"), false);
                club.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image is dimmed to 35% so the label and the overlay image stay readable on
                // top of it.
                club.setAlpha(0.35f);
                slot.addView(club, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
            if (item.optJSONObject("overlayImage") != null) {
                FrameLayout.LayoutParams overlay =
                    new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                overlay.topMargin = dp(3);
                slot.addView(image(item.optJSONObject("overlayImage"), false), overlay);
            }
            TextView label = text(
                item.optString("label"),
                11,
                item.optBoolean("selected") ? accent : muted,
                false
            );
            label.setMaxLines(1);
            label.setGravity(Gravity.CENTER);
            label.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams labelParams =
                new FrameLayout.LayoutParams(MATCH_PARENT, dp(15), Gravity.BOTTOM);
            labelParams.setMargins(dp(2), 0, dp(2), dp(2));
            slot.addView(label, labelParams);
            bind(slot, item, false);
            // 76dp is only a starting width; the layout listener replaces it once the scroller's
            // width is known.
            slots.addView(slot, new LinearLayout.LayoutParams(dp(76), MATCH_PARENT));
        }
        // Five slots fill the visible width; the rest scroll horizontally.
        scroller.addOnLayoutChangeListener((view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            // Each slot gets a fifth of the scroller width, at least 1px: a 380px scroller gives
            // 76px slots, so seven items make 532px of content and two scroll into view. A slot is
            // relaid out only when its width actually changes, so the listener does not keep
            // triggering layouts.
            int width = Math.max(1, (right - left) / 5);
            for (int index = 0; index < slots.getChildCount(); index++) {
                View child = slots.getChildAt(index);
                if (child.getLayoutParams().width != width) {
                    child.getLayoutParams().width = width;
                    child.requestLayout();
                }
            }
        });
        // Posted so the restored offset applies after layout has given the content its width; an
        // earlier scrollTo would be clamped to zero.
        scroller.post(() -> scroller.scrollTo(initialScrollX, 0));
    }

    /**
     * Called from both renderFooter and the insets listener, so a keyboard that opens or closes
     * hides or shows the footer without a new model.
     */
    private void updateFooterVisibility() {
        boolean visible = state != null && state.optJSONObject("footer") != null && !keyboardVisible;
        footer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the overlay; with no menu model it hides it and drops menuScroll, which is how
     * apply tells open from closed.
     */
    private void renderMenu(JSONObject model) {
        menu.removeAllViews();
        menu.setVisibility(model == null ? View.GONE : View.VISIBLE);
        if (model == null) {
            menuScroll = null;
            return;
        }
        ViewCompat.setAccessibilityPaneTitle(menu, model.optString("title"));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel is at most 420dp wide and centered, filling the screen on narrow devices.
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels, dp(420));
        menu.addView(panel, new FrameLayout.LayoutParams(width, MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

        FrameLayout headerBar = new FrameLayout(activity);
        headerBar.setPaddingRelative(dp(12), 0, dp(20), 0);
        panel.addView(headerBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(68)));
        TextView close = glyph(model.optString("closeIcon"), 24, menuControlColor);
        // Filling and stroking the glyph with half a dp thickens the close icon.
        close.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        close.getPaint().setStrokeWidth(
            activity.getResources().getDisplayMetrics().density * 0.5f
        );
        close.setBackground(ripple(Color.TRANSPARENT, dp(8)));
        // A synthetic item lets the close button go through bind like any other control; put
        // throws only for a null key or a non-finite number, which cannot occur with these values.
        JSONObject closeAction = new JSONObject();
        try {
            closeAction.put("id", model.optString("closeActionId"))
                .put("label", model.optString("closeLabel"));
        } catch (Exception ignored) {
        }
        bind(close, closeAction, true);
        // Defaults to left in RTL and right in LTR. The absolute LEFT/RIGHT gravity keeps an
        // explicit side from being mirrored by the layout direction.
        boolean closeLeft = "left".equals(model.optString("closeSide", rtl ? "left" : "right"));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
            dp(44), dp(44), (closeLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL
        );
        headerBar.addView(close, closeParams);

        menuScroll = new ScrollView(activity);
        menuScroll.setFillViewport(false);
        menuScroll.setClipToPadding(false);
        panel.addView(menuScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(4), 0, dp(16));
        menuScroll.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        JSONArray items = model.optJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(42));
            // Subrows are indented 46dp against 16dp, and the row above them drops its gap so the
            // pair reads as one group.
            boolean subrow = "subrow".equals(item.optString("kind"));
            row.setPaddingRelative(dp(subrow ? 46 : 16), 0, dp(16), 0);
            // A selected row gets an accent tint at alpha 24 of 255 behind its ripple.
            row.setBackground(ripple(
                item.optBoolean("selected") ? ColorUtils.setAlphaComponent(accent, 24) : Color.TRANSPARENT,
                dp(6)
            ));
            JSONObject itemImage = item.optJSONObject("image");
            if (itemImage != null) {
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(24), dp(24));
                imageParams.setMarginEnd(dp(8));
                row.addView(image(itemImage, true), imageParams);
            } else if (!item.optString("icon").isEmpty()) {
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(18), dp(24));
                iconParams.setMarginEnd(dp(8));
                row.addView(glyph(item.optString("icon"), 17, text), iconParams);
            }
            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(LinearLayout.VERTICAL);
            TextView label = text(item.optString("label"), 16, text, false);
            labels.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            String accessoryLabel = item.optString("accessoryLabel");
            // A subtitle line is shown only when no accessory label exists; bind's content
            // description uses the same precedence.
            if (accessoryLabel.isEmpty() && !item.optString("subtitle").isEmpty()) {
                labels.addView(
                    text(item.optString("subtitle"), 12, muted, false),
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                );
            }
            row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (!accessoryLabel.isEmpty()) {
                TextView value = text(accessoryLabel, 16, text, true);
                // Uses the bold face, the bold Persian style in RTL, so the value stands out from
                // the regular-weight label.
                value.setTypeface(rtl ? Typeface.create(persian, Typeface.BOLD) : bold);
                LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                valueParams.setMarginStart(dp(8));
                row.addView(value, valueParams);
            }
            if (!item.optString("badge").isEmpty()) {
                TextView badge = text(item.optString("badge"), 12, muted, false);
                badge.setPaddingRelative(dp(8), 0, dp(8), 0);
                row.addView(badge, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            }
            // The switch is drawn only: it is not clickable, not focusable and is hidden from
            // accessibility. The row itself carries the tap and reports the Switch role and the
            // checked state through bind.
            if ("toggle".equals(item.optString("kind"))) {
                SwitchCompat toggle = new SwitchCompat(activity);
                toggle.setChecked(item.optBoolean("checked"));
                toggle.setClickable(false);
                toggle.setFocusable(false);
                toggle.setEnabled(!item.optBoolean("disabled"));
                toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                toggle.setThumbTintList(ColorStateList.valueOf(text));
                toggle.setTrackTintList(new ColorStateList(
                    new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                    new int[] {accent, border}
                ));
                row.addView(toggle, new LinearLayout.LayoutParams(dp(48), dp(34)));
            } else if (!item.optString("accessoryIcon").isEmpty()) {
                TextView accessory = glyph(item.optString("accessoryIcon"), 12, text);
                String accessoryIcon = item.optString("accessoryIcon");
                // In RTL, these two accessory glyphs are mirrored horizontally unless the model
                // declares iconDirection "resolved".
                if (rtl
                    && !"resolved".equals(state.optString("iconDirection"))
                    && ("\uE909".equals(accessoryIcon) || "\uE90A".equals(accessoryIcon))) {
                    accessory.setScaleX(-1);
                }
                LinearLayout.LayoutParams accessoryParams = new LinearLayout.LayoutParams(dp(15), dp(24));
                accessoryParams.setMarginStart(dp(8));
                row.addView(accessory, accessoryParams);
            }
            bind(row, item, true);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            // optJSONObject returns null past the end. Rows get a 9dp gap below them, except
            // before a subrow and after the last row when no error follows: rows A, subrow B, C
            // give A 0dp, B 9dp, C 0dp.
            JSONObject next = items.optJSONObject(index + 1);
            boolean joinNext = next != null && "subrow".equals(next.optString("kind"));
            rowParams.bottomMargin =
                dp(!joinNext && (next != null || !model.optString("error").isEmpty()) ? 9 : 0);
            list.addView(row, rowParams);
        }
        if (!model.optString("error").isEmpty()) {
            TextView error = text(model.optString("error"), 14, errorColor, false);
            error.setPadding(dp(16), 0, dp(16), 0);
            error.setGravity(Gravity.CENTER);
            error.setLineSpacing(0, 1.4f);
            // Polite live region so an error that appears in a re-render is announced.
            error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            list.addView(error, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    /**
     * Makes a view act for one model item. The enable decision, the session and the revision are
     * captured now, at render time: header and footer controls are not enabled while a menu is
     * open, and disabled items are never enabled.
     */
    private void bind(View target, JSONObject item, boolean inMenu) {
        final String actionId = item.optString("id");
        final String boundSession = sessionId;
        final long boundRevision = revision;
        final boolean disabled = item.optBoolean("disabled");
        final boolean toggle = "toggle".equals(item.optString("kind"));
        if (!disabled && (inMenu || state.optJSONObject("menu") == null)) {
            enabledActions.add(actionId);
        }
        // The tag carries the action id; it sits alongside the separate "native-image:" tags that
        // paintImages looks for on ImageViews.
        target.setTag("native-action:" + actionId);
        // The description is accessibilityLabel, or else label, plus the accessory label or else
        // the subtitle: label "Sound" with accessoryLabel "On" reads "Sound, On".
        target.setContentDescription(
            item.optString("accessibilityLabel", item.optString("label"))
                + (item.optString("accessoryLabel").isEmpty()
                    ? (item.optString("subtitle").isEmpty() ? "" : ", " + item.optString("subtitle"))
                    : ", " + item.optString("accessoryLabel"))
        );
        target.setEnabled(!disabled);
        // Disabled controls fade to 0.6 in the menu and 0.45 in the header or footer.
        target.setAlpha(disabled ? (inMenu ? 0.6f : 0.45f) : 1);
        target.setSelected(item.optBoolean("selected"));
        target.setFocusable(!disabled);
        target.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityDelegate(target, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                View host,
                AccessibilityNodeInfoCompat info
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reports a Switch or Button role and a stable view id with non-alphanumeric
                // characters replaced, so "open-menu" becomes native_action_open_menu.
                info.setClassName(toggle ? "android.widget.Switch" : "android.widget.Button");
                info.setViewIdResourceName(
                    "com.lanrovo.mobile:id/native_action_" + actionId.replaceAll("[^a-zA-Z0-9_]", "_")
                );
                info.setSelected(item.optBoolean("selected"));
                if (toggle) {
                    info.setCheckable(true);
                    info.setChecked(item.optBoolean("checked"));
                }
                // Items that carry "expanded" expose it as a node extra and offer the matching
                // expand or collapse action.
                if (item.has("expanded")) {
                    info.getExtras().putBoolean("expanded", item.optBoolean("expanded"));
                    info.addAction(item.optBoolean("expanded")
                        ? AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_COLLAPSE
                        : AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_EXPAND);
                }
            }

            @Override
            public boolean performAccessibilityAction(
                View host,
                int action,
                Bundle args
            ) {
                // Expand and collapse are turned into a click, so the item's own action performs
                // the toggle; other actions use the default handling.
                if (!disabled && item.has("expanded")
                    && (action == AccessibilityNodeInfo.ACTION_EXPAND
                        || action == AccessibilityNodeInfo.ACTION_COLLAPSE)) {
                    return host.performClick();
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
        // Direct children are hidden from accessibility so the control is announced once, with the
        // composed description set above.
        if (target instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) target;
            for (int index = 0; index < group.getChildCount(); index++) {
                group.getChildAt(index).setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                );
            }
        }
        // Clicks from an outdated render are ignored.
        target.setOnClickListener(v -> {
            // A view from revision 3 stays silent after revision 4 is applied, because its
            // captured revision no longer matches; even a current view fires only if its id is
            // enabled.
            if (boundSession.equals(sessionId)
                && boundRevision == revision
                && enabledActions.contains(actionId)) {
                listener.onAction(boundSession, boundRevision, actionId);
            }
        });
    }

    /**
     * Text size is in sp so it follows the user's font scale. RTL uses the Persian face, normal or
     * bold, and LTR uses the regular or semibold face. First-strong direction lets mixed-script
     * strings lay out by their own content.
     */
    private TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(rtl ? Typeface.create(persian, strong ? Typeface.BOLD : Typeface.NORMAL)
            : (strong ? semibold : regular));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    /**
     * Icon glyphs are sized in dip, so they keep their size when the user enlarges text, and they
     * are hidden from accessibility because the bound parent carries the description.
     */
    private TextView glyph(String value, int sp, int color) {
        TextView view = text(value, sp, color, false);
        view.setTypeface(icons);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        view.setGravity(Gravity.CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * The ripple uses the theme text color at alpha 28, and the white rounded mask confines it to
     * the same corner radius as the background.
     */
    private RippleDrawable ripple(int background, int radius) {
        GradientDrawable content = new GradientDrawable();
        content.setColor(background);
        content.setCornerRadius(radius);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(radius);
        return new RippleDrawable(
            ColorStateList.valueOf(ColorUtils.setAlphaComponent(text, 28)),
            content,
            mask
        );
    }

    /**
     * Returns the view at once and fills it later. A disallowed URL gets no tag and no request, so
     * it stays blank. A cache hit is painted immediately. A URL already loading only receives the
     * tag, so the running download paints this view too.
     */
    private ImageView image(JSONObject model, boolean circular) {
        ImageView view = new ImageView(activity);
        view.setScaleType(circular ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription(model.optString("alt"));
        if (circular) {
            GradientDrawable clip = new GradientDrawable();
            clip.setShape(GradientDrawable.OVAL);
            clip.setColor(Color.TRANSPARENT);
            view.setBackground(clip);
            // The oval background acts only as an outline; clipping to it makes the image
            // circular.
            view.setClipToOutline(true);
        }
        String source = model.optString("url");
        Uri uri = Uri.parse(source);
        if (!allowedImage.test(uri)) return view;
        view.setTag("native-image:" + source);
        Bitmap cached = imageCache.get(source);
        if (cached != null) {
            view.setImageBitmap(cached);
            return view;
        }
        if (!loadingImages.add(source)) return view;
        int document = imageDocument;
        // Cookies are read here on the UI thread and passed along, so the request carries the
        // WebView's cookies for that URL.
        String cookie = CookieManager.getInstance().getCookie(source);
        try {
            images.execute(() -> {
                // Skips the network entirely if reset has run since the task was queued.
                Bitmap bitmap = document == imageDocument ? downloadImage(uri, cookie) : null;
                activity.runOnUiThread(() -> {
                    // Drops the result if a reset happened during the download, leaving
                    // loadingImages and the cache to the new generation.
                    if (document != imageDocument) return;
                    loadingImages.remove(source);
                    if (bitmap != null && allowedImage.test(uri)) {
                        imageCache.put(source, bitmap);
                        // Searches the whole shell for every ImageView tagged with this URL, which
                        // includes views created by later renders while the request was running.
                        paintImages(root, "native-image:" + source, bitmap);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            loadingImages.remove(source);
        }
        return view;
    }

    /**
     * Depth-first walk; a matching ImageView is painted and not descended into further.
     */
    private void paintImages(View root, String tag, Bitmap bitmap) {
        if (root instanceof ImageView && tag.equals(root.getTag())) {
            ((ImageView) root).setImageBitmap(bitmap);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                paintImages(group.getChildAt(index), tag, bitmap);
            }
        }
    }

    /**
     * Returns null for any failure: non-200 responses, including redirects since these are not
     * followed, timeouts after 10 s, bodies over 2 MiB, undecodable data and any exception.
     */
    private Bitmap downloadImage(Uri uri, String cookie) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URI(uri.toString()).toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setInstanceFollowRedirects(false);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // A declared length over 2 MiB is refused up front; an unknown length of -1 passes
            // here and is capped while reading instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                || connection.getContentLengthLong() > 2_097_152) {
                return null;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // Stops as soon as the next chunk would pass 2,097,152 bytes, so no more than
                    // 2 MiB is ever buffered.
                    if (stream.size() + count > 2_097_152) return null;
                    stream.write(chunk, 0, count);
                }
            }
            byte[] data = stream.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first decode reads only the dimensions; zero or negative sizes mean the data is
            // not an image.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            bounds.inSampleSize = 1;
            // The sample size doubles until both sides fit in 512px: 2000x1200 gives 1000x600 at 2
            // and 500x300 at 4, so 4 is used.
            while (bounds.outWidth / bounds.inSampleSize > 512
                || bounds.outHeight / bounds.inSampleSize > 512) {
                bounds.inSampleSize *= 2;
            }
            bounds.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Validates the whole model before apply touches any state. Missing required keys make
     * getJSONObject or getString throw, and bad colors make color() throw; the catch turns any of
     * these into false.
     */
    private boolean validModel(JSONObject model) {
        try {
            // Caps the serialized model at 128,000 characters before any field is inspected.
            if (model == null || model.toString().length() > 128_000) return false;
            // The revision must be a JSON number that is a non-negative integer no larger than
            // 2^53 - 1: 3.5 fails because optLong gives 3, and -1 fails. The direction must be
            // "ltr" or "rtl", and iconDirection, when present, only "resolved".
            if (model.optInt("version") != 1
                || !shortText(model, "sessionId", 128, true)
                || !(model.opt("revision") instanceof Number)
                || model.optDouble("revision") < 0
                || model.optDouble("revision") != model.optLong("revision")
                || model.optLong("revision") > 9_007_199_254_740_991L
                || (!"ltr".equals(model.optString("direction"))
                    && !"rtl".equals(model.optString("direction")))
                || (!model.isNull("iconDirection")
                    && !"resolved".equals(model.optString("iconDirection")))) return false;
            JSONObject theme = model.getJSONObject("theme");
            // All six base colors must be present and parse; menuControl and error may be absent
            // or null.
            for (String key : new String[] {
                "background", "surface", "text", "muted", "accent", "border"
            }) color(theme.getString(key));
            for (String key : new String[] {"menuControl", "error"}) {
                if (!theme.isNull(key)) color(theme.getString(key));
            }
            // Each section may be absent or null, but a present one must be an object.
            for (String key : new String[] {"header", "footer", "menu"}) {
                if (!model.isNull(key) && !(model.opt(key) instanceof JSONObject)) return false;
            }
            JSONObject head = model.optJSONObject("header");
            JSONObject foot = model.optJSONObject("footer");
            JSONObject menuModel = model.optJSONObject("menu");
            // A header needs leading and trailing arrays of at most four controls each, since
            // validControls rejects a null array.
            if (head != null && (!shortText(head, "title", 500, false)
                || !validControls(head.optJSONArray("leading"), 4)
                || !validControls(head.optJSONArray("trailing"), 4)
                || !validMedia(head.optJSONObject("logo")))) return false;
            if (head != null) {
                if (!shortText(head, "eyebrow", 500, false)
                    || !shortText(head, "subtitle", 500, false)) return false;
                JSONObject status = head.optJSONObject("status");
                if (status != null) {
                    if (!shortText(status, "label", 500, true)) return false;
                    color(status.getString("color"));
                }
                JSONArray statistics = head.optJSONArray("statistics");
                if (statistics != null) {
                    if (statistics.length() > 4) return false;
                    for (int index = 0; index < statistics.length(); index++) {
                        JSONObject statistic = statistics.getJSONObject(index);
                        if (!shortText(statistic, "label", 500, true)
                            || !shortText(statistic, "value", 500, true)
                            || !shortText(statistic, "icon", 8, false)
                            || !validMedia(statistic.optJSONObject("image"))) return false;
                    }
                }
            }
            // A games footer allows 80 items and any other footer 8; the items array itself is
            // required.
            if (foot != null && (!shortText(foot, "label", 500, false)
                || !validControls(
                    foot.optJSONArray("items"),
                    "games".equals(foot.optString("kind")) ? 80 : 8
                ))) return false;
            // A menu requires close id, close label and close icon, and allows at most 80 items
            // plus an error of up to 2,000 characters.
            if (menuModel != null && (!shortText(menuModel, "title", 500, false)
                || !shortText(menuModel, "closeActionId", 160, true)
                || !shortText(menuModel, "closeLabel", 500, true)
                || !shortText(menuModel, "closeIcon", 8, true)
                || !shortText(menuModel, "error", 2_000, false)
                || !validControls(menuModel.optJSONArray("items"), 80))) return false;
            // closeSide may be absent, null, "left" or "right".
            if (menuModel != null && !menuModel.isNull("closeSide")
                && !"left".equals(menuModel.optString("closeSide"))
                && !"right".equals(menuModel.optString("closeSide"))) return false;
            // backActionId is optional but, when present, must be a string of up to 160
            // characters.
            return shortText(model, "backActionId", 160, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A null array is invalid, so every section that reaches here must provide its list. Each item
     * needs a non-empty id and label; a bad indicatorColor throws from color(), which validModel's
     * catch turns into false.
     */
    private boolean validControls(JSONArray items, int max) {
        if (items == null || items.length() > max) return false;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null
                || !shortText(item, "id", 160, true)
                || !shortText(item, "label", 500, true)
                || !shortText(item, "icon", 8, false)
                || !shortText(item, "accessoryIcon", 8, false)
                || !shortText(item, "accessibilityLabel", 2_000, false)
                || !shortText(item, "subtitle", 1_000, false)
                || !shortText(item, "badge", 100, false)
                || !shortText(item, "accessoryLabel", 500, false)
                || !validMedia(item.optJSONObject("image"))
                || !validMedia(item.optJSONObject("overlayImage"))) return false;
            if (!item.optString("indicatorColor").isEmpty()) {
                color(item.optString("indicatorColor"));
            }
        }
        return true;
    }

    private boolean validMedia(JSONObject media) {
        return media == null
            || (shortText(media, "url", 4_096, true) && shortText(media, "alt", 500, false));
    }

    /**
     * An absent or JSON-null value passes only when optional. Otherwise it must be an actual
     * String within max characters and non-empty if required: {"id": 5} fails because a number is
     * not a String.
     */
    private boolean shortText(
        JSONObject object,
        String key,
        int max,
        boolean required
    ) {
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) return !required;
        return value instanceof String
            && ((String) value).length() <= max
            && (!required || !((String) value).isEmpty());
    }

    // Accepts #rgb, #rrggbb, #rrggbbaa and rgb()/rgba() values.
    private int color(String value) {
        // Throws IllegalArgumentException, or NumberFormatException (a subclass) from parseDouble,
        // for anything it cannot parse; validModel relies on that throw as its color check.
        if (value == null || value.length() > 80) {
            throw new IllegalArgumentException();
        }
        String color = value.trim();
        if (color.startsWith("rgb(") || color.startsWith("rgba(")) {
            // Takes the text between the parentheses, dropping the final character, and splits on
            // commas, slashes or whitespace: "rgb(255 0 0 / 50%)" gives 255, 0, 0 and 50%.
            String body = color.substring(color.indexOf('(') + 1, color.length() - 1).trim();
            String[] parts = body.split("\\s*[,/]\\s*|\\s+");
            if (parts.length != 3 && parts.length != 4) {
                throw new IllegalArgumentException();
            }
            int[] channels = new int[] {0, 0, 0, 255};
            for (int index = 0; index < parts.length; index++) {
                boolean percent = parts[index].endsWith("%");
                double parsed = Double.parseDouble(parts[index].replace("%", ""));
                double multiplier = index == 3 ? 255 : 1;
                // Color channels are 0-255 numbers or percentages times 2.55, and alpha is a 0-1
                // fraction times 255 or a percentage. So rgba(255, 128, 0, 0.5) gets alpha
                // round(127.5) = 128.
                double scaled = percent ? parsed * 2.55 : parsed * multiplier;
                // The 255.001 ceiling absorbs floating-point error, such as 100% times 2.55
                // landing just above 255.
                if (!Double.isFinite(scaled) || scaled < 0 || scaled > 255.001) {
                    throw new IllegalArgumentException();
                }
                channels[index] = (int) Math.round(scaled);
            }
            return Color.argb(channels[3], channels[0], channels[1], channels[2]);
        }
        // Moves the trailing alpha byte to the front for Android's ARGB int: "#11223380" becomes
        // 0x80112233. It is parsed as a long and cast so the alpha bit becomes the sign bit.
        if (color.matches("#[0-9a-fA-F]{8}")) {
            return (int) Long.parseLong(
                color.substring(7, 9) + color.substring(1, 7),
                16
            );
        }
        // The short form doubles each digit, so "#abc" becomes "#aabbcc" before the six-digit
        // check.
        if (color.matches("#[0-9a-fA-F]{3}")) {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2)
                + color.charAt(3) + color.charAt(3);
        }
        if (!color.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException();
        }
        return Color.parseColor(color);
    }

    /**
     * On API 26 and later, asks ValueAnimator directly. Earlier versions read the global animator
     * duration scale, defaulting to 1, where zero means animations are off.
     */
    private boolean animationsEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? ValueAnimator.areAnimatorsEnabled()
            : Settings.Global.getFloat(
                activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1
            ) > 0;
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, 60dp is 165px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

}
