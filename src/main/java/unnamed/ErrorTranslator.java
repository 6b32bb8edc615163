/*
 * Turns raw error text from card readers, Bluetooth links, OMAPI, CCID and LPA downloads into
 * localized messages looked up through LocaleStrings. translateMessage holds an ordered chain of
 * substring checks, and the first check that matches decides the result, so an earlier, narrower
 * check wins over a later, broader one. The translate* entry points wrap that chain and choose
 * what to return when nothing matches. The extract and shorten helpers pull a short detail out of
 * the raw text, such as a parenthesized stage, a status word or the text after a colon, to fill
 * format placeholders.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps raw reader, BLE, OMAPI, CCID and LPA error messages to localized text.
 */
public abstract class ErrorTranslator {

    /**
     * Tries the cause's message first, then the throwable's own message. If neither maps to known
     * text, it returns the raw message, or the exception's simple class name when that message is
     * null or blank. A null strings skips translation entirely. A null throwable gives "".
     */
    public static String translateException(LocaleStrings strings, Throwable throwable) {
        if (throwable == null) return "";
        String raw = throwable.getMessage();
        Throwable cause = throwable.getCause();
        if (strings != null) {
            if (cause != null && cause.getMessage() != null) {
                String mapped = translateMessage(strings, cause.getMessage());
                if (mapped != null) {
                    return mapped;
                }
            }
            if (raw != null) {
                String mapped = translateMessage(strings, raw);
                if (mapped != null) {
                    return mapped;
                }
            }
        }
        return raw != null && !raw.trim().isEmpty() ? raw : throwable.getClass().getSimpleName();
    }

    /**
     * Never returns null: an unknown message comes back unchanged, a null message becomes "", and
     * blank input is returned as given without trimming.
     */
    public static String translateIfKnown(LocaleStrings strings, String raw) {
        if (raw == null || strings == null || raw.trim().isEmpty()) {
            return raw != null ? raw : "";
        }
        String mapped = translateMessage(strings, raw);
        return mapped != null ? mapped : raw;
    }

