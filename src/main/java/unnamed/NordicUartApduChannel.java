/*
 * Drives an APDU link to a 9eSIM card reader over the Nordic UART BLE service. connect picks the
 * reader id and candidate passwords. openSession builds the GATT link (connect, discovery, MTU,
 * notifications) and then runs a 3DES challenge–response in authenticate; after that, transmitApdu
 * and sendApdu send framed commands and reassemble the notified replies. Every blocking GATT step
 * follows one pattern: install a fresh responseLatch, start the operation, then call awaitLatch,
 * which succeeds only if the last status was GATT_SUCCESS and the link is still up. All blocking
 * calls must run off the main thread, and isConnected can only turn true once openSession finishes
 * authentication.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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

/**
 * Acts as a single-slot EngineListener: only slot 0 exists, there is no ATR, the ICCID is empty
 * and close does nothing, so disconnect is what releases the link.
 */
public final class NordicUartApduChannel implements EngineListener {
    /**
     * Nordic UART Service with its RX characteristic (written by this class) and TX characteristic
     * (notified to it); openSession fails if the service or either characteristic is absent after
     * discovery.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it asks the reader to send
     * notifications, both during setup and when authenticate re-arms them.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
/**
 * Sent with skipLinkCheck after the password is accepted; its reply is matched against
 * managementOkStatus, simModeStatus and noCardStatus to decide how authentication ends. It is also
 * sent, with the result ignored, before the SELECT probe in the no-challenge fallback.
 */
public static final byte[] statusQueryCommand = new byte[]{
(byte) 0xFE, 0x0D, 0x00, 0x00, 0x01
};
/**
 * Sent only when the status reply equals simModeStatus and mode switching is allowed; its failure
 * is swallowed because the link may drop during the switch.
 */
public static final byte[] switchToEuiccCommand = new byte[]{
(byte) 0xFE, 0x0C, 0x02, 0x00, 0x01
};
/**
 * The only status reply that lets authenticate finish normally; any other reply not handled
 * earlier ends in SecurityException.
 */
public static final byte[] managementOkStatus = new byte[]{0x02, (byte) 0x90, 0x00};
public static final byte[] simModeStatus = new byte[]{0x01, (byte) 0x90, 0x00}; // SIM卡模式 返回01 90 00
public static final byte[] noCardStatus = new byte[]{0x00, (byte) 0x90, 0x00}; //无插入卡
    public static final byte[] getInfoCommand = new byte[]{(byte) 0x80, (byte) 0xF2, 0x00, 0x0C, 0x00};
    /**
     * Used only by the no-challenge fallback in authenticate: if the reader answers with an
     * accepted status word, the session is treated as already past authentication.
     */
    public static final byte[] selectEsimAidCommand = new byte[]{
            0x00, (byte) 0xA4, 0x04, 0x00, 0x10,
            (byte) 0xA0, 0x00, 0x00, 0x05, 0x59, 0x10, 0x10, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0x89, 0x00, 0x00, 0x01, 0x00
    };

    // Protocol state. Constructor-final/BLE completion flags are visible across
    // callback and caller threads.
    public final String deviceName;
    public final String configuredPassword;
    /**
     * Notification payloads waiting to be consumed by awaitResponse and sendApdu; sendApdu and the
     * end of authenticate both clear it so a leftover packet is never taken as the next reply.
     */
    public final LinkedBlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
    public volatile BluetoothDevice device;
    /**
     * Password of the last successful connect; candidatePasswords tries it first when no password
     * is configured.
     */
    public volatile String lastPassword = "";
    public volatile BluetoothGatt gatt;
    public volatile BluetoothGattCharacteristic writeCharacteristic;
    public volatile BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Last status passed to notifyStatus; awaitLatch treats anything other than GATT_SUCCESS (0)
     * as failure, and teardown writes -1.
     */
    public volatile int status;
    public volatile boolean ready;
    /**
     * Cleared by disconnect before it asks the stack to disconnect, then polled until it turns
     * true or 1.5 s pass.
     */
    public volatile boolean disconnectSeen;
    public volatile Context context;

    /**
     * One latch per pending GATT operation; each step installs a new CountDownLatch(1) before
     * starting, so a late countdown from an earlier step cannot satisfy it. notifyStatus counts
     * down whichever latch is current.
     */
    public volatile CountDownLatch responseLatch;
    /**
     * Set by fail, disconnect and fatal sendApdu errors; awaitResponse and awaitLatch give up
     * while it is true, and isConnected reports false.
     */
    public volatile boolean linkDown;
    /**
     * 23 is the minimum BLE ATT MTU; authenticate writes at most mtu - 3 bytes per packet.
     */
    public volatile int mtu = 23;
    /**
     * Frame size passed to ApduUtil.chunkApdu; openSession lowers it when the MTU is under 104.
     */
    public volatile int chunkSize = 100;
    /**
     * Incremented on every sendApdu call; its low 8 bits are the transaction id, so ids wrap from
     * 255 back to 0. openSession resets it to 0.
     */
    public int frameCounter;
    public final BleCallbackDispatcher gattCallback = new BleCallbackDispatcher(this, 2);

