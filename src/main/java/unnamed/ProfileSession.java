/*
 * Runs Profile switch, disable, delete and nickname writes against a card reached in one of two
 * ways. For kind 0, a PayloadChannel is wrapped in ProfileManager, which carries out each write
 * itself. For kind 1, a UsbAtSession is wrapped in ApduChannel and the steps are done here. open
 * picks and connects the transport from the source string, and close releases whichever delegate
 * was stored. Each kind-1 write validates its identifiers, re-reads the card and checks its EID
 * before sending, sends one command on a logical channel, then re-reads the list to confirm the
 * result without ever resending.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.jm01.euicc.BleCardService;

/**
 * Profile write operations over either a CCID/OMAPI backend or an AT backend.
 */
public final class ProfileSession implements AutoCloseable {

    /**
     * Chosen by whichever constructor ran; every write method and close switch on it to pick the
     * branch.
     */
    public final int kind; // 0 ccid/omapi, 1 at
    /**
     * The transport exactly as passed in; close casts it back to PayloadChannel or UsbAtSession
     * according to kind.
     */
    public final Object delegate;
    /**
     * ProfileManager for kind 0 and ApduChannel for kind 1; each write method casts it to match
     * kind, so the two fields must stay consistent.
     */
    public final Object backend;

    public ProfileSession(PayloadChannel delegate, int slot) {
        this.kind = 0;
        this.delegate = delegate;
        this.backend = new ProfileManager(delegate);
        // A negative slot leaves preferredSlot as ProfileManager set it; open passes 0 for OMAPI
        // and the caller's slot for a reader.
        if (slot >= 0) {
            ((ProfileManager) this.backend).preferredSlot = slot;
        }
    }

    public ProfileSession(UsbAtSession delegate) {
        this.kind = 1;
        this.delegate = delegate;
        this.backend = new ApduChannel(delegate);
    }

    /** Opens a write-capable session for an already enumerated source. */
    public static ProfileSession open(Context context, UsbManager usbManager,
            String source, String deviceName, int slot) {
        // OMAPI needs no UsbManager; deviceName carries the slot information here, and a blank
        // value is rejected before any connection is tried.
        if ("omapi".equals(source)) {
            if (deviceName == null || deviceName.trim().isEmpty()) {
                throw new IllegalStateException("OMAPI slot information missing; detect again before retrying");
            }
            OmapiChannel channel = new OmapiChannel(deviceName);
            // If connect throws, the channel is disconnected before rethrowing, because the caller
            // receives no session it could close.
            try {
                channel.connect(context);
            } catch (RuntimeException exception) {
                channel.disconnect();
                throw exception;
            }
            return new ProfileSession(channel, 0);
        }

        // A BLE reader's card is the card service's open link; the session's close leaves that
        // link open, since a BLE card's close only ends its card session.
        if ("ble".equals(source)) {
            BleCardService service = BleCardService.activeInstance;
            CardConnection card = service == null ? null : service.activeCard;
            if (card == null || !card.isConnected()) {
                throw new IllegalStateException("Device disconnected; reconnect and tap 'Read cards' before retrying");
            }
            return new ProfileSession(card, -1);
        }

        UsbDevice device = null;
        if (usbManager != null) {
            // An explicit deviceName must match an attached device exactly; without one, the first
            // device found for the source type is used, a Wi-Fi dongle for stick and a CCID reader
            // for anything else.
            if (deviceName != null && !deviceName.isEmpty()) {
                for (UsbDevice candidate : usbManager.getDeviceList().values()) {
                    if (deviceName.equals(candidate.getDeviceName())) {
                        device = candidate;
                        break;
                    }
                }
            } else {
                device = "stick".equals(source)
                        ? UsbAtSession.findWifiDongle(usbManager)
                        : CcidReader.findReader(usbManager);
            }
        }
        // A null usbManager also ends here, since device then stays null.
        if (device == null) {
            throw new IllegalStateException("Device disconnected; reconnect and tap 'Read cards' before retrying");
        }
        // Permission is checked at open time rather than trusted from enumeration, and a null
        // usbManager cannot reach the hasPermission call.
        if (usbManager == null || !usbManager.hasPermission(device)) {
            throw new IllegalStateException("USB permission changed; replug and grant permission before retrying");
        }
        if ("stick".equals(source)) {
            return new ProfileSession(new UsbAtSession(device, usbManager));
        }
        if ("reader".equals(source)) {
            return new ProfileSession(new CcidReader(device, usbManager), slot);
        }
        // Any source other than omapi, stick or reader fails here, after the reader lookup and the
        // permission check have already run.
        throw new IllegalStateException("This source does not support writes: " + source);
    }

