/*
 * Provides the CardReader interface over Android's OMAPI secure-element service. connect binds
 * SEService on its own single-thread executor and waits up to 12 seconds. It then finds the named
 * reader, opens a session and tries a fixed sequence of channels, recording the kind that worked
 * in mode. transmitApdu sends through that channel, openChannel reconnects from the saved
 * application context after a drop, and disconnect releases everything. listReaders is a separate
 * static scan that opens and shuts down its own service.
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

public final class OmapiSecureChannel implements DeviceConnection {
    /**
     * Tried in array order when preferUsim is false. The first entry is also the aid value reset
     * by connect.
     */
    public static final String[] knownAids = new String[]{
            "A0000005591010FFFFFFFF8900000100",
            "A0000005591010000000008900000300",
            "A0000005591010FFFFFFFF8900000177",
            "A0000005591010FFFFFFFF8900050500",
            "A0000005591010000000890000000300",
            "A000000559104C696E6B736669656C64",
            "A0000006281010FFFFFFFF8900000100",
            "A0000005591010FFFFFFFF8900000200",
            "A06573746B6D65FFFF4953442D522031",
            "A06573746B6D65FFFF4953442D522030"
    };

    /**
     * Parsed once at class load. These are tried first when preferUsim is set, or as the last
     * fallback otherwise.
     */
    public static final byte[][] usimAids = {
            SimCatUtils.hexToBytes("A0000000871002"),
            SimCatUtils.hexToBytes("A0000000871002FF44FF128900000100"),
            SimCatUtils.hexToBytes("A0000000871002FF44FFFF8901010100")
    };

    public volatile Context context;
    public final String readerName;
    public volatile SEService seService;
    public volatile Reader reader;
    public volatile Session session;
    public volatile Channel channel;
    public volatile byte[] atr;
    /**
     * Set true only at the very end of a successful connect. Cleared by disconnect and by a
     * transmit IOException.
     */
    public volatile boolean connected;
    public volatile boolean euicc = true;
    /**
     * Set when a SecurityException stops the AID search, which also suppresses the later
     * basic-channel and USIM fallbacks.
     */
    public volatile boolean accessDenied;
    /**
     * Read by connect to choose between the USIM-first and AID-first search orders.
     */
    public volatile boolean preferUsim;
    public volatile String mode = "isd-r";
    public volatile String aid = knownAids[0];
    /**
     * A fresh executor is created on every connect, and disconnect shuts it down.
     */
    public ExecutorService executor;

    public OmapiSecureChannel(String reader) {
        // A null or blank reader name is rejected. The stored name is trimmed, since it is later
        // matched exactly against Reader.getName().
        if (reader == null || reader.trim().isEmpty()) {
            throw new IllegalArgumentException("OMAPI reader required");
        }
        readerName = reader.trim();
    }

    /**
     * Returns an empty list below API 28. Throws SocketTimeoutException if the service does not
     * connect within 12 seconds. The finally block shuts down both the service and the executor on
     * every path, including the timeout.
     */
    public static List listReaders(Context context) throws InterruptedException, SocketTimeoutException {
        if (Build.VERSION.SDK_INT < 28) return Collections.emptyList();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        SEService seService = null;
        try {
            CountDownLatch latch = new CountDownLatch(1);
            seService = SecureElementHelper.createSeServiceWithPool(context.getApplicationContext(), executor, new ServiceReadyListener(latch));
            if (!latch.await(12, TimeUnit.SECONDS)) {
                throw new SocketTimeoutException("OMAPI service timeout");
            }
            ArrayList names = collectReaderNames(seService);
            // Names come back sorted alphabetically, not in reader discovery order.
            java.util.Collections.sort(names);
            return names;
        } finally {
            if (seService != null) seService.shutdown();
            executor.shutdownNow();
        }
    }

    /**
     * Readers are keyed by name in a LinkedHashMap, so a reader seen through both getReaders and
     * getUiccReader is counted once. Each call's RuntimeException is swallowed so that one failing
     * reader does not abort the scan. Only readers reporting a present secure element are
     * returned.
     */
    public static ArrayList collectReaderNames(SEService seService) {
        LinkedHashMap readers = new LinkedHashMap();
        try {
            for (Reader reader : seService.getReaders()) {
                readers.put(reader.getName(), reader);
            }
        } catch (RuntimeException ignored) {
        }
        // The API check sits in the loop condition, so below API 30 the loop body never runs.
        // Otherwise it probes UICC slots 1 to 4.
        for (int index = 1; Build.VERSION.SDK_INT >= 30 && index <= 4; index++) {
            try {
                Reader extra = seService.getUiccReader(index);
                if (extra != null) readers.put(extra.getName(), extra);
            } catch (RuntimeException ignored) {
            }
        }
        ArrayList names = new ArrayList();
        for (Reader reader : (Collection<Reader>) readers.values()) {
            try {
                if (reader.isSecureElementPresent()) names.add(reader.getName());
            } catch (RuntimeException ignored) {
            }
        }
        return names;
    }

    public synchronized void connect(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            throw new IllegalStateException("Android OMAPI requires Android 9 or newer");
        }
        // Disconnecting first means a repeated connect releases the previous service, session and
        // executor before binding anew.
        disconnect();
        accessDenied = false;
        aid = knownAids[0];
        // The application context is kept so openChannel can reconnect later without a context of
        // its own.
        this.context = context == null ? null : context.getApplicationContext();
        reader = null;
        executor = Executors.newSingleThreadExecutor();
        try {
            CountDownLatch latch = new CountDownLatch(1);
            seService = SecureElementHelper.createSeService(context.getApplicationContext(), executor, new ServiceReadyListener(latch));
            // A timeout or an unconnected service raises SocketTimeoutException. Since that is a
            // checked exception, the catch below wraps it as "OMAPI reader setup failed".
            if (!latch.await(12, TimeUnit.SECONDS) || !seService.isConnected()) {
                throw new SocketTimeoutException("OMAPI service connection timeout");
            }
            for (Reader candidate : seService.getReaders()) {
                if (readerName.equals(candidate.getName())) {
                    reader = candidate;
                    break;
                }
            }
            // A reader not found among getReaders is looked up in UICC slots 1 to 4 on API 30 and
            // newer.
            if (reader == null) {
                for (int i = 1; Build.VERSION.SDK_INT >= 30 && i <= 4; i++) {
                    try {
                        Reader extra = seService.getUiccReader(i);
                        if (extra != null && readerName.equals(extra.getName())) {
                            reader = extra;
                            break;
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            if (reader == null) throw new IllegalStateException("selected OMAPI reader disappeared");
            if (!reader.isSecureElementPresent()) {
                throw new IllegalStateException("no secure element present in selected OMAPI reader");
            }
            session = reader.openSession();
            if (session == null) throw new IllegalStateException("OMAPI session unavailable");
            atr = session.getATR();
            // Holds the most recent channel failure, so the final error can report why the last
            // attempt failed.
            Exception last = null;
            // USIM-first order: each USIM AID on a logical channel, then the default channel,
            // setting mode to "usim" or "basic".
            if (preferUsim) {
                for (byte[] usimAid : usimAids) {
                    try {
                        channel = SecureElementHelper.openLogicalChannel(session, usimAid);
                        if (channel != null && channel.isOpen()) {
                            mode = "usim";
                            break;
                        }
                    } catch (Exception error) {
                        last = error;
                        channel = null;
                    }
                }
                if (channel == null || !channel.isOpen()) {
                    try {
                        channel = SecureElementHelper.openBasicChannel(session);
                        mode = "basic";
                    } catch (Exception error) {
                        last = error;
                        channel = null;
                    }
                }
            } else {
                // For each known AID, tries a logical channel first (i = 0), then a basic channel
                // (i = 1). A SecurityException stops both loops at once, so access rules denying
                // one AID end the whole AID search.
                for (String candidate : knownAids) {
                    byte[] selectAid = SimCatUtils.hexToBytes(candidate);
                    for (int i = 0; i < 2; i++) {
                        try {
                            channel = i == 0
                                    ? SecureElementHelper.openLogicalChannel(session, selectAid)
                                    : SecureElementHelper.openBasicChannel(session, selectAid);
                            if (channel != null && channel.isOpen()) {
                                mode = "isd-r";
                                aid = candidate;
                                break;
                            }
                        } catch (SecurityException error) {
                            last = error;
                            channel = null;
                            accessDenied = true;
                            break;
                        } catch (Exception error) {
                            last = error;
                            channel = null;
                        }
                    }
                    if ((channel != null && channel.isOpen()) || accessDenied) break;
                }
                // The default channel is tried only when no AID channel opened and access was not
                // denied.
                if ((channel == null || !channel.isOpen()) && !accessDenied) {
                    try {
                        channel = SecureElementHelper.openBasicChannel(session);
                        mode = "basic";
                    } catch (Exception error) {
                        last = error;
                        channel = null;
                    }
                }
                if ((channel == null || !channel.isOpen()) && !accessDenied) {
                    // Fallback: try USIM AIDs when ISD-R and basic channel are both unavailable.
                    for (byte[] usimAid : usimAids) {
                        try {
                            channel = SecureElementHelper.openLogicalChannel(session, usimAid);
                            if (channel != null && channel.isOpen()) {
                                mode = "usim";
                                break;
                            }
                        } catch (Exception error) {
                            last = error;
                            channel = null;
                        }
                    }
                }
            }
            // The error message depends only on the type of the last failure. A SecurityException
            // produces the access-rules message; anything else, including no failure at all,
            // produces the generic one.
            if (channel == null || !channel.isOpen()) {
                if (last instanceof SecurityException) {
                    throw new IllegalStateException("OMAPI access denied by Android secure-element access rules", last);
                }
                throw new IllegalStateException("OMAPI logical channel unavailable (ISD-R and normal-SIM channels denied)", last);
            }
            // euicc is true only when a channel opened on one of the known AIDs; "usim" and
            // "basic" modes report false.
            euicc = "isd-r".equals(mode);
            Log.w("SIMCAT_OMAPI", "channel mode=" + mode + " euicc=" + euicc
                    + " aid=" + aid + " basic=" + channel.isBasicChannel());
            connected = true;
        } catch (Exception error) {
            disconnect();
            if (error instanceof SecurityException) {
                throw new IllegalStateException("OMAPI access denied by Android secure-element access rules", error);
            }
            if (error instanceof RuntimeException) throw (RuntimeException) error;
            throw new IllegalStateException("OMAPI reader setup failed", error);
        }
    }

    @Override
    public synchronized void openChannel(int channel) {
        // Only logical channel number 0 is supported, because this reader exposes the single
        // channel opened by connect.
        if (channel != 0) throw new IllegalStateException("OMAPI channel unavailable");
        // Reconnects only when a context was saved by an earlier connect. Without one it goes
        // straight to the availability check and throws.
        if (!isConnected() && context != null) {
            try {
                connect(context);
            } catch (RuntimeException error) {
                throw new IllegalStateException("OMAPI auto-reconnect failed: " + error.getMessage(), error);
            }
        }
        if (!isConnected()) throw new IllegalStateException("OMAPI channel unavailable");
    }

    @Override
    public void close() {
    }

    @Override
    public synchronized byte[] transmitApdu(byte[] apdu) {
        if (!isConnected()) throw new IllegalStateException("OMAPI channel is closed");
        // APDUs must be 4 to 65538 bytes long. A response under 2 bytes cannot hold the ISO 7816
        // status word, so it is rejected.
        if (apdu == null || apdu.length < 4 || apdu.length > 65538) {
            throw new IllegalArgumentException("OMAPI APDU length");
        }
        try {
            byte[] response = channel.transmit(apdu);
            if (response == null || response.length < 2) {
                throw new IllegalStateException("OMAPI returned a short APDU response");
            }
            return response;
        } catch (SecurityException error) {
            Log.w("SIMCAT_OMAPI", "transmit denied by access rules: " + error.getClass().getSimpleName());
            throw new IllegalStateException("OMAPI APDU denied by secure-element access rules", error);
        } catch (IOException error) {
            // An I/O failure marks the reader disconnected, so the next openChannel call triggers
            // a reconnect.
            connected = false;
            Log.w("SIMCAT_OMAPI", "transmit failed: " + error.getClass().getSimpleName());
            throw new IllegalStateException("OMAPI APDU transmission failed", error);
        }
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
        // Returns a copy, so callers cannot change the stored ATR.
        return atr == null ? null : atr.clone();
    }

    @Override
    public String getIccid() {
        // Returns the ATR bytes as hex, or an empty string when no session has provided an ATR.
        return atr == null ? "" : SimCatUtils.bytesToHex(atr, 0, atr.length);
    }

    @Override
    public String getDescription() {
        // Maps mode to a label: "usim" and "basic" have their own labels, and any other mode reads
        // as ISD-R.
        return "usim".equals(mode) ? "Android OMAPI USIM"
                : "basic".equals(mode) ? "Android OMAPI card" : "Android OMAPI ISD-R";
    }

    @Override
    public String getTransportName() {
        return "Android SE Service / access-rule controlled logical channel";
    }

    @Override
    public boolean isConnected() {
        // Requires both the flag and a live channel, so a channel closed by the service reads as
        // disconnected even while the flag is still set.
        return connected && channel != null && channel.isOpen();
    }

    @Override
    public synchronized void disconnect() {
        if (connected) new Throwable("disconnect-origin");
        // Fields are reset to their defaults and nulled before any close call, so state is
        // consistent even if a close throws. Each resource closes in its own try, in the order
        // channel, session, service, executor, so one failure does not leave the rest open.
        connected = false;
        euicc = true;
        mode = "isd-r";
        Channel localChannel = channel;
        channel = null;
        Session localSession = session;
        session = null;
        SEService localService = seService;
        seService = null;
        atr = null;
        if (localChannel != null) try {
            localChannel.close();
        } catch (Exception ignored) {
        }
        if (localSession != null) try {
            localSession.close();
        } catch (Exception ignored) {
        }
        if (localService != null) try {
            localService.shutdown();
        } catch (RuntimeException ignored) {
        }
        ExecutorService localExecutor = executor;
        executor = null;
        if (localExecutor != null) localExecutor.shutdownNow();
    }
}
