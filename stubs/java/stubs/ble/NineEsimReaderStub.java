/*
 * Stand-in for a 9eSIM BLE card reader (Nordic UART service), the device that BleSimReaderChannel
 * and NordicUartApduChannel talk to. It holds a card (the simulated eUICC of stubs.card), a name
 * ending in its six-hex-digit reader id and its own secret. On the GATT link it does what the
 * reader does: once notifications are switched on it sends a 3DES challenge (E0 + 16 bytes), checks
 * the app's answer (the challenge's counter plus one, encrypted with the key made from the reader
 * id and the secret) and replies E0 90 00 or, for a wrong secret, E0 6A 80; after that it takes
 * framed commands (frames headed by a 5-bit sequence, 0x20 on the last; the message is the
 * transaction id, the APDU and a 16-bit sum), answers FE 0D (management mode) itself with 02 90 00,
 * passes every other APDU to the card, and notifies the answer in the same framing.
 *
 * It is joined to a BluetoothGatt through link(): the returned callback stands between the
 * platform and the app's callback, forwards every callback to the app and reads the app's writes.
 * Whoever plugs it into a Bluetooth stack (here Robolectric's shadows, from test code) gives link()
 * the actions that report the connection up or down. goAway() makes the reader vanish: live links
 * drop and new connection attempts fail as they do with an absent device (status 133).
 */
package stubs.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.card.SimulatedEuicc;

public final class NineEsimReaderStub {
    public static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** GATT_ERROR, what the stack reports when a device that is not there cannot be reached. */
    public static final int STATUS_UNREACHABLE = 133;

    public final String name;
    public final String address;
    public final String secret;
    public final SimulatedEuicc card;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ble-reader-stub");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Link> links = new ArrayList<>();
    private volatile boolean gone;

    public NineEsimReaderStub(String name, String address, String secret, SimulatedEuicc card) {
        this.name = name;
        this.address = address;
        this.secret = secret;
        this.card = card;
    }

    /** The reader's GATT service as a fresh client sees it after discovery. */
    public BluetoothGattService buildService() {
        return gattService(SERVICE_UUID, RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, TX_UUID);
    }

    /** A primary service with one write characteristic and one notify characteristic (with its CCCD). */
    static BluetoothGattService gattService(UUID serviceUuid, UUID writeUuid, int writeProperties, UUID notifyUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(writeUuid, writeProperties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        return service;
    }

    /** Advertisement data with the flags and the complete local name. */
    static ByteArrayOutputStream namedAdvertisement(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out;
    }

    /**
     * The reader's advertisement: flags, the complete local name and the Nordic UART service UUID.
     */
    public byte[] advertisement() {
        ByteArrayOutputStream out = namedAdvertisement(name);
        out.write(17);
        out.write(0x07);
        long lsb = SERVICE_UUID.getLeastSignificantBits();
        long msb = SERVICE_UUID.getMostSignificantBits();
        for (int i = 0; i < 8; i++) out.write((int) (lsb >>> (8 * i)) & 0xFF);
        for (int i = 0; i < 8; i++) out.write((int) (msb >>> (8 * i)) & 0xFF);
        return out.toByteArray();
    }

    /**
     * Joins a new GATT client to the reader. service is the instance that client discovers;
     * connected and disconnected report the link up or down to the client's stack.
     */
    public synchronized BluetoothGattCallback link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service,
                                                   Runnable connected, Runnable disconnected) {
        Link link = new Link(gatt, app, service, disconnected);
        if (gone) {
            air.schedule(() -> app.onConnectionStateChange(gatt, STATUS_UNREACHABLE, BluetoothGatt.STATE_DISCONNECTED),
                    100, TimeUnit.MILLISECONDS);
            return link;
        }
        links.add(link);
        air.schedule(connected, 100, TimeUnit.MILLISECONDS);
        return link;
    }

    /** The reader is switched off or carried away: every live link drops. */
    public void goAway() {
        List<Link> live;
        synchronized (this) {
            gone = true;
            live = new ArrayList<>(links);
            links.clear();
        }
        for (Link link : live) {
            link.closed = true;
            air.execute(link.disconnected);
        }
    }

    public boolean isGone() {
        return gone;
    }