    /**
     * Returns a localized message for a recognised error, the empty string for blank input,
     * or {@code null} if the input is not a known error pattern.
     */
    public static String translateMessage(LocaleStrings strings, String raw) {
        // Trimming first means surrounding whitespace never affects the prefix check used further
        // down for ES9+ messages.
        String text = raw.trim();
        if (text.isEmpty()) {
            return text;
        }
        // Lowercasing with Locale.ROOT keeps the English checks case-insensitive whatever the
        // device locale is. The Chinese checks use the original text, so the Latin words inside
        // them must match their exact case.
        String lower = text.toLowerCase(Locale.ROOT);

        // Order matters here. For example, "SimLink timeout, received 0 packets" returns the
        // no-notifications text, because this check runs before the SimLink timeout check.
        if (Pattern.compile("(?<!\\d)0 (?:packets|包|封包)", Pattern.CASE_INSENSITIVE).matcher(text).find()) {
            return strings.text("err.ble.noNotifications");
        }
        if (lower.contains("no card detected")
                || lower.contains("no secure element present")
                || text.contains("未检测到卡")
                || text.contains("未偵測到卡片")) {
            return strings.text("err.ble.noCard");
        }
        // Matches either of the two Chinese phrases, or any message that mentions both "beesim"
        // and the status "6a88" in any letter case.
        if (text.contains("BeeSIM 读卡器拒绝 ES10")
                || text.contains("BeeSIM 读卡器在基础通道")
                || (lower.contains("beesim") && lower.contains("6a88"))) {
            return strings.text("err.beesim.sw6a88");
        }
        // This phrase is checked before the broader password-failure phrase on the next check, so
        // the more specific message keeps its own text.
        if (text.contains("9eSIM 读卡器密码错误")) {
            return strings.text("err.nineEsim.authWrong");
        }
        if (text.contains("9eSIM 读卡器密码验证失败") || lower.contains("reader password rejected")) {
            return strings.text("err.nineEsim.authAllFailed");
        }
        if (text.contains("9eSIM 切换 eUICC 模式后密码验证失败")) {
            return strings.text("err.nineEsim.postSwitchAuth");
        }
        // The second condition also catches any message that names both bf71 and 9esim, in any
        // order.
        if (lower.contains("9esim b0 bf71 auth failed") || (lower.contains("bf71") && lower.contains("9esim"))) {
            return strings.text("err.nineEsim.bf71Failed");
        }
        if (lower.contains("9esim authentication challenge timed out")) {
            return strings.text("err.nineEsim.authTimeout");
        }
        if (lower.contains("9esim management mode not accepted")) {
            // Fills the placeholder with the first parenthesized text. For example, "... not
            // accepted (0x02)" gives "0x02", and with no parentheses the literal "mode" is used.
            return strings.format("err.nineEsim.mgmtRejected", extractParenthesized(text, "mode"));
        }
        if (lower.contains("9esim apdu response timed out")) {
            return strings.text("err.nineEsim.apduTimeout");
        }
        if (lower.contains("9esim checksum mismatch")) {
            return strings.text("err.nineEsim.checksum");
        }
        if (lower.contains("9esim apdu transaction failed")) {
            return strings.text("err.nineEsim.txFailed");
        }
        if (text.contains("ESTKme BLE 连接失败")) {
            return strings.format("err.estk.connectFailed", shortenDetail(text));
        }
        if (text.contains("ESTKme RED 2 CCID 错误")) {
            // Takes the first "0x" followed by exactly two hex digits. For example, "... 0x6F ..."
            // gives "0x6F". If there is none, the shortened detail is used.
            Matcher codeMatcher = Pattern.compile("0x[0-9A-Fa-f]{2}").matcher(text);
            String code = codeMatcher.find() ? codeMatcher.group() : shortenDetail(text);
            return strings.format("err.estk.ccidError", code);
        }
        // The catch-all pairing of "estkme" with "timeout" comes after the connect and CCID
        // checks, so a connect failure that mentions a timeout is still reported as a connect
        // failure.
        if (text.contains("ESTKme RED 响应超时")
                || text.contains("ESTKme RED 2 响应超时")
                || text.contains("ESTKme BLE 写入超时")
                || (lower.contains("estkme") && lower.contains("timeout"))) {
            return strings.text("err.estk.timeout");
        }
        if (text.contains("SimLink BLE 连接失败")) {
            return strings.format("err.simlink.connectFailed", shortenDetail(text));
        }
        // "apdu channel not open" maps to the SimLink open failure even when SimLink is not
        // mentioned.
        if (text.contains("SimLink 打开通道") || lower.contains("apdu channel not open")) {
            return strings.format("err.simlink.openFailed", shortenDetail(text));
        }
        if (text.contains("SimLink JSON 响应超时")
                || text.contains("SimLink BLE 写入超时")
                || (lower.contains("simlink") && lower.contains("timeout"))) {
            return strings.text("err.simlink.timeout");
        }
        if (lower.contains("bluetooth transaction failed or uncertain")) {
            // The pattern has two alternatives, and only the one that matched has a non-null
            // group. For example, "... uncertain, received 3 frames" gives group 1 = "3". With no
            // match the count stays "0".
            Matcher countMatcher = receivedCountPattern.matcher(text);
            String count = "0";
            if (countMatcher.find()) {
                count = countMatcher.group(countMatcher.group(1) != null ? 1 : 2);
            }
            return strings.format("err.ble.txUncertain", count);
        }
        if (lower.contains("bluetooth connection not established")) {
            // Starts from the parenthesized text, or "BLE" if there is none. The text is swapped
            // for a localized step name on the first keyword that matches. For example, "(GATT
            // link lost)" becomes the connect step, and unrecognized text is passed through as it
            // is.
            String stage = extractParenthesized(text, "BLE");
            String stageLower = stage.toLowerCase(Locale.ROOT);
            if (stageLower.contains("connect") || stageLower.contains("gatt link")) {
                stage = strings.text("ble.step.connect");
            } else if (stageLower.contains("discover")) {
                stage = strings.text("ble.step.discovery");
            } else if (stageLower.contains("subscribe") || stageLower.contains("notification")) {
                stage = strings.text("ble.step.subscribe");
            } else if (stageLower.contains("handshake")) {
                stage = strings.text("ble.authChallenge");
            }
            return strings.format("err.ble.connectStage", stage);
        }
        // "is not connected" is broad and catches any remaining message with that phrase. That is
        // why it sits after the more specific Bluetooth checks.
        if (lower.contains("bluetooth card not connected")
                || lower.contains("reader is powered on and near")
                || lower.contains("is not connected")) {
            return strings.text("err.ble.notConnected");
        }
        if (lower.contains("reconnect incomplete") || lower.contains("reconnect failed")) {
            return strings.format("err.ble.reconnectFailed", shortenDetail(text));
        }
        if (lower.contains("9esim connection timeout")
                || lower.contains("9esim service discovery timeout")
                || lower.contains("9esim cccd")
                || lower.contains("9esim gatt")
                || lower.contains("9esim nordic uart")) {
            // The whole trimmed message becomes the stage detail, not just a parenthesized part.
            return strings.format("err.ble.connectStage", text);
        }
        // ARA-M restriction is tested before the generic OMAPI denial and availability checks.
        if (lower.contains("omapi access restricted by card ara-m")) {
            return strings.text("err.omapi.slotRestrictedHint");
        }
        if (lower.contains("no usable secure element found")) {
            return strings.text("err.omapi.noSecureElement");
        }
        if (lower.contains("grant usb permission")) {
            return strings.text("err.usb.grantPermission");
        }
        if (lower.contains("usb service unavailable")) {
            // Built by concatenation rather than a format key, so " (USB)" is never localized.
            return strings.text("common.unavailable") + " (USB)";
        }
        if (lower.contains("omapi access denied")
                || lower.contains("secure-element access rules")) {
            return strings.text("err.omapi.denied");
        }
        if (lower.contains("omapi apdu transmission failed")
                || lower.contains("omapi empty response")) {
            return strings.text("err.omapi.txFailed");
        }
        // "omapi service" is a loose match. Any OMAPI message not claimed by the checks above that
        // contains it falls here.
        if (lower.contains("omapi logical channel unavailable")
                || lower.contains("omapi channel unavailable")
                || lower.contains("omapi session unavailable")
                || lower.contains("omapi service")) {
            return strings.text("err.omapi.unavailable");
        }
        if (lower.contains("card identity changed")) {
            return strings.text("err.ccid.cardChanged");
        }
        if (lower.contains("active configuration changed")) {
            return strings.text("err.ccid.activeChanged");
        }
        if (lower.contains("target profile is not on the card")
                || lower.contains("target profile does not exist")) {
            return strings.text("err.ccid.profileMissing");
        }
        if (lower.contains("target configuration is already enabled")) {
            return strings.text("err.ccid.alreadyEnabled");
        }
        if (lower.contains("target configuration already disabled")) {
            return strings.text("err.ccid.alreadyDisabled");
        }
        if (lower.contains("target is an active profile; delete refused")) {
            return strings.text("err.ccid.deleteActiveRefused");
        }
        // Runs after the Bluetooth "connection not established" check, so only non-Bluetooth
        // channel failures get the CCID text. The fallback detail is the word "channel".
        if (lower.contains("channel not established")) {
            return strings.format("err.ccid.channelFailed", extractParenthesized(text, "channel"));
        }
        if (lower.contains("explicitly refused")) {
            return strings.format("err.ccid.cardRefused", extractParenthesized(text, "SW"));
        }
        if (lower.contains("no automatic retry; refresh the card")
                || lower.contains("the disable verification still sees")
                || lower.contains("readback did not confirm")) {
            return strings.text("err.ccid.verifyUncertain");
        }
        // Success notices are also mapped, so translateMessage handles readback confirmations as
        // well as errors.
        if (text.contains("已确认启用目标配置")
                || lower.contains("re-read confirmed the target profile is enabled")) {
            return strings.text("err.ccid.enableVerified");
        }
        if (lower.contains("re-read confirmed no profile is enabled")) {
            return strings.text("err.ccid.disableVerified");
        }
        if (lower.contains("re-read confirmed the target profile was deleted")) {
            return strings.text("err.ccid.deleteVerified");
        }
        if (lower.contains("profile nickname updated")) {
            return strings.text("err.ccid.nicknameUpdated");
        }
        if (lower.contains("cannot select isd-r")) {
            // Prefers a four-hex-digit status word. For example, "Cannot select ISD-R: 6a82" gives
            // "SW 6A82". If there is none, it uses the shortened text after the colon.
            return strings.format("err.ccid.selectIsdrFailed", extractSwCode(text, shortenDetail(text)));
        }
        if (lower.contains("ccid power-up failed")) {
            return strings.format("err.ccid.powerFailed", shortenDetail(text));
        }
        if (lower.contains("ccid timeout") || lower.contains("bulk in timeout")) {
            return strings.text("err.ccid.timeout");
        }
        // These dotted codes are matched as plain substrings of the original text, and the code
        // checks come before the keyword alternatives on each branch.
        if (text.contains("8.2.6")
                || lower.contains("matchingid")
                || lower.contains("matching id")) {
            return strings.text("err.lpa.matchingIdRefused");
        }
        if (text.contains("8.2.1")
                || lower.contains("order has expired")
                || lower.contains("order expired")) {
            return strings.text("err.lpa.orderExpired");
        }
        if (text.contains("8.8.1")
                || text.contains("8.8.2")
                || text.contains("8.8.3")
                || lower.contains("confirmation code")) {
            return strings.text("err.lpa.confirmationRefused");
        }
        if (text.contains("8.1.1")
                || text.contains("8.1.2")
                || text.contains("8.1.3")
                || lower.contains("ci public key")
                || lower.contains("certificate is invalid")
                || lower.contains("certificate has expired")) {
            return strings.text("err.lpa.certError");
        }
        if (lower.contains("insufficient_memory_for_profile")
                || lower.contains("insufficient memory")
                || lower.contains("sufficient space")) {
            return strings.text("err.lpa.insufficientSpace");
        }
        if (lower.contains("iccid_already_exists_on_euicc")
                || lower.contains("iccid already exists")
                || lower.contains("profile already exists")) {
            return strings.text("err.lpa.alreadyExists");
        }
        // "http 4" and "http 5" match any 4xx or 5xx mention once the earlier branches have
        // passed.
        if (lower.contains("es9+ connection failed")
                || lower.contains("es9+ http 200")
                || lower.contains("es9+ unexpected json")
                || lower.contains("sslexception")
                || lower.contains("sockettimeoutexception")
                || lower.contains("unknownhostexception")
                || lower.contains("connectexception")
                || lower.contains("http 4")
                || lower.contains("http 5")) {
            String detail;
            // The prefix is tested on the lowercased text but cut from the original by length. For
            // example, "ES9+ connection failed: timeout" gives "timeout", and an empty remainder
            // is shown as "HTTP".
            if (lower.startsWith("es9+ connection failed:")) {
                detail = text.substring("es9+ connection failed:".length()).trim();
            } else {
                detail = text.trim();
            }
            return strings.format("err.lpa.httpFailed", detail.isEmpty() ? "HTTP" : detail);
        }
        // The trailing space in the match is required. The detail is the SW code, else the
        // parenthesized text, else "SW".
        if (lower.contains("card rejected ")) {
            return strings.format("err.generic.apduRejected",
                    extractSwCode(text, extractParenthesized(text, "SW")));
        }

        // null tells the callers the message is unknown so they can fall back to the raw text.
        return null;
    }

