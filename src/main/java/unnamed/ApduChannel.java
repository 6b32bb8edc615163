/*
 * Opens a logical channel to the SIM over AT commands, runs work on it, and closes it again.
 * withChannel opens the channel with AT+CCHO for the AID in ISDR_AID, stores its number in
 * channelId, runs the supplied task, and always closes it with AT+CCHC. sendApdu needs that open
 * channel: it puts the channel number into the class byte and follows continuation status words
 * with GET RESPONSE. channelId is the only shared state: -1 means no channel is open, so channels
 * cannot be nested on one instance.
 */
package unnamed;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public final class ApduChannel {
    private static final String ISDR_AID = "A0000005591010FFFFFFFF8900000100";

    public int channelId = -1;
    public final UsbAtSession modem;

    public ApduChannel(UsbAtSession modem) {
        this.modem = modem;
    }

    public final ProfileList runOnSim() {
        modem.sendCommand("AT");
        String status = modem.sendCommand("AT+CPIN?");
        // The (?s) flag lets ".*" match across line breaks, so READY is found anywhere in a
        // multi-line modem reply.
        if (!status.matches("(?s).*\\+CPIN:\\s*READY.*")) throw new IllegalStateException("SIM card not ready yet");
        return (ProfileList) withChannel(new ProfileLoader(1, this));
    }

    /**
     * Returns false only when interrupted; it sets the interrupt flag again so callers can still
     * see it.
     */
    public static boolean sleepMillis(long milliseconds) {
        if (milliseconds <= 0) {
            return true;
        }
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static boolean isStatusOk(String response, String prefix) {
        // Requires prefix + "038001" at the start and "9000" at the end; with prefix "X",
        // "X038001019000" passes.
        if (response == null || !response.startsWith(prefix.concat("038001")) || !response.endsWith("9000")) return false;
        // The exact reply prefix + "038001009000" fails even though it matches both ends.
        return !response.equals(prefix.concat("038001009000"));
    }

    public static int countEnabled(ProfileList list) {
        int count = 0;
        for (ProfileEntry profile : (List<ProfileEntry>) list.profiles) if (profile.isEnabled()) count++;
        return count;
    }

    public final String sendApdu(String apdu) {
        // Channel 0 is rejected too, so only a channel opened by withChannel can be used.
        if (channelId < 1) throw new IllegalStateException("Logical channel not open");
        // Encode the logical channel number into the class byte.
        int cls;
        // Channels 1-3 use 0x80|n, for example channel 2 gives 0x82; from 4 up, 0xC0|(n-4) is
        // used, so channel 5 gives 0xC1.
        if (channelId <= 3) {
            cls = 0x80 | channelId;
        } else {
            cls = 0xC0 | (channelId - 4);
        }
        // Replaces the caller's first byte (two hex characters) with the computed class byte and
        // keeps the rest of the command.
        apdu = String.format(Locale.US, "%02X%s", cls, apdu.substring(2));
        StringBuilder response = new StringBuilder();
        // At most 16 round trips; a card that keeps asking for more ends in the exception below.
        for (int safety = 0; safety < 16; safety++) {
            String fragment = SimCatUtils.sendLogicalChannelApdu(modem, channelId, apdu);
            if (DebugLog.verbose) DebugLog.log("[AT/APDU] ch=" + channelId + " TX=" + apdu + " RX=" + fragment);
            // The limit counts hex characters across all fragments, so 131072 characters is 64 KiB
            // of data.
            if (response.length() + fragment.length() > 128 * 1024) {
                throw new IllegalStateException("APDU continuation total length exceeded");
            }
            // Takes SW1 from the last four hex characters; a fragment shorter than four characters
            // makes substring throw.
            String sw = fragment.substring(fragment.length() - 4, fragment.length() - 2);
            // Issue GET RESPONSE if requested.
            if (!sw.equals("61") && !sw.equals("9F")) {
                response.append(fragment);
                return response.toString();
            }
            // Drops the status word of an intermediate fragment so that only data is joined
            // together.
            response.append(fragment, 0, fragment.length() - 4);
            // GET RESPONSE uses SW2 as Le: a fragment ending "6110" on channel 2 leads to sending
            // "82C0000010".
            apdu = String.format(Locale.US, "%02XC00000%s", cls, fragment.substring(fragment.length() - 2));
        }
        throw new IllegalStateException("APDU continuation count exceeded");
    }

    /**
     * Returns null when no profile has the ICCID, and throws as soon as a second match appears.
     */
    public static ProfileEntry findProfile(ProfileList list, String iccid, String action) {
        ProfileEntry found = null;
        for (ProfileEntry profile : (List<ProfileEntry>) list.profiles) {
            if (!profile.iccid.equals(iccid)) continue;
            if (found != null) throw new IllegalStateException(Strings2.concat("Target ProfileEntry is ambiguous; not sent: ", action, " command"));
            found = profile;
        }
        return found;
    }

    public final <T> T withChannel(Supplier<T> action) {
        // Any channelId of 0 or more counts as in use, so a reentrant call fails before a second
        // AT+CCHO is sent.
        if (channelId >= 0) throw new IllegalStateException("Logical channel already in use");
        channelId = AtResponseParser.parseChannel(modem.sendCommand("AT+CCHO=\"" + ISDR_AID + "\""));
        T result;
        RuntimeException error = null;
        try {
            result = action.get();
        } catch (RuntimeException e) {
            error = e;
            throw e;
        } finally {
            // channelId is reset before the close is attempted, so the instance can be used again
            // even if AT+CCHC fails.
            int openChannel = channelId;
            channelId = -1;
            try {
                modem.sendCommand("AT+CCHC=" + openChannel);
            } catch (RuntimeException close) {
                // A close failure is thrown only when the task succeeded; otherwise it is attached
                // to the task's exception as suppressed.
                if (error == null) throw close;
                error.addSuppressed(close);
            }
        }
        return result;
    }
}
