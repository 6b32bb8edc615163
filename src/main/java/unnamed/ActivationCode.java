package unnamed;

import java.net.URLDecoder;

import org.jm01.euicc.LpacHttp;

public final class ActivationCode {
    public final String serverAddress;
    public final String matchingId;
    public final String hostname;
    public final boolean confirmationRequired;

    public ActivationCode(final String serverAddress, final String matchingId,
                          final String hostname, final boolean confirmationRequired) {
        this.serverAddress = serverAddress;
        this.matchingId = matchingId;
        this.hostname = hostname;
        this.confirmationRequired = confirmationRequired;
    }

    public static ActivationCode parse(final String raw) {
        if (raw != null && raw.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Invalid activation code");
        }

        String clipboardLinkFallback = raw == null ? "" : raw;
        clipboardLinkFallback = clipboardLinkFallback
                .replace("\uFEFF", "")
                .replace("\u200B", "")
                .replace("\u200C", "")
                .replace("\u200D", "")
                .replace("\u2060", "")
                .replace('\uFF04', '$')
                .replace('\uFF1A', ':')
                .trim();
        if (clipboardLinkFallback.length() > 4096) {
            throw new IllegalArgumentException("Invalid activation code");
        }

        int start = 0;
        int end = clipboardLinkFallback.length();
        while (start < end && "\"'`<>".indexOf(clipboardLinkFallback.charAt(start)) >= 0) {
            ++start;
        }
        while (end > start && "\"'`<>".indexOf(clipboardLinkFallback.charAt(end - 1)) >= 0) {
            --end;
        }
        clipboardLinkFallback = clipboardLinkFallback.substring(start, end).trim();

        if (clipboardLinkFallback.regionMatches(true, 0, "LPA:1$", 0, 6)) {
            // Direct activation-code link.
        } else if (clipboardLinkFallback.regionMatches(true, 0, "LPA://1$", 0, 8)) {
            clipboardLinkFallback = "LPA:" + clipboardLinkFallback.substring(6);
        } else if (clipboardLinkFallback.startsWith("1$") && clipboardLinkFallback.indexOf('$', 2) >= 0) {
            clipboardLinkFallback = "LPA:" + clipboardLinkFallback;
        } else {
            final String afterScheme;
            if (clipboardLinkFallback.regionMatches(true, 0, "https://", 0, 8)) {
                afterScheme = clipboardLinkFallback.substring(8);
            } else if (clipboardLinkFallback.regionMatches(true, 0, "http://", 0, 7)) {
                afterScheme = clipboardLinkFallback.substring(7);
            } else {
                afterScheme = clipboardLinkFallback;
            }

            if (afterScheme.regionMatches(true, 0, "qr.esim.cyou/", 0, 13)) {
                clipboardLinkFallback = urlDecode(afterScheme.substring(13));
                if (!clipboardLinkFallback.regionMatches(true, 0, "LPA:", 0, 4)) {
                    clipboardLinkFallback = "LPA:" + clipboardLinkFallback;
                }
            } else {
                final String embedded = extractLpaCode(clipboardLinkFallback);
                if (embedded != null) {
                    clipboardLinkFallback = embedded;
                } else {
                    final String once = urlDecode(clipboardLinkFallback);
                    if (!once.equals(clipboardLinkFallback)) {
                        final String embeddedInOnce = extractLpaCode(once);
                        if (embeddedInOnce != null) {
                            clipboardLinkFallback = embeddedInOnce;
                        } else {
                            final String twice = urlDecode(once);
                            if (!twice.equals(once)) {
                                final String embeddedInTwice = extractLpaCode(twice);
                                if (embeddedInTwice != null) {
                                    clipboardLinkFallback = embeddedInTwice;
                                }
                            }
                        }
                    }
                }
            }
        }

        clipboardLinkFallback = clipboardLinkFallback
                .replace("\r", "")
                .replace("\n", "");
        final int fragment = clipboardLinkFallback.indexOf('#');
        if (fragment >= 0) {
            clipboardLinkFallback = clipboardLinkFallback.substring(0, fragment);
        }
        if (clipboardLinkFallback.regionMatches(true, 0, "LPA://", 0, 6)) {
            clipboardLinkFallback = clipboardLinkFallback.substring(6);
        } else if (clipboardLinkFallback.regionMatches(true, 0, "LPA:", 0, 4)) {
            clipboardLinkFallback = clipboardLinkFallback.substring(4);
        }

        final String[] allParts = clipboardLinkFallback.split("\\$", -1);
        int partsEnd = allParts.length;
        while (partsEnd > 3 && allParts[partsEnd - 1].trim().isEmpty()) {
            --partsEnd;
        }
        if (partsEnd < 2 || partsEnd > 5 || !"1".equals(allParts[0].trim())) {
            throw new IllegalArgumentException(
                    "Activation code must be LPA:1$server$matching ID");
        }

        String server0 = allParts[1].trim();
        if (server0.regionMatches(true, 0, "https://", 0, 8)) {
            server0 = server0.substring(8);
        } else if (server0.regionMatches(true, 0, "http://", 0, 7)) {
            server0 = server0.substring(7);
        }
        while (server0.endsWith("/")) {
            server0 = server0.substring(0, server0.length() - 1);
        }

        final String matching = partsEnd >= 3 ? allParts[2].trim() : "";
        if (server0.isEmpty() || server0.contains("://") || server0.contains("/")
                || server0.contains(" ") || server0.contains("\t")) {
            throw new IllegalArgumentException("Invalid server address in activation code");
        }
        boolean bareMatchingId = true;
        if (matching.length() <= 1024) {
            for (int i = 0; i < matching.length(); i++) {
                final char c = matching.charAt(i);
                if (c <= 32 || c == 127) {
                    bareMatchingId = false;
                    break;
                }
            }
        } else {
            bareMatchingId = false;
        }
        if (!bareMatchingId) {
            throw new IllegalArgumentException(
                    "Matching ID contains invalid whitespace or control characters");
        }

        boolean carrierConfirmation = false;
        if (partsEnd > 4 && "1".equals(allParts[4].trim())) {
            carrierConfirmation = true;
        }

        final String host = LpacHttp.hostOf(server0);
        if (host.isEmpty() || !host.matches("[a-z0-9.-]+")) {
            throw new IllegalArgumentException("Invalid server hostname in activation code");
        }

        return new ActivationCode(server0, matching, host, carrierConfirmation);
    }

    public static String extractLpaCode(String raw) {
        boolean bare = false;
        for (int i = 0; i + 6 <= raw.length(); i++) {
            if (raw.regionMatches(true, i, "LPA:1$", 0, 6)) {
                raw = extractToken(i, raw);
                bare = true;
                break;
            }
        }
        if (bare) {
            return raw;
        }

        for (int i = 0; i + 3 <= raw.length(); i++) {
            if (raw.regionMatches(false, i, "=1$", 0, 3)) {
                return "LPA:" + extractToken(i + 1, raw);
            }
        }
        return null;
    }

    public static String extractToken(final int start, final String raw) {
        int end = start;
        while (end < raw.length()) {
            final char ch = raw.charAt(end);
            if (ch <= 32 || ch == '&' || ch == '"' || ch == '\''
                    || ch == '<' || ch == '>') {
                break;
            }
            end++;
        }
        return raw.substring(start, end);
    }

    public static String urlDecode(String value) {
        try {
            value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (final Throwable ignored) {}
        return value;
    }
}
