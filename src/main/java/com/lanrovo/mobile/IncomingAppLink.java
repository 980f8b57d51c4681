/*
 * Checks an incoming https link and reduces it to an environment label and an in-app path,
 * returning null when any check fails. parse checks the scheme, port, host allow-list and raw
 * authority, then runs safePath and safeSuffix, which re-check the path, query and fragment after
 * each round of percent-decoding. Links on the two backend hosts must match one of two preview
 * patterns and are rewritten to /join/ or /shared/matches/ paths. Links on the other two hosts
 * must pass playerPath. validDestination reuses parse to confirm that an already-built path comes
 * back unchanged.
 */
package com.lanrovo.mobile;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IncomingAppLink {
    private static final Set<String> EXACT = new HashSet<>(Arrays.asList("/club-invitations/accept","/profile", "/data", "/leaderboard", "/inbox", "/friends", "/shop", "/inventory", "/wallet"));
    private static final Set<String> TREE = new HashSet<>(Arrays.asList("/clubs", "/lobby", "/settings", "/support"));
    private static final Set<String> PREFIX = new HashSet<>(Arrays.asList("/join/", "/unions/join/", "/players/", "/shared/matches/"));
    /**
     * Group 1 is the club identifier and group 2 the DRO- code. The final 16-hex segment must be
     * present but is dropped by the rewrite. CASE_INSENSITIVE also lets the literal words match in
     * any letter case.
     */
    private static final Pattern CLUB_PREVIEW = Pattern.compile("^/club-invitation/([A-Za-z0-9_-]{1,128})/(DRO-[a-fA-F0-9]{16})/[a-fA-F0-9]{16}$", Pattern.CASE_INSENSITIVE);
    /**
     * Exactly 43 letters, digits, '_' or '-', with nothing after them.
     */
    private static final Pattern MATCH_PREVIEW = Pattern.compile("^/match-share/([A-Za-z0-9_-]{43})$");
    /**
     * Control characters, space, DEL and backslash. The suffix variant below differs only in
     * allowing a space.
     */
    private static final Pattern UNSAFE_PATH_BYTES = Pattern.compile("[\\x00-\\x20\\x7f\\\\]");
    private static final Pattern UNSAFE_SUFFIX_BYTES = Pattern.compile("[\\x00-\\x1f\\x7f\\\\]");
    /**
     * Matches a '.' or '..' segment at the start, at the end or between slashes, as in /a/../b or
     * /a/.
     */
    private static final Pattern DOT_SEGMENT = Pattern.compile("(?:^|/)\\.{1,2}(?:/|$)");
    /**
     * An encoded '/' or '\' would only become a separator after decoding, so it is rejected at
     * every level.
     */
    private static final Pattern ESCAPED_SEPARATOR = Pattern.compile("%(?:2f|5c)", Pattern.CASE_INSENSITIVE);
    final String environment;
    final String path;
    private IncomingAppLink(String environment, String path) { this.environment = environment; this.path = path; }
    static IncomingAppLink parse(String value) {
        // This screens the raw string before URI parsing, so a space anywhere, even in the query,
        // rejects the link.
        if (value == null || value.length() > 8192 || UNSAFE_PATH_BYTES.matcher(value).find()) return null;
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            boolean backend = host.equals("stage-backend.mobile-app.example") || host.equals("dev-backend.mobile-app.example");
            if (!(backend || host.equals("stage.mobile-app.example") || host.equals("dev.mobile-app.example"))) return null;
            // Comparing the raw authority with the lowercased host rejects any form the parser
            // tolerates but normalises. For example, host:0443 parses to port 443 but fails this
            // equality.
            String rawAuthority = uri.getRawAuthority().toLowerCase(Locale.ROOT);
            if (!(rawAuthority.equals(host) || rawAuthority.equals(host + ":443"))) return null;
            String path = uri.getRawPath();
            // The path gets the strict check; query and fragment only get the byte check.
            if (!safePath(path) || !safeSuffix(uri.getRawQuery()) || !safeSuffix(uri.getRawFragment())) return null;
            // Backend preview links are rewritten to their in-app destinations
            if (backend) {
                Matcher club = CLUB_PREVIEW.matcher(path), match = MATCH_PREVIEW.matcher(path);
                // Example: /club-invitation/abc/DRO-0123456789abcdef/0123456789abcdef becomes
                // /join/abc/DRO-0123456789abcdef.
                if (club.matches()) path = "/join/" + club.group(1) + "/" + club.group(2);
                else if (match.matches()) path = "/shared/matches/" + match.group(1);
                else return null;
            } else if (!playerPath(path)) return null;
            // Query and fragment are reattached in their raw, still-encoded form after any
            // rewrite.
            if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
            if (uri.getRawFragment() != null) path += "#" + uri.getRawFragment();
            // The appended query and fragment can push the result past the 4096-character limit
            // that safePath applied to the path alone.
            if (path.length() > 4096) return null;
            // An allowed host starting with "dev" yields "dev"; every other allowed host yields
            // "stage".
            return new IncomingAppLink(host.startsWith("dev") ? "dev" : "stage", path);
        } catch (Exception ignored) { return null; }
    }
    /**
     * The path is accepted only if parse returns it unchanged, so it must start with '/' and pass
     * every player-host check with its query and fragment intact.
     */
    static boolean validDestination(String environment, String path) {
        if (!"stage".equals(environment) && !"dev".equals(environment)) return false;
        IncomingAppLink parsed = parse("https://" + environment + ".mobile-app.example" + path);
        return parsed != null && parsed.path.equals(path);
    }
    /**
     * Example: /clubs/42 passes through TREE. /join/ alone fails because a PREFIX entry needs
     * characters after it. /profile/x fails because EXACT allows no extension.
     */
    private static boolean playerPath(String path) {
        if (EXACT.contains(path) || TREE.contains(path)) return true;
        for (String root : TREE) if (path.startsWith(root + "/")) return true;
        for (String prefix : PREFIX) if (path.startsWith(prefix) && path.length() > prefix.length()) return true;
        return false;
    }
    // Percent-decodes one level, keeping stray '%' and '+' literal
    private static String decode(String value) {
        try {
            // Without these replacements, URLDecoder would throw on a malformed escape and would
            // turn '+' into a space.
            return URLDecoder.decode(value.replaceAll("%(?![a-fA-F0-9]{2})", "%25").replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
    // Checks the path at each decoding level, up to five levels deep
    private static boolean safePath(String path) {
        if (path == null || !path.startsWith("/") || path.length() > 4096) return false;
        String current = path;
        // A path that still changes after five decodings is refused. For example, /%2561 decodes
        // to /%61, then to /a, and returns true on the third pass when nothing changes.
        for (int i = 0; i < 5; i++) {
            if (current.contains("//") || UNSAFE_PATH_BYTES.matcher(current).find() || DOT_SEGMENT.matcher(current).find()
                || ESCAPED_SEPARATOR.matcher(current).find()) return false;
            String decoded = decode(current);
            if (decoded.equals(current)) return true;
            current = decoded;
        }
        return false;
    }
    private static boolean safeSuffix(String value) {
        if (value == null) return true;
        String current = value;
        for (int i = 0; i < 5; i++) {
            if (UNSAFE_SUFFIX_BYTES.matcher(current).find()) return false;
            // Without a '%', decoding cannot change the value, so it is accepted early. Unlike the
            // path, a suffix may contain '//' or dot segments.
            if (!current.contains("%")) return true;
            String decoded = decode(current);
            if (decoded.equals(current)) return true;
            current = decoded;
        }
        return false;
    }
}
