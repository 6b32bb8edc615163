/*
 * Keeps one BLE GATT link to a card reader and carries APDU exchanges over it, always from worker
 * threads. connect retries connectOnce up to three times. connectOnce tears down any old link,
 * connects, discovers services, picks a write and a notify characteristic, negotiates the MTU,
 * enables the CCCD and then runs runHandshake. Each GATT step waits on a CountDownLatch that
 * callback code counts down through onWriteComplete, onNotification, mtuLatch or disconnectLatch,
 * while the calling thread blocks in awaitGattStep or await. Every transaction installs a fresh
 * ResponseAssembler and responseLatch under responseLock, writes through writeFrames, waits, and
 * clears both in finally. Any failure goes through markFailed, so isConnected stays false until a
 * later connectOnce succeeds.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jm01.euicc.NativeIMS;

/**
 * Card link over a BLE reader: every APDU is written to the reader's write characteristic
 * and the reply is reassembled from its notifications. Transactions are serialized and a
 * failed one is never resent automatically.
 */
public final class BleCardLink implements EngineListener {

    /**
     * Standard Client Characteristic Configuration Descriptor UUID (0x2902); connectOnce looks it
     * up on the notify characteristic and writes it to switch notifications or indications on at
     * the reader.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Payload passed to writeFrames by writeKeepAlive, runHandshake and proactiveRefresh.
     */
    public static final byte[] EMPTY_COMMAND = {};

    public volatile Context appContext;
    public volatile BluetoothDevice device;
    public volatile BluetoothGatt gatt;
    public BluetoothGattCharacteristic txCharacteristic;
    public BluetoothGattCharacteristic rxCharacteristic;
    /**
     * Released by onNotification when the assembler reports a complete reply, or by markFailed; it
     * is null between transactions, and onNotification then only counts the packet.
     */
    public volatile CountDownLatch responseLatch;
    /**
     * Shared by every one-at-a-time GATT step: connection, service discovery, descriptor write and
     * each characteristic write. It is replaced before each step, and onWriteComplete counts down
     * whichever latch is current.
     */
    public volatile CountDownLatch writeLatch;
    public volatile ResponseAssembler pendingResponse;
    /**
     * Reset to GATT_SUCCESS before each step and overwritten by onWriteComplete; awaitGattStep
     * rejects any other value even when the latch was released in time.
     */
    public volatile int gattStatus = BluetoothGatt.GATT_SUCCESS;
    /**
     * connected and failed are read together by isConnected, which requires connected true and
     * failed false.
     */
    public volatile boolean connected;
    public volatile boolean failed;
    /**
     * Human-readable step name put into buildFailureMessage; teardownGatt sets it to null, and the
     * message then reads "link".
     */
    public volatile String stage;
    /**
     * Counts every notification since connectOnce reset it, including ones outside a transaction;
     * a zero count separates a silent reader from a failed exchange in runHandshake, sendApdu and
     * newTransactionFailure.
     */
    public volatile int notifyCount;
    /**
     * Installed before requestMtu and awaited for up to 2.5 s; running out of time is not treated
     * as an error.
     */
    public volatile CountDownLatch mtuLatch;
    /**
     * 23 is the default BLE ATT MTU. writeFrames derives its frame size from this value, and
     * connectOnce resets it for every new link.
     */
    public volatile int attMtu = 23;
    /**
     * Installed by closeGatt for the duration of one disconnect wait of up to 1.5 s.
     */
    public volatile CountDownLatch disconnectLatch;
    /**
     * Kept separately so closeGatt can still search the GATT-connected device list when
     * old.getDevice() returns null.
     */
    public volatile String deviceAddress;
    /**
     * True only when the notify characteristic supports indication but not notification.
     */
    public volatile boolean indicationsEnabled;
    /**
     * When true and the pacer is not ready, sendApdu uses the 60 s timeout regardless of command
     * length.
     */
    public volatile boolean extendedApdu;
    public final RateLimiter pacer;
    /**
     * Guards each install and clear of the pendingResponse and responseLatch pair against
     * onNotification, so a notification never sees a half-installed transaction.
     */
    public final Object responseLock;

    /**
     * Passed to connectGatt; every callback for this link arrives through it.
     */
    public final BleCallbackDispatcher gattCallback;

