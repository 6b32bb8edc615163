/*
 * Connects to a secure element through Android's OMAPI service and exchanges APDUs over one
 * channel. connect starts an SEService on its own single-thread executor and waits for it. It then
 * finds the reader whose name was given to the constructor, opens a session and opens a channel,
 * trying an ISD-R logical channel, then a basic channel, then a USIM logical channel. transform
 * sends commands only while isConnected holds, and an I/O failure clears connected so the next
 * setMode(0) reconnects with the stored context. disconnect releases everything, and connect calls
 * it first; listReaderNames enumerates readers through a separate, short-lived service.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class OmapiChannel implements CardConnection {
    /**
     * AID for the first logical channel tried; when that open works, channelType stays "isd-r".
     */
    public static final byte[] isdRAid = SimCatUtils.hexToBytes("A0000005591010FFFFFFFF8900000100");
    /**
     * AID for the last fallback, used only after both the ISD-R logical channel and the basic
     * channel fail.
     */
    public static final byte[] usimAid = SimCatUtils.hexToBytes("A0000000871002");

    public final String readerName;

    /**
     * Volatile so that unsynchronized readers such as isConnected and readPayload see the latest
     * values, while writes happen inside synchronized methods.
     */
    public volatile SEService seService;
    public volatile Reader reader;
    public volatile Session session;
    public volatile Channel channel;
    public volatile byte[] atr;
    public volatile String channelType = "isd-r";
    public volatile boolean connected;
    /**
     * Runs the SE service callbacks; it is created on each connect and shut down by disconnect.
     */
    public ExecutorService executor;
    /**
     * Application context kept from the last connect so setMode can reconnect; disconnect leaves
     * it in place.
     */
    public volatile Context context;

    public OmapiChannel(String readerName) {
        // Null, empty or blank names are rejected, and the stored name is trimmed, so " SIM1 "
        // matches a reader named "SIM1".
        if (readerName == null || readerName.trim().isEmpty()) {
            throw new IllegalArgumentException("OMAPI reader required");
        }
        this.readerName = readerName.trim();
    }

    public static List listReaderNames(Context context) throws InterruptedException, SocketTimeoutException {
        // OMAPI exists from API 28, so older devices report no readers instead of failing.
        if (Build.VERSION.SDK_INT < 28) {
            return Collections.emptyList();
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        SEService service = null;
        try {
            // The latch goes to ServiceReadyListener, and the await below returns true only if the
            // count reaches zero within 12 seconds.
            CountDownLatch latch = new CountDownLatch(1);
            service = SecureElementHelper.createSeServiceWithPool(context.getApplicationContext(), executor, new ServiceReadyListener(latch));
            if (!latch.await(12, TimeUnit.SECONDS)) {
                throw new SocketTimeoutException("OMAPI service timeout");
            }
            ArrayList names = collectReaderNames(service);
            Collections.sort(names);
            return names;
        } finally {
            if (service != null) {
                service.shutdown();
            }
            executor.shutdownNow();
        }
    }

    // Gathers readers from getReaders() and, on API 30+, from UICC slots 1-4; returns the names of those with a secure element present.
    public static ArrayList collectReaderNames(SEService service) {
        // Keyed by name, so a reader found both in getReaders() and as a UICC slot appears once in
        // first-seen order; a later put replaces the stored reader object.
        LinkedHashMap byName = new LinkedHashMap();
        // If getReaders() fails, the failure is ignored so the UICC slots can still be probed.
        try {
            for (Reader reader : service.getReaders()) {
                byName.put(reader.getName(), reader);
            }
        } catch (RuntimeException ignored) {
        }
        if (Build.VERSION.SDK_INT >= 30) {
            for (int slot = 1; slot <= 4; slot++) {
                try {
                    Reader reader = service.getUiccReader(slot);
                    if (reader != null) {
                        byName.put(reader.getName(), reader);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        // A reader whose presence check throws is left out instead of aborting the whole list.
        ArrayList names = new ArrayList();
        for (Reader reader : (Collection<Reader>) byName.values()) {
            try {
                if (reader.isSecureElementPresent()) {
                    names.add(reader.getName());
                }
            } catch (RuntimeException ignored) {
            }
        }
        return names;
    }

    /**
     * Synchronized with transform, setMode and disconnect, so a command never runs while the
     * channel is being rebuilt.
     */
    public final synchronized void connect(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            throw new IllegalStateException("Android OMAPI requires Android 9 or newer");
        }
        disconnect();
        this.context = context == null ? null : context.getApplicationContext();
        reader = null;
        executor = Executors.newSingleThreadExecutor();
        try {
            CountDownLatch latch = new CountDownLatch(1);
            seService = SecureElementHelper.createSeService(context.getApplicationContext(), executor, new ServiceReadyListener(latch));
            // Fails when the 12-second wait runs out, and also when the callback fired but the
            // service still reports that it is not connected.
            if (!latch.await(12, TimeUnit.SECONDS) || !seService.isConnected()) {
                throw new SocketTimeoutException("OMAPI service connection timeout");
            }
            // Resolve by name: first the getReaders() list, then the UICC slots on API 30+.
            for (Reader candidate : seService.getReaders()) {
                if (readerName.equals(candidate.getName())) {
                    reader = candidate;
                    break;
                }
            }
            // Tried only when getReaders() had no reader with this name.
            if (reader == null && Build.VERSION.SDK_INT >= 30) {
                for (int slot = 1; slot <= 4; slot++) {
                    try {
                        Reader candidate = seService.getUiccReader(slot);
                        if (candidate != null && readerName.equals(candidate.getName())) {
                            reader = candidate;
                            break;
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            if (reader == null) {
                throw new IllegalStateException("selected OMAPI reader disappeared");
            }
            if (!reader.isSecureElementPresent()) {
                throw new IllegalStateException("no secure element present in selected OMAPI reader");
            }
            session = reader.openSession();
            if (session == null) {
                throw new IllegalStateException("OMAPI session unavailable");
            }
            atr = session.getATR();
            // Holds the most recent exception among the channel attempts and becomes the cause if
            // all three fail; it stays null if every attempt merely returned no channel.
            Exception lastFailure = null;
            try {
                channel = SecureElementHelper.openLogicalChannel(session, isdRAid);
                channelType = "isd-r";
            } catch (Exception error) {
                lastFailure = error;
                channel = null;
            }
            // A null or already-closed channel counts as a failure, not only a thrown exception.
            if (channel == null || !channel.isOpen()) {
                try {
                    channel = SecureElementHelper.openBasicChannel(session);
                    channelType = "basic";
                } catch (Exception error) {
                    lastFailure = error;
                    channel = null;
                }
            }
            if (channel == null || !channel.isOpen()) {
                try {
                    channel = SecureElementHelper.openLogicalChannel(session, usimAid);
                    channelType = "usim";
                } catch (Exception error) {
                    lastFailure = error;
                    channel = null;
                }
            }
            if (channel == null || !channel.isOpen()) {
                if (lastFailure instanceof SecurityException) {
                    throw new IllegalStateException("OMAPI access denied by Android secure-element access rules", lastFailure);
                }
                throw new IllegalStateException("OMAPI logical channel unavailable (ISD-R and normal-SIM channels denied)", lastFailure);
            }
            "isd-r".equals(channelType);
            // Set only after a channel is confirmed open, so isConnected stays false on every
            // failure path.
            connected = true;
        } catch (Exception error) {
            // Every failure tears down the whole setup. SecurityExceptions are mapped to the
            // access-rule message, other RuntimeExceptions pass through unchanged, and checked
            // ones such as SocketTimeoutException or InterruptedException are wrapped in
            // IllegalStateException.
            disconnect();
            if (error instanceof SecurityException) {
                throw new IllegalStateException("OMAPI access denied by Android secure-element access rules", error);
            }
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            throw new IllegalStateException("OMAPI reader setup failed", error);
        }
    }

    @Override
    public final synchronized void setMode(int mode) {
        // Only mode 0 is supported; any other value throws even while connected.
        if (mode != 0) {
            throw new IllegalStateException("OMAPI channel unavailable");
        }
        // Reconnects only if a context was kept from an earlier connect; an instance that was
        // never connected goes straight to the failure below.
        if (!isConnected() && context != null) {
            try {
                connect(context);
            } catch (RuntimeException error) {
                throw new IllegalStateException("OMAPI auto-reconnect failed: " + error.getMessage(), error);
            }
        }
        if (!isConnected()) {
            throw new IllegalStateException("OMAPI channel unavailable");
        }
    }

    @Override
    public final void close() {
    }

    @Override
    public final synchronized byte[] transform(byte[] apdu) {
        if (!isConnected()) {
            throw new IllegalStateException("OMAPI channel is closed");
        }
        // Accepts 4 to 65538 bytes, since fewer than 4 cannot hold CLA, INS, P1 and P2.
        if (apdu == null || apdu.length < 4 || apdu.length > 65538) {
            throw new IllegalArgumentException("OMAPI APDU length");
        }
        try {
            byte[] response = channel.transmit(apdu);
            // A response must at least carry the two status bytes SW1 and SW2.
            if (response == null || response.length < 2) {
                throw new IllegalStateException("OMAPI returned a short APDU response");
            }
            return response;
        } catch (SecurityException error) {
            Log.w("SIMCAT_OMAPI", "transmit denied by access rules: " + error.getClass().getSimpleName());
            throw new IllegalStateException("OMAPI APDU denied by secure-element access rules", error);
        } catch (IOException error) {
            // An I/O failure marks the link lost so the next setMode(0) reconnects; only the
            // exception's class name is logged.
            connected = false;
            Log.w("SIMCAT_OMAPI", "transmit failed: " + error.getClass().getSimpleName());
            throw new IllegalStateException("OMAPI APDU transmission failed", error);
        }
    }

    @Override
    public final int getState() {
        return 1;
    }

    @Override
    public final int getPort() {
        return 0;
    }

    @Override
    public final byte[] readPayload() {
        // Returns a copy, so callers cannot alter the stored ATR; the result is null before
        // connect or after disconnect.
        return atr == null ? null : atr.clone();
    }

    @Override
    public final String getServerName() {
        return atr == null ? "" : SimCatUtils.bytesToHex(atr, 0, atr.length);
    }

    @Override
    public final String getUuid() {
        // Any value other than "usim" or "basic", including the reset value "isd-r", yields the
        // ISD-R label.
        switch (channelType) {
            case "usim":
                return "Android OMAPI USIM";
            case "basic":
                return "Android OMAPI card";
            default:
                return "Android OMAPI ISD-R";
        }
    }

    @Override
    public final String getLabel() {
        return "Android SE Service / access-rule controlled logical channel";
    }

    @Override
    public final boolean isConnected() {
        // The field is read once, so a concurrent disconnect that nulls it cannot cause a
        // NullPointerException between the two checks.
        Channel current = channel;
        return connected && current != null && current.isOpen();
    }

    @Override
    public final synchronized void disconnect() {
        if (connected) {
            new Throwable("disconnect-origin");
        }
        // Fields are cleared before the old objects are closed, so concurrent isConnected calls
        // see the closed state at once.
        connected = false;
        channelType = "isd-r";
        Channel openChannel = channel;
        channel = null;
        Session openSession = session;
        session = null;
        SEService service = seService;
        seService = null;
        atr = null;
        // Closing runs channel, session, service, then executor, and each failure is swallowed so
        // the later steps still run; with nothing open, this only resets fields.
        if (openChannel != null) {
            try {
                openChannel.close();
            } catch (Exception ignored) {
            }
        }
        if (openSession != null) {
            try {
                openSession.close();
            } catch (Exception ignored) {
            }
        }
        if (service != null) {
            try {
                service.shutdown();
            } catch (RuntimeException ignored) {
            }
        }
        ExecutorService executorRef = executor;
        executor = null;
        if (executorRef != null) {
            executorRef.shutdownNow();
        }
    }
}
