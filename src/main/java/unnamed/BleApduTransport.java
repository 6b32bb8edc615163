/*
 * Carries APDU commands to a card reader over Bluetooth Low Energy by writing them in fragments to
 * one GATT characteristic and rebuilding each reply from notifications on another. connect retries
 * establishLink, which opens the link, discovers services, picks the write and notify
 * characteristics, enables notifications and exchanges two fixed setup frames with the reader.
 * Each blocking step puts a fresh one-count CountDownLatch in a shared field and waits on it.
 * onOperationComplete, onFrameReceived or onLinkFailed release that latch. transceive runs one
 * command at a time and paces bursts through ResponseStatusTracker; a timeout or rejection sets
 * failed, and later calls refuse until a reconnect.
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

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Transport APDU sur BLE.
 */
public final class BleApduTransport implements GatewayLink {
    /**
     * Standard Client Characteristic Configuration Descriptor; writing it on the notify
     * characteristic makes the reader start sending notifications or indications.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Trame de handshake A0 3E 04 00 00. */
    public static final byte[] HANDSHAKE_FRAME = new byte[]{(byte) 0xA0, 0x3E, 0x04, 0x00, 0x00};
    /** Trame fixe envoyée après le handshake. */
    public static final byte[] INIT_FRAME = new byte[]{(byte) 0x80, (byte) 0xAA, 0x00, 0x00, 0x0A,
            (byte) 0xA9, 0x08, (byte) 0x81, 0x00, (byte) 0x82, 0x01, 0x01, (byte) 0x83, 0x01, 0x07};

    /**
     * Kept from the last establishLink so setMode can reconnect on its own; disconnect clears it,
     * which stops automatic reconnection.
     */
    public volatile Context appContext;
    public volatile BluetoothDevice device;
    public volatile String deviceAddress;
    /**
     * Replaced on every establishLink and set to null by releaseGatt before the old client is shut
     * down.
     */
    public volatile BluetoothGatt gatt;
    /**
     * Chosen during service discovery; writeFragments and sendDeactivate use it directly, so they
     * assume a completed establishLink.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Guards responseBuffer and responseLatch so a notification handled on another thread sees
     * both or neither.
     */
    public final Object lock = new Object();
    /**
     * Shared by every GATT step (connection, discovery, descriptor write, fragment write); each
     * step installs a new latch before starting, since a one-count latch can only be released
     * once.
     */
    public volatile CountDownLatch writeLatch;
    /**
     * Null while no exchange waits; released when the assembler reports a complete reply or when
     * the link fails.
     */
    public volatile CountDownLatch responseLatch;
    /**
     * Waited on after requestMtu for at most 8 s; setup continues whether or not it is released.
     */
    public volatile CountDownLatch mtuLatch;
    /**
     * Set only while releaseGatt waits for the disconnection callback.
     */
    public volatile CountDownLatch disconnectLatch;
    public volatile BleApduAssembler responseBuffer;
    /**
     * Status handed to onOperationComplete; awaitOperation treats anything but GATT_SUCCESS as
     * failure, and onLinkFailed stores -1.
     */
    public volatile int gattStatus;
    /**
     * Once set, transceive refuses to send and isConnected reports false until establishLink
     * clears it.
     */
    public volatile boolean failed;
    public volatile boolean connected;
    /**
     * Counts every notification since the last establishLink, even ones arriving when no exchange
     * waits; buildTransactionFailure uses it to tell a silent reader from a failed transaction.
     */
    public volatile int notificationCount;
    /**
     * Names the setup phase in progress for buildConnectionError; releaseGatt sets it to null,
     * which makes the message say link.
     */
    public volatile String statusText;
    /**
     * Holds the command count, last exchange time and flags that transceive reads to decide
     * whether to pause before a command.
     */
    public final ResponseStatusTracker pacing = new ResponseStatusTracker();
    /**
     * Created once and passed to every connectGatt call, so callbacks from each new GATT client
     * reach this same transport.
     */
    public final BleGattCallback gattCallback = new BleGattCallback(this, 0);

    public BleApduTransport() {
        // Starts in the state establishLink resets to: pending set and no exchange recorded yet
        // (timestamp -1).
        pacing.pending = true;
        pacing.timestamp = -1L;
    }