    /** The 16-byte key of the reader: its id's last two digits and the secret's six hex digits, three times, then zeros. */
    public byte[] key() {
        String readerId = name.trim().toLowerCase(Locale.ROOT);
        readerId = readerId.substring(readerId.length() - 6);
        String hard;
        if (secret.matches("(?i)[0-9a-f]{6}")) {
            hard = secret.toLowerCase(Locale.ROOT);
        } else {
            int crc = 0xB704CE;
            for (byte b : secret.getBytes(StandardCharsets.UTF_8)) {
                crc ^= (b & 0xFF) << 16;
                for (int bit = 0; bit < 8; bit++) {
                    crc <<= 1;
                    if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
                    crc &= 0xFFFFFF;
                }
            }
            hard = String.format(Locale.ROOT, "%06x", crc);
        }
        String seed = readerId.substring(4) + hard;
        return SimulatedEuicc.hex(seed + seed + seed + "00000000");
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] key = key();
        byte[] tripleKey = new byte[24];
        System.arraycopy(key, 0, tripleKey, 0, 16);
        System.arraycopy(key, 0, tripleKey, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(tripleKey, "DESede"));
        return cipher;
    }

    /**
     * A client link of either reader stand-in: the callback the platform calls. It forwards every
     * callback to the app's and hands the bytes of each write on writeUuid to receive(), on the
     * reader's own thread.
     */
    abstract static class ForwardingLink extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final UUID writeUuid;
        final Executor air;

        ForwardingLink(BluetoothGatt gatt, BluetoothGattCallback app, UUID writeUuid, Executor air) {
            this.gatt = gatt;
            this.app = app;
            this.writeUuid = writeUuid;
            this.air = air;
        }

        abstract void receive(byte[] written);

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (writeUuid.equals(characteristic.getUuid())) {
                air.execute(() -> receive(written));
            }
        }
    }

    /** One client link of this reader: it sends the challenge once notifications are on and drops out when disconnected. */
    private final class Link extends ForwardingLink {
        final BluetoothGattCharacteristic tx;
        final Runnable disconnected;
        final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        byte[] challenge;
        boolean authenticated;
        volatile boolean closed;
        int nextFrame;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service, Runnable disconnected) {
            super(gatt, app, RX_UUID, NineEsimReaderStub.this.air);
            this.tx = service.getCharacteristic(TX_UUID);
            this.disconnected = disconnected;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                closed = true;
                synchronized (NineEsimReaderStub.this) {
                    links.remove(this);
                }
            }
            super.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(g, descriptor, status);
            if (CCCD_UUID.equals(descriptor.getUuid()) && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                air.execute(this::sendChallenge);
            }
        }

        private void notifyApp(byte[] value) {
            if (closed || gone) return;
            tx.setValue(value);
            app.onCharacteristicChanged(gatt, tx, value.clone());
        }

        private void sendChallenge() {
            if (authenticated) return;
            try {
                byte[] plain = new byte[16];
                new SecureRandom().nextBytes(plain);
                challenge = plain;
                byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
                byte[] frame = new byte[17];
                frame[0] = (byte) 0xE0;
                System.arraycopy(encrypted, 0, frame, 1, 16);
                notifyApp(frame);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void receive(byte[] written) {
            if (closed || gone) return;
            if (!authenticated) {
                incoming.write(written, 0, written.length);
                if (incoming.size() < 17) return;
                byte[] answer = incoming.toByteArray();
                incoming.reset();
                notifyApp(checkAnswer(answer) ? new byte[]{(byte) 0xE0, (byte) 0x90, 0x00} : new byte[]{(byte) 0xE0, 0x6A, (byte) 0x80});
                return;
            }
            if (written.length < 1) return;
            int header = written[0] & 0xFF;
            int sequence = header & 0x1F;
            if (sequence == 0) {
                incoming.reset();
                nextFrame = 0;
            }
            if (sequence != (nextFrame & 0x1F)) return;
            nextFrame++;
            incoming.write(written, 1, written.length - 1);
            if ((header & 0x20) == 0) return;
            byte[] message = incoming.toByteArray();
            incoming.reset();
            nextFrame = 0;
            if (message.length < 7 || sum(message, message.length - 2) != (((message[message.length - 2] & 0xFF) << 8) | (message[message.length - 1] & 0xFF))) {
                return;
            }
            int transaction = message[0] & 0xFF;
            byte[] apdu = Arrays.copyOfRange(message, 1, message.length - 2);
            byte[] response;
            if ((apdu[0] & 0xFF) == 0xFE && (apdu[1] & 0xFF) == 0x0D) {
                response = new byte[]{0x02, (byte) 0x90, 0x00};
            } else {
                response = card.process(apdu);
            }
            sendFramed(transaction, response);
        }

        private boolean checkAnswer(byte[] answer) {
            if (challenge == null || (answer[0] & 0xFF) != 0xE0) return false;
            try {
                byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Arrays.copyOfRange(answer, 1, 17));
                int counter = ((challenge[7] & 0xFF) | ((challenge[8] & 0xFF) << 8));
                counter = (counter + 1) & 0xFFFF;
                byte[] expected = challenge.clone();
                expected[7] = (byte) counter;
                expected[8] = (byte) (counter >>> 8);
                authenticated = Arrays.equals(expected, plain);
                return authenticated;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        private void sendFramed(int transaction, byte[] response) {
            byte[] message = new byte[response.length + 3];
            message[0] = (byte) transaction;
            System.arraycopy(response, 0, message, 1, response.length);
            int sum = sum(message, response.length + 1);
            message[message.length - 2] = (byte) (sum >>> 8);
            message[message.length - 1] = (byte) sum;
            int offset = 0;
            for (int index = 0; offset < message.length; index++) {
                int length = Math.min(100, message.length - offset);
                boolean last = offset + length == message.length;
                byte[] frame = new byte[length + 1];
                frame[0] = (byte) ((last ? 0x20 : 0) | (index & 0x1F));
                System.arraycopy(message, offset, frame, 1, length);
                notifyApp(frame);
                offset += length;
            }
        }
    }

    private static int sum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) sum = (sum + (data[i] & 0xFF)) & 0xFFFF;
        return sum;
    }
}
