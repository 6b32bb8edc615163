/*
 * Stand-in for a USB smart card reader of the CCID class (USB class 0x0B) holding one card, a
 * SimulatedEuicc. It describes itself as Android would (a UsbDevice with one CCID interface, bulk
 * endpoints 0x81 IN and 0x02 OUT, and raw descriptors with the CCID class descriptor) and speaks
 * the CCID bulk protocol: IccPowerOn answers the card's ATR, IccPowerOff and GetSlotStatus the slot
 * status, SetParameters echoes the parameters, XfrBlock carries one APDU to the card and its answer
 * back. A reader without a card answers power-on with "ICC not present"; a detached reader refuses
 * every transfer. It is reached through UsbCardBus (see there for how it is plugged in).
 */
package stubs.card;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class CcidReaderStub implements UsbCardBus.Device {
    public final UsbDevice device;
    public SimulatedEuicc card;
    public boolean attached = true;
    private boolean powered;
    private byte[] pending = new byte[0];

    public CcidReaderStub(String deviceName, SimulatedEuicc card) {
        this.card = card;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{ccid});
        this.device = new UsbDevice.Builder(deviceName, 0x072F, 0x90CC, 0, 0, 0, "Stand-in", "CCID Reader",
                "1.00", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbCardBus.register(deviceName, this);
    }

    /** The reader is unplugged: every later transfer fails. */
    public void detach() {
        attached = false;
        powered = false;
        pending = new byte[0];
    }

    /** The card is taken out of the reader. */
    public void removeCard() {
        card = null;
        powered = false;
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public boolean claimInterface(int interfaceId) {
        return attached && interfaceId == 0;
    }

    @Override
    public byte[] rawDescriptors() {
        byte[] configuration = {9, 2, 93, 0, 1, 1, 0, (byte) 0x80, 50};
        byte[] iface = {9, 4, 0, 0, 2, 0x0B, 0, 0, 0};
        byte[] ccid = new byte[54];
        ccid[0] = 54;
        ccid[1] = 0x21;
        ccid[2] = 0x10;
        ccid[3] = 0x01;
        ccid[4] = 0; // bMaxSlotIndex: one slot
        ccid[5] = 0x07; // 5V, 3V, 1.8V
        ccid[6] = 0x03; // T=0 and T=1
        putInt(ccid, 40, 0x00010030); // automatic clock and baud rate; 5V power selection
        putInt(ccid, 44, 271);
        byte[] in = {7, 5, (byte) 0x81, 2, 64, 0, 0};
        byte[] out = {7, 5, 0x02, 2, 64, 0, 0};
        return SimulatedEuicc.concat(configuration, iface, ccid, in, out);
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return attached ? 0 : -1;
    }

    @Override
    public synchronized int bulkTransfer(int endpointAddress, byte[] buffer, int offset, int length, int timeoutMs) {
        if (!attached) return -1;
        if ((endpointAddress & 0x80) == 0) {
            byte[] message = Arrays.copyOfRange(buffer, offset, offset + length);
            pending = SimulatedEuicc.concat(pending, handle(message));
            return length;
        }
        if (pending.length == 0) return -1;
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        pending = Arrays.copyOfRange(pending, count, pending.length);
        return count;
    }

    /** One PC_to_RDR message in, its RDR_to_PC answer out. */
    private byte[] handle(byte[] message) {
        int type = message[0] & 0xFF;
        int dataLength = (message[1] & 0xFF) | ((message[2] & 0xFF) << 8)
                | ((message[3] & 0xFF) << 16) | ((message[4] & 0xFF) << 24);
        int slot = message[5] & 0xFF;
        int sequence = message[6] & 0xFF;
        byte[] data = Arrays.copyOfRange(message, 10, Math.min(message.length, 10 + dataLength));
        if (slot != 0) return reply(0x81, slot, sequence, 0x42, 5, new byte[0], 0);
        switch (type) {
            case 0x62: // IccPowerOn
                if (card == null) return reply(0x80, slot, sequence, 0x42, 0xFE, new byte[0], 0);
                powered = true;
                card.reset();
                return reply(0x80, slot, sequence, 0, 0, card.atr, 0);
            case 0x63: // IccPowerOff
                powered = false;
                return reply(0x81, slot, sequence, card == null ? 2 : 1, 0, new byte[0], 0);
            case 0x65: // GetSlotStatus
                return reply(0x81, slot, sequence, card == null ? 2 : powered ? 0 : 1, 0, new byte[0], 0);
            case 0x61: // SetParameters (T=0)
                if (card == null) return reply(0x82, slot, sequence, 0x42, 0xFE, new byte[0], 0);
                return reply(0x82, slot, sequence, 0, 0, data, 0);
            case 0x6F: // XfrBlock
                if (card == null) return reply(0x80, slot, sequence, 0x42, 0xFE, new byte[0], 0);
                if (!powered) return reply(0x80, slot, sequence, 0x41, 0xFE, new byte[0], 0);
                return reply(0x80, slot, sequence, 0, 0, card.process(data), 0);
            default:
                return reply(0x81, slot, sequence, 0x40, 0, new byte[0], 0);
        }
    }

    private static byte[] reply(int type, int slot, int sequence, int status, int error, byte[] data, int last) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(data.length & 0xFF);
        out.write((data.length >> 8) & 0xFF);
        out.write((data.length >> 16) & 0xFF);
        out.write((data.length >> 24) & 0xFF);
        out.write(slot);
        out.write(sequence);
        out.write(status);
        out.write(error);
        out.write(last);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }
}
