/*
 * Writes an eSIM profile onto the connected card through the lpac native library, then checks the
 * result by re-reading the card. The steps run in order: check the connection, reset the shared
 * SimCatUtils state, open a native LPA context over the card's APDU channel and an HTTP bridge,
 * make sure the card's EID equals the expected one, download, free the context, read the profile
 * list and compare ICCIDs. Status messages go to onProgress and the refreshed ProfileList goes to
 * onResult. The native context is owned by run, and the finally block frees it on any early exit.
 */
package unnamed;

import java.util.List;
import java.util.function.Consumer;

import net.typeblog.lpac_jni.LpacJni;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.LpacApdu;
import org.jm01.euicc.LpacHttp;

public final class ProfileDownloader implements Runnable {
    public final LocaleStrings strings;
    public final ActivationCode options;
    public final String confirmationCode;
    public final String eid;
    public final BleCardService cardService;
    public final Consumer onProgress;
    public final Consumer onResult;

    public ProfileDownloader(LocaleStrings strings, ActivationCode options, String confirmationCode,
                             String eid, BleCardService cardService, Consumer onProgress,
                             Consumer onResult) {
        this.strings = strings;
        this.options = options;
        this.confirmationCode = confirmationCode;
        this.eid = eid;
        this.cardService = cardService;
        this.onProgress = onProgress;
        this.onResult = onResult;
    }

    @Override
    public final void run() {
        CardConnection conn = cardService.activeCard;
        if (conn == null || !conn.isConnected()) {
            // Nothing is started and onResult is never called when no card is connected.
            onProgress.accept(strings.getString2("common.notConnected"));
            return;
        }
        // Resets the shared static SimCatUtils state before each session, so a challenge or auth
        // flag from an earlier run is not reused.
        SimCatUtils.euiccChallenge = null;
        SimCatUtils.authDone = false;
        SimCatUtils.eid = eid;
        // The LPA session runs on the card's SimChannel: an attached USB or OMAPI card is a
        // CcidEsimReader over one already, other cards are seen through CardSimChannel.
        CcidEsimReader profileManager = conn instanceof CcidEsimReader ? (CcidEsimReader) conn
                : new CcidEsimReader(new CardSimChannel(conn));
        LpacApdu apdu = LpacApdu.forChannel(profileManager.channel, profileManager, "A0000005591010FFFFFFFF8900000100");
        // These single-element arrays let the ProfileRenameTask callback write back the reported
        // ICCID and the current stage label. The stage starts at "lpa.stage.5", so a failure
        // message always names a stage.
        String[] iccidHolder = {null};
        String[] stageHolder = {strings.getString2("lpa.stage.5")};
        LpacHttp http = new LpacHttp(options.hostname);
        // Zero means that no native context is held, and the finally block relies on this.
        long lpaContext = 0;
        try {
            byte[] isdrAid = SimCatUtils.hexToBytes("A0000005591010FFFFFFFF8900000100");
            lpaContext = LpacJni.createContext(isdrAid, apdu, http);
            // A context of zero, or a failed init, throws. If a context was created, the finally
            // block still frees it.
            if (lpaContext == 0 || LpacJni.euiccInit(lpaContext) < 0) {
                throw new IllegalStateException("LPA init");
            }
            String initEid = LpacJni.es10cGetEid(lpaContext);
            // An EID that is missing or different stops before any download. The comparison
            // ignores case because both values are hex text. The return still passes through the
            // finally block, which frees the context.
            if (initEid == null || !initEid.equalsIgnoreCase(eid)) {
                onProgress.accept(strings.getString2("lpa.writeCancelled"));
                return;
            }
            LpacJni.euiccSetMss(lpaContext, (byte) 120);
            String smdp = options.serverAddress;
            String matchingId = options.matchingId;
            // An empty code becomes null, so the library gets no confirmation code instead of an
            // empty one.
            String confirmCode = confirmationCode.isEmpty() ? null : confirmationCode;
            ProfileRenameTask progress = new ProfileRenameTask(iccidHolder, stageHolder, onProgress, strings, conn);
            int rc = LpacJni.downloadProfile(lpaContext, smdp, matchingId, null, confirmCode, progress);
            if (rc != 0) {
                // Best-effort session cleanup after a failed download
                try { LpacJni.cancelSessions(lpaContext); } catch (Throwable ignored) {}
                // The return code is negated before lookup, so rc = -3 looks up 3. The message
                // then reads "<writeFailed> (<reason> / -3 / <stage>)".
                String reason = LpacJni.downloadErrCodeToString(-rc);
                String detail = http.diagnostic();
                String msg = strings.getString2("lpa.writeFailed") + " (" + reason + " / " + rc + " / " + stageHolder[0] + ")";
                // Transport detail is appended only when it says something other than a plain
                // "HTTP 200".
                if (detail != null && !detail.isEmpty() && !"HTTP 200".equals(detail)) {
                    msg = msg + " [" + detail + "]";
                }
                onProgress.accept(msg);
                return;
            }
            // The context is freed before the card is read again and then zeroed, so the finally
            // block does not free it a second time.
            LpacJni.euiccFini(lpaContext);
            LpacJni.destroyContext(lpaContext);
            lpaContext = 0;
            ProfileList profileList = profileManager.readCardState(true);
            boolean confirmed = false;
            // Confirmation needs both a matching EID on the card and an ICCID reported during the
            // download. Otherwise the result is reported as unconfirmed.
            if (eid.equalsIgnoreCase(profileList.eid) && iccidHolder[0] != null) {
                for (ProfileEntry profile : (List<ProfileEntry>) profileList.profiles) {
                    String downloadedIccid = iccidHolder[0];
                    String cardIccid = profile.iccid;
                    if (downloadedIccid != null && cardIccid != null) {
                        // Trailing F padding is stripped from both sides, so "89012345678901234F"
                        // matches "89012345678901234". A value that is empty after stripping never
                        // confirms.
                        String normalizedDownloaded = downloadedIccid.trim().replaceFirst("[Ff]+$", "");
                        String normalizedCard = cardIccid.trim().replaceFirst("[Ff]+$", "");
                        if (!normalizedDownloaded.isEmpty() && normalizedDownloaded.equalsIgnoreCase(normalizedCard)) {
                            confirmed = true;
                        }
                    }
                }
            }
            // The refreshed list is delivered even when the download could not be confirmed.
            onResult.accept(profileList);
            onProgress.accept(strings.getString2(confirmed ? "lpa.writeDone" : "lpa.writeUnconfirmed"));
        } finally {
            if (lpaContext != 0) {
                LpacJni.euiccFini(lpaContext);
                LpacJni.destroyContext(lpaContext);
            }
        }
    }
}
