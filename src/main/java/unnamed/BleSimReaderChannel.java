/*
 * Connects to a BLE SIM card reader, authenticates it, and then carries card APDUs over a write
 * characteristic and a notify characteristic. connectOnce runs the GATT steps in order (connect,
 * discover services, request MTU, enable notifications) and then authenticateReader. Each awaited
 * step installs a fresh responseLatch, starts the operation and blocks until that latch is
 * released or the timeout ends. Incoming frames are taken from responseQueue, by awaitResponse
 * during authentication and by exchangeApdu for APDU replies. The volatile fields are state shared
 * with the GATT callback handed to connectGatt, and failLink or disconnect wake any waiter by
 * signalling status -1.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class BleSimReaderChannel implements GatewayLink {
    /**
     * The service UUID selects the reader's service after discovery, the two characteristic UUIDs
     * give the write (tx) and notify (rx) endpoints inside it, and cccdUuid is the standard client
     * characteristic configuration descriptor written to switch rx notifications on or off.
     */
    public static final UUID serviceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID writeCharUuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID notifyCharUuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Sent through exchangeApdu once the authentication reply is accepted, and the reply must
     * equal managementAck byte for byte; the resume path also sends it but ignores the outcome.
     */
    public static final byte[] managementModeApdu = {(byte) 0xFE, (byte) 0x0D, (byte) 0x00, (byte) 0x00, (byte) 0x01};
    public static final byte[] managementAck = {(byte) 0x02, (byte) 0x90, (byte) 0x00};
    /**
     * Sent only on the session-resume path, where the status words of its reply decide whether the
     * existing session is accepted.
     */
    public static final byte[] selectAidApdu = {(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x10, (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x05, (byte) 0x59, (byte) 0x10, (byte) 0x10, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x89, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00};
    public final String readerName;
    public final String pairingCode;
    /**
     * Holds raw byte[] frames; it is cleared at connect, after authentication and before each APDU
     * so a late frame from an earlier exchange is not read as the current reply.
     */
    public final LinkedBlockingQueue responseQueue = new LinkedBlockingQueue();
    public volatile Context context;
    public volatile BluetoothDevice device;
    public volatile String deviceAddress;
    public volatile BluetoothGatt gatt;
    public volatile BluetoothGattCharacteristic txCharacteristic;
    public volatile BluetoothGattCharacteristic rxCharacteristic;
    /**
     * Chunk length passed to ApduUtil.chunkApdu; connectOnce lowers it when the negotiated MTU is
     * below 104.
     */
    public volatile int chunkSize = 100;
    /**
     * Replaced before every awaited GATT operation; signalStatus releases whichever latch is
     * current, so the new latch must exist before the operation starts or an early completion
     * would release the stale one.
     */
    public volatile CountDownLatch responseLatch;
    /**
     * Last value given to signalStatus; awaitLatch fails on any non-zero value, and failLink and
     * disconnect set -1.
     */
    public volatile int statusCode;
    public volatile boolean authenticated;
    public volatile boolean linkBroken;
    /**
     * Cleared by disconnect, which then polls up to 1.5 s for it to become true.
     */
    public volatile boolean linkDownSeen;
    /**
     * Stays 23 until MTU negotiation reports another value; authenticateReader splits its frame
     * into writes of mtuSize - 3 bytes.
     */
    public volatile int mtuSize = 23;
    /**
     * Only its low 8 bits are used, as the frame id of each exchange.
     */
    public int frameCounter;
    public final BleGattCallback gattCallback = new BleGattCallback(this, 1);

    /**
     * A null name or code becomes empty; the name is trimmed here, while the code is trimmed only
     * when authenticateReader uses it.
     */
    public BleSimReaderChannel(String name, String code) {
        this.readerName = name == null ? "" : name.trim();
        this.pairingCode = code == null ? "" : code;
    }

    /**
     * Makes at most two connect attempts. After the first failure it tears the link down, waits
     * 900 ms and tries again; after the second it tears down and throws one IllegalStateException
     * whose message combines both failures. Being synchronized keeps it from overlapping setMode
     * and disconnect, which share the monitor.
     */
    public final synchronized void connectWithRetry(Context ctx, BluetoothDevice dev) {
        RuntimeException last = null;
        for (int attempt = 0; attempt < 2; ++attempt) {
            try {
                this.connectOnce(ctx, dev);
                return;
            } catch (RuntimeException failure) {
                this.disconnect();
                if (attempt != 0) {
                    throw new IllegalStateException(BleSimReaderChannel.combineFailureMessage(failure, last), failure);
                }
                BleSimReaderChannel.pause(900L);
                last = failure;
            }
        }
    }

    /**
     * The first argument is the latest failure and the second the earlier one, each reduced to its
     * cause's message, or its own, or its class name when the message is null. Example: if both
     * roots say "timeout", the result is the latest message, " (timeout)" and the retry suffix; a
     * different first-attempt root adds "; first attempt: ..." before the suffix.
     */
    public static String combineFailureMessage(RuntimeException secondary, RuntimeException primary) {
        Throwable pRoot = secondary.getCause() == null ? secondary : secondary.getCause();
        String pMsg = pRoot.getMessage() == null ? pRoot.getClass().getSimpleName() : pRoot.getMessage();
        // connectOnce wraps authentication errors in a message with this prefix, so those are
        // reworded to say no card APDU went out.
        String msg = secondary.getMessage() != null && secondary.getMessage().startsWith("9eSIM reader authentication")
                ? TextUtil.concat3("9eSIM reader authentication incomplete (", pMsg, "); no card APDU was sent")
                : new StringBuilder().append(secondary.getMessage() == null ? "9eSIM connection failed" : secondary.getMessage()).append(" (").append(pMsg).append(")").toString();
        if (primary != null && primary != secondary) {
            Throwable fRoot = primary.getCause() == null ? primary : primary.getCause();
            String fMsg = fRoot.getMessage() == null ? fRoot.getClass().getSimpleName() : fRoot.getMessage();
            if (!fMsg.equals(pMsg)) {
                msg = msg + "; first attempt: " + fMsg;
            }
        }
        return msg + "; retried once - read again or rescan";
    }

    /**
     * Order matters: characteristics exist only after discovery, the chunk size depends on the
     * MTU, and authentication frames arrive only after the CCCD write. Failures before
     * authentication go through failLink, which marks the link broken and leaves teardown to the
     * caller, as connectWithRetry does.
     */
    public final void connectOnce(Context ctx, BluetoothDevice dev) {
        BleSimReaderChannel.checkNotMainThread();
        // Tearing down any previous link first sets linkBroken, which is why it is cleared again
        // below.
        this.disconnect();
        if (ctx == null || dev == null) {
            throw new IllegalArgumentException("9eSIM connection target missing");
        }
        this.context = ctx.getApplicationContext();
        this.device = dev;
        this.deviceAddress = dev.getAddress();
        this.linkBroken = false;
        this.authenticated = false;
        this.frameCounter = 0;
        this.responseQueue.clear();
        // The reader id comes from the advertised name, else from the device address.
        String readerId;
        if (this.readerName == null) {
            readerId = null;
        } else {
            Matcher matcher = ApduUtil.READER_ID_PATTERN.matcher(this.readerName.trim());
            readerId = matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
        }
        if (readerId == null) {
            // Colons are removed before matching, so an address like 12:34:56:78:9A:BC is matched
            // as 123456789ABC.
            String address = this.deviceAddress == null ? "" : this.deviceAddress.replace(":", "");
            Matcher matcher = ApduUtil.READER_ID_PATTERN.matcher(address.trim());
            readerId = matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
        }
        if (readerId == null) {
            throw new IllegalStateException("9eSIM reader identifier unavailable; use the advertised 9eSIM name");
        }
        // The latch is installed before connectGatt so a fast connection callback cannot be
        // missed; autoConnect is false and transport 2 is the LE transport.
        this.responseLatch = new CountDownLatch(1);
        this.gatt = dev.connectGatt(this.context, false, this.gattCallback, 2);
        if (this.gatt == null) {
            throw this.failLink("9eSIM GATT connection unavailable");
        }
        this.awaitLatch(this.responseLatch, 20000L, "9eSIM connection timeout");
        BleSimReaderChannel.pause(300L);
        this.responseLatch = new CountDownLatch(1);
        if (!this.gatt.discoverServices()) {
            throw this.failLink("9eSIM service discovery did not start");
        }
        this.awaitLatch(this.responseLatch, 15000L, "9eSIM service discovery timeout");
        BluetoothGattService service = this.gatt.getService(serviceUuid);
        if (service == null) {
            throw this.failLink("9eSIM Nordic UART service missing");
        }
        this.txCharacteristic = service.getCharacteristic(writeCharUuid);
        this.rxCharacteristic = service.getCharacteristic(notifyCharUuid);
        if (this.txCharacteristic == null || this.rxCharacteristic == null) {
            throw this.failLink("9eSIM Nordic UART characteristics missing");
        }
        // Reset so that a declined requestMtu, which skips the wait, or an unchanged MTU leaves
        // the default of 23.
        this.mtuSize = 23;
        this.responseLatch = new CountDownLatch(1);
        if (this.gatt.requestMtu(247)) {
            this.awaitLatch(this.responseLatch, 12000L, "9eSIM MTU negotiation timeout");
        }
        // Example: MTU 23 gives 23 - 4 = 19 and MTU 60 gives 56, and the result stays within
        // 19..100; at 104 or more chunkSize is left as it is.
        if (this.mtuSize < 104) {
            this.chunkSize = Math.max(19, Math.min(100, this.mtuSize - 4));
            Log.w("SIMCAT_BLE", "9eSIM MTU " + this.mtuSize + " small; frame chunk degraded to " + this.chunkSize);
        }
        // Enabling the notification locally and writing the CCCD on the device are both needed
        // before rx frames arrive.
        if (!this.gatt.setCharacteristicNotification(this.rxCharacteristic, true)) {
            throw this.failLink("9eSIM notify subscription failed");
        }
        BluetoothGattDescriptor cccd = this.rxCharacteristic.getDescriptor(cccdUuid);
        if (cccd == null) {
            throw this.failLink("9eSIM CCCD missing");
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        this.responseLatch = new CountDownLatch(1);
        if (!this.gatt.writeDescriptor(cccd)) {
            throw this.failLink("9eSIM CCCD write did not start");
        }
        this.awaitLatch(this.responseLatch, 12000L, "9eSIM CCCD write timeout");
        // Authentication failures close the link here and are rethrown with the prefix
        // combineFailureMessage recognises.
        try {
            this.authenticateReader(readerId);
        } catch (Exception e) {
            this.disconnect();
            throw new IllegalStateException("9eSIM reader authentication failed; no card APDU was sent", e);
        }
        // Only now can isConnected become true, so ordinary transform calls are refused until
        // authentication has finished.
        this.authenticated = true;
        this.linkBroken = false;
    }

    /**
     * Derives a 16-byte key from the reader id and pairing code, waits for a 17-byte challenge,
     * decrypts it with two-key triple DES, adds one to the 16-bit little-endian value in bytes 7
     * and 8, re-encrypts and sends it back, then expects a fixed reply and enters management mode.
     * If no challenge arrives it tries to resume an existing session instead. One 30 s deadline
     * covers the whole exchange.
     */
    public final void authenticateReader(String readerId) throws IOException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String normalizedId = ApduUtil.normalizeReaderId(readerId);
        // With no pairing code, the normalized reader id reversed is used as the code.
        String code = this.pairingCode == null || this.pairingCode.trim().isEmpty()
                ? new StringBuilder(ApduUtil.normalizeReaderId(normalizedId)).reverse().toString()
                : this.pairingCode.trim();
        String passKey;
        // Exactly six hex digits are used directly; anything else is reduced to six lowercase hex
        // digits by the CRC below.
        if (code.matches("(?i)[0-9a-f]{6}")) {
            passKey = code.toLowerCase(Locale.ROOT);
        } else {
            // CRC-24 (OpenPGP polynomial) of the pairing code
            int crc = 11994318;
            for (byte value : code.getBytes(StandardCharsets.UTF_8)) {
                crc ^= (value & 0xFF) << 16;
                for (int bit = 0; bit < 8; ++bit) {
                    // Each bit step shifts left, XORs in the polynomial when bit 24 is set and
                    // masks back to 24 bits.
                    int shifted = crc << 1;
                    if ((0x1000000 & shifted) != 0) {
                        shifted ^= 0x1864CFB;
                    }
                    crc = shifted & 0xFFFFFF;
                }
            }
            passKey = String.format(Locale.ROOT, "%06x", crc & 0xFFFFFF);
        }
        // The last two id characters plus the six-digit pass key give an 8-character seed; three
        // copies plus eight zeros give 32 hex digits, that is 16 key bytes. Example: an id ending
        // in 7f and pass key a1b2c3 give 7fa1b2c37fa1b2c37fa1b2c300000000. An id shorter than two
        // characters, or non-hex characters, make substring or parseInt throw.
        String seed = normalizedId.substring(normalizedId.length() - 2) + passKey;
        String keyHex = seed + seed + seed + "00000000";
        byte[] key = new byte[keyHex.length() / 2];
        for (int i = 0; i < key.length; ++i) {
            int idx = i * 2;
            key[i] = (byte) Integer.parseInt(keyHex.substring(idx, idx + 2), 16);
        }
        if (key.length != 16) {
            throw new IllegalStateException("9eSIM auth key length");
        }
        long deadline = SystemClock.elapsedRealtime() + 30000L;
        byte[] challenge;
        boolean sessionResumed = true;
        try {
            // The first wait is capped at 8 s; a SocketTimeoutException here starts the resume
            // path, while an IOException from a broken link propagates.
            challenge = this.awaitResponse(Math.min(deadline, SystemClock.elapsedRealtime() + 8000L), "9eSIM authentication challenge timed out", new AuthFrameFilter(0));
        } catch (SocketTimeoutException first) {
            Log.w("SIMCAT_BLE", "9eSIM no challenge; trying to resume the existing management session");
            // Turns rx notifications off and on again and empties the queue; any runtime failure
            // on the way, including awaitLatch timeouts, is swallowed so the second 5 s challenge
            // wait still runs.
            try {
                if (this.gatt != null && this.rxCharacteristic != null) {
                    BluetoothGattDescriptor rxCccd = this.rxCharacteristic.getDescriptor(cccdUuid);
                    if (rxCccd != null) {
                        this.gatt.setCharacteristicNotification(this.rxCharacteristic, false);
                        rxCccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        this.responseLatch = new CountDownLatch(1);
                        if (this.gatt.writeDescriptor(rxCccd)) {
                            this.awaitLatch(this.responseLatch, 3000L, "9eSIM CCCD disable timeout");
                            BleSimReaderChannel.pause(150L);
                            this.gatt.setCharacteristicNotification(this.rxCharacteristic, true);
                            rxCccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            this.responseLatch = new CountDownLatch(1);
                            if (this.gatt.writeDescriptor(rxCccd)) {
                                this.awaitLatch(this.responseLatch, 3000L, "9eSIM CCCD enable timeout");
                                this.responseQueue.clear();
                            }
                        }
                    }
                }
            } catch (RuntimeException runtimeException) {
                // empty catch block
            }
            try {
                challenge = this.awaitResponse(Math.min(deadline, SystemClock.elapsedRealtime() + 5000L), "9eSIM authentication challenge timed out", new AuthFrameFilter(1));
            } catch (SocketTimeoutException second) {
                // Still no challenge: management mode is requested first with setup=true, since
                // authenticated is still false, and its result and errors are ignored.
                try {
                    this.exchangeApdu(BleSimReaderChannel.managementModeApdu, true);
                } catch (RuntimeException runtimeException) {
                    // empty catch block
                }
                try {
                    // The session counts as resumed only if the reply ends in sw1 144, 97 or 159,
                    // or in the pairs 98/130 or 106/130; a shorter reply or an exception counts as
                    // failure, and then the original timeout is rethrown.
                    byte[] selectResp = this.exchangeApdu(BleSimReaderChannel.selectAidApdu, true);
                    if (selectResp.length >= 2) {
                        int sw1 = selectResp[selectResp.length - 2] & 0xFF;
                        int sw2 = selectResp[selectResp.length - 1] & 0xFF;
                        if (sw1 != 144 && sw1 != 97 && sw1 != 159 && (sw1 != 98 || sw2 != 130) && (sw1 != 106 || sw2 != 130)) {
                            sessionResumed = false;
                        }
                        String.format("%02X%02X", sw1, sw2);
                    } else {
                        sessionResumed = false;
                    }
                } catch (RuntimeException runtimeException) {
                    sessionResumed = false;
                }
                if (!sessionResumed) {
                    throw second;
                }
                // On a resumed session no challenge is answered; the key is wiped and connectOnce
                // then marks the link authenticated.
                Arrays.fill(key, (byte) 0);
                return;
            }
        }
        // The frame must be the byte 224 followed by 16 bytes, that is two 8-byte triple DES
        // blocks, as NoPadding requires.
        if (challenge.length != 17 || (challenge[0] & 0xFF) != 224 || key.length != 16) {
            throw new IllegalArgumentException("9eSIM challenge shape");
        }
        challenge = Arrays.copyOfRange(challenge, 1, challenge.length);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // Bytes 0-15 and then bytes 0-7 again form the K1 K2 K1 layout of two-key triple DES.
        byte[] tripleKey = new byte[24];
        System.arraycopy(key, 0, tripleKey, 0, 16);
        System.arraycopy(key, 0, tripleKey, 16, 8);
        // Mode 2 is Cipher.DECRYPT_MODE; mode 1 below is ENCRYPT_MODE.
        cipher.init(2, new SecretKeySpec(tripleKey, "DESede"));
        byte[] plain = cipher.doFinal(challenge);
        // Example: plain[7] = 0xFF and plain[8] = 0x00 read as 255, become 256 and are stored back
        // as 0x00 and 0x01; 0xFFFF wraps to 0.
        int stored = (plain[7] & 0xFF | (plain[8] & 0xFF) << 8) + 1 & 0xFFFF;
        plain[7] = (byte) stored;
        plain[8] = (byte) (stored >>> 8);
        cipher.init(1, new SecretKeySpec(tripleKey, "DESede"));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] frame = new byte[17];
        // -32 is the byte 0xE0 (224), the same header the challenge carried.
        frame[0] = (byte) -32;
        System.arraycopy(encrypted, 0, frame, 1, encrypted.length);
        Arrays.fill(tripleKey, (byte) 0);
        Arrays.fill(key, (byte) 0);
        // If the characteristic supports acknowledged writes, each part waits for its completion
        // latch; otherwise parts are sent without response and not awaited.
        boolean withResponse = (this.txCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        this.txCharacteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        int offset = 0;
        while (offset < 17) {
            // Parts are mtuSize - 3 bytes, so with the default MTU of 23 the 17-byte frame fits in
            // one 20-byte write.
            int end = offset + Math.min(this.mtuSize - 3, 17 - offset);
            byte[] part = Arrays.copyOfRange(frame, offset, end);
            if (withResponse) {
                this.responseLatch = new CountDownLatch(1);
            }
            this.txCharacteristic.setValue(part);
            if (!this.gatt.writeCharacteristic(this.txCharacteristic)) {
                throw new IOException("9eSIM write did not start");
            }
            if (withResponse) {
                this.awaitLatch(this.responseLatch, Math.max(1L, deadline - SystemClock.elapsedRealtime()), "9eSIM write timeout");
            }
            offset = end;
        }
        Arrays.fill(frame, (byte) 0);
        // The reply must equal ApduUtil.HEADER_BYTES exactly; any other frame the filter accepts
        // is treated as a rejected password.
        byte[] handoff = this.awaitResponse(deadline, "9eSIM authentication response timed out", new AuthFrameFilter(2));
        if (!Arrays.equals(ApduUtil.HEADER_BYTES, handoff)) {
            throw new SecurityException("9eSIM reader password rejected");
        }
        // setup=true lets exchangeApdu run although authenticated is still false.
        if (!Arrays.equals(this.exchangeApdu(BleSimReaderChannel.managementModeApdu, true), managementAck)) {
            throw new SecurityException("9eSIM management mode not accepted");
        }
        this.responseQueue.clear();
        Arrays.fill(key, (byte) 0);
    }

    /**
     * Polls responseQueue until the deadline, skipping frames shorter than 3 bytes or rejected by
     * the predicate. A deadline already passed or an empty poll throws SocketTimeoutException,
     * which authenticateReader treats as no challenge yet; a broken link, checked before each
     * poll, throws IOException.
     */
    public final byte[] awaitResponse(long deadline, String timeoutMsg, Predicate predicate) throws IOException, InterruptedException {
        while (!this.linkBroken) {
            byte[] frame;
            long timeout = deadline - SystemClock.elapsedRealtime();
            if (timeout <= 0L || (frame = (byte[]) this.responseQueue.poll(timeout, TimeUnit.MILLISECONDS)) == null) {
                throw new SocketTimeoutException(timeoutMsg);
            }
            if (frame.length < 3 || !predicate.test(frame)) continue;
            return frame;
        }
        throw new IOException("9eSIM disconnected");
    }

    @Override
    public byte[] transform(byte[] apdu) {
        // Four bytes is the minimum APDU header; setup=false means the link must already be
        // authenticated.
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("APDU length");
        }
        return this.exchangeApdu(apdu, false);
    }

    /**
     * Sends one APDU and returns its reassembled reply; setup=true skips the authenticated check
     * so authentication itself can use it. Timeouts and a checksum mismatch keep the link, any
     * other error marks it broken and unauthenticated, and nothing is resent automatically.
     */
    public final byte[] exchangeApdu(byte[] apdu, boolean setup) {
        BleSimReaderChannel.checkNotMainThread();
        boolean linkReady = setup ? !this.linkBroken && this.gatt != null && this.txCharacteristic != null : this.isConnected();
        if (!linkReady) {
            throw this.failLink("9eSIM is not connected");
        }
        // Example: after frame id 255 the next exchange uses 0, and the assembler is bound to this
        // exchange's id.
        int frame = this.frameCounter++ & 255;
        BleApduAssembler assembler = new BleApduAssembler(frame);
        this.responseQueue.clear();
        long deadline = SystemClock.elapsedRealtime() + 30000L;
        try {
            // Each chunk is written and, for acknowledged writes, awaited against the shared 30 s
            // deadline, with 8 ms between chunks.
            for (byte[] chunk : (List<byte[]>) ApduUtil.chunkApdu(apdu, frame, this.chunkSize)) {
                boolean withResponse = true;
                if ((this.txCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                    withResponse = false;
                }
                if (withResponse) {
                    this.responseLatch = new CountDownLatch(1);
                }
                this.txCharacteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                this.txCharacteristic.setValue(chunk);
                if (!this.gatt.writeCharacteristic(this.txCharacteristic)) {
                    throw new IOException("9eSIM APDU write did not start");
                }
                if (withResponse) {
                    this.awaitLatch(this.responseLatch, Math.max(1L, deadline - SystemClock.elapsedRealtime()), "9eSIM APDU write timeout");
                }
                BleSimReaderChannel.pause(8L);
            }
            while (SystemClock.elapsedRealtime() < deadline) {
                long timeout = deadline - SystemClock.elapsedRealtime();
                byte[] received;
                try {
                    received = (byte[]) this.responseQueue.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SocketTimeoutException("9eSIM APDU wait interrupted");
                }
                if (received == null) break;
                // reassemble returns null until the whole reply has arrived, so the loop keeps
                // polling until then or until the deadline.
                byte[] response = assembler.reassemble(received);
                if (response == null) continue;
                return response;
            }
            throw new SocketTimeoutException("9eSIM APDU response timeout");
        } catch (SocketTimeoutException timeout) {
            Log.w("SIMCAT_BLE", "9eSIM APDU response timeout; link kept");
            throw new IllegalStateException("9eSIM APDU response timed out; not resent automatically; the link is kept, retry or read again", timeout);
        } catch (Exception e) {
            // Only an IllegalStateException with exactly this message passes through with the link
            // intact; a write that did not start or a write-latch timeout lands below and breaks
            // the link.
            if (e instanceof IllegalStateException && "9eSIM checksum mismatch".equals(e.getMessage())) {
                Log.w("SIMCAT_BLE", "9eSIM APDU checksum mismatch; link kept");
                throw (IllegalStateException) e;
            }
            this.linkBroken = true;
            this.authenticated = false;
            Log.e("SIMCAT_BLE", "9eSIM APDU transact EXCEPTION: " + e.getMessage(), e);
            throw new IllegalStateException("9eSIM APDU transaction failed; do not replay automatically", e);
        }
    }

    /**
     * failLink and disconnect pass -1, which wakes any waiter and makes awaitLatch fail because
     * the status is non-zero.
     */
    public final void signalStatus(int status) {
        this.statusCode = status;
        CountDownLatch latch = this.responseLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Fails when the latch is null, the wait times out, the link was marked broken or the last
     * status was non-zero; the wait is at least 1 ms, so a spent deadline still gets one check.
     */
    public final void awaitLatch(CountDownLatch latch, long timeoutMs, String timeoutMsg) {
        try {
            if (latch == null || !latch.await(Math.max(1L, timeoutMs), TimeUnit.MILLISECONDS) || this.linkBroken || this.statusCode != 0) {
                throw new IllegalStateException(timeoutMsg);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(timeoutMsg, e);
        }
    }

    /**
     * The connect, exchange and mode paths call this because their latch waits and sleeps would
     * otherwise block the main thread.
     */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("BLE must run off main thread");
        }
    }

    /**
     * The interrupt flag is restored before an unchecked exception replaces InterruptedException,
     * so callers further up still see the interrupt.
     */
    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("9eSIM interrupted");
        }
    }

    /**
     * Returns rather than throws so callers write throw failLink(...); it marks the link broken
     * and releases any waiting latch with status -1.
     */
    public final IllegalStateException failLink(String message) {
        this.linkBroken = true;
        this.authenticated = false;
        this.signalStatus(-1);
        return new IllegalStateException(message);
    }

    /**
     * Only mode 0 exists. When not connected, it reconnects with the context and device from the
     * last connect attempt, so one must have been made; reconnect failures are rewrapped with the
     * note that no card APDU was sent.
     */
    @Override
    public synchronized void setMode(int mode) {
        BleSimReaderChannel.checkNotMainThread();
        if (mode != 0) {
            throw new IllegalStateException("9eSIM has only one slot (requested " + mode + "); no APDU was sent");
        }
        if (!this.isConnected()) {
            if (this.context == null || this.device == null) {
                throw new IllegalStateException("9eSIM not connected; no APDU was sent. Scan and select the card first.");
            }
            try {
                this.connectWithRetry(this.context, this.device);
            } catch (RuntimeException e) {
                throw new IllegalStateException("9eSIM reconnect incomplete: " + e.getMessage() + "; no card APDU was sent", e);
            }
        }
        if (!this.isConnected()) {
            throw new IllegalStateException("9eSIM link not ready; no APDU was sent");
        }
    }

    /**
     * The remaining GatewayLink members return fixed values, and close does nothing, so teardown
     * goes through disconnect.
     */
    @Override
    public int getState() {
        return 1;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public byte[] readPayload() {
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public String getServerName() {
        return "";
    }

    @Override
    public String getUuid() {
        return "9eSIM B0 Nordic UART APDU";
    }

    @Override
    public String getLabel() {
        return "9eSIM transaction/checksum framing; reader-local auth";
    }

    @Override
    public boolean isConnected() {
        // All three must hold: authentication finished, no failure recorded since, and a GATT
        // handle present.
        return this.authenticated && !this.linkBroken && this.gatt != null;
    }

    /**
     * Disables notifications, requests the disconnect and waits up to 1.5 s, polling every 50 ms,
     * for linkDownSeen; then it resets state, wakes waiters, drops the GATT references, closes the
     * old GATT and pauses 250 ms. Runtime errors from the GATT calls are swallowed so the reset
     * still runs, and with no link only the reset runs.
     */
    @Override
    public synchronized void disconnect() {
        BluetoothGatt current = this.gatt;
        if (current != null) {
            this.linkDownSeen = false;
            try {
                current.setCharacteristicNotification(this.rxCharacteristic, false);
            } catch (RuntimeException runtimeException) {
                // empty catch block
            }
            try {
                current.disconnect();
            } catch (RuntimeException runtimeException) {
                // empty catch block
            }
            long linkDownDeadline = SystemClock.elapsedRealtime() + 1500L;
            while (!this.linkDownSeen && SystemClock.elapsedRealtime() < linkDownDeadline) {
                BleSimReaderChannel.pause(50L);
            }
            if (!this.linkDownSeen) {
                Log.w("SIMCAT_BLE", "9eSIM link-down callback not seen; closing anyway");
            }
        }
        this.authenticated = false;
        // linkBroken stays true until connectOnce clears it.
        this.linkBroken = true;
        this.signalStatus(-1);
        this.responseQueue.clear();
        this.gatt = null;
        this.txCharacteristic = null;
        this.rxCharacteristic = null;
        if (current != null) {
            try {
                current.close();
            } catch (RuntimeException runtimeException) {
                // empty catch block
            }
            BleSimReaderChannel.pause(250L);
        }
    }
}
