/*
 * Parses AT command responses for logical channels. parseChannel accepts a response with exactly
 * one +CCHO line whose value is a bare decimal from 1 to 19, and returns that value. For example,
 * "+CCHO: 3\r\nOK" yields 3, while two +CCHO lines, "+CCHO: x" or "+CCHO: 0" each throw
 * IllegalStateException.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AtResponseParser {
    public static final Pattern channelOpenPattern = Pattern.compile("(?m)^\\+CCHO:[ \\t]*(\\d+)[ \\t]*\\r?$");
    /**
     * Captures the channel and the hex payload, which lands in group 2 when quoted or group 3 when
     * bare; (?m) makes ^ and $ match per line.
     */
    public static final Pattern logicalChannelPattern = Pattern.compile("(?m)^\\+CGLA:[ \\t]*(\\d+)[ \\t]*,[ \\t]*(?:\"([0-9A-Fa-f]+)\"|([0-9A-Fa-f]+))[ \\t]*\\r?$");
    public static final Pattern cchoPrefixPattern = Pattern.compile("(?m)^\\+CCHO:");
    public static final Pattern cglaPrefixPattern = Pattern.compile("(?m)^\\+CGLA:");

    public static int parseChannel(String response) {
        Matcher prefixMatcher = cchoPrefixPattern.matcher(response);
        // Exactly one line may start with +CCHO: none fails the first find, and a second one
        // passes the second find.
        if (!prefixMatcher.find() || prefixMatcher.find()) {
            throw new IllegalStateException("AT response is not unique; ownership cannot be confirmed");
        }

        Matcher matcher = channelOpenPattern.matcher(response);
        if (!matcher.find()) {
            throw new IllegalStateException("Malformed CCHO response");
        }

        int channelId = Integer.parseInt(matcher.group(1));
        boolean hasMultipleMatches = matcher.find();
        if (!hasMultipleMatches && channelId >= 1 && channelId <= 19) {
            return channelId;
        }
        throw new IllegalStateException("CCHO channel is ambiguous or out of range");
    }
}
