/*
 * Reads and changes the profile state of an eUICC by sending hex APDUs through a CardChannel, and
 * falls back to reading a regular SIM's ICCID. Reads (readIdentity, readCardState) walk the
 * reader's slots, open a logical channel, select the ISD-R and send STORE DATA requests;
 * SimCatUtils parses the replies into a ProfileList, and each successful read records readSlot.
 * Writes (switchProfile, disableProfile, deleteProfile, renameProfile) first re-read the card and
 * check the EID and the target. They then send the command through writeOnce on readSlot and
 * re-read up to verificationAttempts() times to confirm the change. Reader-specific paths are
 * chosen by comparing the transport's reader name, and every APDU goes through sendHex.
 */
package unnamed;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProfileManager {
    /**
     * Pairs of {AID in hex, label}. detectCardType selects each AID in array order and returns the
     * label of the first one the card answers with a normal status, so the order decides which
     * label wins.
     */
    public static final String[][] KNOWN_AIDS = {
            {"A0000005591010000000008900000300", "eSTK.me"},
            {"A000000559104C696E6B736669656C64", "LinksField"},
            {"A0000005591010000000890000000300", "eSIM.me"},
            {"A0000006281010FFFFFFFF8900000100", "GlocalMe"},
            {"A0000005591010FFFFFFFF8900050500", "5ber.eSIM"},
            {"A0000005591010FFFFFFFF8900000177", "Xesim"},
    };

    /**
     * Card connection used by every method; reads and writes open a slot on it and close it again
     * when they finish.
     */
    public final CardChannel transport;
    /**
     * Fixed at construction from the reader name. It raises verification to 6 attempts instead of
     * 4, and the pause between them to 1500 ms instead of 800 ms.
     */
    public final boolean isNordicUart;
    /**
     * Slot of the last successful read. writeOnce and resetChannel reopen this slot, so a write
     * targets the card last read, and a failed scan leaves the previous value in place.
     */
    public int readSlot = 0;
    /**
     * Logical channel opened by the last readCardState, or -1 after a failed read or resetChannel.
     * detectCardType derives its CLA from it and treats -1 as the basic channel.
     */
    public int currentChannel = -1;

    /**
     * -1 scans every slot the transport reports; any other value restricts both read loops to that
     * one slot.
     */
    public int preferredSlot = -1;

    public ProfileManager(CardChannel transport) {
        this.transport = transport;
        // Evaluated once. detectCardType, openLogicalChannel and closeChannel compare the reader
        // name again themselves rather than using this flag.
        this.isNordicUart = "9eSIM B0 Nordic UART APDU".equals(transport.getReaderName());
    }

    public final ProfileList readIdentity() {
        RuntimeException failure = null;
        int first = preferredSlot >= 0 ? preferredSlot : 0;
        // With a preferred slot the bound is preferredSlot+1, otherwise getSlotCount(). For
        // example, preferredSlot 1 tries only slot 1, while -1 with 3 slots tries 0, 1 and 2.
        for (int slot = first; slot < (preferredSlot >= 0 ? preferredSlot + 1 : transport.getSlotCount()); slot++) {
            try {
                transport.openSlot(slot);
            } catch (RuntimeException exception) {
                // Only the latest failure is kept; a later slot's error replaces an earlier one,
                // and it is rethrown only if no slot succeeds.
                failure = exception;
                transport.close();
                continue;
            }
            try {
                // Regular SIM read on the basic channel; no logical channel is opened and no ISD-R
                // is selected, so no eUICC profiles are read here.
                ProfileList state = readRegularSimIdentity();
                readSlot = slot;
                return state;
            } catch (RuntimeException exception) {
                failure = exception;
            } finally {
                // Runs on the success path too, so the slot is closed before the ProfileList
                // reaches the caller.
                transport.close();
            }
        }
        if (failure != null) throw failure;
        // With zero slots the loop never runs and failure stays null, which leads to this error
        // instead.
        throw new IllegalStateException("Reader has no available slot");
    }

    public final ProfileList readCardState(boolean detectType) {
        RuntimeException failure = null;
        int first = preferredSlot >= 0 ? preferredSlot : 0;
        for (int slot = first; slot < (preferredSlot >= 0 ? preferredSlot + 1 : transport.getSlotCount()); slot++) {
            try {
                transport.openSlot(slot);
            } catch (RuntimeException exception) {
                failure = exception;
                transport.close();
                continue;
            }
            try {
                try {
                    // Opens a logical channel with the ISD-R selected on it; for OMAPI readers, or
                    // when only the basic channel works, this is 0.
                    int channel = openLogicalChannel();
                    // Recorded before the reads so that detectCardType, called from
                    // readChannelState, builds its SELECT CLA from this channel.
                    currentChannel = channel;
                    ProfileList state;
                    try {
                        state = readChannelState(channel, detectType);
                    } catch (RuntimeException exception) {
                        // Clears the channel and closes it before rethrowing, so the fallback
                        // below runs without the logical channel left open. Close errors are
                        // swallowed so the original error survives.
                        currentChannel = -1;
                        try { closeChannel(channel); } catch (RuntimeException ignored) {}
                        throw exception;
                    }
                    readSlot = slot;
                    return state;
                } catch (RuntimeException exception) {
                    // Kept so that, if the regular SIM fallback also fails, the caller sees the
                    // eUICC error rather than the fallback's.
                    failure = exception;
                }
                // Not an eUICC (or ISD-R unreachable): fall back to a regular SIM read on the same connection.
                try {
                    // Errors from the fallback are discarded, and the loop moves on to the next
                    // slot with the eUICC error still held in failure.
                    ProfileList state = readRegularSimIdentity();
                    readSlot = slot;
                    return state;
                } catch (RuntimeException ignored) {
                }
            } finally {
                // Closes the slot after the eUICC attempt and after the fallback, whichever of
                // them returned.
                transport.close();
            }
        }
        if (failure != null) throw failure;
        throw new IllegalStateException("Reader has no available slot");
    }

    /**
     * Checks the reader name first, then the ICCID digits, and only then probes the card with
     * SELECTs. Returns an empty string when nothing matches.
     */
    public final String detectCardType() {
        if ("9eSIM B0 Nordic UART APDU".equals(transport.getReaderName())) {
            return "9eSIM";
        }
        if (transport.getReaderName() != null && transport.getReaderName().startsWith("Android OMAPI")) {
            return "Android OMAPI";
        }
        // Reached only when the reader name matched neither earlier test; it also requires that
        // the transport exposes no card ID bytes.
        if (transport.getCardIdBytes() == null && "BeeSIM BLE APDU".equals(transport.getReaderName())) {
            return "BeeSIM";
        }
        byte[] iccid = transport.getCardIdBytes();
        // Needs at least 11 ICCID bytes with a first byte of 0x89. The compared string is built
        // from up to the first 12 bytes, two hex digits per byte.
        if (iccid != null && iccid.length >= 4
                && "89".equals(String.format("%02X", iccid[0] & 0xFF))
                && iccid.length >= 11) {
            StringBuilder bcd = new StringBuilder();
            for (int i = 0; i < 12 && i < iccid.length; i++) {
                bcd.append(String.format("%02X", iccid[i] & 0xFF));
            }
            String value = bcd.toString();
            // Matches on the hex string: a fixed prefix in positions 0-7, either '84' or '21' in
            // positions 8-9, and a second fixed prefix from position 10. An 11-byte ICCID gives 22
            // characters, which covers every checked position.
            if (value.startsWith("89044045")
                    && (value.charAt(8) == '8' && value.charAt(9) == '4'
                        || value.charAt(8) == '2' && value.charAt(9) == '1')
                    && value.substring(10).startsWith("67274948")) {
                return "9eSIM";
            }
        }
        // A currentChannel of -1 (no read yet) becomes channel 0 and CLA 00; channel 5 would give
        // 5 + 0x3C = 0x41.
        int cla = toCla(Math.max(0, currentChannel));
        for (String[] knownAid : KNOWN_AIDS) {
            try {
                // SELECT by AID with P2 0C and Lc set to the AID length in bytes. A 32-digit AID
                // gives Lc 10, so CLA 00 yields '00A4040C10' followed by the AID.
                String response = sendHex(String.format("%02XA4040C%02X%s",
                        cla,
                        knownAid[0].length() / 2,
                        knownAid[0]));
                if (isNormalEnd(response)) {
                    return knownAid[1];
                }
            } catch (RuntimeException ignored) {
            }
        }
        return "";
    }

    /**
     * Sends three requests on a channel where the ISD-R is already selected: EID, profile list and
     * notification list. Each goes through transmitWithRetry and is parsed by SimCatUtils. The
     * profile list is mandatory, notification errors become warning text, and type detection runs
     * only when asked. On success the channel is closed here; on failure readCardState closes it.
     */
    public final ProfileList readChannelState(int channel, boolean detectType) {
        StringBuilder warning = new StringBuilder();
        String eid = "";
        try {
            eid = SimCatUtils.parseEid(transmitWithRetry(channel, "E2910006BF3E035C015A"));
        } catch (RuntimeException exception) {
            // Only SW 6A88 is tolerated, which leaves eid empty; any other failure aborts the
            // whole read.
            if (!isReferencedDataMissing(exception)) throw exception;
            warning.append("EID withheld by the card (BF3E 6A88); profile management stays available");
        }
        List<ProfileEntry> profiles;
        try {
            profiles = SimCatUtils.parseProfileList(transmitWithRetry(channel, "E2910003BF2D00"));
        } catch (RuntimeException exception) {
            // For readers matched by the same name substring test used in transmitWithRetry, a
            // 6A88 here is reported as a firmware refusal. By this point transmitWithRetry has
            // already retried that 6A88 for up to 90 seconds.
            if (isReferencedDataMissing(exception)
                    && transport.getReaderName() != null
                    && transport.getReaderName().contains("BeeSIM")) {
                throw new IllegalStateException(
                        "BeeSIM firmware refused ES10 management: every STORE DATA (E2) answers 6A88 while SELECT and MANAGE CHANNEL pass through, so the BLE link is healthy but this reader firmware does not let ES10 commands reach the card. Power-cycle the reader and retry once; if it persists, this firmware build cannot manage profiles",
                        exception);
            }
            throw exception;
        }
        List<NotificationEntry> notifications;
        try {
            notifications = SimCatUtils.parseNotificationList(transmitWithRetry(channel, "E2910003BF2800"));
        } catch (RuntimeException exception) {
            // Notifications are optional: any failure yields an empty list, and the error text is
            // appended to the warning, separated by '; ' from an EID warning.
            notifications = Collections.emptyList();
            if (warning.length() > 0) warning.append("; ");
            warning.append(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
        }
        String type = "";
        if (detectType) {
            try {
                // Runs while the channel is still open, because detectCardType may send SELECTs;
                // any error just leaves type empty.
                type = detectCardType();
            } catch (RuntimeException ignored) {
            }
        }
        // Close errors are swallowed so that a cleanup failure does not discard a completed read.
        try { closeChannel(channel); } catch (RuntimeException ignored) {}
        return new ProfileList(eid, profiles, notifications, warning.toString(), type);
    }

    /**
     * For readers whose name contains the tested substring, a 6A88 rejection is retried every 400
     * ms until a deadline. Other errors, and every error on other readers, propagate immediately.
     */
    public final String transmitWithRetry(int channel, String command) {
        boolean beeSimReader = transport.getReaderName() != null && transport.getReaderName().contains("BeeSIM");
        if (!beeSimReader) {
            return transmitApdu(channel, command);
        }
        // 90_000 ms times 1_000_000 ns per ms gives a deadline 90 000 000 000 ns (90 s) ahead on
        // the nanoTime clock.
        long deadline = System.nanoTime() + 90_000L * 1_000_000L;
        while (true) {
            try {
                return transmitApdu(channel, command);
            } catch (RuntimeException exception) {
                // The deadline is checked only after a failure, so an attempt can start just
                // before 90 s; its 6A88 is then thrown.
                if (!isReferencedDataMissing(exception) || System.nanoTime() > deadline) {
                    throw exception;
                }
            }
            try {
                Thread.sleep(400L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Relies on the '(SW xxxx)' text that transmitApdu puts into its rejection messages; a null
     * message or a different status returns false.
     */
    public static boolean isReferencedDataMissing(RuntimeException exception) {
        String message = exception.getMessage();
        return message != null && message.contains("(SW 6A88)");
    }

    /**
     * Reads EF-ICCID over the basic channel by selecting the MF, selecting EF-ICCID and reading
     * the binary data, each step tried in several encodings through transmitCandidates. Any
     * failure inside the try is rethrown wrapped with the ATR and reader name.
     */
    public final ProfileList readRegularSimIdentity() {
        String iccid;
        try {
            // Channel 0 gives CLA 00. The SELECT lists also carry a CLA A0 form as their last
            // candidate.
            int logicalChannel = 0;
            String selectMf = transmitCandidates(new String[]{
                    String.format("%02XA40000023F00", toCla(logicalChannel)),
                    "A0A40000023F00"});
            if (!isSuccess(selectMf)) {
                throw new IllegalStateException("SELECT MF failed: " + lastStatusWord(selectMf));
            }
            // The candidates differ in P2 and Le; transmitCandidates stops at the first reply that
            // isSuccess accepts.
            String selectIccid = transmitCandidates(new String[]{
                    String.format("%02XA40000022FE204", toCla(logicalChannel)),
                    String.format("%02XA4000C022FE2", toCla(logicalChannel)),
                    "A0A40000022FE204"});
            if (!isSuccess(selectIccid)) {
                throw new IllegalStateException("SELECT EF-ICCID failed: " + lastStatusWord(selectIccid));
            }
            // Asks for 10 bytes first (Le 0A), then with Le 00. A 6Cxx reply is handled inside
            // transmitCandidates by resending with the length the card names.
            String readIccid = transmitCandidates(new String[]{
                    String.format("%02XB000000A", toCla(logicalChannel)),
                    String.format("%02XB0000000", toCla(logicalChannel))});
            if (!isSuccess(readIccid)) {
                throw new IllegalStateException("READ BINARY EF-ICCID failed: " + lastStatusWord(readIccid));
            }
            // Drops the 4-digit status word and keeps the file data.
            iccid = readIccid.length() >= 4
                    ? readIccid.substring(0, readIccid.length() - 4)
                    : readIccid;
            // Fewer than 20 hex digits means fewer than 10 bytes, which is treated as no ICCID.
            if (iccid.length() >= 20) {
                // EF-ICCID holds nibble-swapped BCD digits.
                StringBuilder swapped = new StringBuilder();
                // Swaps each byte's nibbles, so a stored '98' gives '89' and '10' gives '01',
                // turning '9810' into '8901'. Non-hex characters are skipped, and F padding
                // nibbles are removed afterwards.
                for (int i = 0; i < 20; i += 2) {
                    int high = Character.digit(iccid.charAt(i), 16);
                    int low = Character.digit(iccid.charAt(i + 1), 16);
                    if (low >= 0) swapped.append("0123456789abcdef".charAt(low));
                    if (high >= 0) swapped.append("0123456789abcdef".charAt(high));
                }
                iccid = swapped.toString().replace("F", "").replace("f", "");
                // After the padding is removed, fewer than 10 digits counts as unreadable and
                // leads to the empty-ICCID error below.
                if (iccid.length() < 10) iccid = "";
            } else {
                iccid = "";
            }
        } catch (RuntimeException exception) {
            String description = exception.getMessage() == null
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage();
            throw new IllegalStateException("Regular SIM identity read failed: " + description
                    + "; ATR=" + transport.getAtr() + "; " + transport.getReaderName(),
                    exception);
        }
        if (iccid.isEmpty()) {
            // Thrown outside the try, so this message carries no ATR or reader name.
            throw new IllegalStateException("Cannot read ICCID; the current channel is not a regular SIM or is restricted by access rules");
        }
        // An empty EID and empty lists mark a non-eUICC result; the reader name fills the type
        // position and the ICCID is passed as an extra argument.
        return new ProfileList(
                "",
                Collections.<ProfileEntry>emptyList(),
                Collections.<NotificationEntry>emptyList(),
                "Regular non-eUICC card (usable for Wi-Fi Calling)",
                transport.getReaderName() != null ? transport.getReaderName() : "",
                iccid);
    }

    /**
     * Accepts 9000 and the 61xx, 62xx and 9Fxx families; a response shorter than a status word
     * fails. For example '3F009000' and '6283' pass, while '6A82' does not.
     */
    public static boolean isSuccess(String response) {
        if (response == null || response.length() < 4) return false;
        String statusWord = response.substring(response.length() - 4);
        return statusWord.equals("9000")
                || statusWord.startsWith("62")
                || statusWord.startsWith("61")
                || statusWord.startsWith("9F");
    }

    /**
     * Used only for error text; a response shorter than 4 characters is returned whole.
     */
    public static String lastStatusWord(String response) {
        if (response == null) return "No response";
        return response.length() >= 4 ? response.substring(response.length() - 4) : response;
    }

    /**
     * Tries each command in order, following GET RESPONSE and 6Cxx resend chains, and returns the
     * first collected reply (data plus final status word) that isSuccess accepts. If none
     * succeeds, it returns the last candidate's reply. Each candidate gets at most 16 chain rounds
     * before this throws.
     */
    public final String transmitCandidates(String[] commands) {
        String selectFailure = "";
        for (String command : commands) {
            // GET RESPONSE reuses the candidate's own CLA, so an A0-class SELECT is chained with
            // an A0 GET RESPONSE.
            int cla = Integer.parseInt(command.substring(0, 2), 16);
            StringBuilder responseData = new StringBuilder();
            String response = sendHex(command);
            boolean finished = false;
            for (int round = 0; round < 16; round++) {
                if (response.length() >= 4) {
                    if (response.length() > 4) {
                        responseData.append(response, 0, response.length() - 4);
                    }
                    String status = response.substring(response.length() - 4);
                    // For 61xx or 9Fxx, xx becomes the Le of GET RESPONSE; for example CLA 00 with
                    // 6110 sends '00C0000010'.
                    if (status.startsWith("61") || status.startsWith("9F") && status.length() == 4) {
                        String remaining = status.substring(2);
                        response = sendHex(String.format("%02XC00000%s", cla, remaining));
                        // If the card rejects the GET RESPONSE class (6D00/6E00), it is resent
                        // once with bit 0x80 set for CLA 0-3. So CLA 00 becomes 80, 02 becomes 82,
                        // and A0 stays A0.
                        if (response.endsWith("6D00") || response.endsWith("6E00")) {
                            response = sendHex(String.format("%02XC00000%s",
                                    cla == 0 ? 0x80 : cla <= 3 ? cla | 0x80 : cla,
                                    remaining));
                        }
                        continue;
                    }
                    if (status.startsWith("6C") && status.length() == 4) {
                        // 6Cxx: resend the original command with the Le the card asked for.
                        responseData.setLength(0);
                        String expectedLength = status.substring(2);
                        String retried;
                        // For a 5-byte command such as '00B000000A', the last byte is replaced, so
                        // a 6C08 reply resends '00B0000008'. When byte 4 equals the number of data
                        // bytes that follow, the length is appended instead; with a trailing Le
                        // already present, that Le is replaced.
                        if (command.length() >= 10 && expectedLength != null && expectedLength.length() == 2) {
                            int commandBytes = command.length() / 2;
                            int lc = Integer.parseInt(command.substring(8, 10), 16);
                            if (commandBytes > 5 && lc == commandBytes - 5) {
                                retried = command.concat(expectedLength);
                            } else {
                                retried = command.substring(0, command.length() - 2) + expectedLength;
                            }
                        } else {
                            retried = command;
                        }
                        response = sendHex(retried);
                        continue;
                    }
                    // Any other status ends the chain. The collected data plus this status becomes
                    // the candidate's reply, which isSuccess checks below.
                    selectFailure = responseData.append(status).toString();
                } else {
                    // A reply shorter than a status word is kept as is, and isSuccess then rejects
                    // it.
                    selectFailure = responseData.append(response).toString();
                }
                finished = true;
                break;
            }
            if (!finished) {
                throw new IllegalStateException("GET RESPONSE chain exceeded 16 rounds");
            }
            if (isSuccess(selectFailure)) return selectFailure;
        }
        return selectFailure;
    }

    /**
     * Disables the active profile when activeIccid is non-empty, checks that the card then shows
     * none enabled, enables the target, and re-reads until the target is the enabled one. It
     * returns without sending anything if the EID, the active ICCID or the target differ from what
     * the caller passed. Paths that return before any write pass false as the last ProfileState
     * argument.
     */
    public final ProfileState switchProfile(String expectedEid, String activeIccid, String targetIccid) {
        ProfileList current = readCardState(false);
        if (!current.eid.equals(expectedEid)) {
            return new ProfileState(null, false, "Card identity changed; no switch command was sent", false);
        }
        String observedActiveIccid = current.getEnabledIccid();
        if (!observedActiveIccid.equals(activeIccid)) {
            return new ProfileState(null, false, "Active configuration changed; no switch command was sent", false);
        }
        ProfileEntry target = null;
        // Takes the last matching entry if an ICCID appears twice; unlike findProfile, duplicates
        // are not rejected here.
        for (ProfileEntry profile : current.profiles) {
            if (profile.iccid.equals(targetIccid)) target = profile;
        }
        if (target == null) {
            return new ProfileState(null, false, "Target Profile is not on the card; switch command not sent", false);
        }
        if (target.isEnabled()) {
            return new ProfileState(null, false, "Target configuration is already enabled; switch command not sent", false);
        }

        // An empty activeIccid means no profile is expected to be enabled, so the disable step is
        // skipped.
        if (!activeIccid.isEmpty()) {
            ProfileEntry active = null;
            for (ProfileEntry profile : current.profiles) {
                if (profile.iccid.equals(activeIccid)) active = profile;
            }
            if (active == null) {
                return new ProfileState(null, false, "Current Profile is not on the card; switch command not sent", false);
            }
            boolean disableStepVerified;
            String disableOutcome;
            // Set by writeOnce once a channel is open. If it is still false after a failure, no
            // command reached the card, so the 'not sent' results are accurate.
            boolean[] channelOpened = new boolean[1];
            try {
                String disableResponse = writeOnce(buildSetStateCommand(active.aid, false), buildSetStateCandidates(active, false), channelOpened);
                // A complete reply with a non-zero result byte, such as BF32038001029000, counts
                // as a refusal, so enable is never attempted.
                if (isRefusedResponse(disableResponse, "BF32")) {
                    return new ProfileState(null, false,
                            "Card explicitly refused disable (" + disableResponse + "); enable command not sent", true);
                }
                disableOutcome = disableResponse.equals("BF32038001009000") ? "Card accepted the disable command" : "Card returned an unexpected disable result";
                disableStepVerified = false;
            } catch (RuntimeException exception) {
                // Once the channel is open, the disable may have reached the card, so the outcome
                // is uncertain and the re-read below settles it.
                if (!channelOpened[0]) {
                    return new ProfileState(current, false,
                            "Disable channel not established (" + describeError(exception)
                                    + "); switch command not sent", false);
                }
                String message = describeError(exception);
                // A 6A81/6881 rejection is treated as a go-ahead: verification is skipped and the
                // enable command is sent next.
                if (message != null && (message.contains("6A81") || message.contains("6881"))) {
                    Log.w("SIMCAT_CCID",
                            "switchProfile: BF32 refused with 6A81; proceeding directly to BF31");
                    disableOutcome = "Card did not explicitly confirm disable";
                    disableStepVerified = true;
                } else {
                    disableOutcome = "Disable response not confirmed (" + message + ")";
                    disableStepVerified = false;
                }
            }
            if (!disableStepVerified) {
                // Up to verificationAttempts() reads. A changed EID or a failed read resets the
                // connection, and a pause separates attempts, with none after the last. An empty
                // enabled ICCID on the expected card counts as verified.
                for (int attempt = 0; attempt < verificationAttempts(); attempt++) {
                    try {
                        ProfileList afterDisable = readCardState(false);
                        if (!afterDisable.eid.equals(expectedEid)) {
                            if (attempt + 1 < verificationAttempts()) resetChannel();
                        } else if (afterDisable.getEnabledIccid().isEmpty()) {
                            disableStepVerified = true;
                            break;
                        }
                    } catch (RuntimeException exception) {
                        if (attempt + 1 < verificationAttempts()) resetChannel();
                    }
                    if (attempt + 1 < verificationAttempts()) pauseBeforeRetry();
                }
                // No attempt saw an empty enabled ICCID, so the enable is not sent; the trailing
                // true marks that a disable command was sent.
                if (!disableStepVerified) {
                    return new ProfileState(null, false,
                            disableOutcome + "; the disable verification still sees an enabled Profile; enable command not sent; nothing will be resent automatically", true);
                }
            }
        }

        // A fresh flag for the enable write; the disable's flag was local to its own block.
        boolean[] channelOpened = new boolean[1];
        String enableOutcome;
        try {
            String response = writeOnce(buildSetStateCommand(target.aid, true), buildSetStateCandidates(target, true), channelOpened);
            if (isRefusedResponse(response, "BF31")) {
                return new ProfileState(null, false,
                        "Card explicitly refused enable (" + response + "); no read-back was done", true);
            }
            // Only the exact 'BF31038001009000' reply counts as accepted. Any other non-refusal
            // reply still goes on to the read-back.
            enableOutcome = response.equals("BF31038001009000") ? "Card accepted the switch command" : "Card returned an unexpected switch result";
        } catch (RuntimeException exception) {
            // The channel never opened, so the enable was not sent and the pre-switch list is
            // returned.
            if (!channelOpened[0]) {
                return new ProfileState(current, false,
                        "Write channel not established (" + describeError(exception)
                                + "); switch command not sent", false);
            }
            enableOutcome = "Switch response not confirmed (" + describeError(exception) + ")";
        }

        String lastObservation = "Did not read the target enabled state";
        // Success requires the expected EID with the target ICCID as the enabled one; the re-read
        // list is then returned.
        for (int attempt = 0; attempt < verificationAttempts(); attempt++) {
            try {
                ProfileList afterEnable = readCardState(false);
                if (afterEnable.eid.equals(expectedEid)) {
                    String newActiveIccid = afterEnable.getEnabledIccid();
                    if (newActiveIccid.equals(targetIccid)) {
                        return new ProfileState(afterEnable, true, "Re-read confirmed the target Profile is enabled", true);
                    }
                    lastObservation = "The target Profile is still not confirmed enabled";
                } else {
                    lastObservation = "The EID read during verification is not yet stable";
                    if (attempt + 1 < verificationAttempts()) resetChannel();
                }
            } catch (RuntimeException exception) {
                if (attempt + 1 < verificationAttempts()) resetChannel();
                lastObservation = "Verification read failed";
            }
            if (attempt + 1 < verificationAttempts()) pauseBeforeRetry();
        }
        // Combines the write outcome with the last verification observation so the caller sees
        // both.
        return new ProfileState(null, false, enableOutcome + "; " + lastObservation + ". No automatic retry; refresh the card contents", true);
    }

    /**
     * Disables one profile after checking the EID and the target, then re-reads until no profile
     * shows as enabled. Identity, lookup and channel-open failures throw instead of returning a
     * ProfileState. An already-disabled target returns success without any command.
     */
    public final ProfileState disableProfile(String expectedEid, String iccid) {
        ProfileList current = readCardState(false);
        if (!current.eid.equals(expectedEid)) {
            throw new IllegalStateException("Card identity changed; disable command not sent");
        }
        ProfileEntry target = findProfile(current, iccid);
        if (target == null) {
            throw new IllegalStateException("Target Profile does not exist; disable command not sent");
        }
        if (!target.isEnabled()) {
            return new ProfileState(current, true, "Target configuration already disabled; disable command not sent", false);
        }
        String aid = target.aid;
        // The AID must be exactly 32 uppercase hex digits (16 bytes), which the fixed length bytes
        // of buildSetStateCommand assume.
        if (!aid.matches("[0-9A-F]{32}")) {
            throw new IllegalStateException("Invalid target AID; disable command not sent");
        }

        boolean[] channelOpened = new boolean[1];
        String disableOutcome;
        try {
            // The alternative encodings from buildSetStateCandidates are tried only under the
            // conditions writeOnce applies.
            String response = writeOnce(buildSetStateCommand(aid, false), buildSetStateCandidates(target, false), channelOpened);
            if (isRefusedResponse(response, "BF32")) {
                return new ProfileState(null, false,
                        "Card explicitly refused disable (" + response
                                + "); no read-back was done and nothing will be resent automatically", true);
            }
            disableOutcome = response.equals("BF32038001009000") ? "Card accepted the disable command" : "Card returned an unexpected disable result";
        } catch (RuntimeException exception) {
            if (!channelOpened[0]) {
                throw new IllegalStateException("Disable channel not established (" + describeError(exception)
                        + "); disable command not sent", exception);
            }
            disableOutcome = "Disable response not confirmed (" + describeError(exception) + ")";
        }

        String lastObservation = "Did not read a disabled state";
        for (int attempt = 0; attempt < verificationAttempts(); attempt++) {
            try {
                ProfileList afterDisable = readCardState(false);
                if (afterDisable.eid.equals(expectedEid)) {
                    // Success is judged by no profile being enabled, not by the target's own
                    // entry.
                    if (afterDisable.getEnabledIccid().isEmpty()) {
                        return new ProfileState(afterDisable, true, "Re-read confirmed no Profile is enabled", true);
                    }
                    lastObservation = "A Profile is still enabled";
                } else {
                    lastObservation = "The EID read during verification is not yet stable";
                    if (attempt + 1 < verificationAttempts()) resetChannel();
                }
            } catch (RuntimeException exception) {
                if (attempt + 1 < verificationAttempts()) resetChannel();
                lastObservation = "Verification read failed";
            }
            if (attempt + 1 < verificationAttempts()) pauseBeforeRetry();
        }
        return new ProfileState(null, false, disableOutcome + "; " + lastObservation + ". No automatic retry; refresh the card contents", true);
    }

    /**
     * Deletes a disabled profile by AID, with an ICCID-addressed request as the fallback, then
     * re-reads until the target is gone. An enabled target is refused without any command.
     */
    public final ProfileState deleteProfile(String expectedEid, String iccid) {
        ProfileList current = readCardState(false);
        if (!current.eid.equals(expectedEid)) {
            throw new IllegalStateException("Card identity changed; delete command not sent");
        }
        ProfileEntry target = findProfile(current, iccid);
        if (target == null) {
            throw new IllegalStateException("Target Profile does not exist; delete command not sent");
        }
        if (target.isEnabled()) {
            return new ProfileState(current, false, "Target is an active Profile; delete refused, no command sent", false);
        }
        String aid = target.aid;
        if (!aid.matches("[0-9A-F]{32}")) {
            throw new IllegalStateException("Invalid target AID; delete command not sent");
        }
        // Compared after the re-read: if the target is gone but the enabled count differs, the
        // result is reported as an anomaly, not a success.
        int enabledBefore = countEnabled(current);
        boolean[] channelOpened = new boolean[1];
        String writeOutcome;
        try {
            // Delete by AID; the ICCID-addressed request is the fallback.
            String command = "E2910015BF33124F10" + aid;
            String[] fallbacks = null;
            try {
                // The fallback addresses the profile by its 10-byte ICCID in BCD under tag 5A, so
                // Lc 0F = 2 + 1 + 12. If the ICCID cannot be encoded, fallbacks stays null and
                // only the AID request is sent.
                fallbacks = new String[]{"E291000FBF330C5A0A".concat(SimCatUtils.bytesToHex(SimCatUtils.iccidToBcd(target.iccid), 0, 10))};
            } catch (RuntimeException ignored) {
            }
            String response = writeOnce(command, fallbacks, channelOpened);
            if (isRefusedResponse(response, "BF33")) {
                return new ProfileState(null, false,
                        "Card explicitly refused deletion (" + response
                                + "); no read-back was done and nothing will be resent automatically", true);
            }
            writeOutcome = response.equals("BF33038001009000") ? "Card accepted the delete command" : "Card returned an unexpected delete result";
        } catch (RuntimeException exception) {
            if (!channelOpened[0]) {
                throw new IllegalStateException("Delete channel not established (" + describeError(exception)
                        + "); delete command not sent", exception);
            }
            writeOutcome = "Delete response not confirmed (" + describeError(exception) + ")";
        }
        String lastObservation = "Target Profile still exists";
        for (int attempt = 0; attempt < verificationAttempts(); attempt++) {
            try {
                ProfileList afterDelete = readCardState(false);
                // A different EID does not end the loop; the connection is reset and the next
                // attempt reads again.
                if (!afterDelete.eid.equals(expectedEid)) {
                    lastObservation = "The EID read during verification is not yet stable";
                    if (attempt + 1 < verificationAttempts()) resetChannel();
                } else {
                    boolean stillPresent = false;
                    for (ProfileEntry profile : afterDelete.profiles) {
                        if (profile.iccid.equals(iccid)) stillPresent = true;
                    }
                    if (!stillPresent) {
                        if (countEnabled(afterDelete) != enabledBefore) {
                            return new ProfileState(null, false,
                                    "Verification anomaly: target removed but the enabled count changed; delete result uncertain - do not repeat", true);
                        }
                        return new ProfileState(afterDelete, true, "Re-read confirmed the target Profile was deleted", true);
                    }
                }
            } catch (RuntimeException exception) {
                if (attempt + 1 < verificationAttempts()) resetChannel();
                lastObservation = "Verification read failed";
            }
            if (attempt + 1 < verificationAttempts()) pauseBeforeRetry();
        }
        return new ProfileState(null, false, writeOutcome + "; " + lastObservation + ". No automatic retry; refresh the card contents", true);
    }

    /**
     * Sets a profile's nickname after stripping control characters and enforcing a 64-byte UTF-8
     * limit, then re-reads until the profile shows that nickname. The limit is checked before any
     * card access, so an oversized name sends nothing.
     */
    public final ProfileState renameProfile(String expectedEid, String iccid, String requestedNickname) {
        String nickname = SimCatUtils.stripControlChars(requestedNickname);
        // The limit is on encoded bytes, not characters: 22 three-byte characters make 66 bytes
        // and are rejected.
        if (nickname.getBytes(StandardCharsets.UTF_8).length > 64) {
            throw new IllegalArgumentException("Nickname exceeds 64 UTF-8 bytes");
        }
        ProfileList current = readCardState(false);
        if (!current.eid.equals(expectedEid)) {
            throw new IllegalStateException("Card identity changed; rename command not sent");
        }
        ProfileEntry target = findProfile(current, iccid);
        if (target == null) {
            throw new IllegalStateException("Target Profile does not exist; rename command not sent");
        }
        // Compared after stripping, so a name that differs only in control characters counts as
        // unchanged.
        if (nickname.equals(target.nickname)) {
            return new ProfileState(current, true, "Profile nickname unchanged", false);
        }
        String command = SimCatUtils.encodeNickname(target.iccid, nickname);
        boolean[] channelOpened = new boolean[1];
        String writeOutcome;
        try {
            // No fallbacks are passed, so only this one encoding is sent.
            String response = writeOnce(command, null, channelOpened);
            if (isRefusedResponse(response, "BF29")) {
                return new ProfileState(null, false, "Card explicitly refused SetNickname (" + response + ")", true);
            }
            writeOutcome = response.equals("BF29038001009000") ? "Card accepted SetNickname" : "Card returned an unexpected SetNickname result";
        } catch (RuntimeException exception) {
            if (!channelOpened[0]) {
                throw new IllegalStateException("SetNickname channel not established (" + describeError(exception)
                        + "); command not sent", exception);
            }
            writeOutcome = "SetNickname response not confirmed (" + describeError(exception) + ")";
        }
        for (int attempt = 0; attempt < verificationAttempts(); attempt++) {
            try {
                ProfileList afterRename = readCardState(false);
                if (!afterRename.eid.equals(expectedEid)) {
                    // A mismatched EID resets and pauses here; continue then skips the pause at
                    // the end of the loop.
                    if (attempt + 1 < verificationAttempts()) { resetChannel(); pauseBeforeRetry(); }
                    continue;
                }
                ProfileEntry updated = findProfile(afterRename, iccid);
                if (updated != null && nickname.equals(updated.nickname)) {
                    return new ProfileState(afterRename, true, "Profile nickname updated", true);
                }
            } catch (RuntimeException exception) {
                if (attempt + 1 < verificationAttempts()) resetChannel();
            }
            if (attempt + 1 < verificationAttempts()) pauseBeforeRetry();
        }
        return new ProfileState(null, false, writeOutcome + "; readback did not confirm nickname", true);
    }

    /**
     * Sends one write on a freshly opened slot and channel, returns the card's reply, and closes
     * the channel and slot whatever happens. channelOpened[0] tells the caller whether a failure
     * came before the channel existed (nothing sent) or after it (outcome unknown). A 6A81/6881
     * rejection gets one retry chosen by reader type, and the fallbacks are tried when the error
     * is retryable or the reply has a completion status.
     */
    public final String writeOnce(String command, String[] fallbacks, boolean[] channelOpened) {
        // Reset first so that a throw from openSlot or openLogicalChannel reports the channel as
        // not opened.
        channelOpened[0] = false;
        if (transport instanceof CcidReader) {
            // CCID readers get an 80 ms pause before the slot is reopened.
            try { Thread.sleep(80); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        }
        // Reopens readSlot, the slot the caller's preceding readCardState succeeded on.
        transport.openSlot(readSlot);
        int channel = -1;
        try {
            channel = openLogicalChannel();
            channelOpened[0] = true;
            boolean omapiSession = transport.getReaderName() != null && transport.getReaderName().startsWith("Android OMAPI");
            String response = null;
            RuntimeException primaryFailure = null;
            try {
                response = transmitApdu(channel, command);
            } catch (RuntimeException exception) {
                primaryFailure = exception;
                String err = exception.getMessage();
                boolean refusal = err != null && (err.contains("6A81") || err.contains("6881"));
                Log.w("SIMCAT_CCID", "writeOnce primary failed ch=" + channel + " err=" + err);
                // On a refused logical channel, the channel is closed and the command retried on
                // channel 0 after selecting the ISD-R there. channel becomes 0, so later fallbacks
                // and the final close use the basic channel.
                if (refusal && channel > 0 && !omapiSession) {
                    // Logical channel refused the command: retry once on the basic channel.
                    try { closeChannel(channel); } catch (RuntimeException ignored) {}
                    channel = 0;
                    try {
                        selectIsdr(0);
                        response = transmitApdu(0, command);
                        primaryFailure = null;
                    } catch (RuntimeException basicFailure) {
                        primaryFailure = basicFailure;
                        Log.w("SIMCAT_CCID", "writeOnce basic fallback failed err=" + basicFailure.getMessage());
                    }
                } else if (refusal && channel == 0 && !omapiSession) {
                    // Basic channel refused the command: reconnect, reclaim a logical channel and retry once there.
                    try {
                        // On a refused basic channel, this reconnects after 250 ms and reclaims a
                        // logical channel, closing 1-19 if none is free, then retries there. If
                        // nothing is reclaimed, primaryFailure keeps the original error.
                        transport.close();
                        try { Thread.sleep(250); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                        transport.openSlot(readSlot);
                        try { sendHex("80AA00000AA9088100820101830107"); } catch (RuntimeException ignored) {}
                        int reclaimed = queryOpenChannel();
                        if (reclaimed < 1) {
                            for (int ch = 1; ch <= 19; ch++) {
                                try { closeChannel(ch); } catch (RuntimeException ignored) {}
                            }
                            reclaimed = queryOpenChannel();
                        }
                        if (reclaimed >= 1) {
                            channel = reclaimed;
                            selectIsdr(reclaimed);
                            response = transmitApdu(reclaimed, command);
                            primaryFailure = null;
                        }
                    } catch (RuntimeException resetError) {
                        primaryFailure = resetError;
                        Log.w("SIMCAT_CCID", "writeOnce logical-reset fallback failed err=" + resetError.getMessage());
                    }
                } else if (refusal && omapiSession && transport instanceof OmapiChannel) {
                    // OMAPI: drop the session and replay the command once on the basic channel.
                    try {
                        ((OmapiChannel) transport).disconnect();
                        // After disconnect, the slot is reopened and the command replayed on
                        // channel 0; no selectIsdr call is made here.
                        transport.openSlot(readSlot);
                        response = transmitApdu(0, command);
                        primaryFailure = null;
                    } catch (RuntimeException basicFailure) {
                        primaryFailure = basicFailure;
                    }
                }
            }
            // Fallbacks run when the write failed with a retryable status, or when its reply
            // matches isCompletionStatus. They go to the current channel, which the refusal
            // handling above may have changed.
            if (fallbacks != null && fallbacks.length > 0
                    && (primaryFailure != null && isRetryableError(primaryFailure.getMessage())
                        || isCompletionStatus(response))) {
                for (int index = 0; index < fallbacks.length; index++) {
                    String fallback = fallbacks[index];
                    if (fallback == null || fallback.isEmpty()) continue;
                    try {
                        String fallbackResponse = transmitApdu(channel, fallback);
                        Log.w("SIMCAT_CCID", "writeOnce payload fallback #" + index + " ch=" + channel + " ok");
                        response = fallbackResponse;
                        primaryFailure = null;
                        // Stops at the first fallback whose reply is not a completion status; a
                        // completion-status reply moves on to the next fallback and keeps the
                        // latest reply.
                        if (!isCompletionStatus(fallbackResponse)) break;
                    } catch (RuntimeException fallbackFailure) {
                        primaryFailure = fallbackFailure;
                        Log.w("SIMCAT_CCID", "writeOnce payload fallback #" + index + " ch=" + channel
                                + " err=" + fallbackFailure.getMessage());
                        // A non-retryable error ends the loop and is thrown below; a retryable one
                        // lets the next fallback try.
                        if (!isRetryableError(fallbackFailure.getMessage())) break;
                    }
                }
            }
            // If the last step failed, its error is thrown; otherwise response is the latest
            // reply, which can still carry a completion status.
            if (primaryFailure != null) throw primaryFailure;
            return response;
        } finally {
            // channel is -1 only when openLogicalChannel threw; closeChannel also ignores 0.
            if (channel >= 0) {
                try { closeChannel(channel); } catch (RuntimeException ignored) {}
            }
            try { transport.close(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Matches status words anywhere in the message; for example 'card rejected STORE ch=1 (SW
     * 6A88)' is retryable.
     */
    public static boolean isRetryableError(String message) {
        return message != null && (message.contains("6A81") || message.contains("6881")
                || message.contains("6A80") || message.contains("6A88") || message.contains("6985"));
    }

    /**
     * The reply must end with 9000 with 038001 and then 7F or 05 just before it.
     */
    public static boolean isCompletionStatus(String response) {
        return response != null && response.endsWith("9000")
                && (response.endsWith("0380017F9000") || response.endsWith("038001059000"));
    }

    /**
     * Lc 1A (26) = tag 2 + length byte 1 + 0x17 (23), where 23 = A0 12 (2) + 4F 10 and the 16-byte
     * AID (18) + 81 01 00 (3). The AID must be 32 hex digits for these lengths to hold. No CLA is
     * included because transmitApdu adds it.
     */
    public static String buildSetStateCommand(String aid, boolean enable) {
        return "E291001A" + (enable ? "BF31" : "BF32")
                + "17A0124F10" + aid + "810100";
    }

    /**
     * The order is: ICCID form with 810100, AID without the A0 wrapper, ICCID form with 8101FF,
     * then wrapped AID with 8101FF. The ICCID forms are omitted if the ICCID cannot be
     * BCD-encoded, leaving two entries instead of four.
     */
    public static String[] buildSetStateCandidates(ProfileEntry target, boolean enable) {
        // Alternate encodings of the same request, tried in this order.
        ArrayList<String> variants = new ArrayList<>(4);
        try { variants.add(buildSetStateVariant(target.iccid, enable, false)); }
        catch (RuntimeException ignored) {}
        // Lc 18 (24) = 2 + 1 + 0x15 (21), where 21 = 4F 10 and the AID (18) + 81 01 00 (3).
        String aidVariant = "E2910018" + (enable ? "BF31" : "BF32")
                + "154F10" + target.aid + "810100";
        variants.add(aidVariant);
        try { variants.add(buildSetStateVariant(target.iccid, enable, true)); }
        catch (RuntimeException ignored) {}
        String aidFfVariant = "E291001A" + (enable ? "BF31" : "BF32")
                + "17A0124F10" + target.aid + "8101FF";
        variants.add(aidFfVariant);
        return variants.toArray(new String[0]);
    }

    /**
     * Lc 14 (20) = 2 + 1 + 0x11 (17), where 17 = A0 0C (2) + 5A 0A and 10 BCD bytes (12) + 81 01
     * xx (3). refreshFlag only switches the last byte between 00 and FF.
     */
    public static String buildSetStateVariant(String iccid, boolean enable, boolean refreshFlag) {
        String bcd = SimCatUtils.bytesToHex(SimCatUtils.iccidToBcd(iccid), 0, 10);
        return "E2910014" + (enable ? "BF31" : "BF32")
                + "11A00C5A0A" + bcd + (refreshFlag ? "8101FF" : "810100");
    }

    /**
     * True for a complete reply made of the tag, 038001, one result byte and 9000, where the
     * result byte is not 00. With tag BF31, 'BF31038001019000' is a refusal, 'BF31038001009000' is
     * not, and an error status never matches.
     */
    public static boolean isRefusedResponse(String response, String commandTag) {
        return response != null && response.startsWith(commandTag + "038001") && response.endsWith("9000")
                && !response.equals(commandTag + "038001009000");
    }

    /**
     * Returns null when the ICCID is absent and throws when it appears twice, so callers never act
     * on an ambiguous target.
     */
    public static ProfileEntry findProfile(ProfileList state, String iccid) {
        ProfileEntry found = null;
        for (ProfileEntry profile : state.profiles) {
            if (profile.iccid.equals(iccid)) {
                if (found != null) {
                    throw new IllegalStateException("Target Profile is ambiguous; no command sent");
                }
                found = profile;
            }
        }
        return found;
    }

    /**
     * Counts the entries whose isEnabled() is true; an empty list gives 0.
     */
    public static int countEnabled(ProfileList state) {
        int enabled = 0;
        for (ProfileEntry profile : state.profiles) {
            if (profile.isEnabled()) enabled++;
        }
        return enabled;
    }

    /**
     * Shared by every verification loop; the UART reader gets two extra re-reads.
     */
    public final int verificationAttempts() { return isNordicUart ? 6 : 4; }

    /**
     * Drops the connection and reopens readSlot after 250 ms. Failures are ignored, so a
     * verification loop carries on and its next readCardState reports any real problem.
     */
    public final void resetChannel() {
        CardChannel activeTransport = transport;
        currentChannel = -1;
        try { activeTransport.close(); } catch (RuntimeException ignored) {}
        try { Thread.sleep(250); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        try { activeTransport.openSlot(readSlot); } catch (RuntimeException ignored) {}
    }

    public final void pauseBeforeRetry() {
        // An interrupt only restores the thread's flag and is not thrown, so callers continue
        // their loops.
        try { Thread.sleep(isNordicUart ? 1_500L : 800L); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    /**
     * Returns the channel on which the ISD-R is selected: a logical channel 1-19 when one can be
     * opened, otherwise 0 for the basic channel. OMAPI readers get 0 without any APDU; the UART
     * reader and the substring-matched readers each have their own probe. All other readers get up
     * to two rounds of MANAGE CHANNEL followed by a basic-channel select, with a reconnect between
     * rounds.
     */
    public final int openLogicalChannel() {
        if (transport.getReaderName() != null && transport.getReaderName().startsWith("Android OMAPI")) {
            return 0;
        }
        if ("9eSIM B0 Nordic UART APDU".equals(transport.getReaderName())) {
            int channel = queryOpenChannel();
            if (channel < 1) {
                // With no free channel, channels 1-19 are closed one by one and the query is
                // repeated.
                for (int probe = 1; probe <= 19; probe++) {
                    try { closeChannel(probe); } catch (RuntimeException ignored) {}
                }
                channel = queryOpenChannel();
            }
            if (channel >= 1) {
                try {
                    selectIsdr(channel);
                    return channel;
                } catch (RuntimeException ignored) {
                    try { closeChannel(channel); } catch (RuntimeException ignored2) {}
                }
            }
            try {
                selectIsdr(0);
                return 0;
            } catch (RuntimeException basicError) {
                throw new IllegalStateException(
                        "Cannot select ISD-R via 9eSIM (all logical channels are in use and reclaim failed); no Profile write command was sent",
                        basicError);
            }
        }
        if (transport.getReaderName() != null && transport.getReaderName().contains("BeeSIM")) {
            for (int probe = 1; probe <= 3; probe++) {
                // Closes channels 1-3 first, ignoring errors, before asking for a new channel.
                try { sendHex(String.format("007080%02X00", probe)); }
                catch (RuntimeException ignored) {}
            }
            int channel = queryOpenChannel();
            if (channel >= 1) {
                try {
                    selectIsdr(channel);
                    return channel;
                } catch (RuntimeException ignored) {
                    try { closeChannel(channel); } catch (RuntimeException ignored2) {}
                }
            }
            // Unlike the UART path, a basic-channel failure here propagates as selectIsdr's own
            // error.
            selectIsdr(0);
            return 0;
        }
        RuntimeException logicalFailure = null;
        RuntimeException basicFailure = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt == 1) {
                try { transport.close(); } catch (RuntimeException ignored) {}
                try { Thread.sleep(250); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                // If reopening fails on the second round, the loop ends and the error built below
                // reports the first round's failures.
                try { transport.openSlot(readSlot); } catch (RuntimeException waitFailure) { break; }
            }
            // The reply and any error from this command are ignored; it is sent before each MANAGE
            // CHANNEL attempt.
            try { sendHex("80AA00000AA9088100820101830107"); }
            catch (RuntimeException ignored) {
            }
            try {
                // MANAGE CHANNEL open with Le 1. The card answers with the new channel number
                // before the status, so '019000' gives channel 1.
                String response = sendHex("0070000001");
                // A 6A81/6881 reply is answered by closing channels 1-19 and asking once more.
                if (response.endsWith("6A81") || response.endsWith("6881")) {
                    for (int probe = 1; probe <= 19; probe++) {
                        try { closeChannel(probe); } catch (RuntimeException ignored) {}
                    }
                    response = sendHex("0070000001");
                }
                if (!isNormalEnd(response)) {
                    throw new IllegalStateException("MANAGE CHANNEL returned " + lastStatusWord(response));
                }
                int channel = 0;
                if (response.length() > 4) {
                    try {
                        channel = Integer.parseInt(response.substring(0, response.length() - 4), 16);
                    } catch (NumberFormatException ignored) {
                        channel = 0;
                    }
                }
                // Only 1-19 are used, the range toCla and toChannelCla accept; a 0 or missing
                // number falls through to the basic channel.
                if (channel >= 1 && channel <= 19) {
                    try { selectIsdr(channel); return channel; }
                    catch (RuntimeException selectFailure) {
                        logicalFailure = selectFailure;
                        try { closeChannel(channel); } catch (RuntimeException ignored) {}
                    }
                }
            } catch (RuntimeException manageFailure) {
                logicalFailure = manageFailure;
            }
            try {
                selectIsdr(0);
                return 0;
            } catch (RuntimeException basicError) {
                basicFailure = basicError;
            }
        }
        // Both rounds failed; the MF select result is gathered only for the diagnostic message.
        String mfStatus;
        try {
            mfStatus = sendHex("00A40000023F00");
        } catch (RuntimeException mfError) {
            mfStatus = mfError.getMessage() == null ? mfError.getClass().getSimpleName() : mfError.getMessage();
        }
        String logicalMessage = logicalFailure == null ? "none" : describeError(logicalFailure);
        String basicMessage = describeError(basicFailure);
        throw new IllegalStateException("Cannot select ISD-R; logical=" + logicalMessage
                + "; basic=" + basicMessage
                + "; MF select=" + mfStatus
                + "; ATR=" + transport.getAtr()
                + "; slot=" + transport.getSlot() + "/" + transport.getSlotCount()
                + "; " + transport.getReaderName()
                + (transport.getParameter().isEmpty() ? "" : "; param=" + transport.getParameter()), basicFailure);
    }

    public static String describeError(RuntimeException error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    /**
     * Any transport error, abnormal status, unparseable number or value outside 1-19 gives 0,
     * which callers read as no channel.
     */
    public final int queryOpenChannel() {
        String response;
        try {
            response = sendHex("0070000001");
        } catch (RuntimeException ignored) {
            return 0;
        }
        int channel = 0;
        if (isNormalEnd(response)) {
            if (response.length() > 4) {
                try {
                    channel = Integer.parseInt(response.substring(0, response.length() - 4), 16);
                } catch (NumberFormatException ignored) {
                    channel = 0;
                }
            }
        } else {
            return 0;
        }
        return channel >= 1 && channel <= 19 ? channel : 0;
    }

    /**
     * 91xx counts as normal alongside 9000; the response must not be null.
     */
    public static boolean isNormalEnd(String response) {
        if (response.length() < 4) return false;
        String statusWord = response.substring(response.length() - 4);
        return statusWord.equals("9000") || statusWord.startsWith("91");
    }

    /**
     * Tries four SELECT-by-AID forms of the same 16-byte AID in order: P2 00 and P2 04, each
     * without and then with a trailing Le 00. A normal reply, 6200, 6283, or a normal reply to a
     * follow-up GET RESPONSE ends the search; otherwise it throws with the last reply or error.
     */
    public final void selectIsdr(int channel) {
        int cla = toCla(channel);
        String[] selectors = {
                String.format("%02XA40400%02X%s", cla, 16, "A0000005591010FFFFFFFF8900000100"),
                String.format("%02XA40400%02X%s00", cla, 16, "A0000005591010FFFFFFFF8900000100"),
                String.format("%02XA40404%02X%s", cla, 16, "A0000005591010FFFFFFFF8900000100"),
                String.format("%02XA40404%02X%s00", cla, 16, "A0000005591010FFFFFFFF8900000100"),
        };
        String lastId = "";
        for (String selector : selectors) {
            try {
                String response = sendHex(selector);
                lastId = response;
                if (isNormalEnd(response) || response.endsWith("6200") || response.endsWith("6283")) {
                    return;
                }
                String status = response.substring(Math.max(0, response.length() - 4));
                // For 61xx or 9Fxx, the pending data is fetched with Le xx on the same CLA; for
                // example 611C on channel 2 sends '02C000001C'.
                if (status.startsWith("61") || status.startsWith("9F")) {
                    response = sendHex(String.format("%02XC00000%02X",
                            cla,
                            Integer.parseInt(status.substring(2), 16)));
                    if (isNormalEnd(response) || response.endsWith("6200")) return;
                }
            } catch (RuntimeException exception) {
                lastId = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            }
        }
        throw new IllegalStateException("SELECT ISD-R failed: " + lastId);
    }

    /**
     * Interindustry CLA for the channel: 0-3 map to 00-03 and 4-19 to 40-4F, so 4 gives 0x40 and
     * 19 gives 19 + 0x3C = 0x4F. Any other value throws.
     */
    public static int toCla(int channel) {
        if (channel == 0) return 0x00;
        if (channel >= 1 && channel <= 3) return channel;
        if (channel >= 4 && channel <= 19) return channel + 0x3C;
        throw new IllegalStateException("Logical channel out of range: " + channel);
    }

    /**
     * Closes a logical channel with MANAGE CHANNEL close and ignores channel 0 and below. For the
     * substring-matched readers it tries the 4-byte form, then the 5-byte form, and never throws.
     * For other readers it tries the 5-byte form first, then the 4-byte form, and throws if
     * neither ends normally.
     */
    public final void closeChannel(int channel) {
        if (channel <= 0) {
            return;
        }
        if (transport.getReaderName() != null && transport.getReaderName().contains("BeeSIM")) {
            try {
                String response = sendHex(String.format("007080%02X", channel));
                if (!response.endsWith("9000")) sendHex(String.format("007080%02X00", channel));
            } catch (RuntimeException ignored) {
            }
            return;
        }
        if ("9eSIM B0 Nordic UART APDU".equals(transport.getReaderName())) {
            if (isNormalEnd(sendHex(String.format("007080%02X00", channel)))) {
                return;
            }
            String response = sendHex(String.format("007080%02X", channel));
            if (isNormalEnd(response)) {
                return;
            }
            throw new IllegalStateException("Close channel failed: " + response);
        }
        if (isNormalEnd(sendHex(String.format("007080%02X00", channel)))) {
            return;
        }
        String response = sendHex(String.format("007080%02X", channel));
        if (isNormalEnd(response)) return;
        throw new IllegalStateException("Close channel failed: " + response);
    }

    // CLA byte with the proprietary class bit set, for STORE DATA on the given channel.
    public static int toChannelCla(int channel) {
        if (channel == 0) return 0x80;
        if (channel >= 1 && channel <= 3) return 0x80 | channel;
        // Channels 4-19 map to C0-CF, so 7 gives 0xC0 | 3 = 0xC3, which is toCla's 0x43 with bit
        // 0x80 added.
        if (channel >= 4 && channel <= 19) return 0xC0 | (channel - 4);
        throw new IllegalStateException("Logical channel out of range: " + channel);
    }

    /**
     * Sends a command given without its CLA byte, prefixed with the proprietary-class CLA for the
     * channel (channel 1 gives 81). It follows 61xx/9Fxx chains with GET RESPONSE and collects the
     * data. Success returns the data plus '9000', even when the card ended with 91xx. Any other
     * final status throws a message containing '(SW xxxx)', which isReferencedDataMissing and
     * isRetryableError search for.
     */
    public final String transmitApdu(int channel, String apduHex) {
        StringBuilder responseData = new StringBuilder();
        int expectedCla = toChannelCla(channel);
        // Class used for GET RESPONSE: 0 on the basic channel, otherwise the same proprietary
        // class as the command.
        int sentLogicalChannelClass = channel == 0 ? 0 : toChannelCla(channel);
        String currentCommand = String.format("%02X%s", expectedCla, apduHex);
        boolean basicFallbackUsed = false;
        while (true) {
            String response = sendHex(currentCommand);
            if (response.length() < 4) {
                throw new IllegalStateException("Card response too short: " + response);
            }
            String statusWord = response.substring(response.length() - 4);
            // Only GET RESPONSE rejections with these statuses are retried, first with the
            // channel's interindustry CLA (82 becomes 02), then with CLA 00. On channel 0 both
            // classes are already 0, so neither retry runs.
            if (basicFallbackUsed && (statusWord.equals("6D00") || statusWord.equals("6E00")
                    || statusWord.equals("6A81") || statusWord.equals("6881"))) {
                if (sentLogicalChannelClass != toCla(channel)) {
                    sentLogicalChannelClass = toCla(channel);
                    // currentCommand now carries the interindustry CLA.
                    currentCommand = String.format("%02X%s", sentLogicalChannelClass, currentCommand.substring(2));
                    response = sendHex(currentCommand);
                    if (response.length() < 4) {
                        throw new IllegalStateException("Card response too short: " + response);
                    }
                    statusWord = response.substring(response.length() - 4);
                }
                if ((statusWord.equals("6D00") || statusWord.equals("6E00")
                        || statusWord.equals("6A81") || statusWord.equals("6881"))
                        && sentLogicalChannelClass != 0) {
                    sentLogicalChannelClass = 0;
                    // This resend does not update currentCommand, but sentLogicalChannelClass is
                    // now 0, so the next GET RESPONSE is built with CLA 00.
                    response = sendHex(String.format("%02X%s", 0, currentCommand.substring(2)));
                    if (response.length() < 4) {
                        throw new IllegalStateException("Card response too short: " + response);
                    }
                    statusWord = response.substring(response.length() - 4);
                }
            }
            if (statusWord.startsWith("61") || statusWord.startsWith("9F")) {
                responseData.append(response, 0, response.length() - 4);
                // From here on the loop is fetching remaining data; this turns on the class
                // retries above and labels any error as GET_RESPONSE.
                basicFallbackUsed = true;
                currentCommand = String.format("%02XC00000%s", sentLogicalChannelClass, statusWord.substring(2));
                continue;
            }
            responseData.append(response, 0, response.length() - 4);
            if (!statusWord.equals("9000") && !statusWord.startsWith("91")) {
                String operation = basicFallbackUsed ? "GET_RESPONSE" : "STORE";
                Log.w("SIMCAT_CCID", operation + " rejected ch=" + channel + " sw=" + statusWord);
                throw new IllegalStateException("card rejected " + operation + " ch=" + channel
                        + " (SW " + statusWord + ")");
            }
            // A 91xx status is replaced by 9000 in the returned string.
            return responseData.append("9000").toString();
        }
    }

    /**
     * Every APDU in this class passes through here; the transport's reply bytes come back as hex
     * with the status word last.
     */
    public final String sendHex(String hex) {
        byte[] command = SimCatUtils.hexToBytes(hex);
        byte[] response = transport.transmit(command);
        return SimCatUtils.bytesToHex(response, 0, response.length);
    }
}