    public NordicUartApduChannel(String deviceName, String password) {
        // Trimming once here means connect matches the reader id pattern and candidatePasswords
        // checks for 'b1' without surrounding whitespace.
        this.deviceName = deviceName.trim();
        this.configuredPassword = password;
    }

    /**
     * Resolves the reader id, then tries each candidate password through connectWithRetry until
     * one opens a session, and saves the winner with SimCatUtils.saveSecrets. A rejected password
     * (SecurityFailure) tears the link down and moves to the next candidate. A
     * VerifiedPasswordException means the password was accepted but the reader was switching
     * modes: after 4 s it reconnects once with mode switching off, and a rejection then ends the
     * whole call. Any other exception escapes at once.
     */
    public synchronized void connect(Context context, BluetoothDevice device) {
        checkOffMainThread();
        if (context == null || device == null) throw new IllegalArgumentException("9eSIM connection target missing");
        String address = device.getAddress();
        // Reader id: taken from the advertised name, else from the MAC address
        String nameId = null;
        // The first capture group of READER_ID_PATTERN in the name becomes the id, lower-cased; if
        // the name has no match, the same pattern is tried on the MAC address with its colons
        // removed.
        if (deviceName != null) {
            Matcher matcher = ApduUtil.READER_ID_PATTERN.matcher(deviceName.trim());
            if (matcher.find()) nameId = matcher.group(1).toLowerCase(Locale.ROOT);
        }
        String readerId = nameId;
        if (readerId == null) {
            String compactAddress = address == null ? "" : address.replace(":", "");
            Matcher matcher = ApduUtil.READER_ID_PATTERN.matcher(compactAddress.trim());
            if (matcher.find()) readerId = matcher.group(1).toLowerCase(Locale.ROOT);
        }
        // Without an id, neither the key derivation nor the reversed default password can be
        // built, so the call fails before any GATT activity.
        if (readerId == null) {
            throw new IllegalStateException("9eSIM reader identifier unavailable; use the advertised 9eSIM name");
        }
        // This only selects which message is thrown once the candidates run out; with a configured
        // password the list holds just that one value.
        boolean hasConfiguredPassword = !configuredPassword.trim().isEmpty();
        List<String> candidates = candidatePasswords(context, device.getAddress(), readerId);
        int attempt = 0;
        while (attempt < candidates.size()) {
            String password = candidates.get(attempt);
            try {
                connectWithRetry(context, device, readerId, password, true);
                lastPassword = password;
                SimCatUtils.saveSecrets(context, device.getAddress(), deviceName, password);
                return;
            } catch (SecurityFailure failure) {
                disconnect();
                attempt++;
                Log.w("SIMCAT_BLE", "9eSIM password rejected candidate #" + attempt + "/" + candidates.size());
                // Pauses between candidates so the previous teardown can settle; there is no pause
                // after the last one.
                if (attempt < candidates.size()) sleepMillis(600L);
            } catch (VerifiedPasswordException verified) {
                disconnect();
                Log.w("SIMCAT_BLE", "9eSIM switched from SIM mode to eUICC mode; waiting 4s for reboot");
                sleepMillis(4000L);
                try {
                    // With allowModeSwitch false, a reader still reporting SIM mode is not asked
                    // to switch again; authenticate then reaches the management check and throws
                    // SecurityException.
                    connectWithRetry(context, device, readerId, verified.verifiedPassword, false);
                    lastPassword = verified.verifiedPassword;
                    SimCatUtils.saveSecrets(context, device.getAddress(), deviceName, verified.verifiedPassword);
                    return;
                } catch (SecurityFailure retryFailure) {
                    disconnect();
                    throw new IllegalStateException("9eSIM \u5207\u6362 eUICC \u6a21\u5f0f\u540e\u5bc6\u7801\u9a8c\u8bc1\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u8bbe\u5907\u91cd\u8bd5\u6216\u624b\u52a8\u8f93\u5165\u5bc6\u7801", retryFailure);
                }
            }
        }
        // Reached only after every candidate was rejected with SecurityFailure.
        if (hasConfiguredPassword) {
            throw new IllegalStateException("9eSIM \u8bfb\u5361\u5668\u5bc6\u7801\u9519\u8bef\uff08B0 \u9ed8\u8ba4\u4e3a\u540d\u79f0\u672b6\u4f4d\u5012\u5e8f\uff0cB1 \u9ed8\u8ba4\u4e3a 778899\uff09\uff0c\u8bf7\u6838\u5bf9\u540e\u91cd\u8bd5");
        }
        throw new IllegalStateException("9eSIM \u8bfb\u5361\u5668\u5bc6\u7801\u9a8c\u8bc1\u5931\u8d25\uff08\u5df2\u5c1d\u8bd5 B0 \u672b6\u4f4d\u5012\u5e8f\u3001B1 \u9ed8\u8ba4 778899 \u4e0e\u6b63\u5e8f\uff09\uff1b\u8bf7\u70b9\u51fb\u8bbe\u5907\u8f93\u5165\u6b63\u786e\u5bc6\u7801");
    }

