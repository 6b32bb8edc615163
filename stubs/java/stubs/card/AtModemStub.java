/*
 * Stand-in for the USB Wi-Fi dongle (VID 0x1782, PID 0x000C) whose interface 2 (bulk 0x81 IN,
 * 0x02 OUT) takes AT commands for the SIM inside it, here a SimulatedEuicc. It answers AT,
 * AT+CPIN? and the logical-channel commands of 3GPP TS 27.007: AT+CCHO="aid" opens a channel
 * (MANAGE CHANNEL + SELECT on the card), AT+CGLA=ch,len,"apdu" carries an APDU and its answer,
 * AT+CCHC=ch closes the channel. Unknown commands and refused channels end with ERROR or
 * +CME ERROR. It is reached through UsbCardBus (see there for how it is plugged in).
 */
package stubs.card;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AtModemStub implements UsbCardBus.Device {
    private static final Pattern CCHO = Pattern.compile("AT\\+CCHO=\"([0-9A-Fa-f]+)\"");
    private static final Pattern CGLA = Pattern.compile("AT\\+CGLA=(\\d+),(\\d+),\"([0-9A-Fa-f]*)\"");
    private static final Pattern CCHC = Pattern.compile("AT\\+CCHC=(\\d+)");

    public final UsbDevice device;
    public final SimulatedEuicc card;
    public boolean attached = true;
    private final StringBuilder line = new StringBuilder();
    private byte[] pending = new byte[0];

    public AtModemStub(String deviceName, SimulatedEuicc card) {
        this.card = card;
        UsbInterface diag = new UsbInterface(0, 0, "MI_00", 0xFF, 0, 0);
        diag.setEndpoints(new UsbEndpoint[0]);
        UsbInterface at = new UsbInterface(2, 0, "MI_02", 0xFF, 0, 0);
        at.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{diag, at});
        this.device = new UsbDevice.Builder(deviceName, 0x1782, 0x000C, 0, 0, 0, "Stand-in", "LTE WiFi Dongle",
                "1.00", new UsbConfiguration[]{configuration}, "0002", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0002";
                    }
                });
        UsbCardBus.register(deviceName, this);
    }

    public void detach() {
        attached = false;
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public boolean claimInterface(int interfaceId) {
        return attached && interfaceId == 2;
    }

    @Override
    public byte[] rawDescriptors() {
        return null;
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return attached ? 0 : -1;
    }

    @Override
    public synchronized int bulkTransfer(int endpointAddress, byte[] buffer, int offset, int length, int timeoutMs) {
        if (!attached) return -1;
        if ((endpointAddress & 0x80) == 0) {
            for (int i = offset; i < offset + length; i++) {
                char c = (char) (buffer[i] & 0xFF);
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) {
                        byte[] reply = answer(line.toString()).getBytes(StandardCharsets.US_ASCII);
                        pending = SimulatedEuicc.concat(pending, reply);
                        line.setLength(0);
                    }
                } else {
                    line.append(c);
                }
            }
            return length;
        }
        if (pending.length == 0) return -1;
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        pending = Arrays.copyOfRange(pending, count, pending.length);
        return count;
    }

    private String answer(String command) {
        if (command.equals("AT")) return "\r\nOK\r\n";
        if (command.equals("AT+CPIN?")) return "\r\n+CPIN: READY\r\n\r\nOK\r\n";
        Matcher open = CCHO.matcher(command);
        if (open.matches()) {
            byte[] reply = card.process(SimulatedEuicc.hex("0070000001"));
            if (reply.length != 3 || (reply[1] & 0xFF) != 0x90) return "\r\n+CME ERROR: 3\r\n";
            int channel = reply[0] & 0xFF;
            byte[] aid = SimulatedEuicc.hex(open.group(1));
            byte[] select = SimulatedEuicc.concat(new byte[]{(byte) channelCla(channel), (byte) 0xA4, 0x04, 0x00,
                    (byte) aid.length}, aid);
            byte[] selected = card.process(select);
            if ((selected[selected.length - 2] & 0xFF) != 0x90) {
                card.process(new byte[]{0x00, 0x70, (byte) 0x80, (byte) channel, 0x00});
                return "\r\n+CME ERROR: 4\r\n";
            }
            return "\r\n+CCHO: " + channel + "\r\n\r\nOK\r\n";
        }
        Matcher transfer = CGLA.matcher(command);
        if (transfer.matches()) {
            String apdu = transfer.group(3);
            if (Integer.parseInt(transfer.group(2)) != apdu.length()) return "\r\n+CME ERROR: 50\r\n";
            String response = SimulatedEuicc.toHex(card.process(SimulatedEuicc.hex(apdu)));
            return String.format(Locale.US, "\r\n+CGLA: %d,\"%s\"\r\n\r\nOK\r\n", response.length(), response);
        }
        Matcher close = CCHC.matcher(command);
        if (close.matches()) {
            int channel = Integer.parseInt(close.group(1));
            byte[] reply = card.process(new byte[]{0x00, 0x70, (byte) 0x80, (byte) channel, 0x00});
            return (reply[0] & 0xFF) == 0x90 ? "\r\nOK\r\n" : "\r\n+CME ERROR: 3\r\n";
        }
        return "\r\nERROR\r\n";
    }

    private static int channelCla(int channel) {
        return channel <= 3 ? channel : 0x40 | (channel - 4);
    }
}