    public ProfileState switchProfile(String eid, String expectedIccid, String targetIccid) {
        // Kind 0 hands the whole operation to ProfileManager; the default branch covers kind 1 and
        // does every step below.
        switch (kind) {
            case 0: {
                ProfileManager manager = (ProfileManager) backend;
                return manager.switchProfile(eid, expectedIccid, targetIccid);
            }
            default: {
                ApduChannel unifiedSession = (ApduChannel) backend;
                // The EID must be exactly 32 decimal digits and each ICCID 18 to 22 digits;
                // expectedIccid may also be empty, which skips the disable step below.
                if (eid == null || !eid.matches("[0-9]{32}")
                        || expectedIccid == null
                        || (!expectedIccid.isEmpty() && !expectedIccid.matches("[0-9]{18,22}"))
                        || targetIccid == null
                        || !targetIccid.matches("[0-9]{18,22}")) {
                    throw new IllegalArgumentException("Invalid card or Profile identifier");
                }
                // This read, and every re-read below, is compared by EID, so a card swapped
                // between reads stops the operation; getEnabledProfileName's result is compared
                // with ICCIDs.
                ProfileList before = unifiedSession.runOnSim();
                // The switch is refused unless the enabled ICCID still equals expectedIccid, so an
                // empty expectedIccid passes only when that value is empty too.
                if (!before.eid.equals(eid) || !before.getEnabledIccid().equals(expectedIccid)) {
                    throw new IllegalStateException(
                            "Card or active configuration changed; switch command not sent");
                }
                ProfileEntry target = null;
                // Scanning the whole list instead of stopping at the first hit lets two entries
                // with the same ICCID be reported as ambiguous.
                for (ProfileEntry entry : before.profiles) {
                    if (entry.iccid.equals(targetIccid)) {
                        if (target != null) {
                            throw new IllegalStateException(
                                    "Target Profile is ambiguous; switch command not sent");
                        }
                        target = entry;
                    }
                }
                if (target == null) {
                    throw new IllegalStateException(
                            "Target Profile does not exist; switch command not sent");
                }
                // The last ProfileState argument is false on every return where no command went
                // out, and true once one may have been sent.
                if (target.isEnabled()) {
                    return new ProfileState(before, true,
                            "Target configuration already enabled; switch command not sent", false);
                }
                String targetAid = target.aid;
                // Only 32 uppercase hex characters, 16 bytes, pass; CommandSupplier places that
                // value after its fixed prefix.
                if (!targetAid.matches("[0-9A-F]{32}")) {
                    throw new IllegalStateException(
                            "Invalid target AID; switch command not sent");
                }
                UsbAtSession unifiedTransport = unifiedSession.modem;
                // The disable step runs only when a different Profile is active; with
                // expectedIccid empty, the code goes straight to the enable command.
                if (!expectedIccid.isEmpty() && !expectedIccid.equals(targetIccid)) {
                    ProfileEntry active = null;
                    for (ProfileEntry entry : before.profiles) {
                        if (entry.iccid.equals(expectedIccid)) {
                            active = entry;
                            break;
                        }
                    }
                    // The expected ICCID was reported enabled but has no list entry whose AID
                    // could be disabled, so nothing is sent.
                    if (active == null) {
                        return new ProfileState(before, false,
                                "The active Profile is not on the card; switch command not sent", false);
                    }
                    // The one-element array lets CommandSupplier report that it reached
                    // transmission; a failure while the flag is still false happened before
                    // anything was transmitted, so throwing is allowed.
                    boolean[] disableChannelOpened = new boolean[] {false};
                    String disableOutcome;
                    final String activeAid = active.aid;
                    try {
                        String response = (String) unifiedSession.withChannel(
                                new CommandSupplier(unifiedSession, disableChannelOpened, activeAid, 2));
                        // Only the exact fixed reply string counts as accepted; any other reply
                        // still goes on to verification, just with a different outcome text.
                        disableOutcome = response.equals(
                                "BF32038001009000")
                                ? "Card accepted the disable command"
                                : "Card returned an unexpected disable result";
                    } catch (RuntimeException exception) {
                        if (!disableChannelOpened[0]) {
                            throw new IllegalStateException(
                                    "Disable channel not established; disable command not sent",
                                    exception);
                        }
                        // Once the command may have reached the card, the exception is not
                        // rethrown; re-reading decides what happened.
                        disableOutcome = "Disable response not confirmed";
                    }
                    ProfileList releasedTarget = null;
                    // Polls up to 18 reads with a 2000 ms pause between them, which is 17 pauses
                    // or at most 34 s of sleeping, until a read reports no enabled ICCID.
                    for (int attempt = 0; attempt < 18; attempt++) {
                        // An unusable transport ends the operation as uncertain instead of
                        // attempting a read on it.
                        if (!unifiedTransport.isUsable()) {
                            return new ProfileState(null, false,
                                    "AT session out of sync; disable result uncertain; nothing will be resent automatically",
                                    true);
                        }
                        try {
                            ProfileList after = unifiedSession.runOnSim();
                            if (!after.eid.equals(eid)) {
                                return new ProfileState(null, false,
                                        "Card identity changed; disable result uncertain",
                                        true);
                            }
                            if (after.getEnabledIccid().isEmpty()) {
                                releasedTarget = after;
                                break;
                            }
                        } catch (RuntimeException exception) {
                            // Only a fresh read showing no enabled Profile is
                            // sufficient evidence to continue.
                        }
                        // No sleep follows the final attempt, so a failed poll gives up right
                        // after the 18th read.
                        if (attempt + 1 < 18) {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException exception) {
                                // The interrupt flag is restored so code further up still sees the
                                // interruption.
                                Thread.currentThread().interrupt();
                                return new ProfileState(null, false,
                                        "Verification interrupted; result uncertain", true);
                            }
                        }
                    }
                    // Without a read that showed no enabled Profile, the enable command is never
                    // sent.
                    if (releasedTarget == null) {
                        return new ProfileState(null, false,
                                disableOutcome
                                        + "; the disable verification still sees an enabled Profile; enable command not sent; nothing will be resent automatically",
                                true);
                    }
                }
                // Mirrors the disable step: the same channel-flag rule, an exact reply match, then
                // 18 polls 2 s apart, this time waiting until the enabled ICCID equals
                // targetIccid.
                boolean[] enableChannelOpened = new boolean[] {false};
                String enableOutcome;
                try {
                    String response = (String) unifiedSession.withChannel(
                            new CommandSupplier(unifiedSession, enableChannelOpened, targetAid, 3));
                    enableOutcome = response.equals("BF31038001009000")
                            ? "Card accepted the switch command"
                            : "Card returned an unexpected switch result";
                } catch (RuntimeException exception) {
                    if (!enableChannelOpened[0]) {
                        throw new IllegalStateException(
                                "Write channel not established; switch command not sent",
                                exception);
                    }
                    enableOutcome = "Switch response not confirmed";
                }
                // Each poll that does not return overwrites this, so the final message reports the
                // last poll's outcome.
                String status = "Did not read the target enabled state";
                for (int attempt = 0; attempt < 18; attempt++) {
                    if (!unifiedTransport.isUsable()) {
                        return new ProfileState(null, false,
                                "AT session out of sync; switch result uncertain - connect & read again. Nothing will be resent automatically",
                                true);
                    }
                    try {
                        ProfileList after = unifiedSession.runOnSim();
                        if (!after.eid.equals(eid)) {
                            return new ProfileState(null, false,
                                    "Card identity changed; result uncertain - read again",
                                    true);
                        }
                        if (after.getEnabledIccid().equals(targetIccid)) {
                            return new ProfileState(after, true,
                                    "Re-read confirmed the target Profile is enabled",
                                    true);
                        }
                        status = "The target Profile is still not confirmed enabled";
                    } catch (RuntimeException exception) {
                        status = "Verification read failed";
                    }
                    if (attempt + 1 < 18) {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException exception) {
                            Thread.currentThread().interrupt();
                            return new ProfileState(null, false,
                                    "Verification interrupted; result uncertain - read again",
                                    true);
                        }
                    }
                }
                // For example, a matching reply followed by 18 reads that all show another ICCID
                // yields "Card accepted the switch command; The target Profile is still not
                // confirmed enabled. No automatic retry; refresh the card contents".
                return new ProfileState(null, false,
                        enableOutcome + "; " + status
                                + ". No automatic retry; refresh the card contents",
                        true);
            }
        }
    }

    public ProfileState disableProfile(String eid, String targetIccid) {
        switch (kind) {
            case 0: {
                ProfileManager manager = (ProfileManager) backend;
                return manager.disableProfile(eid, targetIccid);
            }
            default: {
                ApduChannel unifiedSession = (ApduChannel) backend;
                // Same identifier rules as switchProfile, without an expected ICCID.
                if (eid == null || !eid.matches("[0-9]{32}") || targetIccid == null
                        || !targetIccid.matches("[0-9]{18,22}")) {
                    throw new IllegalArgumentException("Invalid card or Profile identifier");
                }
                ProfileList state = unifiedSession.runOnSim();
                if (!state.eid.equals(eid)) {
                    throw new IllegalStateException(
                            "Card identity changed; disable command not sent");
                }
                // A null result means no entry has that ICCID; the label tells findUniqueProfile
                // which operation is asking.
                ProfileEntry target = ApduChannel.findProfile(state, targetIccid,
                        "Disable");
                if (target == null) {
                    throw new IllegalStateException(
                            "Target Profile does not exist; disable command not sent");
                }
                // Disabling a Profile that is already disabled counts as success without sending
                // anything.
                if (!target.isEnabled()) {
                    return new ProfileState(state, true,
                            "Target configuration already disabled; disable command not sent",
                            false);
                }
                String targetAid = target.aid;
                if (!targetAid.matches("[0-9A-F]{32}")) {
                    throw new IllegalStateException(
                            "Invalid target AID; disable command not sent");
                }
                // Op 0 builds the same command string as op 2, which switchProfile uses for its
                // disable step.
                boolean[] channelOpened = new boolean[] {false};
                String outcome;
                try {
                    String response = (String) unifiedSession.withChannel(
                            new CommandSupplier(unifiedSession, channelOpened, targetAid, 0));
                    // When isValidResponse returns true for the reply, it is reported as a refusal
                    // and the method returns at once without polling; otherwise the exact fixed
                    // reply decides the outcome text.
                    if (ApduChannel.isStatusOk(response, "BF32")) {
                        return new ProfileState(null, false,
                                "Card explicitly refused disable (" + response
                                        + "); no read-back was done and nothing will be resent automatically",
                                true);
                    }
                    outcome = response.equals("BF32038001009000")
                            ? "Card accepted the disable command"
                            : "Card returned an unexpected disable result";
                } catch (RuntimeException exception) {
                    if (!channelOpened[0]) {
                        throw new IllegalStateException(
                                "Disable channel not established; disable command not sent",
                                exception);
                    }
                    outcome = "Disable response not confirmed";
                }
                UsbAtSession unifiedTransport = unifiedSession.modem;
                String status = "Did not read a disabled state";
                // Up to 18 reads 2 s apart wait for an empty enabled ICCID, so no Profile at all,
                // not only the target, must read as enabled.
                for (int attempt = 0; attempt < 18; attempt++) {
                    if (!unifiedTransport.isUsable()) {
                        return new ProfileState(null, false,
                                "AT session out of sync; disable result uncertain; nothing will be resent automatically",
                                true);
                    }
                    try {
                        ProfileList after = unifiedSession.runOnSim();
                        if (!after.eid.equals(eid)) {
                            return new ProfileState(null, false,
                                    "Card identity changed; disable result uncertain",
                                    true);
                        }
                        if (after.getEnabledIccid().isEmpty()) {
                            return new ProfileState(after, true,
                                    "Re-read confirmed no Profile is enabled", true);
                        }
                        status = "A Profile is still enabled";
                    } catch (RuntimeException exception) {
                        status = "Verification read failed";
                    }
                    // A false result from sleepMillis ends the poll as interrupted; no sleep
                    // follows the last attempt.
                    if (attempt + 1 < 18 && !ApduChannel.sleepMillis(2000L)) {
                        return new ProfileState(null, false,
                                "Verification interrupted; disable result uncertain", true);
                    }
                }
                return new ProfileState(null, false,
                        outcome + "; " + status
                                + ". No automatic retry; refresh the card contents",
                        true);
            }
        }
    }

    public ProfileState deleteProfile(String eid, String targetIccid) {
        switch (kind) {
            case 0: {
                ProfileManager manager = (ProfileManager) backend;
                return manager.deleteProfile(eid, targetIccid);
            }
            default: {
                ApduChannel unifiedSession = (ApduChannel) backend;
                if (eid == null || !eid.matches("[0-9]{32}") || targetIccid == null
                        || !targetIccid.matches("[0-9]{18,22}")) {
                    throw new IllegalArgumentException("Invalid card or Profile identifier");
                }
                ProfileList state = unifiedSession.runOnSim();
                if (!state.eid.equals(eid)) {
                    throw new IllegalStateException(
                            "Card identity changed; delete command not sent");
                }
                ProfileEntry target = ApduChannel.findProfile(state, targetIccid,
                        "Delete");
                if (target == null) {
                    throw new IllegalStateException(
                            "Target Profile does not exist; delete command not sent");
                }
                // An enabled target is refused without sending, and unlike the already-disabled
                // case in disableProfile this is reported as not successful.
                if (target.isEnabled()) {
                    return new ProfileState(state, false,
                            "Target is an active Profile; delete refused, no command sent", false);
                }
                String targetAid = target.aid;
                if (!targetAid.matches("[0-9A-F]{32}")) {
                    throw new IllegalStateException(
                            "Invalid target AID; delete command not sent");
                }
                // The enabled count is taken before sending so verification can check that
                // removing a disabled Profile left that count unchanged.
                int enabledSnapshot = ApduChannel.countEnabled(state);
                boolean[] channelOpened = new boolean[] {false};
                String outcome;
                try {
                    String response = (String) unifiedSession.withChannel(
                            new CommandSupplier(unifiedSession, channelOpened, targetAid, 1));
                    // As in disableProfile, a true result from isValidResponse is reported as a
                    // refusal with no read-back.
                    if (ApduChannel.isStatusOk(response, "BF33")) {
                        return new ProfileState(null, false,
                                "Card explicitly refused deletion (" + response
                                        + "); no read-back was done and nothing will be resent automatically",
                                true);
                    }
                    outcome = response.equals("BF33038001009000")
                            ? "Card accepted the delete command"
                            : "Card returned an unexpected delete result";
                } catch (RuntimeException exception) {
                    if (!channelOpened[0]) {
                        throw new IllegalStateException(
                                "Delete channel not established; delete command not sent",
                                exception);
                    }
                    outcome = "Delete response not confirmed";
                }
                UsbAtSession unifiedTransport = unifiedSession.modem;
                // status changes only on a failed read, so once any read fails the final message
                // reports that failure even if later reads still list the target.
                String status = "Target Profile still exists";
                for (int attempt = 0; attempt < 18; attempt++) {
                    if (!unifiedTransport.isUsable()) {
                        return new ProfileState(null, false,
                                "AT session out of sync; delete result uncertain; nothing will be resent automatically",
                                true);
                    }
                    try {
                        ProfileList after = unifiedSession.runOnSim();
                        if (!after.eid.equals(eid)) {
                            return new ProfileState(null, false,
                                    "Card identity changed; delete result uncertain",
                                    true);
                        }
                        // The target counts as gone only when no entry at all carries its ICCID.
                        boolean targetRemains = false;
                        for (ProfileEntry entry : after.profiles) {
                            if (entry.iccid.equals(targetIccid)) {
                                targetRemains = true;
                                break;
                            }
                        }
                        if (!targetRemains) {
                            // For example, one Profile enabled in the snapshot and none after the
                            // removal changes the count from 1 to 0, so the result is reported as
                            // uncertain instead of confirmed.
                            if (ApduChannel.countEnabled(after) != enabledSnapshot) {
                                return new ProfileState(null, false,
                                        "Verification anomaly: target removed but the enabled count changed; delete result uncertain - do not repeat",
                                        true);
                            }
                            return new ProfileState(after, true,
                                    "Re-read confirmed the target Profile was deleted", true);
                        }
                    } catch (RuntimeException exception) {
                        status = "Verification read failed";
                    }
                    if (attempt + 1 < 18 && !ApduChannel.sleepMillis(2000L)) {
                        return new ProfileState(null, false,
                                "Verification interrupted; delete result uncertain", true);
                    }
                }
                return new ProfileState(null, false,
                        outcome + "; " + status
                                + ". No automatic retry; refresh the card contents",
                        true);
            }
        }
    }

    /** SetNickname, verified by re-reading the Profile list. */
    public ProfileState setNickname(String eid, String targetIccid, String nickname) {
        switch (kind) {
            case 0: {
                ProfileManager manager = (ProfileManager) backend;
                return manager.renameProfile(eid, targetIccid, nickname);
            }
            default: {
                ApduChannel unifiedSession = (ApduChannel) backend;
                // Control characters are stripped before both the length check and the comparison
                // with the stored nickname, so the cleaned form is what gets written and verified.
                String cleanNickname = SimCatUtils.stripControlChars(nickname);
                // The limit is on bytes, not characters: 22 characters of three UTF-8 bytes each
                // make 66 bytes and are rejected.
                if (cleanNickname.getBytes(
                        java.nio.charset.StandardCharsets.UTF_8).length > 64) {
                    throw new IllegalArgumentException("Nickname exceeds 64 UTF-8 bytes");
                }
                ProfileList state = unifiedSession.runOnSim();
                if (!state.eid.equals(eid)) {
                    throw new IllegalStateException(
                            "Card identity changed; rename command not sent");
                }
                ProfileEntry target = ApduChannel.findProfile(state, targetIccid,
                        "SetNickname");
                if (target == null) {
                    throw new IllegalStateException(
                            "Target Profile does not exist; rename command not sent");
                }
                // An identical nickname returns success without sending.
                if (cleanNickname.equals(target.nickname)) {
                    return new ProfileState(state, true, "Profile nickname unchanged", false);
                }
                // The complete command is built here and passed as the payload of op 4, which
                // transmits it unchanged.
                String command = "81".concat(SimCatUtils.encodeNickname(
                        target.iccid, cleanNickname));
                boolean[] channelOpened = new boolean[] {false};
                String outcome;
                try {
                    String response = (String) unifiedSession.withChannel(
                            new CommandSupplier(unifiedSession, channelOpened, command, 4));
                    if (ApduChannel.isStatusOk(response, "BF29")) {
                        return new ProfileState(null, false,
                                "Card explicitly refused SetNickname (" + response + ")", true);
                    }
                    outcome = response.equals("BF29038001009000")
                            ? "Card accepted SetNickname"
                            : "Card returned an unexpected SetNickname result";
                } catch (RuntimeException exception) {
                    if (!channelOpened[0]) {
                        throw new IllegalStateException(
                                "SetNickname channel not established; command not sent",
                                exception);
                    }
                    outcome = "SetNickname response not confirmed";
                }
                UsbAtSession unifiedTransport = unifiedSession.modem;
                // Only 4 reads 1000 ms apart, at most 3 s of sleeping, wait for the new nickname
                // to appear; read errors are swallowed and the read is retried.
                for (int attempt = 0; attempt < 4; attempt++) {
                    if (!unifiedTransport.isUsable()) {
                        return new ProfileState(null, false,
                                "AT session out of sync; SetNickname result uncertain", true);
                    }
                    try {
                        ProfileList after = unifiedSession.runOnSim();
                        if (!after.eid.equals(eid)) {
                            return new ProfileState(null, false,
                                    "Card identity changed; SetNickname result uncertain",
                                    true);
                        }
                        ProfileEntry current = ApduChannel.findProfile(after, targetIccid,
                                "SetNickname");
                        if (current != null && cleanNickname.equals(current.nickname)) {
                            return new ProfileState(after, true, "Profile nickname updated",
                                    true);
                        }
                    } catch (RuntimeException ignored) {
                    }
                    // An interrupted sleep only leaves the loop, so it falls through to the
                    // unconfirmed result with no separate interruption message.
                    if (attempt + 1 < 4 && !ApduChannel.sleepMillis(1000L)) {
                        break;
                    }
                }
                return new ProfileState(null, false,
                        outcome.concat("; readback did not confirm nickname"), true);
            }
        }
    }

    @Override
    public void close() {
        // Each concrete kind-0 channel has its own release call; any other PayloadChannel is
        // closed with runtime exceptions swallowed, so close does not throw for it.
        switch (kind) {
            case 0: {
                PayloadChannel payloadChannel = (PayloadChannel) delegate;
                if (payloadChannel instanceof CcidReader) {
                    ((CcidReader) payloadChannel).close();
                } else if (payloadChannel instanceof OmapiChannel) {
                    ((OmapiChannel) payloadChannel).disconnect();
                } else {
                    try {
                        payloadChannel.close();
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            break;
            default: {
                UsbAtSession unifiedTransport = (UsbAtSession) delegate;
                unifiedTransport.close();
            }
            break;
        }
    }
}