    /**
     * Runs openSession at most twice. Outcomes that a retry cannot change (wrong password,
     * verified mode switch, no card) are rethrown untouched. Any other RuntimeException
     * disconnects: the first triggers a 900 ms pause and a second attempt, and the second becomes
     * an IllegalStateException whose message carries its root-cause text and, when it differs, the
     * first attempt's.
     */
    public void connectWithRetry(Context context, BluetoothDevice device, String normalizedReaderId, String password, boolean allowModeSwitch) {
        RuntimeException first = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                openSession(context, device, normalizedReaderId, password, allowModeSwitch);
                return;
            } catch (SecurityFailure | VerifiedPasswordException | ActivityStateException expected) {
                throw expected;
            } catch (RuntimeException failure) {
                disconnect();
                if (attempt == 0) {
                    first = failure;
                    sleepMillis(900L);
                    continue;
                }
                // The detail is the message of the cause if there is one, otherwise of the
                // exception itself, falling back to the simple class name when that message is
                // null.
                Throwable root = failure.getCause() == null ? failure : failure.getCause();
                String detail = root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
                // openSession wraps authentication errors in a message with this prefix; those are
                // reported as incomplete authentication with no card APDU sent, while other
                // failures keep their own message plus the detail.
                String main = failure.getMessage() != null && failure.getMessage().startsWith("9eSIM reader authentication")
                        ? "9eSIM reader authentication incomplete (" + detail + "); no card APDU was sent"
                        : (failure.getMessage() == null ? "9eSIM connection failed" : failure.getMessage()) + " (" + detail + ")";
                if (first != null && first != failure) {
                    Throwable firstRoot = first.getCause() == null ? first : first.getCause();
                    String firstDetail = firstRoot.getMessage() == null
                            ? firstRoot.getClass().getSimpleName() : firstRoot.getMessage();
                    // Equal root-cause texts are not repeated, so two identical timeouts yield one
                    // detail.
                    if (!firstDetail.equals(detail)) {
                        main = main + "; first attempt: " + firstDetail;
                    }
                }
                throw new IllegalStateException(main + "; retried once - read again or rescan", failure);
            }
        }
    }

    /**
     * Derives a 16-byte key from the reader id and password, waits for the reader's encrypted
     * challenge, answers it with an incremented counter, and then checks the reader's management
     * status. The key text is the last two characters of the normalized id followed by six hex
     * digits: the password itself when it is exactly six hex digits, otherwise its CRC-24. An
     * empty password defaults to the reversed normalized id. All waits share one 30 s deadline.
     */
    public void authenticate(String readerHint, String password, boolean throwOnSimMode) throws IOException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String readerId = ApduUtil.normalizeReaderId(readerHint);
        String provided = password == null || password.trim().isEmpty()
                ? new StringBuilder(ApduUtil.normalizeReaderId(readerId)).reverse().toString() : password.trim();
        String hard;
        // Example: 'A1B2C3' is used as 'a1b2c3', while 'hello1' is not hex and goes through the
        // CRC.
        if (provided.matches("(?i)[0-9a-f]{6}")) {
            hard = provided.toLowerCase(Locale.ROOT);
        } else {
            // Non-hex passwords are reduced to 24 bits with a CRC-24 (init 0xB704CE, poly 0x1864CFB)
            int crc = 0xB704CE;
            for (byte b : provided.getBytes(StandardCharsets.UTF_8)) {
                crc ^= (b & 0xFF) << 16;
                for (int bit = 0; bit < 8; bit++) {
                    int shifted = crc << 1;
                    if ((shifted & 0x1000000) != 0) shifted ^= 0x1864CFB;
                    crc = shifted & 0xFFFFFF;
                }
            }
            hard = String.format(Locale.ROOT, "%06x", crc & 0xFFFFFF);
        }
        // Example: an id ending '4e' with hard 'a1b2c3' gives mac '4ea1b2c3' and keyText
        // '4ea1b2c34ea1b2c34ea1b2c300000000', whose 32 hex digits are parsed in pairs into 16
        // bytes.
        String mac = readerId.substring(readerId.length() - 2) + hard;
        String keyText = mac + mac + mac + "00000000";
        byte[] key = new byte[keyText.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(keyText.substring(i * 2, i * 2 + 2), 16);
        }
        // The key is 16 bytes whenever mac is exactly 8 hex digits.
        if (key.length != 16) throw new IllegalStateException("9eSIM auth key length");

        // One budget covers both challenge waits, the reply writes and the result wait; the
        // individual challenge waits are capped below it.
        long deadline = SystemClock.elapsedRealtime() + 30000L;

        // Wait for the reader's authentication challenge
        byte[] initial;
        try {
            // The first wait gets at most 8 s; a timeout here triggers the notification re-arm
            // below instead of failing.
            initial = awaitResponse(Math.min(deadline, SystemClock.elapsedRealtime() + 8000L), "9eSIM authentication challenge timed out", new AuthFrameFilter(0));
        } catch (SocketTimeoutException first) {
            // Re-arm CCCD — disable/enable to re-arm 9eSIM notify
            Log.w("SIMCAT_BLE", "9eSIM no challenge; trying to resume the existing management session");
            try {
                // Any failure while re-arming is swallowed; the second wait below decides the
                // outcome either way.
                if (gatt != null && notifyCharacteristic != null) {
                    BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
                    if (cccd != null) {
                        // Step 1: Disable notification
                        gatt.setCharacteristicNotification(notifyCharacteristic, false);
                        cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        // If the descriptor write reports failure, awaitLatch throws into the
                        // RuntimeException catch and re-enabling is skipped.
                        responseLatch = new CountDownLatch(1);
                        if (gatt.writeDescriptor(cccd)) {
                            awaitLatch(responseLatch, 3000L, "9eSIM CCCD disable timeout");
                            sleepMillis(150L);
                            // Step 2: Re-enable notification
                            gatt.setCharacteristicNotification(notifyCharacteristic, true);
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            responseLatch = new CountDownLatch(1);
                            if (gatt.writeDescriptor(cccd)) {
                                awaitLatch(responseLatch, 3000L, "9eSIM CCCD enable timeout");
                                // Clear any stale response from before CCCD reset
                                responses.clear();
                            }
                        }
                    }
                }
            } catch (RuntimeException ignored) {}
            try {
                // The second wait is capped at 5 s; if it also times out, the SELECT probe checks
                // whether the reader already accepts card commands.
                initial = awaitResponse(Math.min(deadline, SystemClock.elapsedRealtime() + 5000L), "9eSIM authentication challenge timed out", new AuthFrameFilter(1));
            } catch (SocketTimeoutException second) {
                try {
                    // The result of the status query is ignored; only the SELECT reply decides.
                    sendApdu(statusQueryCommand, true);
                } catch (RuntimeException ignored) {
                }
                boolean alreadyInCard = false;
                try {
                    // eUICC mode detected by SELECT eSIM AID success
                    byte[] selectResp = sendApdu(selectEsimAidCommand, true);
                    // Status words are the last two bytes. Accepted values are SW1 90, 61 or 9F
                    // with any SW2, plus the pairs 62 82 and 6A 82. Example: a reply ending 90 00
                    // sets alreadyInCard, while one ending 6D 00 does not.
                    if (selectResp.length >= 2) {
                        int sw1 = selectResp[selectResp.length - 2] & 0xFF;
                        int sw2 = selectResp[selectResp.length - 1] & 0xFF;
                        alreadyInCard = sw1 == 0x90 ||
                                sw1 == 0x61 ||
                                sw1 == 0x9F ||
                                (sw1 == 0x62 && sw2 == 0x82) ||
                                (sw1 == 0x6A && sw2 == 0x82);
                        String.format("%02X%02X", sw1, sw2);
                    }
                } catch (RuntimeException ignored) {}
                // Without an accepted SELECT reply, the second challenge timeout is rethrown, and
                // openSession wraps it as an authentication failure.
                if (!alreadyInCard) {
                    throw second;
                }
                // Returning here skips both the password check and the management-status check;
                // openSession still marks the channel ready.
                Arrays.fill(key, (byte) 0);
                return;
            }
        }

        // 17-byte challenge: E0 + 16 encrypted bytes
        if (initial.length != 17 || (initial[0] & 0xFF) != 0xE0 || key.length != 16) {
            throw new IllegalArgumentException("9eSIM challenge shape");
        }
        // Stripping the E0 marker leaves 16 bytes, which are two 8-byte 3DES blocks, as ECB with
        // no padding requires.
        byte[] challenge = Arrays.copyOfRange(initial, 1, initial.length);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // Two-key 3DES: the 24-byte key is K1 K2 K1, built from the 16-byte key plus a copy of its
        // first 8 bytes.
        byte[] tdes = new byte[24];
        System.arraycopy(key, 0, tdes, 0, 16);
        System.arraycopy(key, 0, tdes, 16, 8);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tdes, "DESede"));
        byte[] plain = cipher.doFinal(challenge);
        // Bytes 7 and 8 of the decrypted challenge hold a little-endian 16-bit counter; the reply
        // carries it plus one, wrapping at 0xFFFF. Example: byte 7 = FF and byte 8 = 01 give
        // 0x01FF, which becomes 0x0200, so byte 7 = 00 and byte 8 = 02.
        int counter = ((plain[7] & 0xFF) | ((plain[8] & 0xFF) << 8));
        counter = (counter + 1) & 0xFFFF;
        plain[7] = (byte) counter;
        plain[8] = (byte) (counter >>> 8);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tdes, "DESede"));
        byte[] cipherText = cipher.doFinal(plain);
        // The reply reuses the challenge's shape: E0 followed by the 16 re-encrypted bytes.
        initial = new byte[17];
        initial[0] = (byte) 0xE0;
        System.arraycopy(cipherText, 0, initial, 1, cipherText.length);
        Arrays.fill(tdes, (byte) 0);
        Arrays.fill(key, (byte) 0);

        // Send auth response (17 bytes)
        boolean acknowledgedWrite = (writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        writeCharacteristic.setWriteType(acknowledgedWrite
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        int offset = 0;
        while (offset < initial.length) {
            // Packets hold at most mtu - 3 bytes; at the default MTU of 23 that is 20, so the
            // 17-byte reply goes out in one write.
            int size = Math.min(mtu - 3, initial.length - offset);
            byte[] packet = Arrays.copyOfRange(initial, offset, offset + size);
            if (acknowledgedWrite) {
                responseLatch = new CountDownLatch(1);
            }
            writeCharacteristic.setValue(packet);
            if (!gatt.writeCharacteristic(writeCharacteristic)) throw new IOException("9eSIM write did not start");
            if (acknowledgedWrite) {
                awaitLatch(responseLatch, Math.max(1L, deadline - SystemClock.elapsedRealtime()), "9eSIM write timeout");
            }
            offset += size;
        }
        Arrays.fill(initial, (byte) 0);

        // Wait for auth result
        byte[] result = awaitResponse(deadline, "9eSIM authentication response timed out", new AuthFrameFilter(2));
        // The reader accepts the password by sending exactly ApduUtil.HEADER_BYTES; any other
        // accepted frame is a rejection, which connect answers by trying the next candidate.
        if (!Arrays.equals(ApduUtil.HEADER_BYTES, result)) {
            Arrays.fill(key, (byte) 0);
            throw new SecurityFailure("9eSIM reader password rejected");
        }
        // skipLinkCheck is needed because ready is still false during authentication.
        byte[] status = sendApdu(statusQueryCommand, true);
        // When throwOnSimMode is false, a SIM-mode reply falls through to the management check and
        // ends in SecurityException.
        if (Arrays.equals(status, simModeStatus) && throwOnSimMode) {
            // Reader is in SIM mode: ask it to switch to eUICC mode; the caller
            // reconnects with the verified password after the reboot.
            Log.w("SIMCAT_BLE", "9eSIM in SIM mode (01 90 00); sending FE 0C 02 00 01 to switch to eUICC mode");
            try {
                sendApdu(switchToEuiccCommand, true);
            } catch (RuntimeException ignored) {
            // The link may drop while the reader switches modes.
            }
            Arrays.fill(key, (byte) 0);
            // Carries the password as it was passed in, untrimmed, so connect can reconnect with
            // it after the switch.
            throw new VerifiedPasswordException(password);
        }
        if (Arrays.equals(status, noCardStatus)) {
            Arrays.fill(key, (byte) 0);
            throw new ActivityStateException("\u8bfb\u5361\u5668\u4e2d\u672a\u68c0\u6d4b\u5230\u5361\uff0c\u8bf7\u786e\u8ba4\u5df2\u63d2\u597d eSIM \u5361\u3002");
        }
        if (!Arrays.equals(status, managementOkStatus)) {
            Arrays.fill(key, (byte) 0);
            // This is a plain SecurityException, not SecurityFailure: openSession wraps it as an
            // authentication failure, and connectWithRetry retries once rather than moving to
            // another password.
            throw new SecurityException("9eSIM management mode not accepted (" + SimCatUtils.bytesToHex(status, 0, status.length) + ")");
        }
        // Auth complete - clear any stale data so the next APDU
        // does not receive the status query response.
        responses.clear();
        Arrays.fill(key, (byte) 0);
    }

    /**
     * Builds a fresh GATT session and authenticates on it. The steps must run in this order, each
     * waiting for its own callback on a new latch: connect, service discovery, MTU request,
     * notification enable, then authenticate. Any earlier session is torn down first and
     * per-session state is reset. Setup failures go through fail, which marks the link down;
     * authentication errors other than the three expected kinds are wrapped in an
     * IllegalStateException.
     */
    public void openSession(Context context, BluetoothDevice device, String authenticationHint, String password, boolean throwOnSimMode) {
        checkOffMainThread();
        disconnect();
        if (context == null || device == null) throw new IllegalArgumentException("9eSIM connection target missing");
        // The application context is kept so openChannel can later reconnect through connect.
        this.context = context.getApplicationContext();
        this.device = device;
        device.getAddress();
        linkDown = false;
        ready = false;
        frameCounter = 0;
        chunkSize = 100;
        responses.clear();
        responseLatch = new CountDownLatch(1);
        // Check GATT return — null means no connection was attempted.
        gatt = device.connectGatt(this.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            throw fail("9eSIM GATT connection unavailable");
        }
        // Wait for the connection callback; awaitLatch throws unless it reported success.
        awaitLatch(responseLatch, 20000L, "9eSIM connection timeout");
        // The priority request is best effort; any Throwable from it is ignored.
        try { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch (Throwable ignored) {}
        sleepMillis(300L);  // Let the link settle after connect before discovery
        // Discover services
        responseLatch = new CountDownLatch(1);
        if (!gatt.discoverServices()) throw fail("9eSIM service discovery did not start");
        awaitLatch(responseLatch, 15000L, "9eSIM service discovery timeout");
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) throw fail("9eSIM Nordic UART service missing");
        writeCharacteristic = service.getCharacteristic(RX_CHAR_UUID);
        notifyCharacteristic = service.getCharacteristic(TX_CHAR_UUID);
        if (writeCharacteristic == null || notifyCharacteristic == null) throw fail("9eSIM Nordic UART characteristics missing");
        // Negotiate MTU; the actual write size is MTU - 3 bytes (ATT header).
        mtu = 23;
        responseLatch = new CountDownLatch(1);
        // If the MTU request does not start, there is no wait and mtu stays 23.
        if (gatt.requestMtu(247)) awaitLatch(responseLatch, 12000L, "9eSIM MTU negotiation timeout");
        // Example: mtu 23 gives chunkSize 19, mtu 60 gives 56, and an mtu of 104 or more leaves it
        // at 100.
        if (mtu < 104) {
            chunkSize = Math.max(19, Math.min(100, mtu - 4));
            Log.w("SIMCAT_BLE", "9eSIM MTU " + mtu + " small; frame chunk degraded to " + chunkSize);
        }
        // Android needs both the local subscription and the CCCD write: the first routes
        // notifications to the callback, and the second tells the reader to send them.
        if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) throw fail("9eSIM notify subscription failed");
        BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
        if (cccd == null) throw fail("9eSIM CCCD missing");
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        responseLatch = new CountDownLatch(1);
        if (!gatt.writeDescriptor(cccd)) throw fail("9eSIM CCCD write did not start");
        awaitLatch(responseLatch, 12000L, "9eSIM CCCD write timeout");
        // MTU + CCCD complete — GATT setup is done, authenticate immediately
        try {
            authenticate(authenticationHint, password, throwOnSimMode);
        } catch (SecurityFailure | VerifiedPasswordException | ActivityStateException expected) {
            disconnect();
            throw expected;
        } catch (Exception error) {
            disconnect();
            throw new IllegalStateException("9eSIM reader authentication failed; no card APDU was sent", error);
        }
        // Reached after a normal or fallback authentication; this is the only place ready becomes
        // true.
        ready = true;
        linkDown = false;
    }

    // Single-channel open: only slot 0. If the channel was torn down (isConnected
    // false), it is recovered via connect() before declaring failure.
    @Override
    public synchronized void openChannel(int slotIndex) {
        checkOffMainThread();
        if (slotIndex != 0) {
            throw new IllegalStateException("9eSIM has only one slot (requested " + slotIndex + "); no APDU was sent");
        }
        // connect is synchronized on this same object; Java locks are reentrant, so the call does
        // not block here.
        if (!isConnected()) {
            if (context == null || device == null) {
                throw new IllegalStateException("9eSIM not connected; no APDU was sent. Scan and select the card first.");
            }
            try {
                connect(context, device);
            } catch (RuntimeException ex) {
                throw new IllegalStateException("9eSIM reconnect incomplete: " + ex.getMessage() + "; no card APDU was sent", ex);
            }
        }
        // Checked again because the link can drop between connect returning and this point.
        if (!isConnected()) {
            throw new IllegalStateException("9eSIM link not ready; no APDU was sent");
        }
    }

    @Override public void close() {}
    /**
     * The reader exposes one slot; getAtr returns null and getIccid returns an empty string.
     */
    @Override public int getSlotCount() { return 1; }
    @Override public int getSlotIndex() { return 0; }
    @Override public byte[] getAtr() { return null; }
    @Override public String getIccid() { return ""; }

    @Override public String getDescription() { return "9eSIM B0 Nordic UART APDU"; }

    @Override public String getTransportName() { return "9eSIM transaction/checksum framing; reader-local auth"; }

    /**
     * True only from the end of openSession until the next fail, disconnect or fatal sendApdu
     * error.
     */
    @Override public boolean isConnected() {
        return ready && !linkDown && gatt != null;
    }

    @Override
    public synchronized void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            disconnectSeen = false;
            try { current.setCharacteristicNotification(notifyCharacteristic, false); } catch (RuntimeException ignored) {}
            try { current.disconnect(); } catch (RuntimeException ignored) {}
            long deadline = SystemClock.elapsedRealtime() + 1500L;
            while (!disconnectSeen && SystemClock.elapsedRealtime() < deadline) sleepMillis(50L);
            if (!disconnectSeen) Log.w("SIMCAT_BLE", "9eSIM link-down callback not seen; closing anyway");
        }
        ready = false;
        linkDown = true;
        // Sets status to -1 and releases any thread blocked in awaitLatch, which then throws
        // because the status is not GATT_SUCCESS.
        notifyStatus(-1);
        responses.clear();
        gatt = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        // Close gatt synchronously after outcome is stable.
        if (current != null) {
            try { current.close(); } catch (RuntimeException ignored) {}
            // Short pause after close, before any following connectGatt.
            sleepMillis(250L);
        }
    }

    @Override
    public byte[] transmitApdu(byte[] apdu) {
        // At least the four-byte command header is required.
        if (apdu == null || apdu.length < 4) throw new IllegalArgumentException("APDU length");
        return sendApdu(apdu, false);
    }

    /**
     * Sends one APDU as transaction-numbered frames and waits for the matching reply.
     * skipLinkCheck lets authenticate call it before ready is set, but a live link and a write
     * characteristic are still required. Frames come from ApduUtil.chunkApdu, and each
     * notification received afterwards is fed to a ResponseAssembler for this transaction until it
     * returns a complete response. Writing and waiting share one 30 s deadline.
     */
    public byte[] sendApdu(byte[] apdu, boolean skipLinkCheck) {
        checkOffMainThread();
        if (skipLinkCheck ? linkDown || gatt == null || writeCharacteristic == null : !isConnected()) throw fail("9eSIM is not connected");
        int transaction = (frameCounter++) & 0xFF;
        ResponseAssembler assembler = new ResponseAssembler(transaction);
        // Cleared before the first write so replies to earlier commands are never fed to this
        // assembler.
        responses.clear();
        long deadline = SystemClock.elapsedRealtime() + 30000L;
        try {
            for (byte[] frame : (List<byte[]>) ApduUtil.chunkApdu(apdu, transaction, chunkSize)) {
                boolean acknowledged = (writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                // Only acknowledged writes get a fresh latch and wait for their write callback.
                if (acknowledged) responseLatch = new CountDownLatch(1);
                // Set writeType per-frame - characteristic is shared, previous frame's type must not linger
                writeCharacteristic.setWriteType(acknowledged
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                writeCharacteristic.setValue(frame);
                if (!gatt.writeCharacteristic(writeCharacteristic)) throw new IOException("9eSIM APDU write did not start");
                if (acknowledged) awaitLatch(responseLatch, Math.max(1L, deadline - SystemClock.elapsedRealtime()), "9eSIM APDU write timeout");
                // Short gap after each frame, whether or not the write was acknowledged.
                sleepMillis(8L);
            }
            while (SystemClock.elapsedRealtime() < deadline) {
                long left = deadline - SystemClock.elapsedRealtime();
                byte[] notification;
                try {
                    notification = responses.poll(left, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new SocketTimeoutException("9eSIM APDU wait interrupted");
                }
                // poll returns null only when the remaining time has run out.
                if (notification == null) break;
                byte[] response = assembler.feedPacket(notification);
                if (response != null) return response;
            }
            throw new SocketTimeoutException("9eSIM APDU response timeout");
        } catch (SocketTimeoutException timeout) {
            // Do not resend or reset automatically: the card may have executed
            // a command whose response was delayed.
            Log.w("SIMCAT_BLE", "9eSIM APDU response timeout; link kept");
            throw new IllegalStateException("9eSIM APDU response timed out; not resent automatically; the link is kept, retry or read again", timeout);
        } catch (Exception e) {
            // A checksum mismatch keeps the existing session so the caller
            // can retry at a higher layer.
            if (e instanceof IllegalStateException
                    && "9eSIM checksum mismatch".equals(e.getMessage())) {
                Log.w("SIMCAT_BLE", "9eSIM APDU checksum mismatch; link kept");
                throw (IllegalStateException) e;
            }
            // Every other failure, including a write that did not start or a write timeout from
            // awaitLatch, marks the link down, so later transmitApdu calls fail until openChannel
            // reconnects.
            linkDown = true;
            ready = false;
            Log.e("SIMCAT_BLE", "9eSIM APDU transact EXCEPTION: " + e.getMessage(), e);
            throw new IllegalStateException("9eSIM APDU transaction failed; do not replay automatically", e);
        }
    }

    /**
     * Returns the first queued packet of at least 3 bytes that the filter accepts; shorter or
     * rejected packets are consumed and dropped. It throws SocketTimeoutException at the deadline
     * and IOException once linkDown is seen. The flag is checked only between packets, so a drop
     * during a poll is noticed when that poll ends.
     */
    public byte[] awaitResponse(long deadline, String message, Predicate<byte[]> accepted) throws IOException, InterruptedException {
        // When the link drops mid-auth, exit immediately instead of waiting for the timeout.
        while (!linkDown) {
            long left = deadline - SystemClock.elapsedRealtime();
            if (left <= 0) throw new SocketTimeoutException(message);
            byte[] packet = responses.poll(left, TimeUnit.MILLISECONDS);
            if (packet == null) throw new SocketTimeoutException(message);
            if (packet.length >= 3 && accepted.test(packet)) return packet;
        }
        throw new IOException("9eSIM disconnected");
    }

    /**
     * With a configured password, only that one is tried. Otherwise the order is: last successful
     * password, saved secret, '778899' if the name contains 'b1' in any case, the reversed
     * normalized hint, '778899', then the hint itself; the LinkedHashSet keeps first-seen order
     * and drops repeats. Example: with nothing stored, a name without 'b1', and normalizeReaderId
     * leaving 'a1b2c3' unchanged, the list is '3c2b1a', '778899', 'a1b2c3'.
     */
    public List<String> candidatePasswords(Context context, String address, String hint) {
        String configured = configuredPassword.trim();
        if (!configured.isEmpty()) return Collections.singletonList(configured);
        Set<String> values = new LinkedHashSet<>();
        if (lastPassword != null && !lastPassword.isEmpty()) values.add(lastPassword);
        String saved = SimCatUtils.loadSecret(context, address, deviceName);
        if (!saved.isEmpty()) values.add(saved);
        // B1 默认密码为 778899
        if (deviceName != null && deviceName.toLowerCase(Locale.ROOT).contains("b1")) values.add("778899");
        // B0 密码 = 名称后6位反序
        String reversed = new StringBuilder(ApduUtil.normalizeReaderId(hint)).reverse().toString();
        values.add(reversed);
        values.add("778899");
        values.add(hint);
        return new ArrayList<>(values);
    }

    /**
     * Records a GATT status and releases whatever latch is current; with no latch it only updates
     * status.
     */
    public void notifyStatus(int newStatus) {
        status = newStatus;
        CountDownLatch latch = responseLatch;
        if (latch != null) latch.countDown();
    }

    /**
     * Throws unless the latch was released in time, the link is still up and the last status is
     * GATT_SUCCESS; a timeout below 1 ms is raised to 1 ms. On interruption it restores the
     * interrupt flag before throwing.
     */
    public void awaitLatch(CountDownLatch latch, long timeout, String message) {
        try {
            if (latch == null || !latch.await(Math.max(1L, timeout), TimeUnit.MILLISECONDS)
                    || linkDown || status != BluetoothGatt.GATT_SUCCESS) {
                throw new IllegalStateException(message);
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(message, error);
        }
    }

    /**
     * Callers block on latches and sleeps, so the main looper thread is rejected; threads without
     * a looper pass.
     */
    public static void checkOffMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("BLE must run off main thread");
        }
    }

    /**
     * Turns interruption into IllegalStateException while keeping the interrupt flag set, so
     * callers further up can still see it.
     */
    public static void sleepMillis(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("9eSIM interrupted");
        }
    }

    /**
     * Marks the link down and wakes any latch waiter, then returns the exception for the caller to
     * throw; used for GATT setup and link-check failures.
     */
    public IllegalStateException fail(String message) {
        linkDown = true;
        ready = false;
        notifyStatus(-1);
        return new IllegalStateException(message);
    }

}