    /**
     * Returns the trimmed content of the first pair of ASCII or full-width parentheses holding 1
     * to 80 characters with no closing parenthesis inside. For example, "failed (discover
     * services)" gives "discover services". Longer groups don't match, and the fallback is
     * returned.
     */
    public static String extractParenthesized(String text, String fallback) {
        Matcher matcher = parenthesizedPattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return fallback;
    }

    /**
     * Returns "SW " plus the first standalone four-hex-digit word in uppercase, with or without a
     * leading "SW". For example, "sw 6a82" gives "SW 6A82".
     */
    public static String extractSwCode(String text, String fallback) {
        Matcher matcher = swCodePattern.matcher(text);
        if (matcher.find()) {
            return "SW " + matcher.group(1).toUpperCase(Locale.ROOT);
        }
        return fallback;
    }

    /**
     * Keeps the text after the first ASCII colon, or the first full-width colon if there is no
     * ASCII one. The result is trimmed and capped at 64 UTF-16 units plus "…". For example,
     * "Reconnect failed: GATT 133" gives "GATT 133". A colon at the very end falls back to capping
     * the whole text.
     */
    public static String shortenDetail(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) {
            colon = text.indexOf('：');
        }
        if (colon >= 0 && colon + 1 < text.length()) {
            String tail = text.substring(colon + 1).trim();
            return tail.length() > 64 ? tail.substring(0, 64) + "…" : tail;
        }
        return text.length() > 64 ? text.substring(0, 64) + "…" : text;
    }

    /**
     * Group 1 captures the English "received N" form and group 2 captures the other form, so
     * callers must check which group is non-null.
     */
    public static final Pattern receivedCountPattern =
            Pattern.compile("\\breceived\\s+(\\d+)\\b|\\u6536\\u5230\\s*(\\d+)");
    /**
     * The character class also excludes closing parentheses, so nested or adjacent groups stop at
     * the first closer.
     */
    public static final Pattern parenthesizedPattern =
            Pattern.compile("[\\(\\uFF08]([^\\)\\uFF09]{1,80})[\\)\\uFF09]");
    /**
     * The word boundaries keep the four hex digits from being taken out of a longer hex run.
     */
    public static final Pattern swCodePattern =
            Pattern.compile("\\b(?:SW\\s*)?([0-9A-Fa-f]{4})\\b");
}
