/*
 * Talks to a BLE card reader through one GATT service, sending commands as writes to one
 * characteristic and collecting replies from notifications on another. connect runs connectOnce,
 * which opens GATT, discovers services, negotiates the MTU, enables notifications and fetches the
 * ATR; transmitApdu then sends APDUs over that link. writeChunks splits outgoing data into
 * MTU-sized writes, while reply bytes land in responseQueue and are put back together by
 * transceiveFrame (3-byte length-prefixed frames) or transceiveCcid (CCID bulk messages), as
 * ccidMode selects. Each blocking GATT step installs a fresh latch that setStatus releases, and
 * awaitLatch then checks errorCode and the disconnected flag. All calls block and must run off the
 * main thread.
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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * ESTKme RED BLE reader channel.
 *
 * <p>The reader exposes GATT service 00004553-0000-1000-8000-00805F9B34FB.
 * RED 1 readers take framed APDUs on the 544B characteristic: command,
 * little-endian length, payload.  RED 2 readers take CCID bulk messages on
 * the same characteristic.  Replies arrive as notifications on 6D65.</p>
 */
public final class BleSimChannel implements EngineListener {
    public static final UUID SERVICE_UUID =
            UUID.fromString("00004553-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("0000544B-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("00006D65-0000-1000-8000-00805F9B34FB");
    /**
     * Standard Client Characteristic Configuration Descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the reader send notifications.
     */
    public static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public static final byte[] ESTKME_TAG = "ESTKme".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] INIT_FRAME = new byte[]{
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x02, 0x00, 0x00
    };

    private static final int FRAME_ATR = 0x03;
    private static final int FRAME_SEND_APDU = 0x04;
    /**
     * CCID messages begin with a 10-byte header: message type, 4-byte little-endian length, slot
     * and sequence, then in replies a status byte at offset 7 and an error byte at offset 8.
     */
    private static final int CCID_HEADER_SIZE = 10;
    /**
     * Value of the low two status bits that the code treats as no card present.
     */
    private static final int CCID_STATUS_NO_CARD = 2;

    /**
     * Fixed at construction: true selects CCID messages, false the 3-byte length-prefixed frames,
     * for the ATR, every APDU and the descriptions.
     */
    public final boolean ccidMode;
    /**
     * Holds raw notification payloads in arrival order; each exchange clears it before writing, so
     * leftovers from an earlier exchange are never read as the new reply.
     */
    public final LinkedBlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<>();
    public final BleCallbackDispatcher gattCallback = new BleCallbackDispatcher(this, 1);

    public volatile BluetoothGatt gatt;
    public volatile Context context;
    public volatile BluetoothDevice device;
    public volatile BluetoothGattCharacteristic writeCharacteristic;
    public volatile BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Replaced with a fresh one-count latch before each GATT operation; setStatus counts down
     * whichever latch is current, so an operation must store its latch here before starting the
     * call that will complete it.
     */
    public volatile CountDownLatch latch;
    /**
     * Last status passed to setStatus; awaitLatch accepts only GATT_SUCCESS, and -1 is used to
     * make any waiter fail.
     */
    public volatile int errorCode;
    /**
     * 23 is the default BLE ATT MTU, which leaves 20 bytes per write; connectOnce resets it to 23
     * before asking for 247.
     */
    public volatile int mtu = 23;
    public volatile boolean connected;
    public volatile boolean disconnected;
    /**
     * disconnect sets this false before asking GATT to disconnect, then polls for up to 1500 ms
     * until it turns true.
     */
    public volatile boolean gattClosed;
    public volatile byte[] atr;
    /**
     * CCID sequence counter; only its low byte goes on the wire, so it wraps from 255 to 0.
     * connectOnce resets it.
     */
    public int sequence;

    public BleSimChannel(boolean ccidMode) {
        this.ccidMode = ccidMode;
    }

