/*
 * Checks IncomingAppLink.parse and validDestination directly, without starting an activity.
 */
package com.lanrovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IncomingAppLinkTest {
    /**
     * Reduces a parse result to environment and path joined by a space, or null when the link is
     * refused, so each case is one comparison.
     */
    static String accepted(String url) {
        IncomingAppLink link = IncomingAppLink.parse(url);
        return link == null ? null : link.environment + " " + link.path;
    }

    @Test public void playerLinksKeepTheirPathQueryAndFragment() {
        // The default port 443 is accepted and dropped, while the query and fragment are kept.
        assertEquals("dev /wallet?tab=1#top", accepted("https://dev.mobile-app.example:443/wallet?tab=1#top"));
        // The host is matched without regard to case.
        assertEquals("stage /clubs/abc_1/exchange", accepted("https://STAGE.mobile-app.example/clubs/abc_1/exchange"));
        assertEquals("stage /players/p1", accepted("https://stage.mobile-app.example/players/p1"));
    }

    @Test public void backendPreviewLinksAreRewrittenAndOtherBackendPathsRefused() {
        // Backend invitation links become /join paths without their final segment.
        assertEquals("dev /join/abc/DRO-0123456789abcdef",
            accepted("https://dev-backend.mobile-app.example/club-invitation/abc/DRO-0123456789abcdef/0123456789abcdef"));
        String share = "abcdefghijklmnopqrstuvwxyz0123456789_-ABCDE";
        // A 43-character share id maps to /shared/matches. A short id is refused, and so are other
        // paths on the backend host.
        assertEquals("stage /shared/matches/" + share, accepted("https://stage-backend.mobile-app.example/match-share/" + share));
        assertNull(accepted("https://stage-backend.mobile-app.example/wallet"));
        assertNull(accepted("https://stage-backend.mobile-app.example/match-share/short"));
    }

    @Test public void unsafeOrForeignLinksAreRefused() {
        // Refused: user info, a non-default port, an unknown environment, a path that only begins
        // like a known prefix, an empty id, double-encoded dots, an encoded slash, an empty
        // segment, an encoded percent in the query, a backslash in the fragment, and null.
        for (String url : new String[] {
            "https://user@stage.mobile-app.example/wallet",
            "https://stage.mobile-app.example:8443/wallet",
            "https://prod.mobile-app.example/wallet",
            "https://stage.mobile-app.example/clubsX",
            "https://stage.mobile-app.example/players/",
            "https://stage.mobile-app.example/clubs/%252e%252e/wallet",
            "https://stage.mobile-app.example/clubs/a%2fb",
            "https://stage.mobile-app.example/clubs//a",
            "https://stage.mobile-app.example/wallet?x=%2500",
            "https://stage.mobile-app.example/wallet#a\\b",
            null,
        }) assertNull(url, accepted(url));
    }

    @Test public void aDestinationIsValidOnlyUnchangedForAKnownEnvironment() {
        // A site path is valid unchanged for dev. prod is not a known environment, and a backend
        // invitation path is not a valid destination as it stands.
        assertTrue(IncomingAppLink.validDestination("dev", "/inbox?tab=2"));
        assertFalse(IncomingAppLink.validDestination("prod", "/inbox"));
        assertFalse(IncomingAppLink.validDestination("stage", "/club-invitation/abc/DRO-0123456789abcdef/0123456789abcdef"));
    }
}