    /**
     * Tries establishLink up to three times, releasing the client and waiting 700 ms between
     * tries. The messages of the first two failures are joined with " | " into the final error,
     * for example two timeouts followed by a rejection give "earlier attempts: timeout | timeout".
     */
    public synchronized void connect(Context context, BluetoothDevice bluetoothDevice) {
        checkWorkerThread();
        ArrayList<String> attempts = new ArrayList<>();
        final int maxAttempts = 3;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                establishLink(context, bluetoothDevice);
                return;
            } catch (RuntimeException exception) {
                // Falls back to the exception's class name when it has no message, so each attempt
                // adds some text.
                String message = exception.getMessage() == null
                        ? exception.getClass().getSimpleName() : exception.getMessage();
                if (attempt == maxAttempts) {
                    // Built before releaseGatt because releaseGatt clears statusText, which names
                    // the failed phase in the message.
                    final IllegalStateException error = new IllegalStateException(
                            buildConnectionError(String.join(" | ", attempts), message), exception);
                    releaseGatt();
                    throw error;
                }
                attempts.add(message);
                releaseGatt();
                pause(700);
            }
        }
    }

    public String buildConnectionError(String previousAttempts, String message) {
        String phase = statusText == null ? "link" : statusText;
        StringBuilder error = new StringBuilder();
        error.append("Bluetooth connection not established (").append(phase)
                .append("); no APDU was sent and the card state is unchanged.")
                .append("Make sure the reader is powered on and near the phone, then retry.");
        // Skipped when a single earlier attempt failed with the same message as the last one, so
        // one repeated cause is not printed twice.
        if (previousAttempts != null && !previousAttempts.isEmpty()
                && !previousAttempts.equals(message)) {
            error.append(" (earlier attempts: ").append(previousAttempts).append(")");
        }
        return error.toString();
    }

    /** Établit la liaison GATT, s'abonne aux notifications et effectue le handshake du lecteur. */
    public void establishLink(Context context, BluetoothDevice bluetoothDevice) {
        checkWorkerThread();
        // Drops any previous client first so a retry never holds two GATT connections.
        releaseGatt();
        // Clears failure state and pacing back to their initial values so a reconnected link
        // starts a fresh command count.
        failed = false;
        gattStatus = BluetoothGatt.GATT_SUCCESS;
        pacing.count = 0;
        pacing.pending = true;
        pacing.moreDataAvailable = false;
        pacing.refreshRequired = false;
        pacing.timestamp = -1L;
        notificationCount = 0;
        statusText = "Establish GATT link";
        deviceAddress = bluetoothDevice == null ? null : bluetoothDevice.getAddress();
        device = bluetoothDevice;
        appContext = context == null ? null : context.getApplicationContext();
        // This latch waits for the connection callback; a failure or non-success status makes
        // awaitOperation throw, which connect turns into a retry.
        writeLatch = new CountDownLatch(1);
        // autoConnect false requests a direct connection, and TRANSPORT_LE forces a Low Energy
        // link.
        gatt = bluetoothDevice.connectGatt(context.getApplicationContext(), false, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) throw new IllegalStateException("System refused to create the GATT client");
        awaitOperation(writeLatch, 20000);
        pause(350);
        try {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (RuntimeException ignored) {
            // Optionnel : on continue avec la priorité courante.
        }
        statusText = "Discover GATT services";
        writeLatch = new CountDownLatch(1);
        if (!gatt.discoverServices()) throw new IllegalStateException("Cannot start service discovery");
        awaitOperation(writeLatch, 15000);
        // An empty service list after the first discovery triggers one more try after 2 s. That
        // try is not checked; if it still finds nothing, the characteristic search below throws.
        if (gatt.getServices().isEmpty()) {
            pause(2000);
            writeLatch = new CountDownLatch(1);
            if (gatt.discoverServices()) awaitOperation(writeLatch, 15000);
        }

        // A characteristic whose UUID contains ae01 or ae02 is preferred; otherwise the first
        // writable and first notifiable ones are used. Because of the if-else chain each
        // characteristic fills one role only, so one that can both write and notify becomes just
        // the fallback writer. Among several ae01 matches the last one seen is kept, while
        // fallbacks keep the first.
        BluetoothGattCharacteristic preferredWrite = null;
        BluetoothGattCharacteristic fallbackWrite = null;
        BluetoothGattCharacteristic preferredNotify = null;
        BluetoothGattCharacteristic fallbackNotify = null;
        for (BluetoothGattService service : gatt.getServices()) {
            Objects.toString(service.getUuid());
            service.getCharacteristics().size();
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                final int properties = characteristic.getProperties();
                final boolean write = (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
                final boolean notify = (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
                final String uuid = characteristic.getUuid().toString().toLowerCase(Locale.ROOT);
                Integer.toHexString(properties);
                // Préférer AE01 (écriture) et AE02 (notification), sinon la première caractéristique compatible.
                if (uuid.contains("ae01") && write) preferredWrite = characteristic;
                else if (uuid.contains("ae02") && notify) preferredNotify = characteristic;
                else if (write && fallbackWrite == null) fallbackWrite = characteristic;
                else if (notify && fallbackNotify == null) fallbackNotify = characteristic;
            }
        }
        writeCharacteristic = preferredWrite != null ? preferredWrite : fallbackWrite;
        notifyCharacteristic = preferredNotify != null ? preferredNotify : fallbackNotify;
        // Both roles are required; the exception sends connect into its next attempt.
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            throw new IllegalStateException("Reader did not expose writable/notifiable characteristics (AE01/AE02)");
        }
        Objects.toString(writeCharacteristic.getUuid());
        Objects.toString(notifyCharacteristic.getUuid());

        // Demande un MTU de 247 octets et attend la réponse au plus 8 s.
        mtuLatch = new CountDownLatch(1);
        try {
            // A false return skips the wait. fragment takes no MTU, so the negotiated size does
            // not change how data is split here.
            if (gatt.requestMtu(247)) {
                final CountDownLatch latch = mtuLatch;
                if (latch != null) {
                    try {
                        latch.await(8000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException exception) {
                        // Ends the wait but keeps the interrupt flag, so the next sleep or wait in
                        // setup throws.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Optionnel : on continue avec le MTU courant.
        }
        statusText = "Subscribe to notifications";
        // Enables delivery of notifications inside the Android stack; the reader itself only
        // starts sending once the CCCD is written below.
        if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            throw new IllegalStateException("Cannot open the local notification listener");
        }
        final BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) throw new IllegalStateException("Notification characteristic is missing the CCCD descriptor");
        // Indications are chosen only when the characteristic supports them and not notifications;
        // when it supports both, notifications are used.
        final boolean indicate = (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                && (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        writeLatch = new CountDownLatch(1);
        descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) throw new IllegalStateException("Cannot write the notification toggle");
        // Waits on writeLatch, which onOperationComplete releases with the descriptor write
        // status.
        awaitOperation(writeLatch, 10000);
        // Marked connected before the handshake. Neither setup exchange below throws on a timeout,
        // failure or interrupt, so setup still ends as Link ready when the reader stays silent.
        connected = true;
        // Reset again because the two setup frames below bypass transceive and never update
        // pacing.
        pacing.count = 0;
        pacing.pending = true;
        pacing.moreDataAvailable = false;
        pacing.refreshRequired = false;
        pacing.timestamp = -1L;
        pause(200);
        statusText = "Reader handshake (A0 3E 04 awaited)";

        // Handshake : envoie A0 3E 04 00 00 et attend la réponse, puis envoie la trame fixe
        // 80 AA 00 00 0A A9 08 81 00 82 01 01 83 01 07 et attend sa réponse.
        synchronized (lock) {
            // Latch and assembler are installed together under lock before the first write, so a
            // reply arriving at once is captured.
            responseLatch = new CountDownLatch(1);
            responseBuffer = new BleApduAssembler();
        }
        try {
            // One 15 s deadline covers both the fragment writes and the reply wait; Math.max(1,
            // ...) keeps the wait positive when writing used up the time.
            final long deadline = SystemClock.elapsedRealtime() + 15000;
            writeFragments(HANDSHAKE_FRAME, deadline);
            if (responseLatch.await(Math.max(1, deadline - SystemClock.elapsedRealtime()),
                    TimeUnit.MILLISECONDS) && !failed) {
                final byte[] response = responseBuffer.takeResponse();
                SimCatUtils.bytesToHex(response, 0, response.length);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            // Cleared in finally so later notifications are only counted and never fed into a
            // finished assembler.
            synchronized (lock) {
                responseBuffer = null;
                responseLatch = null;
            }
        }

        // Same pattern for the fixed frame; its outcome is likewise read only when complete and
        // never checked.
        synchronized (lock) {
            responseLatch = new CountDownLatch(1);
            responseBuffer = new BleApduAssembler();
        }
        try {
            final long deadline = SystemClock.elapsedRealtime() + 15000;
            writeFragments(INIT_FRAME, deadline);
            if (responseLatch.await(Math.max(1, deadline - SystemClock.elapsedRealtime()),
                    TimeUnit.MILLISECONDS) && !failed) {
                final byte[] response = responseBuffer.takeResponse();
                if (response != null) {
                    SimCatUtils.bytesToHex(response, 0, response.length);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (lock) {
                responseBuffer = null;
                responseLatch = null;
            }
        }
        statusText = "Link ready";
    }

    public void onOperationComplete(int statusCode) {
        // Stored before the latch is released so the woken thread reads this status after await
        // returns.
        gattStatus = statusCode;
        final CountDownLatch latch = writeLatch;
        if (latch != null) latch.countDown();
    }

    public void onLinkFailed() {
        // Wakes both a pending GATT step and a pending reply wait at once, with status -1, so
        // waiting threads see failure instead of running to their timeout.
        failed = true;
        connected = false;
        onOperationComplete(-1);
        final CountDownLatch latch = responseLatch;
        if (latch != null) latch.countDown();
    }

    /**
     * Feeds one notification into the current assembler; acceptFragment returning true means the
     * reply is complete and releases the waiting thread. Frames arriving with no exchange pending
     * are only counted. An exception from the assembler marks the whole link failed.
     */
    public static void onFrameReceived(BleApduTransport transport, byte[] frame) {
        synchronized (transport.lock) {
            transport.notificationCount++;
            if (transport.responseBuffer == null || transport.responseLatch == null) return;
            try {
                if (transport.responseBuffer.acceptFragment(frame)) transport.responseLatch.countDown();
            } catch (RuntimeException exception) {
                android.util.Log.e("SIMCAT_BLE", "frame rejected: " + exception.getMessage(), exception);
                transport.onLinkFailed();
            }
        }
    }

    /**
     * Throws on timeout, on failed, or on any non-success gattStatus; the message tells a
     * rejection (for example "GATT operation rejected (status 5)") from a timeout. An interrupt
     * marks the link failed through buildTransactionFailure.
     */
    public void awaitOperation(CountDownLatch latch, long timeoutMilliseconds) {
        try {
            final boolean completed = latch.await(timeoutMilliseconds, TimeUnit.MILLISECONDS);
            if (!completed) {
                android.util.Log.w("SIMCAT_BLE", "wait timeout after " + timeoutMilliseconds + "ms");
            }
            if (!completed || failed || gattStatus != BluetoothGatt.GATT_SUCCESS) {
                android.util.Log.w("SIMCAT_BLE", "step failed status=" + gattStatus + " failed=" + failed);
                throw new IllegalStateException(completed
                        ? "GATT operation rejected (status " + gattStatus + ")"
                        : "GATT operation timed out (" + timeoutMilliseconds + "ms)");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw buildTransactionFailure();
        }
    }

    public static void checkWorkerThread() {
        // Stops calls on the main thread, where the latch waits and sleeps in this class would
        // block the UI.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("BLE requires worker thread");
    }

    public static void pause(long milliseconds) {
        // An interrupt restores the flag and aborts the current step with an exception.
        try { Thread.sleep(milliseconds); } catch (InterruptedException exception) {
            Thread.currentThread().interrupt(); throw new IllegalStateException("BLE interrupted");
        }
    }

    public IllegalStateException buildTransactionFailure() {
        // Marks the link failed as a side effect and returns the exception rather than throwing
        // it; the message differs when not one notification arrived since the last establishLink.
        onLinkFailed();
        if (notificationCount == 0) return new IllegalStateException("The reader returned no notifications for the whole session (0 packets); this is a link/reader-side problem, not a card refusal. Move the reader closer, power-cycle it and reconnect; nothing was resent automatically and the card state is unchanged (if writing a Profile, read back to verify)");
        return new IllegalStateException("Bluetooth transaction failed or uncertain (received " + notificationCount + " notification packets this session); disconnect and reconnect manually (move closer if far from the reader); the operation is never resent automatically");
    }

    // --- PayloadChannel ---
    @Override public String getUuid() { return "BeeSIM BLE APDU"; }
    @Override public String getLabel() { return "18-byte fragments; exclusive serial transactions"; }
    @Override public String getServerName() { return ""; }
    @Override public int getPort() { return 0; }
    @Override public int getState() { return 1; }

    /**
     * Only mode 0 is accepted. If the link dropped but the last device and context are still
     * known, it reconnects through connect; after disconnect they are null, so no reconnect is
     * tried and the not-connected error follows.
     */
    @Override public synchronized void setMode(int mode) {
        checkWorkerThread();
        if (mode != 0) throw new IllegalStateException("BeeSIM has only one slot (requested " + mode + ")");
        if (!isConnected() && device != null && appContext != null) {
            try { connect(appContext, device); } catch (RuntimeException exception) {
                throw new IllegalStateException("BeeSIM reconnect incomplete: " + exception.getMessage()
                        + "; no APDU was sent and the card state is unchanged", exception);
            }
        }
        if (!isConnected()) throw new IllegalStateException("Bluetooth card not connected; no APDU was sent and the card state is unchanged."
                + "Scan and select the card first, or make sure the reader is powered on and near the phone.");
    }

    @Override public synchronized byte[] transform(byte[] apdu) {
        final byte[] response = transceive(apdu);
        // A reply shorter than two bytes cannot hold a status word; it is treated as a failed
        // transaction, which also marks the link failed.
        if (response.length < 2) throw buildTransactionFailure();
        return response;
    }

    /**
     * Both flags count: a failure can be reported through failed alone.
     */
    @Override public boolean isConnected() { return this.connected && !this.failed; }
    @Override public byte[] readPayload() { return null; }
    @Override public void close() { /* Rien : la liaison est libérée par disconnect(). */ }

    @Override public void disconnect() {
        // After releasing, clears the stored device and context so setMode will not reconnect on
        // its own.
        releaseGatt();
        this.device = null;
        this.appContext = null;
        this.deviceAddress = null;
    }

    public void releaseGatt() {
        // Marks the link failed first so any blocked thread wakes at once. The field is cleared
        // before the slow shutdown: disconnect, a wait of up to 1.5 s for the callback, close,
        // polling of the system's connected-device list, then a 250 ms pause. The characteristics
        // and statusText are cleared even when no client existed.
        onLinkFailed();
        final BluetoothGatt localGatt = gatt;
        this.gatt = null;
        if (localGatt != null) {
            // Attendre le rappel de déconnexion, au plus 1,5 s.
            final CountDownLatch latch = new CountDownLatch(1);
            disconnectLatch = latch;
            localGatt.disconnect();
            try {
                latch.await(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            disconnectLatch = null;
            localGatt.close();
            try {
                // A runtime exception or interrupt here only ends the polling; the client is
                // already closed.
                final BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                // Falls back to the stored address when the closed client reports no device.
                final String address = localGatt.getDevice() == null
                        ? deviceAddress : localGatt.getDevice().getAddress();
                // Attendre que le lecteur ne soit plus listé comme connecté (12 x 500 ms).
                boolean stillLinked = true;
                // Checks 12 times, 500 ms apart, and stops at the first check where the address is
                // absent, so the wait is at most about 6 s.
                for (int attempt = 0; attempt < 12; attempt++) {
                    boolean linked = false;
                    for (BluetoothDevice candidate : manager.getConnectedDevices(BluetoothProfile.GATT)) {
                        if (candidate.getAddress() != null && candidate.getAddress().equals(address)) linked = true;
                    }
                    if (!linked) {
                        stillLinked = false;
                        break;
                    }
                    Thread.sleep(500);
                }
                if (stillLinked) android.util.Log.w("SIMCAT_BLE", "reader " + address
                        + " still listed as GATT-connected after 6 s; it will stay silent until the link drops");
            } catch (RuntimeException | InterruptedException exception) {
                if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        this.statusText = null;
    }

    /**
     * Exécute une APDU complète et retourne la réponse réassemblée.
     */
    public byte[] transceive(byte[] apdu) {
        // Checks connected and failed before anything is written, so a refused call never reaches
        // the reader.
        checkWorkerThread();
        if (!this.connected) throw new IllegalStateException("Bluetooth card not connected; no APDU was sent and the card state is unchanged."
                + "Scan and select the card first, or make sure the reader is powered on and near the phone.");
        if (failed) throw buildTransactionFailure();

        // Temporisation : après 21 commandes (20 pour l'INS 0x88), attendre jusqu'à 1,2 s depuis
        // le dernier échange enregistré, sauf pour GET RESPONSE (0xC0).
        long pacingDelay = 0;
        final long now = SystemClock.elapsedRealtime();
        // The instruction byte apdu[1], or -1 for a null or one-byte apdu, which matches none of
        // the special cases.
        final int ins = apdu != null && apdu.length > 1 ? apdu[1] & 0xFF : -1;
        // Example: with count 21 and the last exchange 500 ms ago the delay is 1200 - 500 = 700
        // ms. With no recorded exchange (timestamp -1) the full 1200 ms applies, and an exchange
        // older than 1.2 s gives 0. Hitting the threshold always resets the count to 0.
        if (!pacing.moreDataAvailable && !pacing.refreshRequired && ins != 0xC0) {
            final int count = pacing.count;
            if (count >= 21 || ins == 0x88 && count >= 20) {
                pacing.count = 0;
                final long last = pacing.timestamp;
                pacingDelay = 1200;
                if (last >= 0) pacingDelay = Math.max(0, 1200 - Math.max(0, now - last));
            }
        }
        if (pacingDelay > 0) pause(pacingDelay);

        // While pacing.pending is set the reply wait is 20 s; otherwise it is 100 s.
        final boolean longExchange = pacing.pending;
        responseLatch = new CountDownLatch(1);
        responseBuffer = new BleApduAssembler();
        if (apdu.length > 1) String.format("%02X", apdu[1] & 0xFF);
        final long timeout = longExchange ? 20000 : 100000;
        final long deadline = SystemClock.elapsedRealtime() + timeout;
        try {
            writeFragments(apdu, deadline);
            // A timeout or a failure signalled during the wait both end in
            // buildTransactionFailure, which marks the link failed.
            if (!responseLatch.await(Math.max(1, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS) || failed) {
                throw buildTransactionFailure();
            }
            byte[] response = responseBuffer.takeResponse();
            // Records this exchange in pacing, which drives the delay decision for the next call.
            pacing.update(apdu, response, SystemClock.elapsedRealtime());
            SimCatUtils.bytesToHex(response, Math.max(0, response.length - 2), Math.min(2, response.length));
            return response;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw buildTransactionFailure();
        } catch (RuntimeException exception) {
            // Any other runtime failure, such as a refused fragment write, also takes the link
            // down before rethrowing, so the next call refuses until reconnect.
            failed = true;
            connected = false;
            throw exception;
        } finally {
            // Cleared under lock in every case so late notifications are only counted.
            synchronized (lock) {
                responseBuffer = null;
                responseLatch = null;
            }
        }
    }

    public void writeFragments(byte[] data, long deadline) {
        // With PROPERTY_WRITE each fragment waits for its acknowledgment, for at most 8 s and
        // never past the shared deadline (at least 1 ms). Without it, fragments go out
        // unacknowledged, spaced only by the 10 ms pause. A write the stack refuses to queue
        // throws and marks the link failed.
        final boolean withResponse = (writeCharacteristic.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        for (byte[] fragment : BleApduAssembler.fragment(data)) {
            // Reset per fragment so a non-success status left from an earlier step cannot fail
            // this write.
            gattStatus = BluetoothGatt.GATT_SUCCESS;
            writeLatch = new CountDownLatch(1);
            writeCharacteristic.setWriteType(withResponse
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeCharacteristic.setValue(fragment);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                throw buildTransactionFailure();
            }
            // Avec réponse, attendre l'accusé ATT du fragment avant le suivant.
            if (withResponse) awaitOperation(writeLatch, Math.max(1, Math.min(8000, deadline - SystemClock.elapsedRealtime())));
            pause(10);
        }
    }

    /** Envoie la trame A0 3F 00 00 00 puis libère la liaison GATT. */
    public void sendDeactivate() {
        // Sends the closing frame on a best-effort basis: a refused write stops sending, any
        // runtime exception is swallowed, and releaseGatt runs in finally whatever happens.
        checkWorkerThread();
        try {
            final byte[] frame = new byte[]{(byte) 0xA0, 0x3F, 0x00, 0x00, 0x00};
            final boolean withResponse = (writeCharacteristic.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            for (byte[] fragment : BleApduAssembler.fragment(frame)) {
                gattStatus = BluetoothGatt.GATT_SUCCESS;
                writeLatch = new CountDownLatch(1);
                writeCharacteristic.setWriteType(withResponse
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                writeCharacteristic.setValue(fragment);
                if (!gatt.writeCharacteristic(writeCharacteristic)) break;
                // Each acknowledgment gets 3 s here, with no overall deadline.
                if (withResponse) awaitOperation(writeLatch, 3000);
                pause(20);
            }
            // Court délai avant la déconnexion.
            pause(300);
        } catch (RuntimeException ignored) {
        } finally {
            releaseGatt();
        }
    }
}