    /**
     * The pacer starts with ready set to true, so sendApdu uses its shortest (12 s) timeout until
     * RateLimiter's own logic changes that flag.
     */
    public BleCardLink() {
        RateLimiter limiter = new RateLimiter();
        limiter.ready = true;
        limiter.lastTimeMs = -1L;
        pacer = limiter;
        responseLock = new Object();
        gattCallback = new BleCallbackDispatcher(this, 0);
    }

    // Writes a burst of empty frames, then always tears the link down.
    public final void writeKeepAlive() {
        // Must run on a worker thread because it sleeps and blocks on write callbacks.
        checkNotMainThread();
        // This early return happens before the try block, so the link is left up when
        // NativeIMS.sessionActive() reports true.
        if (NativeIMS.sessionActive()) return;
        try {
            // Only PROPERTY_WRITE gives a write callback to wait for; without it, frames go out as
            // write-without-response and are not awaited.
            boolean writeWithResponse = (txCharacteristic.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            // The segment size is fixed at 18 here rather than derived from attMtu as in
            // writeFrames.
            List<byte[]> segments = ResponseAssembler.split(18, EMPTY_COMMAND);
            for (byte[] segment : segments) {
                gattStatus = BluetoothGatt.GATT_SUCCESS;
                writeLatch = new CountDownLatch(1);
                txCharacteristic.setWriteType(writeWithResponse
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                txCharacteristic.setValue(segment);
                // A refused write ends the burst quietly; the finally block still tears the link
                // down.
                if (!gatt.writeCharacteristic(txCharacteristic)) break;
                // A timeout or rejected status throws IllegalStateException, which the catch below
                // swallows before teardown.
                if (writeWithResponse) awaitGattStep(writeLatch, 3000);
                pause(20);
            }
            // Gives the last frames 300 ms to go out before the link is closed.
            pause(300);
        } catch (RuntimeException ignored) {
            // best-effort
        } finally {
            teardownGatt();
        }
    }

    /**
     * Synchronized on this, so it cannot overlap transmitApdu, runHandshake or another connect. It
     * makes at most three attempts, with teardown and 700 ms between them.
     */
    public final synchronized void connect(Context context, BluetoothDevice device) {
        checkNotMainThread();
        List<String> retryErrors = new ArrayList<>();
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                connectOnce(context, device);
                return;
            } catch (RuntimeException error) {
                // Exceptions without a message are recorded by their class name, so the joined
                // history never contains "null".
                String message = error.getMessage() == null
                        ? error.getClass().getSimpleName()
                        : error.getMessage();
                // Only the third failure escapes. The first two messages are joined with " | ",
                // e.g. "A | B", and buildFailureMessage appends them when they differ from the
                // final one.
                if (attempt == 3) {
                    throw new IllegalStateException(
                            buildFailureMessage(String.join(" | ", retryErrors), message),
                            error);
                }
                retryErrors.add(message);
                // connectOnce also tears down on entry; doing it here as well releases the failed
                // GATT client before the 700 ms wait.
                teardownGatt();
                pause(700);
            }
        }
    }

    /**
     * Always states the current stage. Earlier errors are appended only when present and not equal
     * to the final error, so an identical repeat is not reported twice.
     */
    public final String buildFailureMessage(String previousErrors, String finalError) {
        StringBuilder message = new StringBuilder();
        message.append("Bluetooth connection not established (")
                .append(stage == null ? "link" : stage)
                .append("); no APDU was sent and the card state is unchanged.")
                .append("Make sure the reader is powered on and near the phone, then retry.");
        if (previousErrors != null && !previousErrors.isEmpty()
                && !previousErrors.equals(finalError)) {
            message.append(" (earlier attempts: ").append(previousErrors).append(")");
        }
        return message.toString();
    }

