/*
 * Routes APDUs from the lpac ApduInterface to one of two backends: an UsbAtSession driven by AT
 * commands, or a SimChannel that is either a CCID link or Android OMAPI. The factory methods fix
 * which backend is non-null, and every method branches on that choice. Callers must run connect
 * before transmit, and logicalChannelOpen only accepts the ISD-R AID. On the SimChannel path,
 * transmit adds an authentication gate, retries for empty OMAPI ES10 replies, GET RESPONSE CLA
 * fallbacks and a 6Cxx Le retry. Every path then normalizes status words and records failures in
 * lastError and lastBadSw for the UI.
 */
package org.jm01.euicc;

import android.util.Log;

import java.util.Locale;

import net.typeblog.lpac_jni.ApduInterface;

import unnamed.UsbAtSession;
import unnamed.CcidEsimReader;
import unnamed.AtResponseParser;
import unnamed.DebugLog;
import unnamed.UsbCcidCardReader;
import unnamed.LpaSession;
import unnamed.SimCatUtils;
import unnamed.SimChannel;

/**
 * ApduInterface — роутит APDU:
 *   AT-режим  → UsbAtSession;
 *   CCID-режим → SimChannel (CCID физ. канал либо OMAPI).
 */
public final class LpacApdu implements ApduInterface {

    /**
     * Exactly one of at and ccid is non-null, depending on which factory built the instance.
     */
    private final UsbAtSession at;
    private final SimChannel ccid;
    private final CcidEsimReader reader;
    private final String isdrAid;
    /**
     * Raw channel number returned by the reader; 0 means ISD-R sits on the basic channel, which
     * changes CLA handling in transmit and disables logicalChannelClose.
     */
    private int openedChannel;
    private boolean open;

    /**
     * Both fields are volatile, so a UI thread reading them sees the latest value written by the
     * APDU thread.
     */
    private volatile String lastError = "";
    private volatile String lastBadSw = "";

    private LpacApdu(UsbAtSession at, SimChannel ccid, CcidEsimReader reader, String isdrAid) {
        this.at = at;
        this.ccid = ccid;
        this.reader = reader;
        this.isdrAid = isdrAid;
    }

    /** Последняя ошибка для лога UI. */
    public String lastError()    { return lastError; }
    public String lastBadSw()    { return lastBadSw; }

    /** AT-режим (модем). */
    public static LpacApdu forAt(UsbAtSession at, String isdrAid) {
        // reader is null here, so logicalChannelOpen must take the AT branch.
        return new LpacApdu(at, null, null, isdrAid);
    }

    /** Прямой CCID физический канал. */
    public static LpacApdu forCcid(UsbCcidCardReader ccid, CcidEsimReader reader, String isdrAid) {
        return new LpacApdu(null, ccid, reader, isdrAid);
    }

    /** Готовый канал SimChannel. */
    public static LpacApdu forChannel(SimChannel ch, CcidEsimReader reader, String isdrAid) {
        return new LpacApdu(null, ch, reader, isdrAid);
    }

    /**
     * The SimChannel path relies only on the open flag, while AT mode also asks the modem whether
     * it is still usable.
     */
    @Override public boolean isValid() {
        if (!open) return false;
        if (at != null) return at.isUsable();
        return true;
    }

    @Override
    public void connect() {
        // Opens the physical channel on the reader's selected slot, or on slot 0 when no reader
        // was given.
        if (ccid != null) ccid.openChannel(reader == null ? 0 : reader.selectedSlot);
        open = true;
    }

    @Override
    public void disconnect() {
        // The flag is cleared first, so transmit is rejected even if closing throws;
        // RuntimeExceptions from the SimChannel close are swallowed.
        open = false;
        if (ccid != null) {
            try { ccid.close(); } catch (RuntimeException ignored) {}
        } else if (at != null) {
            at.close();
        }
    }

    @Override
    public int logicalChannelOpen(byte[] aid) {
        String aidHex = SimCatUtils.bytesToHex(aid, 0, aid.length).toUpperCase(Locale.US);
        // The hex string is uppercased, but the comparison ignores case anyway, so the configured
        // AID may be in either case.
        if (!aidHex.equalsIgnoreCase(isdrAid)) {
            throw new IllegalArgumentException("Refusing to open a non-ISD-R channel");
        }
        if (at != null) {
            openedChannel = AtResponseParser.parseChannel(at.sendCommand("AT+CCHO=\"" + aidHex + "\""));
            return openedChannel;
        }
        int raw = reader.openIsdrChannel();
        openedChannel = raw;
        logWarn("LpacApdu logicalChannelOpen raw channel=" + raw);
        // Basic channel 0 is reported to lpac as channel 1, and transmit then clears the channel
        // bits from CLA because openedChannel is 0.
        if (raw == 0) {
            return 1;
        }
        // Any other value must be a valid ISO 7816 logical channel number, 1 to 19.
        if (raw < 1 || raw > 19) {
            throw new IllegalStateException("Reader did not return a valid logical channel");
        }
        return raw;
    }

