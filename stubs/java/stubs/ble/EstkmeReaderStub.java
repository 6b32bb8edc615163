/*
 * Stand-in for an ESTKme RED BLE card reader (GATT service 00004553), the device that BleSimChannel
 * talks to. It holds a card (the simulated eUICC of stubs.card) and a name. On the GATT link it does
 * what the reader does: it takes writes on the 544B characteristic and notifies its replies on 6D65,
 * in pieces of at most 20 bytes. A RED 1 reader (ccid false) takes frames of command, 16-bit
 * little-endian length and payload: 02 (tag) is answered with an empty 02 frame, 03 with the card's
 * ATR, 04 with the card's answer to the APDU. A RED 2 reader (ccid true) takes CCID bulk messages
 * (10-byte header with a 32-bit little-endian length): after the FF FF FF 00 init frame it answers
 * 61 01 and acknowledges the FF FF FF 01 frame that follows; 62 (power on) is answered with the ATR
 * and 6F (XfrBlock) with the card's answer, both as 80 data blocks with the slot and sequence of the
 * request.
 *
 * It is joined to a BluetoothGatt through link(), as NineEsimReaderStub is: the returned callback
 * stands between the platform and the app's callback, forwards every callback to the app and reads
 * the app's writes.
 */
package stubs.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.card.SimulatedEuicc;

public final class EstkmeReaderStub {
    public static final UUID SERVICE_UUID = UUID.fromString("00004553-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE_UUID = UUID.fromString("0000544B-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_UUID = UUID.fromString("00006D65-0000-1000-8000-00805F9B34FB");

    public final String name;
    public final String address;
    public final boolean ccid;
    public final SimulatedEuicc card;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "estkme-reader-stub");
        thread.setDaemon(true);
        return thread;
    });

    public EstkmeReaderStub(String name, String address, boolean ccid, SimulatedEuicc card) {
        this.name = name;
        this.address = address;
        this.ccid = ccid;
        this.card = card;
    }

    /** The reader's GATT service as a fresh client sees it after discovery. */
    public BluetoothGattService buildService() {
        return NineEsimReaderStub.gattService(SERVICE_UUID, WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, NOTIFY_UUID);
    }

    /** The reader's advertisement: flags and the complete local name. */
    public byte[] advertisement() {
        return NineEsimReaderStub.namedAdvertisement(name).toByteArray();
    }

    /**
     * Joins a new GATT client to the reader. service is the instance that client discovers;
     * connected reports the link up to the client's stack.
     */
    public BluetoothGattCallback link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service, Runnable connected) {
        air.schedule(connected, 100, TimeUnit.MILLISECONDS);
        return new Link(gatt, app, service);
    }

    /** One client link: the callback the platform calls, forwarding to the app's. */
    private final class Link extends NineEsimReaderStub.ForwardingLink {
        final BluetoothGattCharacteristic notify;
        final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service) {
            super(gatt, app, WRITE_UUID, EstkmeReaderStub.this.air);
            this.notify = service.getCharacteristic(NOTIFY_UUID);
        }

        private void notifyApp(byte[] message) {
            for (int offset = 0; offset < message.length; offset += 20) {
                byte[] piece = Arrays.copyOfRange(message, offset, Math.min(message.length, offset + 20));
                notify.setValue(piece);
                app.onCharacteristicChanged(gatt, notify, piece.clone());
            }
        }

        @Override
        void receive(byte[] written) {
            incoming.write(written, 0, written.length);
            byte[] buffer = incoming.toByteArray();
            if (ccid && buffer.length >= 3 && (buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xFF && (buffer[2] & 0xFF) == 0xFF) {
                incoming.reset();
                notifyApp((buffer.length > 3 && buffer[3] == 0) ? new byte[]{0x61, 0x01} : new byte[]{(byte) 0x90, 0x00});
                return;
            }
            int header = ccid ? 10 : 3;
            if (buffer.length < header) return;
            int length = (buffer[1] & 0xFF) | ((buffer[2] & 0xFF) << 8);
            if (ccid) length |= ((buffer[3] & 0xFF) << 16) | ((buffer[4] & 0xFF) << 24);
            if (buffer.length < header + length) return;
            incoming.reset();
            int command = buffer[0] & 0xFF;
            byte[] payload = Arrays.copyOfRange(buffer, header, header + length);
            byte[] answer;
            if (ccid) {
                answer = command == 0x62 ? card.atr.clone() : command == 0x6F ? card.process(payload) : new byte[0];
                byte[] block = new byte[10 + answer.length];
                block[0] = (byte) 0x80;
                block[1] = (byte) answer.length;
                block[2] = (byte) (answer.length >>> 8);
                block[5] = buffer[5];
                block[6] = buffer[6];
                block[7] = (byte) (command == 0x62 || command == 0x6F ? 0x00 : 0x40);
                System.arraycopy(answer, 0, block, 10, answer.length);
                notifyApp(block);
                return;
            }
            answer = command == 0x03 ? card.atr.clone() : command == 0x04 ? card.process(payload) : new byte[0];
            byte[] frame = new byte[3 + answer.length];
            frame[0] = (byte) command;
            frame[1] = (byte) answer.length;
            frame[2] = (byte) (answer.length >>> 8);
            System.arraycopy(answer, 0, frame, 3, answer.length);
            notifyApp(frame);
        }
    }
}