    /**
     * Makes at most two attempts, tearing the link down after each failure and pausing 800 ms
     * before the second. An IllegalStateException carrying the no-card text is rethrown at once,
     * since a retry cannot help; other IllegalStateExceptions, which include every awaitLatch
     * timeout, are rethrown unchanged after the second attempt. Any other RuntimeException on the
     * second attempt is wrapped, with the first attempt's message appended when it differs.
     */
    public synchronized void connect(Context context, BluetoothDevice device) {
        checkNotMainThread();
        if (context == null || device == null) {
            throw new IllegalArgumentException("ESTKme BLE target missing");
        }
        Throwable firstFailure = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                connectOnce(context, device);
                return;
            } catch (IllegalStateException e) {
                firstFailure = e;
                disconnect();
                if (e.getMessage() != null && e.getMessage().contains("未检测到卡")) {
                    throw e;
                }
                if (attempt == 0) {
                    sleep(800);
                } else {
                    throw e;
                }
            } catch (RuntimeException e) {
                disconnect();
                if (attempt == 0) {
                    firstFailure = e;
                    sleep(800);
                } else {
                    String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    String previous = firstFailure == null ? "" : firstFailure.getMessage();
                    if (previous != null && !previous.isEmpty() && !previous.equals(detail)) {
                        detail = detail + " (首次尝试: " + previous + ")";
                    }
                    throw new IllegalStateException("ESTKme BLE 连接失败: " + detail, e);
                }
            }
        }
    }

    public void connectOnce(Context context, BluetoothDevice device) {
        // Drops any previous link and resets per-connection state so an old ATR, sequence number
        // or queued notification never carries into this session.
        disconnect();
        this.context = context.getApplicationContext();
        this.device = device;
        device.getAddress();
        disconnected = false;
        connected = false;
        atr = null;
        sequence = 0;
        responseQueue.clear();

        latch = new CountDownLatch(1);
        // autoConnect false asks for a direct connection; the 20-second wait below passes only
        // when the callback counts down this latch with GATT_SUCCESS.
        gatt = device.connectGatt(this.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            throw fail("ESTKme GATT unavailable");
        }
        awaitLatch(latch, 20000, "ESTKme 连接超时");
        try {
            // Any failure here is ignored: connection priority is only tuning and the link works
            // without it.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (Throwable ignored) {
            // Optional tuning API may be unavailable.
        }
        sleep(250);

        latch = new CountDownLatch(1);
        if (!gatt.discoverServices()) {
            throw fail("ESTKme service discovery did not start");
        }
        awaitLatch(latch, 15000, "ESTKme 服务发现超时");

        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            throw fail("ESTKme BLE 服务不存在 (00004553)");
        }
        writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        notifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            throw fail("ESTKme BLE 特征缺失");
        }

        mtu = 23;
        latch = new CountDownLatch(1);
        // If the MTU request cannot be started, the wait is skipped and mtu stays 23, so writes go
        // out in 20-byte pieces.
        if (gatt.requestMtu(247)) {
            awaitLatch(latch, 10000, "ESTKme MTU 协商超时");
        }
        // Both steps are needed: enabling notification locally routes notifications to the
        // callback, and the CCCD write below tells the reader to send them.
        if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            throw fail("ESTKme notify 开启失败");
        }
        BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
        if (cccd == null) {
            throw fail("ESTKme CCCD 缺失");
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        latch = new CountDownLatch(1);
        if (!gatt.writeDescriptor(cccd)) {
            throw fail("ESTKme CCCD 写入未启动");
        }
        awaitLatch(latch, 10000, "ESTKme CCCD 写入超时");

        // CCID mode first writes INIT_FRAME and waits up to 3 s for a reply; only a reply of at
        // least two bytes starting with 0x61 leads to a follow-up frame echoing its second byte,
        // whose reply is read and discarded. Both writes share one 4-second deadline. The ATR then
        // comes from a CCID 0x62 message with a one-byte payload of 1.
        if (ccidMode) {
            responseQueue.clear();
            long deadline = SystemClock.elapsedRealtime() + 4000;
            writeChunks(INIT_FRAME, deadline);
            byte[] init = null;
            try {
                init = responseQueue.poll(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (init != null && init.length >= 2 && (init[0] & 0xFF) == 0x61) {
                byte[] ready = new byte[]{
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, (byte) (init[1] & 0xFF)
                };
                writeChunks(ready, deadline);
                try {
                    responseQueue.poll(3000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            atr = transceiveCcid((byte) 0x62, new byte[]{1}, 10000);
        } else {
            // Framed mode sends the tag frame first and ignores any failure or timeout from it,
            // then asks for the ATR with FRAME_ATR; a reply under two bytes means no card.
            try {
                transceiveFrame((byte) 0x02, ESTKME_TAG, 5000);
            } catch (RuntimeException ignored) {
            }
            byte[] reply = transceiveFrame((byte) FRAME_ATR, new byte[]{1, 1}, 10000);
            if (reply == null || reply.length < 2) {
                throw new IllegalStateException("读卡器中未检测到卡，请确认已插好 eSIM 卡。");
            }
            atr = reply;
        }
        // Both paths meet here: an ATR under two bytes counts as no card, and connected turns true
        // only after every step above has succeeded.
        if (atr == null || atr.length < 2) {
            throw new IllegalStateException("读卡器中未检测到卡，请确认已插好 eSIM 卡。");
        }
        Log.w("SIMCAT_BLE", "ESTKme " + (ccidMode ? "RED2" : "RED1") + " connected mtu=" + mtu + " atrLen=" + atr.length);
        connected = true;
        disconnected = false;
    }

    /**
     * Builds command byte, 16-bit little-endian payload length and payload, so a 5-byte APDU goes
     * out as 04 05 00 plus the APDU. Replies use the same layout: chunks 04 05 00 A1 A2 and A3 90
     * 00 make 8 bytes with a declared length of 5, so A1 A2 A3 90 00 is returned and any bytes
     * past that length are dropped.
     */
    public byte[] transceiveFrame(byte command, byte[] payload, long timeoutMs) {
        if (payload == null) {
            payload = new byte[0];
        }
        byte[] frame = new byte[payload.length + 3];
        frame[0] = command;
        frame[1] = (byte) (payload.length & 0xFF);
        frame[2] = (byte) ((payload.length >>> 8) & 0xFF);
        System.arraycopy(payload, 0, frame, 3, payload.length);

        responseQueue.clear();
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        writeChunks(frame, deadline);

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // Checked before each wait; once disconnected is set the loop stops and reports a lost
        // link rather than a timeout.
        while (!disconnected) {
            // Every poll waits only for what is left of the one deadline set before the write, so
            // the write and all reply chunks share a single timeout budget.
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                throw new IllegalStateException("ESTKme RED 响应超时");
            }
            byte[] chunk;
            try {
                chunk = responseQueue.poll(remaining, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("ESTKme 等待中断");
            }
            if (chunk == null) {
                throw new IllegalStateException("ESTKme RED 响应超时");
            }
            response.write(chunk, 0, chunk.length);
            byte[] buffer = response.toByteArray();
            if (buffer.length >= 3) {
                int expected = (buffer[1] & 0xFF) | ((buffer[2] & 0xFF) << 8);
                if (buffer.length >= 3 + expected) {
                    return Arrays.copyOfRange(buffer, 3, 3 + expected);
                }
            }
        }
        throw new IllegalStateException("ESTKme BLE 已断开");
    }

    /**
     * Wraps the payload in a CCID message with a 4-byte little-endian length and the next sequence
     * number, writes it, then rebuilds the reply from notifications. The reply status byte is read
     * as in CCID: bits 6-7 are the command status and bits 0-1 the card status.
     */
    public byte[] transceiveCcid(byte command, byte[] payload, long timeoutMs) {
        if (payload == null) {
            payload = new byte[0];
        }
        // Post-increment means the first message after a connect carries sequence 0.
        int sequenceNumber = (sequence++) & 0xFF;
        byte[] frame = new byte[CCID_HEADER_SIZE + payload.length];
        frame[0] = command;
        frame[1] = (byte) (payload.length & 0xFF);
        frame[2] = (byte) ((payload.length >>> 8) & 0xFF);
        frame[3] = (byte) ((payload.length >>> 16) & 0xFF);
        frame[4] = (byte) ((payload.length >>> 24) & 0xFF);
        frame[5] = 0;
        frame[6] = (byte) sequenceNumber;
        frame[7] = 0;
        frame[8] = 0;
        frame[9] = 0;
        System.arraycopy(payload, 0, frame, CCID_HEADER_SIZE, payload.length);

        responseQueue.clear();
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        writeChunks(frame, deadline);

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        while (!disconnected) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                throw new IllegalStateException("ESTKme RED 2 响应超时");
            }
            byte[] chunk;
            try {
                chunk = responseQueue.poll(remaining, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("ESTKme RED 2 等待中断");
            }
            if (chunk == null) {
                throw new IllegalStateException("ESTKme RED 2 响应超时");
            }
            response.write(chunk, 0, chunk.length);
            byte[] buffer = response.toByteArray();
            if (buffer.length < CCID_HEADER_SIZE) {
                continue;
            }
            int length = (buffer[1] & 0xFF)
                    | ((buffer[2] & 0xFF) << 8)
                    | ((buffer[3] & 0xFF) << 16)
                    | ((buffer[4] & 0xFF) << 24);
            // A length with the top bit set reads as negative; that and anything over 65536 are
            // rejected at once instead of being waited for.
            if (length < 0 || length > 65536) {
                throw new IllegalStateException("ESTKme RED 2 CCID 长度异常: " + length);
            }
            if (buffer.length < CCID_HEADER_SIZE + length) {
                continue;
            }
            int status = buffer[7] & 0xFF;
            int commandStatus = (status >>> 6) & 0x03;
            int error = status & 0x03;
            // Checked before the command status so a missing card gives the no-card message rather
            // than a generic CCID error.
            if (error == CCID_STATUS_NO_CARD) {
                throw new IllegalStateException("读卡器中未检测到卡，请确认已插好 eSIM 卡。");
            }
            // A zero-length reply with the time-extension bit asks for more time. Its 10-byte
            // header is removed and any bytes after it are kept, so the next reply header starts
            // the buffer. The deadline is not extended: with 10 s left, the real reply must still
            // arrive within those 10 s.
            if ((status & 0x80) != 0 && length == 0) {
                // Time extension: keep waiting and compact the response stream.
                int tail = buffer.length - CCID_HEADER_SIZE;
                response.reset();
                if (tail > 0) {
                    response.write(buffer, CCID_HEADER_SIZE, tail);
                }
                continue;
            }
            if (commandStatus != 0) {
                // On a failed command the error byte at offset 8 is reported in hex.
                int code = buffer[8] & 0xFF;
                throw new IllegalStateException(String.format("ESTKme RED 2 CCID 错误 0x%02X", code));
            }
            // Bytes beyond the declared length are dropped.
            return Arrays.copyOfRange(buffer, CCID_HEADER_SIZE, CCID_HEADER_SIZE + length);
        }
        throw new IllegalStateException("ESTKme RED 2 BLE 已断开");
    }

    /**
     * Sends data in pieces of mtu minus 3, never under 20 bytes: mtu 23 gives 20-byte pieces and
     * mtu 247 gives 244, so a 300-byte frame goes as 244 then 56. When the characteristic allows
     * acknowledged writes, each piece waits on its own latch until the shared deadline; otherwise
     * pieces are spaced 6 ms apart, with no pause after the last.
     */
    public void writeChunks(byte[] data, long deadline) {
        if (gatt == null || writeCharacteristic == null || disconnected) {
            throw new IllegalStateException("ESTKme BLE 未连接");
        }
        boolean hasResponse = (writeCharacteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        writeCharacteristic.setWriteType(hasResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        int usable = Math.max(20, mtu - 3);
        int offset = 0;
        while (offset < data.length) {
            int length = Math.min(usable, data.length - offset);
            byte[] chunk = Arrays.copyOfRange(data, offset, offset + length);
            if (hasResponse) {
                // The latch must be in place before the write starts, since completion can be
                // reported any time after that.
                latch = new CountDownLatch(1);
            }
            writeCharacteristic.setValue(chunk);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                throw new IllegalStateException("ESTKme BLE 写入未启动");
            }
            if (hasResponse) {
                // Waits at least 1 ms, so the wait never gets a zero or negative timeout once the
                // deadline has passed.
                awaitLatch(latch, Math.max(1, deadline - SystemClock.elapsedRealtime()),
                        "ESTKme BLE 写入超时");
            } else if (offset + length < data.length) {
                sleep(6);
            }
            offset += length;
        }
    }

    @Override
    public synchronized void openChannel(int channel) {
        checkNotMainThread();
        if (channel != 0) {
            throw new IllegalStateException("ESTKme BLE has only one slot (requested " + channel + ")");
        }
        if (!isConnected()) {
            if (context == null || device == null) {
                throw new IllegalStateException("ESTKme BLE not connected");
            }
            connect(context, device);
        }
    }

    @Override
    public void close() {
        // The BLE link stays open; disconnect() closes it.
    }

    @Override
    public synchronized byte[] transmitApdu(byte[] apdu) {
        checkNotMainThread();
        if (!isConnected()) {
            throw new IllegalStateException("ESTKme BLE is not connected");
        }
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("APDU length");
        }
        byte[] response = ccidMode
                ? transceiveCcid((byte) 0x6F, apdu, 30000)
                : transceiveFrame((byte) FRAME_SEND_APDU, apdu, 30000);
        if (response == null || response.length < 2) {
            throw new IllegalStateException("ESTKme 返回响应过短");
        }
        return response;
    }

    @Override
    public int getSlotCount() {
        return 1;
    }

    @Override
    public int getSlotIndex() {
        return 0;
    }

    @Override
    public byte[] getAtr() {
        // Returns a copy so callers cannot change the stored ATR.
        return atr == null ? null : atr.clone();
    }

    @Override
    public String getIccid() {
        // Returns the ATR bytes as hex, or an empty string when there is no ATR.
        return atr == null || atr.length == 0 ? "" : SimCatUtils.bytesToHex(atr, 0, atr.length);
    }

    @Override
    public String getDescription() {
        return ccidMode ? "ESTKme RED 2 BLE CCID" : "ESTKme RED BLE APDU";
    }

    @Override
    public String getTransportName() {
        return ccidMode ? "CCID-over-GATT" : "ESTKme framed BLE APDU";
    }

    @Override
    public boolean isConnected() {
        // gatt is checked too because disconnect clears it.
        return connected && !disconnected && gatt != null;
    }

    @Override
    public synchronized void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            gattClosed = false;
            try {
                if (notifyCharacteristic != null) {
                    current.setCharacteristicNotification(notifyCharacteristic, false);
                }
            } catch (RuntimeException ignored) {
            }
            try {
                current.disconnect();
            } catch (RuntimeException ignored) {
            }
            long deadline = SystemClock.elapsedRealtime() + 1500;
            try {
                while (!gattClosed && SystemClock.elapsedRealtime() < deadline) {
                    sleep(50);
                }
            } catch (IllegalStateException ignored) {
                // Interrupted: stop waiting; the interrupt flag stays set and cleanup continues.
            }
        }
        connected = false;
        disconnected = true;
        setStatus(-1);
        responseQueue.clear();
        gatt = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        if (current != null) {
            try {
                current.close();
            } catch (RuntimeException ignored) {
            }
            try {
                sleep(200);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Records a GATT status and releases whichever latch is current; callers replace latch first,
     * so the status reaches the operation now waiting.
     */
    public void setStatus(int status) {
        errorCode = status;
        CountDownLatch current = latch;
        if (current != null) {
            current.countDown();
        }
    }

    /**
     * Passes only when the latch is counted down in time, the link is still up and errorCode is
     * GATT_SUCCESS; a null latch, timeout, disconnect or error status all throw with the given
     * message.
     */
    public void awaitLatch(CountDownLatch target, long timeoutMs, String message) {
        try {
            if (target != null
                    && target.await(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS)
                    && !disconnected && errorCode == BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            throw new IllegalStateException(message);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(message, e);
        }
    }

    /**
     * Marks the link lost and releases any waiter, then returns the exception for the caller to
     * throw.
     */
    public IllegalStateException fail(String message) {
        disconnected = true;
        connected = false;
        setStatus(-1);
        return new IllegalStateException(message);
    }

    /**
     * connect and transmit block on latches, queues and sleeps, which would freeze the UI on the
     * main looper.
     */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("BLE must run off main thread");
        }
    }

    /**
     * Restores the interrupt flag and turns the interruption into an IllegalStateException, so
     * callers need not handle InterruptedException.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("ESTKme BLE interrupted");
        }
    }
}