    /**
     * Single attempt, with no retry of its own: any step that fails throws, and connect decides
     * whether to try again.
     */
    public final void connectOnce(Context context, BluetoothDevice device) {
        checkNotMainThread();
        // teardownGatt calls markFailed, so failed is cleared again immediately after and
        // connected stays false until the CCCD write succeeds.
        teardownGatt();
        failed = false;
        gattStatus = BluetoothGatt.GATT_SUCCESS;
        attMtu = 23;
        pacer.reset();
        notifyCount = 0;
        stage = "Establish GATT link";
        deviceAddress = device == null ? null : device.getAddress();
        this.device = device;
        appContext = context == null ? null : context.getApplicationContext();
        // The connection step reuses writeLatch; awaitGattStep allows 20 s and throws on timeout
        // or a non-success status.
        writeLatch = new CountDownLatch(1);
        gatt = device.connectGatt(context.getApplicationContext(), false, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) throw new IllegalStateException("System refused to create the GATT client");
        awaitGattStep(writeLatch, 20000L);
        // Lets the fresh link settle for 350 ms before the priority request and service discovery.
        pause(350);
        try {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (RuntimeException ignored) {
            // the priority is only a hint
        }

        stage = "Discover GATT services";
        writeLatch = new CountDownLatch(1);
        // A refused discovery start is fatal for this attempt; an empty result after a successful
        // discovery is retried once below.
        if (!gatt.discoverServices()) {
            throw new IllegalStateException("Cannot start service discovery");
        }
        awaitGattStep(writeLatch, 15000L);
        // A second discovery is made once after 1.2 s when the first returned nothing; if it is
        // refused, the missing characteristics are reported at the check further down.
        if (gatt.getServices().isEmpty()) {
            pause(1200);
            writeLatch = new CountDownLatch(1);
            if (gatt.discoverServices()) {
                awaitGattStep(writeLatch, 15000L);
            }
        }
        BluetoothGattCharacteristic discoveredTx = null;
        BluetoothGattCharacteristic namedTx = null;
        BluetoothGattCharacteristic discoveredRx = null;
        BluetoothGattCharacteristic namedRx = null;
        List<BluetoothGattService> visibleServices = gatt.getServices();
        for (BluetoothGattService service : visibleServices) {
            Objects.toString(service.getUuid());
            service.getCharacteristics().size();
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                boolean writable = (properties
                        & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
                boolean notifiable = (properties
                        & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
                String candidateUuid = characteristic.getUuid().toString().toLowerCase(Locale.ROOT);
                Integer.toHexString(properties);
                if (candidateUuid.contains("") && writable) {
                    namedTx = characteristic;
                } else if (candidateUuid.contains("") && notifiable) {
                    namedRx = characteristic;
                } else if (writable && discoveredTx == null) {
                    discoveredTx = characteristic;
                } else if (notifiable && discoveredRx == null) {
                    discoveredRx = characteristic;
                }
            }
        }
        // A named match wins over the fallback; among several named matches, the last one seen
        // wins because each one overwrites the previous.
        txCharacteristic = namedTx != null ? namedTx : discoveredTx;
        rxCharacteristic = namedRx != null ? namedRx : discoveredRx;

        // Throws without tearing down; connect's retry loop does the teardown.
        if (txCharacteristic == null || rxCharacteristic == null) {
            throw new IllegalStateException("Reader did not expose writable/notifiable characteristics (AE01/AE02)");
        }
        Log.w("SIMCAT_BLE", "selected TX=" + shortUuid(txCharacteristic.getUuid())
                + " props=0x" + Integer.toHexString(txCharacteristic.getProperties())
                + "" + shortUuid(rxCharacteristic.getUuid())
                + " props=0x" + Integer.toHexString(rxCharacteristic.getProperties())
                + " services=" + visibleServices.size());

        // The latch is installed before requestMtu so a fast callback cannot be missed. The
        // snapshot guards against the volatile field being replaced while waiting.
        mtuLatch = new CountDownLatch(1);
        try {
            // Asks for 247. If the request is refused or throws, attMtu stays at 23 and
            // writeFrames falls back to 18-byte frames.
            if (gatt.requestMtu(247)) {
                CountDownLatch latchSnapshot = mtuLatch;
                if (latchSnapshot != null) {
                    try {
                        latchSnapshot.await(2500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // keep the default MTU when negotiation fails
        }

        stage = "Subscribe to notifications";
        // Only enables local delivery; the reader starts sending only after the CCCD write below
        // succeeds.
        if (!gatt.setCharacteristicNotification(rxCharacteristic, true)) {
            throw new IllegalStateException("Cannot open the local notification listener");
        }
        BluetoothGattDescriptor clientConfig = rxCharacteristic.getDescriptor(CLIENT_CONFIG);
        if (clientConfig == null) {
            throw new IllegalStateException("Notification characteristic is missing the CCCD descriptor");
        }

        // Indications are chosen only when the characteristic cannot notify; a characteristic
        // offering both gets notifications.
        boolean preferIndication = (rxCharacteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                && (rxCharacteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        indicationsEnabled = preferIndication;
        writeLatch = new CountDownLatch(1);
        clientConfig.setValue(preferIndication
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(clientConfig)) {
            throw new IllegalStateException("Cannot write the notification toggle");
        }
        awaitGattStep(writeLatch, 10000L);

        // The link is marked usable only after the descriptor write is confirmed, and the pacer
        // starts from a clean state.
        connected = true;
        pacer.reset();

        // runHandshake may throw after tearing down, which connect treats as a failed attempt.
        runHandshake();
    }

    /**
     * Returns silently when the link is not usable. A silent reader ends in teardown and an
     * exception.
     */
    public final synchronized void runHandshake() {
        checkNotMainThread();
        if (!connected || failed || gatt == null || txCharacteristic == null
                || rxCharacteristic == null) return;
        pacer.reset();
        pause(250);

        // Wake-up exchange with the reader; its reply is only logged.
        stage = "Reader handshake (A0 3E 04 awaited)";
        long startedAt = SystemClock.elapsedRealtime();
        byte[] reply = null;
        // The assembler and latch are installed before writing so the reply cannot arrive before
        // there is somewhere to put it.
        synchronized (responseLock) {
            responseLatch = new CountDownLatch(1);
            pendingResponse = new ResponseAssembler();
        }
        try {
            // One 8 s budget covers both the frame writes and the wait for the reply.
            long deadline = startedAt + 8000L;
            writeFrames(EMPTY_COMMAND, deadline);
            boolean got = responseLatch.await(
                    Math.max(1, deadline - SystemClock.elapsedRealtime()),
                    TimeUnit.MILLISECONDS);
            if (got && !failed) {
                reply = pendingResponse.getResponse();
                // The reply counts as armed when its second-to-last byte, SW1, is 0x90 (e.g. a
                // reply ending 90 00). The result is only logged and does not change the flow.
                boolean ok = reply.length >= 2
                        && (reply[reply.length - 2] & 0xff) == 0x90;
                Log.w("SIMCAT_BLE", "" + SimCatUtils.bytesToHex(reply, 0, reply.length)
                        + " armed=" + ok
                        + " (" + (SystemClock.elapsedRealtime() - startedAt) + "");
            } else {
                Log.w("SIMCAT_BLE", "A0 3E 04 handshake silent after "
                        + (SystemClock.elapsedRealtime() - startedAt) + "");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (responseLock) {
                pendingResponse = null;
                responseLatch = null;
            }
        }

        // No notification seen yet: one probe; if that stays silent too, the link is unusable.
        if (notifyCount == 0 && !failed) {
            Log.w("SIMCAT_BLE", "A0 3E 04 silent (0 packets); probing bridge with 00 70 80 01 00 (3s)");
            // Its return value is ignored; only whether notifyCount moves matters. It runs on the
            // same monitor, which this thread already holds. A failed write inside it throws out
            // of runHandshake rather than returning null.
            transmitBestEffort(new byte[]{});
            if (notifyCount == 0) {
                stage = "Reader handshake (0 notifications)";
                // Torn down before throwing, so a retry in connect starts from a closed client.
                teardownGatt();
                throw new IllegalStateException("The reader returned no notifications for the whole session (0 packets); this is a link/reader-side problem, not a card refusal. Move the reader closer, power-cycle it and reconnect; nothing was resent automatically and the card state is unchanged");
            }
        }
        stage = "Link ready";
    }

    /**
     * Splits {@code apdu} into MTU-sized writes. With write-with-response each write
     * waits for its callback until {@code deadline}.
     */
    public final void writeFrames(byte[] apdu, long deadline) {
        // Frame size is attMtu minus 3, clamped to 20–244, minus 2, and at least 18. With attMtu
        // 23: 20, then 18. With 247: 244, then 242.
        boolean writeWithResponse = (txCharacteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        int mtu = Math.max(18,
                Math.min(244,
                        Math.max(20, attMtu - 3)) - 2);
        List<byte[]> parts = ResponseAssembler.split(mtu, apdu);
        Log.w("SIMCAT_BLE", "" + (apdu.length > 1
                ? String.format(Locale.US, "", apdu[1] & 0xff) : "")
                + " len=" + apdu.length + " frames=" + parts.size()
                + "" + writeWithResponse);
        for (int i = 0; i < parts.size(); i++) {
            byte[] part = parts.get(i);
            gattStatus = BluetoothGatt.GATT_SUCCESS;
            writeLatch = new CountDownLatch(1);
            txCharacteristic.setWriteType(writeWithResponse
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            txCharacteristic.setValue(part);
            // A refused write marks the link failed through newTransactionFailure before throwing.
            if (!gatt.writeCharacteristic(txCharacteristic)) {
                throw newTransactionFailure();
            }
            if (writeWithResponse) {
                // Each write waits for its callback for whichever is shorter, 8 s or the time left
                // until the deadline, and at least 1 ms.
                awaitGattStep(writeLatch, Math.max(1, Math.min(
                        8000L, deadline - SystemClock.elapsedRealtime())));
            }
            // The gap is inserted only between frames, never after the last one: 10 ms with
            // response, 8 ms without.
            if (parts.size() > 1 && i + 1 < parts.size()) {
                pause(writeWithResponse
                        ? 10L
                        : 8L);
            }
        }
    }

    /**
     * Sends {@code apdu} and returns the reassembled reply, or null when the link is not
     * usable or no reply arrives within 3 s. The probe is never repeated here.
     */
    public final synchronized byte[] transmitBestEffort(byte[] apdu) {
        checkNotMainThread();
        if (!connected || failed || gatt == null
                || txCharacteristic == null || rxCharacteristic == null) {
            return null;
        }
        // The pacer may ask for a delay before this command based on earlier traffic; it is slept
        // off before the timing starts.
        long cooldown = pacer.computeDelay(apdu, SystemClock.elapsedRealtime());
        if (cooldown > 0) pause(cooldown);

        long started = SystemClock.elapsedRealtime();
        synchronized (responseLock) {
            responseLatch = new CountDownLatch(1);
            pendingResponse = new ResponseAssembler();
        }
        try {
            // Fixed 3 s budget for writes plus reply.
            long deadline = started
                    + Math.max(500L,
                    3000L);
            writeFrames(apdu, deadline);
            boolean got = responseLatch.await(
                    Math.max(1, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
            // A reply that arrives after markFailed has run is discarded, because failed is
            // checked together with the latch.
            if (got && !failed) {
                byte[] reply = pendingResponse.getResponse();
                // Only successful exchanges are recorded in the pacer.
                pacer.recordFrame(apdu, reply, SystemClock.elapsedRealtime());
                return reply;
            }
            Log.w("SIMCAT_BLE", "bestEffort ins="
                    + (apdu.length > 1 ? String.format(Locale.US, "", apdu[1] & 0xff) : "")
                    + " silent after " + (SystemClock.elapsedRealtime() - started) + "");
            // Timeouts return null, but a write failure from writeFrames is not caught here and
            // still throws.
            return null;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            synchronized (responseLock) {
                pendingResponse = null;
                responseLatch = null;
            }
        }
    }

    /**
     * The status is stored before the latch is released, so the waiter in awaitGattStep reads the
     * matching status.
     */
    public final void onWriteComplete(int status) {
        gattStatus = status;
        CountDownLatch latch = writeLatch;
        if (latch != null) latch.countDown();
    }

    public final void markFailed() {
        failed = true;
        connected = false;
        // Unblock any thread waiting on the current write even if its callback never arrives;
        // awaitGattStep treats the non-zero status as a failure.
        onWriteComplete(-1);
        // Also releases a thread waiting for a reply; it then sees failed and treats the exchange
        // as failed instead of waiting out its deadline.
        CountDownLatch latch = responseLatch;
        if (latch != null) latch.countDown();
    }

    /**
     * Returns the 16-bit part of UUIDs that start with "0000", e.g. CLIENT_CONFIG becomes "2902";
     * other UUIDs are cut to their first 8 characters, and null becomes "null".
     */
    public static String shortUuid(UUID uuid) {
        if (uuid == null) return "null";
        String value = uuid.toString().toLowerCase(Locale.ROOT);
        if (value.startsWith("0000") && value.length() >= 8) return value.substring(4, 8);
        return value.length() > 8 ? value.substring(0, 8) : value;
    }

    /**
     * Runs under responseLock, so it cannot interleave with a transaction installing or clearing
     * its assembler. The first five packets and every null or under-2-byte packet are logged.
     */
    public static void onNotification(BleCardLink link, byte[] data, boolean api33) {
        synchronized (link.responseLock) {
            int index = link.notifyCount;
            if (index < 5 || data == null || data.length < 2) {
                String head = data == null ? "null"
                        : data.length >= 2
                        ? String.format(Locale.US, "",
                                data[0] & 0xff, data[1] & 0xff)
                        : data.length == 1 ? String.format(Locale.US, "", data[0] & 0xff) : "empty";
                Log.w("SIMCAT_BLE", "notify #" + (index + 1)
                        + " api33=" + api33 + " len=" + (data == null ? -1 : data.length)
                        + "" + head);
            }
            // Counted before the transaction check, so notifications outside any transaction still
            // count as link activity.
            link.notifyCount++;
            ResponseAssembler pending = link.pendingResponse;
            CountDownLatch latch = link.responseLatch;
            if (pending == null || latch == null) return;
            try {
                // The latch is released only when feedSegment reports the reply complete; partial
                // segments just accumulate.
                if (pending.feedSegment(data)) latch.countDown();
            } catch (RuntimeException bad) {
                Log.e("SIMCAT_BLE", "frame rejected: " + bad.getMessage(), bad);
                // A segment the assembler rejects fails the link, which also releases the waiting
                // transaction through markFailed.
                link.markFailed();
            }
        }
    }

    /**
     * Throws IllegalStateException on timeout, on a non-success status, or when failed was set in
     * the meantime. Interruption is turned into newTransactionFailure, which also marks the link
     * failed.
     */
    public final void awaitGattStep(CountDownLatch latch, long timeoutMs) {
        try {
            boolean success = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            if (!success) Log.w("SIMCAT_BLE",
                    "wait timeout after " + timeoutMs + "");
            if (!success || failed
                    || gattStatus != BluetoothGatt.GATT_SUCCESS) {
                Log.w("SIMCAT_BLE", "step failed status=" + gattStatus + " failed=" + failed);
                throw new IllegalStateException(success
                        ? "GATT operation rejected (status " + gattStatus + ")"
                        : "GATT operation timed out (" + timeoutMs + "");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw newTransactionFailure();
        }
    }

    /**
     * Idle-time probe on the link; tears the link down when the probe fails or the link
     * is no longer usable.
     */
    public final synchronized void proactiveRefresh() {
        // Idle probe: it skips when NativeIMS.sessionActive() reports true or when the link is not
        // usable.
        checkNotMainThread();
        if (NativeIMS.sessionActive()) return;
        if (!connected || failed || gatt == null
                || txCharacteristic == null || rxCharacteristic == null) return;
        long started = SystemClock.elapsedRealtime();
        synchronized (responseLock) {
            responseLatch = new CountDownLatch(1);
            pendingResponse = new ResponseAssembler();
        }
        try {
            // A fixed 6 s budget for the probe and its reply.
            long deadline = started
                    + 6000L;
            writeFrames(EMPTY_COMMAND, deadline);
            if (!responseLatch.await(
                    Math.max(1, deadline - SystemClock.elapsedRealtime()),
                    TimeUnit.MILLISECONDS) || failed) {
                Log.w("SIMCAT_BLE", "proactiveRefresh A0 3F no reply in 6s (linkUsable="
                        + isConnected() + ")");
                // A missing reply alone keeps the link; only an unusable link is torn down.
                if (!isConnected()) teardownGatt();
                return;
            }
            // An answered probe resets the pacer; the reply content is only logged.
            byte[] reply = pendingResponse.getResponse();
            pacer.reset();
            Log.w("SIMCAT_BLE", "proactiveRefresh A0 3F ack="
                    + (reply == null ? "null" : SimCatUtils.bytesToHex(reply, 0, reply.length))
                    + " (" + (SystemClock.elapsedRealtime() - started) + "");
        } catch (RuntimeException keepAliveFailed) {
            Log.w("SIMCAT_BLE", "proactiveRefresh A0 3F link reset: "
                    + (keepAliveFailed.getMessage() == null
                    ? keepAliveFailed.getClass().getSimpleName() : keepAliveFailed.getMessage()));
            teardownGatt();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (responseLock) {
                pendingResponse = null;
                responseLatch = null;
            }
        }
    }

    /**
     * Compares the current thread's Looper with the main Looper; any other thread passes.
     */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("BLE requires worker thread");
    }

    /**
     * Restores the interrupt flag and converts the interruption into an unchecked exception, so
     * callers do not need to handle InterruptedException.
     */
    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("BLE interrupted");
        }
    }

    /**
     * Has the side effect of marking the link failed; it returns the exception and leaves throwing
     * to the caller. The message depends on whether any notification was ever seen.
     */
    public final IllegalStateException newTransactionFailure() {
        markFailed();
        if (notifyCount == 0) {
            return new IllegalStateException("The reader returned no notifications for the whole session (0 packets); this is a link/reader-side problem, not a card refusal. Move the reader closer, power-cycle it and reconnect; nothing was resent automatically and the card state is unchanged (if writing a Profile, read back to verify)");
        }
        return new IllegalStateException("Bluetooth transaction failed or uncertain (received " + notifyCount + " notification packets this session); disconnect and reconnect manually (move closer if far from the reader); the operation is never resent automatically");
    }

    /**
     * Only channel 0 exists. When the link is down, reconnects once with the device and
     * context stored by connect(); throws if the link is still not usable afterwards.
     */
    @Override
    public final synchronized void openChannel(int logicalChannel) {
        checkNotMainThread();
        if (logicalChannel != 0) {
            throw new IllegalStateException("BeeSIM has only one slot (requested " + logicalChannel + ")");
        }
        // A reconnect needs the device and context stored by connectOnce; disconnect clears both,
        // so after disconnect no automatic reconnect is made.
        if (!isConnected() && device != null && appContext != null) {
            try {
                connect(appContext, device);
            } catch (RuntimeException reconnectFailed) {
                throw new IllegalStateException("BeeSIM reconnect incomplete: "
                        + reconnectFailed.getMessage()
                        + "; no APDU was sent and the card state is unchanged", reconnectFailed);
            }
        }
        if (!isConnected()) {
            throw new IllegalStateException("Bluetooth card not connected; no APDU was sent and the card state is unchanged.Scan and select the card first, or make sure the reader is powered on and near the phone.");
        }
    }

    /**
     * Not synchronized itself; transmitApdu provides the serialization. It refuses to send on a
     * link that is down or already failed.
     */
    public final byte[] sendApdu(byte[] apdu) {
        checkNotMainThread();
        if (!connected) {
            throw new IllegalStateException("Bluetooth card not connected; no APDU was sent and the card state is unchanged.Scan and select the card first, or make sure the reader is powered on and near the phone.");
        }
        if (failed) throw newTransactionFailure();
        long cooldown = pacer.computeDelay(apdu, SystemClock.elapsedRealtime());
        if (cooldown > 0) pause(cooldown);
        // Read after the pacer delay so the timeout below matches the pacer's current state.
        boolean aggressive = pacer.ready;
        synchronized (responseLock) {
            responseLatch = new CountDownLatch(1);
            pendingResponse = new ResponseAssembler();
        }
        if (apdu.length > 1) {
            String.format("", apdu[1] & 0xff);
        }
        String ins = apdu.length > 1 ? String.format(Locale.US, "", apdu[1] & 0xff) : "";
        // The wait depends on the pacer state and on the command size.
        long timeout = aggressive ? 12000L
                : !extendedApdu && apdu.length <= 60
                ? 18000L
                : 60000L;
        long deadline = SystemClock.elapsedRealtime() + timeout;
        try {
            writeFrames(apdu, deadline);
            boolean success = responseLatch.await(
                    Math.max(1, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
            // A timeout or a failure signalled by onNotification or markFailed both end in
            // newTransactionFailure, which the catch below logs before rethrowing.
            if (!success || failed) {
                throw newTransactionFailure();
            }
            byte[] reply = pendingResponse.getResponse();
            // The pacer learns from each completed exchange, which can affect the delay and
            // timeout of the next command.
            pacer.recordFrame(apdu, reply, SystemClock.elapsedRealtime());
            Log.w("SIMCAT_BLE", "" + ins
                    + " len=" + reply.length + ""
                    + SimCatUtils.bytesToHex(reply, Math.max(0, reply.length - 2),
                    Math.min(2, reply.length)));
            return reply;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw newTransactionFailure();
        } catch (RuntimeException error) {
            Log.w("SIMCAT_BLE", "command failed ins=" + ins
                    + " notifSeen=" + notifyCount + " err=" + (error.getMessage() == null
                    ? error.getClass().getSimpleName() : error.getMessage()));
            // Mark the link unusable; tear it down when nothing ever arrived or the link is gone.
            failed = true;
            connected = false;
            if (notifyCount == 0 || !isConnected()) {
                teardownGatt();
            }
            throw error;
        } finally {
            synchronized (responseLock) {
                pendingResponse = null;
                responseLatch = null;
            }
        }
    }

    /**
     * Transmits one APDU command over this link and blocks until the complete response is delivered.
     * A reply shorter than a status word fails the transaction.
     */
    @Override
    public final synchronized byte[] transmitApdu(byte[] commandApdu) {
        // Synchronized on this, so transmissions never overlap with connect, runHandshake or other
        // transmits. Any exception from sendApdu passes through unchanged.
        byte[] response = sendApdu(commandApdu);
        if (response.length < 2) throw newTransactionFailure();
        return response;
    }

    @Override
    public final void close() {
        // nothing: connection lifetime is managed by connect/disconnect
    }

    @Override
    public final boolean isConnected() {
        return connected && !failed;
    }

    @Override
    public final String getTransportName() {
        return "MTU-aware frames; exclusive serial transactions";
    }

    /**
     * markFailed runs first, so any thread blocked on a write or reply is released before the
     * client goes away. The fields are cleared before closing, so new callers see no link.
     */
    public final void teardownGatt() {
        markFailed();
        BluetoothGatt old = gatt;
        gatt = null;
        txCharacteristic = null;
        rxCharacteristic = null;
        stage = null;
        // closeGatt blocks while waiting for the disconnect, so it never runs on the main thread.
        if (old == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Closing runs on its own thread when called from the main thread; the method then
            // returns before the close finishes.
            new Thread(() -> closeGatt(old), "beesim-teardown").start();
        } else {
            closeGatt(old);
        }
    }

    /**
     * Disconnects, waits up to 1.5 s for disconnectLatch to be released, closes the client, then
     * polls the system's GATT-connected device list until the reader's address disappears.
     */
    public final void closeGatt(BluetoothGatt old) {
        CountDownLatch released = new CountDownLatch(1);
        disconnectLatch = released;
        try {
            old.disconnect();
        } catch (RuntimeException ignored) {
            // already disconnected is fine
        }
        try {
            released.await(1500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Cleared only if no newer closeGatt has installed its own latch in the meantime.
        if (disconnectLatch == released) disconnectLatch = null;
        try {
            old.close();
        } catch (RuntimeException ignored) {
        }
        try {
            // A null appContext throws here; that exception is swallowed by the catch below, so
            // only the polling is skipped.
            BluetoothManager manager = (BluetoothManager) appContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            String address = old.getDevice() == null
                    ? deviceAddress : old.getDevice().getAddress();
            // At most 20 checks, 200 ms apart; the loop stops as soon as the address is no longer
            // listed.
            for (int attempt = 0; attempt < 20; attempt++) {
                boolean stillConnected = false;
                for (BluetoothDevice candidate : manager.getConnectedDevices(
                        BluetoothProfile.GATT)) {
                    if (candidate.getAddress() != null
                            && candidate.getAddress().equals(address)) {
                        stillConnected = true;
                        break;
                    }
                }
                if (!stillConnected) break;
                Thread.sleep(200);
                if (attempt == 19) {
                    Log.w("SIMCAT_BLE", "reader " + address
                            + " still listed as GATT-connected after 6 s; it will stay silent"
                            + " until the link drops");
                }
            }
        } catch (RuntimeException | InterruptedException exception) {
            if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        // Short settle time before the next connection attempt.
        try {
            // Short settle time after the close.
            Thread.sleep(200);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void disconnect() {
        teardownGatt();
        device = null;
        appContext = null;
        deviceAddress = null;
    }

    /**
     * Fixed answers for this transport: a single slot at index 0, which matches openChannel
     * accepting only channel 0, and no ATR.
     */
    @Override public final String getIccid() { return ""; }
    @Override public final int getSlotCount() { return 1; }
    @Override public final int getSlotIndex() { return 0; }
    @Override public final byte[] getAtr() { return null; }
    @Override public final String getDescription() {
        return "";
    }
}
