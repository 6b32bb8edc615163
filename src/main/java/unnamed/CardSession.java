/*
 * Opens a write session to an eSIM card and runs guarded profile operations on it: switch,
 * disable, delete and rename. open picks an OMAPI channel, an AT-command USB stick or a USB card
 * reader. Kind 0 hands every operation to CcidEsimReader; kind 1 runs it here over ApduChannel and
 * its UsbAtSession. Each kind-1 operation reads the profile list, checks the EID and state the caller
 * expected, and refuses if they differ. It then sends one command through withChannel and polls
 * the list to verify, never resending. close releases the transport according to kind.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;

public final class CardSession implements AutoCloseable {
    /**
     * 0 when delegate is a CcidEsimReader over a SimChannel transport, 1 when it is an ApduChannel
     * over an UsbAtSession; every operation and close branch on this value, and the casts in them rely
     * on it matching the constructor used.
     */
    public final int kind;
    public final Object delegate;
    public final Object transport;

    /**
     * A negative slotIndex leaves the reader's own slot value unchanged; the OMAPI path always
     * passes 0.
     */
    public CardSession(SimChannel transport, int slotIndex) { this.kind = 0; this.transport = transport; this.delegate = new CcidEsimReader(transport); if (slotIndex >= 0) ((CcidEsimReader) delegate).slot = slotIndex; }

    public CardSession(UsbAtSession transport) { this.kind = 1; this.transport = transport; this.delegate = new ApduChannel(transport); }

    /**
     * Every failure is an IllegalStateException whose message tells the user what to redo.
     * identity is the OMAPI slot string for "omapi" and otherwise a USB device name. A blank USB
     * identity falls back to UsbAtSession.findDevice for "stick" and DelayedTransport.findDevice for
     * any other type.
     */
    public static CardSession open(Context context, UsbManager manager, String sourceType, String identity, int slot) {
        // If connect throws, the channel is disconnected before rethrowing, so a half-opened
        // channel is not left behind with no session to close it.
        UsbDevice device; if ("omapi".equals(sourceType)) { if (identity == null || identity.trim().isEmpty()) throw new IllegalStateException("OMAPI slot information missing; detect again before retrying"); OmapiSecureChannel channel = new OmapiSecureChannel(identity); try { channel.connect(context); } catch (RuntimeException e) { channel.disconnect(); throw e; } return new CardSession(channel, 0); }
        device = null; if (manager != null) {
            if (identity != null && !identity.isEmpty()) {
                // Matches on getDeviceName; when no attached device has that name, device stays
                // null and the next check throws.
                for (UsbDevice d : manager.getDeviceList().values()) if (identity.equals(d.getDeviceName())) { device = d; break; }
            } else device = "stick".equals(sourceType) ? UsbAtSession.findWifiDongle(manager) : CcidReader.findReader(manager);
        }
        if (device == null) throw new IllegalStateException("Device disconnected; reconnect and tap 'Read cards' before retrying");
        if (manager == null || !manager.hasPermission(device)) throw new IllegalStateException("USB permission changed; replug and grant permission before retrying");
        if ("stick".equals(sourceType)) return new CardSession(new UsbAtSession(device, manager));
        if ("reader".equals(sourceType)) return new CardSession(new UsbCcidCardReader(device, manager, Math.max(0, slot)), slot);
        // Reached for any other source type, but only after a device was found and permission
        // held.
        throw new IllegalStateException("This source does not support writes: " + sourceType);
    }

    /**
     * An empty expectedActiveIccid means the caller saw no enabled profile, so the disable step is
     * skipped. Results pass true first only for confirmed or already-done outcomes, true second
     * once a command may have reached the card, and the fresh list only on confirmed outcomes.
     */
    public final ProfileState switchProfile(String expectedEid, String expectedActiveIccid, String targetIccid) {
        if (kind == 0) return ((CcidEsimReader) delegate).switchProfile(expectedEid, expectedActiveIccid, targetIccid);
        ApduChannel channel = (ApduChannel) delegate;
        // EID must be exactly 32 digits and ICCIDs 18 to 22 digits; for example a 19-digit target
        // passes, but one ending in a letter is rejected before the card is touched.
        if (expectedEid == null || !expectedEid.matches("[0-9]{32}") || expectedActiveIccid == null
                || !expectedActiveIccid.isEmpty() && !expectedActiveIccid.matches("[0-9]{18,22}")
                || targetIccid == null || !targetIccid.matches("[0-9]{18,22}")) {
            throw new IllegalArgumentException("Invalid card or ProfileEntry identifier");
        }
        ProfileList before = channel.runOnSim();
        // getEnabledIccid must equal the expectation exactly, so an empty expectation passes only
        // when the read shows no enabled profile.
        if (!before.eid.equals(expectedEid) || !before.getEnabledIccid().equals(expectedActiveIccid)) {
            throw new IllegalStateException("Card or active configuration changed; switch command not sent"); }
        ProfileEntry target = null;
        // Two profiles with the target id abort the switch rather than picking one.
        for (ProfileEntry profile : before.profiles) if (profile.iccid.equals(targetIccid)) {
            if (target != null) throw new IllegalStateException("Target ProfileEntry is ambiguous; switch command not sent"); target = profile; }
        if (target == null) throw new IllegalStateException("Target ProfileEntry does not exist; switch command not sent");
        // Nothing is sent, so the second flag is false and the pre-read list is returned.
        if (target.isEnabled()) return new ProfileState(true, false, "Target configuration already enabled; switch command not sent", before);
        // The AID must be 32 uppercase hex characters; a lowercase AID is refused here.
        if (!target.aid.matches("[0-9A-F]{32}")) throw new IllegalStateException("Invalid target AID; switch command not sent");
        UsbAtSession modem = channel.modem;
        if (!expectedActiveIccid.isEmpty() && !expectedActiveIccid.equals(targetIccid)) {
            ProfileEntry active = null;
            for (ProfileEntry profile : before.profiles) if (profile.iccid.equals(expectedActiveIccid)) { active = profile; break; }
            // Returned rather than thrown, unlike a missing target, so the caller gets the
            // pre-read list back.
            if (active == null) return new ProfileState(false, false, "The active ProfileEntry is not on the card; switch command not sent", before);
            // The one-element array is handed to CommandSupplier so its flag can be read here
            // after a failure: false means nothing went out and the error is rethrown, true means
            // the outcome is unknown and verification proceeds.
            boolean[] channelEstablished = {false};
            String disableResult;
            try {
                String disableResponse = (String) channel.withChannel(new CommandSupplier(channel, channelEstablished, active.aid, 2));
                // Any response other than the exact expected string is only noted in the message;
                // the read-back below decides the outcome.
                disableResult = disableResponse.equals("BF32038001009000") ? "Card accepted the disable command" : "Card returned an unexpected disable result";
            } catch (RuntimeException e) {
                if (!channelEstablished[0]) throw new IllegalStateException("Disable channel not established; disable command not sent", e);
                disableResult = "Disable response not confirmed";
            }
            // Once no ProfileEntry is enabled any more, go on to the enable command below
            disabled: {
                // Up to 18 reads with 2-second pauses between them, so at most 17 sleeps, about 34
                // seconds plus read time; break disabled skips the failure return and falls
                // through to the enable command.
                for (int attempt = 0; attempt < 18; attempt++) {
                    // An out-of-sync AT session ends the wait at once, without another read.
                    if (!modem.inSync) return new ProfileState(false, true, "AT session out of sync; disable result uncertain; nothing will be resent automatically", null);
                    try {
                        ProfileList after = channel.runOnSim();
                        if (!after.eid.equals(expectedEid)) return new ProfileState(false, true, "Card identity changed; disable result uncertain", null);
                        if (after.getEnabledIccid().isEmpty()) break disabled;
                    } catch (RuntimeException ignored) {}
                    // The interrupt flag is restored before reporting the uncertain result.
                    if (attempt + 1 < 18) try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return new ProfileState(false, true, "Verification interrupted; result uncertain", null); }
                }
                // The enable command is never sent while a profile still reads as enabled.
                return new ProfileState(false, true, disableResult + "; the disable verification still sees an enabled Profile; enable command not sent; nothing will be resent automatically", null);
            }
        }
        boolean[] channelEstablished = {false};
        String commandResult;
        try {
            // The same pattern as the disable step, now with the target AID and mode 3.
            String response = (String) channel.withChannel(new CommandSupplier(channel, channelEstablished, target.aid, 3));
            commandResult = response.equals("BF31038001009000") ? "Card accepted the switch command" : "Card returned an unexpected switch result";
        } catch (RuntimeException e) {
            if (!channelEstablished[0]) throw new IllegalStateException("Write channel not established; switch command not sent", e);
            commandResult = "Switch response not confirmed";
        }
        String verifyResult = "Did not read the target enabled state";
        // Success requires the enabled id to equal targetIccid; verifyResult keeps the latest
        // observation for the final message.
        for (int attempt = 0; attempt < 18; attempt++) {
            if (!modem.inSync) return new ProfileState(false, true, "AT session out of sync; switch result uncertain - connect & read again. Nothing will be resent automatically", null);
            try {
                ProfileList after = channel.runOnSim();
                if (!after.eid.equals(expectedEid)) return new ProfileState(false, true, "Card identity changed; result uncertain - read again", null);
                if (after.getEnabledIccid().equals(targetIccid)) return new ProfileState(true, true, "Re-read confirmed the target ProfileEntry is enabled", after);
                verifyResult = "The target ProfileEntry is still not confirmed enabled";
            } catch (RuntimeException e) {
                verifyResult = "Verification read failed";
            }
            if (attempt + 1 < 18) try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return new ProfileState(false, true, "Verification interrupted; result uncertain - read again", null); }
        }
        // For example: "Card accepted the switch command; The target ProfileEntry is still not
        // confirmed enabled. No automatic retry; refresh the card contents".
        return new ProfileState(false, true, commandResult + "; " + verifyResult + ". No automatic retry; refresh the card contents", null);
    }

    /**
     * Unlike switchProfile, only the EID is checked against the caller's expectation; the target
     * is located through ApduChannel.findProfile.
     */
    public final ProfileState disableProfile(String expectedEid, String targetIccid) {
        if (kind == 0) return ((CcidEsimReader) delegate).disableProfile(expectedEid, targetIccid);
        ApduChannel channel = (ApduChannel) delegate;
        if (expectedEid == null || !expectedEid.matches("[0-9]{32}") || targetIccid == null || !targetIccid.matches("[0-9]{18,22}")) throw new IllegalArgumentException("Invalid card or ProfileEntry identifier");
        ProfileList before = channel.runOnSim();
        if (!before.eid.equals(expectedEid)) throw new IllegalStateException("Card identity changed; disable command not sent");
        ProfileEntry target = ApduChannel.findProfile(before, targetIccid, "Disable");
        if (target == null) throw new IllegalStateException("Target ProfileEntry does not exist; disable command not sent");
        // A target that is already disabled counts as success with no command sent.
        if (!target.isEnabled()) return new ProfileState(true, false, "Target configuration already disabled; disable command not sent", before);
        if (!target.aid.matches("[0-9A-F]{32}")) throw new IllegalStateException("Invalid target AID; disable command not sent");
        boolean[] channelEstablished = {false}; String commandResult;
        try {
            String response = (String) channel.withChannel(new CommandSupplier(channel, channelEstablished, target.aid, 0));
            // When ApduChannel.isStatusOk(response, "BF32") holds, the operation ends as refused
            // and no read-back is attempted.
            if (ApduChannel.isStatusOk(response, "BF32")) return new ProfileState(false, true, "Card explicitly refused disable (" + response + "); no read-back was done and nothing will be resent automatically", null);
            commandResult = response.equals("BF32038001009000") ? "Card accepted the disable command" : "Card returned an unexpected disable result";
        } catch (RuntimeException e) {
            if (!channelEstablished[0]) throw new IllegalStateException("Disable channel not established; disable command not sent", e);
            commandResult = "Disable response not confirmed";
        }
        String verifyNote = "Did not read a disabled state";
        for (int attempt = 0; attempt < 18; attempt++) {
            if (!channel.modem.inSync) return new ProfileState(false, true, "AT session out of sync; disable result uncertain; nothing will be resent automatically", null);
            try {
                ProfileList after = channel.runOnSim();
                if (!after.eid.equals(expectedEid)) return new ProfileState(false, true, "Card identity changed; disable result uncertain", null);
                // Success means no profile at all reads as enabled, not just the target.
                if (after.getEnabledIccid().isEmpty()) return new ProfileState(true, true, "Re-read confirmed no ProfileEntry is enabled", after);
                verifyNote = "A ProfileEntry is still enabled";
            } catch (RuntimeException ignored) { verifyNote = "Verification read failed"; }
            // A false result from sleepMillis is treated as an interruption and ends with an
            // uncertain outcome.
            if (attempt + 1 < 18 && !ApduChannel.sleepMillis(2000)) return new ProfileState(false, true, "Verification interrupted; disable result uncertain", null);
        }
        return new ProfileState(false, true, commandResult + "; " + verifyNote + ". No automatic retry; refresh the card contents", null);
    }

    public final ProfileState deleteProfile(String expectedEid, String targetIccid) {
        if (kind == 0) return ((CcidEsimReader) delegate).deleteProfile(expectedEid, targetIccid);
        ApduChannel channel = (ApduChannel) delegate;
        if (expectedEid == null || !expectedEid.matches("[0-9]{32}") || targetIccid == null || !targetIccid.matches("[0-9]{18,22}")) throw new IllegalArgumentException("Invalid card or ProfileEntry identifier");
        ProfileList before = channel.runOnSim();
        if (!before.eid.equals(expectedEid)) throw new IllegalStateException("Card identity changed; delete command not sent");
        ProfileEntry target = ApduChannel.findProfile(before, targetIccid, "Delete");
        if (target == null) throw new IllegalStateException("Target ProfileEntry does not exist; delete command not sent");
        // Deleting the enabled profile is refused outright and reported, not thrown.
        if (target.isEnabled()) return new ProfileState(false, false, "Target is an active Profile; delete refused, no command sent", before);
        if (!target.aid.matches("[0-9A-F]{32}")) throw new IllegalStateException("Invalid target AID; delete command not sent");
        // enabledBefore is kept so the read-back can check that the delete did not change which
        // profiles are enabled.
        int enabledBefore = ApduChannel.countEnabled(before); boolean[] channelEstablished = {false}; String commandResult;
        try {
            String response = (String) channel.withChannel(new CommandSupplier(channel, channelEstablished, target.aid, 1));
            if (ApduChannel.isStatusOk(response, "BF33")) return new ProfileState(false, true, "Card explicitly refused deletion (" + response + "); no read-back was done and nothing will be resent automatically", null);
            commandResult = response.equals("BF33038001009000") ? "Card accepted the delete command" : "Card returned an unexpected delete result";
        } catch (RuntimeException e) {
            if (!channelEstablished[0]) throw new IllegalStateException("Delete channel not established; delete command not sent", e);
            commandResult = "Delete response not confirmed";
        }
        String verifyNote = "Target ProfileEntry still exists";
        for (int attempt = 0; attempt < 18; attempt++) {
            if (!channel.modem.inSync) return new ProfileState(false, true, "AT session out of sync; delete result uncertain; nothing will be resent automatically", null);
            try {
                ProfileList after = channel.runOnSim(); if (!after.eid.equals(expectedEid)) return new ProfileState(false, true, "Card identity changed; delete result uncertain", null);
                boolean identityGone = true; for (ProfileEntry profile : after.profiles) if (profile.iccid.equals(targetIccid)) identityGone = false;
                // Success needs the target id gone and the enabled count unchanged; for example,
                // if one profile was enabled before and none after, the result is the anomaly,
                // marked do not repeat.
                if (identityGone) return ApduChannel.countEnabled(after) == enabledBefore ? new ProfileState(true, true, "Re-read confirmed the target ProfileEntry was deleted", after) : new ProfileState(false, true, "Verification anomaly: target removed but the enabled count changed; delete result uncertain - do not repeat", null);
            } catch (RuntimeException ignored) { verifyNote = "Verification read failed"; }
            if (attempt + 1 < 18 && !ApduChannel.sleepMillis(2000)) return new ProfileState(false, true, "Verification interrupted; delete result uncertain", null);
        }
        return new ProfileState(false, true, commandResult + "; " + verifyNote + ". No automatic retry; refresh the card contents", null);
    }

    /**
     * The EID and ICCID are not format-checked here; a mismatch with the card still stops the
     * command.
     */
    public final ProfileState renameProfile(String expectedEid, String targetIccid, String requestedNickname) {
        if (kind == 0) return ((CcidEsimReader) delegate).renameProfile(expectedEid, targetIccid, requestedNickname);
        ApduChannel channel = (ApduChannel) delegate;
        String targetNickname = SimCatUtils.stripControlChars(requestedNickname);
        // The limit is counted after control characters are stripped and in UTF-8 bytes, so 22
        // three-byte characters (66 bytes) are rejected.
        if (targetNickname.getBytes(StandardCharsets.UTF_8).length > 64) throw new IllegalArgumentException("Nickname exceeds 64 UTF-8 bytes");
        ProfileList before = channel.runOnSim(); if (!before.eid.equals(expectedEid)) throw new IllegalStateException("Card identity changed; rename command not sent");
        ProfileEntry target = ApduChannel.findProfile(before, targetIccid, "SetNickname"); if (target == null) throw new IllegalStateException("Target ProfileEntry does not exist; rename command not sent");
        // The same nickname already on the card returns success with nothing sent.
        if (targetNickname.equals(target.nickname)) return new ProfileState(true, false, "ProfileEntry nickname unchanged", before);
        // "81" is prefixed to the encoded nickname, and the result goes to CommandSupplier in the
        // AID position with mode 4.
        String data = "81".concat(SimCatUtils.encodeNickname(target.iccid, targetNickname)); boolean[] channelEstablished = {false}; String commandResult;
        try { String response = (String) channel.withChannel(new CommandSupplier(channel, channelEstablished, data, 4)); if (ApduChannel.isStatusOk(response, "BF29")) return new ProfileState(false, true, "Card explicitly refused SetNickname (" + response + ")", null); commandResult = response.equals("BF29038001009000") ? "Card accepted SetNickname" : "Card returned an unexpected SetNickname result"; }
        catch (RuntimeException e) { if (!channelEstablished[0]) throw new IllegalStateException("SetNickname channel not established; command not sent", e); commandResult = "SetNickname response not confirmed"; }
        // Only 4 reads, 1 second apart; failed reads are ignored, and an interrupted sleep just
        // ends the loop with the generic unconfirmed message.
        for (int attempt = 0; attempt < 4; attempt++) { if (!channel.modem.inSync) return new ProfileState(false, true, "AT session out of sync; SetNickname result uncertain", null); try { ProfileList after = channel.runOnSim(); if (!after.eid.equals(expectedEid)) return new ProfileState(false, true, "Card identity changed; SetNickname result uncertain", null); ProfileEntry changed = ApduChannel.findProfile(after, targetIccid, "SetNickname"); if (changed != null && targetNickname.equals(changed.nickname)) return new ProfileState(true, true, "ProfileEntry nickname updated", after); } catch (RuntimeException ignored) {} if (attempt + 1 < 4 && !ApduChannel.sleepMillis(1000)) break; }
        return new ProfileState(false, true, commandResult + "; readback did not confirm nickname", null);
    }

    /**
     * Both OMAPI and the reader transport are passed in as SimChannel, so they are tested before
     * the generic SimChannel close, whose RuntimeException is swallowed.
     */
    @Override public final void close() { switch (kind) { case 0: if (transport instanceof UsbCcidCardReader) ((UsbCcidCardReader) transport).disconnect(); else if (transport instanceof OmapiSecureChannel) ((OmapiSecureChannel) transport).disconnect(); else try { ((SimChannel) transport).close(); } catch (RuntimeException ignored) {} break; default: ((UsbAtSession) transport).close(); break; } }
}
