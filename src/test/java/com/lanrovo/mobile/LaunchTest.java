package com.lanrovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;

public class LaunchTest extends HostTest {
    @Test public void launchWrapsTheWebViewInTheShellAndLoadsTheAuthScreen() {
        start(null);
        // The shell is the WebView's grandparent, so adding or removing a wrapper layer in the
        // layout breaks this lookup.
        View shell = (View) web.getParent().getParent();
        assertEquals(R.id.native_navigation_shell, shell.getId());
        assertTrue(activity.getBridge().getPlugin("MobileHost").getInstance() instanceof MobileHostPlugin);
        assertTrue(activity.getBridge().getPlugin("Preferences").getInstance() instanceof MobilePreferencesPlugin);
        assertEquals(0xff0d0d0d, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
    }
}