    @Override
    public void logicalChannelClose(int channel) {
        // Nothing is sent for out-of-range channels, when only the basic channel is in use
        // (openedChannel 0), or over OMAPI.
        if (channel < 1 || channel > 19 || openedChannel == 0 || isOmapi()) return;
        try {
            if (at != null) {
                at.sendCommand("AT+CCHC=" + channel);
            } else {
                // MANAGE CHANNEL close with P2 set to the channel, for example channel 2 gives
                // 0070800200; failures are ignored.
                ccid.transmitApdu(SimCatUtils.hexToBytes(String.format(Locale.US, "007080%02X00", channel)));
            }
        } catch (RuntimeException ignored) {}
    }

    public boolean isOmapi() {
        // OMAPI is detected only by the description prefix of the SimChannel.
        return ccid != null && ccid.getDescription() != null
                && ccid.getDescription().startsWith("Android OMAPI");
    }

    @Override
    public byte[] transmit(int channel, byte[] tx) {
        // connect must have been called first.
        if (!open) throw new IllegalStateException("APDU channel not connected");
        if (at != null) {
            try {
                // AT path: the APDU travels as hex through the modem and is only normalized, with
                // none of the retries below.
                byte[] atResp = normalizeAndTrackResponse(tx, SimCatUtils.hexToBytes(
                        SimCatUtils.sendLogicalChannelApdu(at, channel, SimCatUtils.bytesToHex(tx, 0, tx.length))));
                LpaSession.logExchange(tx, atResp);
                return atResp;
            } catch (Throwable e) {
                lastError = detailOf(e);
                logError("AT APDU len=" + (tx == null ? 0 : tx.length) + " EXCEPTION: " + lastError, e);
                throw e;
            }
        }
        // On the basic channel the low two CLA bits are cleared on a copy, so the caller's array
        // is untouched; for example 0x81 becomes 0x80.
        if (openedChannel == 0 && tx != null && tx.length > 0 && (tx[0] & 0x03) != 0) {
            tx = tx.clone();
            tx[0] &= (byte) 0xFC;
        }
        final String errBefore = lastError;
        try {
            if (!LpaSession.isAuthAllowed(ccid, tx)) {
                // Setting lastError here keeps this specific message, because the catch block only
                // fills lastError when it is empty.
                lastError = "9eSIM B0 BF71 auth failed";
                throw new IllegalStateException("9eSIM B0 BF71 auth failed; AuthenticateServer blocked");
            }
            byte[] resp = ccid.transmitApdu(tx);
            // Over OMAPI, a read-only ES10 query whose reply does not echo the requested tag is
            // resent up to twice, 150 ms apart, but only while SW1 is 90 or 91.
            if (isOmapi() && isReadOnlyEs10Query(tx) && !isValidReadOnlyEs10Response(tx, resp)) {
                String apduTag = String.format(Locale.US, "%02X%02X", tx[5] & 0xFF, tx[6] & 0xFF);
                for (int retry = 0; retry < 2 && resp.length >= 2; retry++) {
                    int sw1 = resp[resp.length - 2] & 0xFF;
                    if (sw1 != 0x90 && sw1 != 0x91) break;
                    logWarn("OMAPI malformed/empty read-only ES10 tag=" + apduTag + " rx=" + resp.length + " SW=" + swHexOf(resp) + "; retrying");
                    // On interrupt the flag is restored and retrying stops.
                    try { Thread.sleep(150); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                    resp = ccid.transmitApdu(tx);
                    if (isValidReadOnlyEs10Response(tx, resp)) break;
                }
                // If the reply is still bad, the error is recorded but the response is returned
                // rather than thrown.
                if (!isValidReadOnlyEs10Response(tx, resp) && resp.length >= 2) {
                    int sw1 = resp[resp.length - 2] & 0xFF;
                    if (sw1 == 0x90 || sw1 == 0x91) {
                        lastError = "OMAPI empty response on " + apduTag + " (SW=" + swHexOf(resp) + ")";
                    }
                }
            }
            // GET RESPONSE CLA fallback: retry with plain CLA.
            boolean grFallback = false;
            boolean leRetry = false;
            // A GET RESPONSE rejected with one of the CLA-related statuses is retried with a
            // simpler CLA.
            if (tx != null && tx.length >= 4
                    && (tx[1] & 0xFF) == 0xC0
                    && isGetResponseClaError(resp)) {
                if ((tx[0] & 0x80) != 0) {
                    // Try clearing the high CLA bit (0x8x → 0x0x)
                    tx = tx.clone();
                    tx[0] = (byte) (tx[0] & 0x7F);
                    resp = ccid.transmitApdu(tx);
                    grFallback = true;
                }
                // If still error after bit-clear OR CLA was already plain → try CLA=0x00
                if (isGetResponseClaError(resp) && tx[0] != 0x00) {
                    tx = tx.clone();
                    tx[0] = 0x00;
                    resp = ccid.transmitApdu(tx);
                    grFallback = true;
                }
            }
            // A bare 6Cxx reply gives the exact length the card wants; the command is resent once
            // with Le=xx, except over OMAPI, for example 80CA9F7F00 answered 6C03 becomes
            // 80CA9F7F03.
            if (!isOmapi() && resp.length == 2 && (resp[0] & 0xFF) == 0x6C && tx != null && tx.length >= 4) {
                tx = withCorrectedLe(tx, resp[1]);
                resp = ccid.transmitApdu(tx);
                leRetry = true;
            }
            // The raw SW is taken before normalization, so the log can show a change such as
            // 9F10->6110.
            String rawSw = swHexOf(resp);
            resp = normalizeAndTrackResponse(tx, resp);
            if (DebugLog.verbose) {
                logWarn("APDU TX=" + toHex(tx) + " RX=" + toHex(resp)
                        + (grFallback ? " grFallback=1" : "")
                        + (leRetry ? " leRetry=1" : ""));
            } else {
                logApduMeta(isOmapi(), tx, resp, rawSw, grFallback, leRetry);
            }
            LpaSession.logExchange(tx, resp);
            return resp;
        } catch (Throwable e) {
            // A more specific message set earlier in this call, such as the auth failure, is kept.
            if (lastError.isEmpty() || lastError == errBefore) lastError = detailOf(e);
            String apduId = tx != null && tx.length >= 4
                    ? String.format(Locale.US, "INS=%02X P1=%02X P2=%02X len=%d", tx[1] & 0xFF, tx[2] & 0xFF, tx[3] & 0xFF, tx.length)
                    : "len=" + (tx == null ? 0 : tx.length);
            logError("LpacApdu " + apduId + " EXCEPTION: " + lastError, e);
            throw e;
        }
    }

    /**
     * Detects first-block ES10 STORE DATA queries (tags BF3E, BF2E, BF20, BF22)
     * whose empty 9000/9100 answer over OMAPI is treated as malformed and retried.
     */
    private static boolean isReadOnlyEs10Query(byte[] tx) {
        if (tx == null || tx.length < 7) return false;
        if ((tx[1] & 0xFF) != 0xE2) return false; // STORE DATA
        if ((tx[2] & 0xFF) != 0x91) return false; // P1=0x91
        if ((tx[3] & 0xFF) != 0x00) return false; // first block (P2=00)
        // The tag is the two bytes after the Lc byte, for example 80E29100 03 BF2E00 gives BF2E.
        int tag = ((tx[5] & 0xFF) << 8) | (tx[6] & 0xFF);
        return tag == 0xBF3E
            || tag == 0xBF2E
            || tag == 0xBF20
            || tag == 0xBF22;
    }

    /**
     * A reply is valid only if it holds at least the two tag bytes plus SW, has SW1 90, 91, 61 or
     * 9F, and starts with the requested tag; a bare 9000 fails.
     */
    private static boolean isValidReadOnlyEs10Response(byte[] tx, byte[] resp) {
        if (tx == null || tx.length < 7 || resp == null || resp.length < 4) return false;
        int sw1 = resp[resp.length - 2] & 0xFF;
        if (sw1 != 0x90 && sw1 != 0x91 && sw1 != 0x61 && sw1 != 0x9F) return false;
        return resp[0] == tx[5] && resp[1] == tx[6];
    }

    /**
     * 9Fxx is rewritten to 61xx on a copy (9F20 becomes 6120), so callers see a single more-data
     * form; it returns early and is never recorded as bad.
     */
    private byte[] normalizeAndTrackResponse(byte[] tx, byte[] resp) {
        if (resp != null && resp.length >= 2) {
            int sw1 = resp[resp.length - 2] & 0xFF;
            int sw2 = resp[resp.length - 1] & 0xFF;
            if (sw1 == 0x9F) {
                byte[] normalized = resp.clone();
                normalized[normalized.length - 2] = 0x61;
                return normalized;
            } else if (isOmapi() && resp.length == 2
                    && (sw1 == 0x90 || sw1 == 0x91)
                    && tx != null && tx.length >= 4
                    && (tx[1] & 0xFF) == 0xE2
                    && (tx[2] & 0xFF) == 0x91) {
                // A bare 9000 or 9100 for an OMAPI STORE DATA with P1=91 is recorded as bad even
                // though it is a success code.
                lastBadSw = String.format(Locale.US, "%02X%02X", sw1, sw2);
                logWarn("OMAPI final ES10 block returned empty payload SW=" + lastBadSw);
            }
            // 61XX/9000/9100 are normal, do not pollute lastBadSw.
            if (sw1 != 0x90 && sw1 != 0x91 && sw1 != 0x61) {
                lastBadSw = String.format(Locale.US, "%02X%02X", sw1, sw2);
                String apduInfo = tx != null && tx.length >= 4
                        ? String.format(Locale.US, "INS=%02X P1=%02X P2=%02X len=%d", tx[1] & 0xFF, tx[2] & 0xFF, tx[3] & 0xFF, tx.length)
                        : "len=" + (tx == null ? 0 : tx.length);
                logWarn("APDU " + apduInfo + " -> SW=" + lastBadSw);
            }
        }
        return resp;
    }

    /**
     * Falls back to the exception's class name when the message is null or blank.
     */
    private static String detailOf(Throwable e) {
        String msg = e.getMessage();
        return (msg == null || msg.trim().isEmpty()) ? e.getClass().getSimpleName() : msg;
    }

    private static void logWarn(String msg) {
        // Failures of the platform log are ignored, so DebugLog still receives the line.
        try { Log.w("SIMCAT_APDU", msg); } catch (RuntimeException ignored) {}
        DebugLog.log("[LPA/APDU] " + msg);
    }

    private static void logError(String msg, Throwable e) {
        try { Log.e("SIMCAT_APDU", msg, e); } catch (RuntimeException ignored) {}
        DebugLog.log("[LPA/APDU] " + msg);
    }

    private static String toHex(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        return sb.toString();
    }

    private static void logApduMeta(boolean omapi, byte[] tx, byte[] rx,
                                    String txSwHint, boolean grFallback, boolean leRetry) {
        int txLen = tx == null ? 0 : tx.length;
        int rxLen = rx == null ? 0 : rx.length;
        String cla = txLen >= 4 ? String.format(Locale.US,
                "CLA=%02X INS=%02X P1=%02X P2=%02X", tx[0] & 0xFF, tx[1] & 0xFF, tx[2] & 0xFF, tx[3] & 0xFF)
                : "CLA=-";
        // The request tag is shown only for first-block STORE DATA commands.
        String txTag = txLen >= 7 && (tx[1] & 0xFF) == 0xE2 && (tx[3] & 0xFF) == 0x00
                ? String.format(Locale.US, "%02X%02X", tx[5] & 0xFF, tx[6] & 0xFF) : "-";
        String rxTag = rxLen >= 4
                ? String.format(Locale.US, "%02X%02X", rx[0] & 0xFF, rx[1] & 0xFF) : "-";
        String rxSw = swHexOf(rx);
        // The SW shows raw and normalized values joined by an arrow when they differ.
        String sw = txSwHint.equals(rxSw) ? rxSw : txSwHint + "->" + rxSw;
        logWarn((omapi ? "OMAPI" : "RAW") + " tx=" + txLen + " " + cla + " tag=" + txTag
                + " rx=" + rxLen + " rtag=" + rxTag + " SW=" + sw
                + (grFallback ? " grFallback=1" : "")
                + (leRetry ? " leRetry=1" : ""));
    }

    private static String swHexOf(byte[] data) {
        // Returns "-" when there is no complete status word.
        if (data == null || data.length < 2) return "-";
        return String.format(Locale.US, "%02X%02X",
                data[data.length - 2] & 0xFF, data[data.length - 1] & 0xFF);
    }

    private static boolean isGetResponseClaError(byte[] resp) {
        if (resp == null || resp.length < 2) return false;
        int sw = ((resp[resp.length - 2] & 0xFF) << 8) | (resp[resp.length - 1] & 0xFF);
        // These are the statuses that trigger the GET RESPONSE CLA fallback in transmit.
        return sw == 0x6D00 || sw == 0x6E00 || sw == 0x6A81 || sw == 0x6881;
    }

    private static byte[] withCorrectedLe(byte[] tx, byte le) {
        // A header-only command gets Le appended.
        if (tx.length == 4) {
            byte[] out = new byte[5];
            System.arraycopy(tx, 0, out, 0, 4);
            out[4] = le;
            return out;
        }
        int lc = tx[4] & 0xFF;
        // Case 3 APDU (Lc + data, no Le): append Le; otherwise replace the trailing Le.
        if (tx.length > 5 && lc == tx.length - 5) {
            byte[] out = new byte[tx.length + 1];
            System.arraycopy(tx, 0, out, 0, tx.length);
            out[out.length - 1] = le;
            return out;
        }
        tx = tx.clone();
        tx[tx.length - 1] = le;
        return tx;
    }

}
