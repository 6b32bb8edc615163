/*
 * Drives a USB smart card reader over the CCID bulk protocol so that a card can be used as a
 * PayloadChannel. setMode must be called first. It opens and claims the reader interface, reads
 * the slot count and feature bits from the class descriptor, and powers the card on. Unless the
 * feature bits say otherwise, it also sends parameters taken from the ATR. After that, transform
 * and sendCommand frame each request with a 10-byte header and a shared 8-bit sequence number, and
 * receiveResponse rebuilds and checks the matching reply. close powers the card off and releases
 * the device, and setMode can then open it again.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Locale;

public final class CcidReader implements AutoCloseable, PayloadChannel {
  /**
   * Sent as the parameter block only when the ATR is shorter than two bytes; otherwise setMode
   * builds a block from the ATR instead.
   */
  public static final byte[] DEFAULT_PARAMS = new byte[] {
    0x11, 0x00, 0x00, 0x0A, 0x00
  };

  public final UsbManager usbManager;
  public final UsbDevice device;
  public UsbDeviceConnection connection;
  public UsbInterface usbInterface;
  public UsbEndpoint bulkOut;
  public UsbEndpoint bulkIn;
  /**
   * Bumped before every command and wrapped to 0..255; the reply must echo it in byte 6 or
   * receiveResponse throws.
   */
  public int sequence;
  /**
   * Holds non-fatal setup notes for getLabel; it is cleared by close.
   */
  public String statusMessage = "";
  public byte[] atr;
  /**
   * Read from offset 40 of the matching CCID class descriptor, and stays 0 when that descriptor is
   * absent or shorter than 48 bytes.
   */
  public int features;
  public int maxMessageSize;
  public int slotCount = 1;
  public int slot;
  /**
   * The first power selector that powerUp tries, taken from the feature bits.
   */
  public int powerLevel;
  public CcidReader(UsbDevice device, UsbManager usbManager) {
    this.device = device;
    this.usbManager = usbManager;
    this.slot = 0;
    this.powerLevel = 0;
  }

  public static UsbDevice findReader(UsbManager manager) {
    // Returns the first attached device that has a CCID interface with both bulk directions, or
    // null when there is none.
    for (UsbDevice item : manager.getDeviceList().values()) if (findCcidInterface(item) != null) return item; return null; }

  public static boolean isSupported(UsbDevice device) {
    return device != null && findCcidInterface(device) != null;
  }

  // Smart card (CCID) interface that has both a bulk IN and a bulk OUT endpoint
  public static UsbInterface findCcidInterface(UsbDevice device) {
    for (int index = 0; index < device.getInterfaceCount(); index++) {
      UsbInterface candidate = device.getInterface(index);
      if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) continue;
      UsbEndpoint in = null;
      UsbEndpoint out = null;
      for (int endpointIndex = 0; endpointIndex < candidate.getEndpointCount(); endpointIndex++) {
        UsbEndpoint endpoint = candidate.getEndpoint(endpointIndex);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        // Any bulk endpoint that is not IN counts as OUT; with several of the same direction, the
        // last one wins.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
      }
      if (in != null && out != null) return candidate;
    }
    return null;
  }

  @Override
  public void setMode(int slot) {
    if (connection != null) {
      // Reopening is skipped for the same slot; a different slot closes the current session, which
      // powers that card off first.
      if (this.slot == slot) return;
      close();
    }
    if (slot < 0) throw new IllegalArgumentException("Invalid slot");
    UsbInterface candidate = findCcidInterface(device);
    if (candidate == null) throw new IllegalStateException("Reader interface not supported");
    UsbDeviceConnection openedConnection = usbManager.openDevice(device);
    if (openedConnection == null) throw new IllegalStateException("Cannot open the USB reader");
    // The force flag lets Android detach a kernel driver holding the interface; on failure the
    // fresh connection is closed so it does not leak.
    if (!openedConnection.claimInterface(candidate, true)) {
      openedConnection.close();
      throw new IllegalStateException("Cannot claim the reader interface");
    }

    connection = openedConnection;
    usbInterface = candidate;
    this.slot = slot;
    for (int index = 0; index < candidate.getEndpointCount(); index++) {
      UsbEndpoint endpoint = candidate.getEndpoint(index);
      if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
      if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = endpoint; else bulkOut = endpoint;
    }
    if (bulkOut == null || bulkIn == null) {
      close();
      throw new IllegalStateException("Reader endpoint missing");
    }
    // Reset so that values from an earlier open do not survive when the descriptors cannot be
    // read.
    slotCount = 1; features = 0; maxMessageSize = 0; powerLevel = 0;
    // Read slot count, features and max message size from the CCID class descriptor of our interface
    try {
      byte[] raw = connection.getRawDescriptors();
      if (raw != null) {
        int pos = 0;
        boolean ifdMatched = false;
        // Walks the descriptors by their length bytes and stops on a length under 2 or one that
        // runs past the buffer.
        while (pos + 1 < raw.length) {
          int bLength = raw[pos] & 0xFF;
          if (bLength < 2 || pos + bLength > raw.length) break;
          int bType = raw[pos + 1] & 0xFF;
          // Interface descriptors flip ifdMatched, so a class descriptor of type 0x21 is used only
          // when it follows this reader's own interface.
          if (bType == 0x04 && bLength >= 9) ifdMatched = (raw[pos + 2] & 0xFF) == usbInterface.getId();
          else if (bType == 0x21 && bLength >= 5 && ifdMatched) {
            // Byte 4 holds the highest slot index, so a value of 1 gives 2 slots; the result is
            // clamped to 1..8.
            slotCount = Math.max(1, Math.min(8, (raw[pos + 4] & 0xFF) + 1));
            // Both 32-bit fields sit at offsets 40..47, so they are read only from a descriptor of
            // at least 48 bytes.
            if (bLength >= 0x30) {
              features = readInt32LE(pos + 10 + 30, raw);
              maxMessageSize = readInt32LE(pos + 10 + 34, raw);
              // The highest feature bit set wins: 0x40000 gives level 3, 0x20000 level 2, 0x10000
              // level 1, and none gives 0.
              powerLevel = (features & 0x00040000) != 0 ? 3 : (features & 0x00020000) != 0 ? 2 : (features & 0x00010000) != 0 ? 1 : 0;
            }
            break;
          }
          pos += bLength;
        }
      }
    } catch (RuntimeException ignored) {}
    // Checked only here, because slotCount is known only after parsing; a parse error just leaves
    // slotCount at 1.
    if (slot >= slotCount) { close(); throw new IllegalStateException("Reader slot does not exist: " + slot + "/" + slotCount); }
    try {
      // Any failure from here on closes the connection before rethrowing, so a failed open leaves
      // nothing claimed.
      atr = powerUp();
      // When any of the bits 0xC2 are set, both the parameter and slot status commands are
      // skipped.
      boolean hasAdvancedParams = (features & 0xC2) != 0;
      if (!hasAdvancedParams) {
        // TD1 naming a protocol other than T=0 means the T=0 parameters do not apply
        boolean exchangeLevelSet = false;
        if (atr.length >= 2) {
          byte y = atr[1];
          int offset = 2;
          if ((y & 0x10) != 0) offset++;
          if ((y & 0x20) != 0) offset++;
          if ((y & 0x40) != 0) offset++;
          // Example: T0 = 0x90 means TA1 is at index 2 and TD1 at index 3; a TD1 of 0x01 has low
          // nibble 1, so the set-parameters step is skipped.
          if ((y & 0x80) != 0 && offset < atr.length && (atr[offset] & 0x0F) != 0) exchangeLevelSet = true;
        }
        if (exchangeLevelSet) {
          statusMessage = "T=0 SetParameters skipped (ATR offers another protocol first)";
        } else {
          try {
            byte[] params = DEFAULT_PARAMS;
            if (atr.length >= 2) {
              // Fi/Di from TA1 and the extra guard time from TC1
              byte y = atr[1];
              int fiDi = 0x11, ti = 2;
              // Example: T0 = 0x70 means TA1 is at index 2, TB1 moves ti to 4, and TC1 at index 4
              // becomes the guard byte; without TA1, fiDi stays 0x11.
              if ((y & 0x10) != 0 && atr.length > 2) { fiDi = atr[2] & 0xFF; ti = 3; }
              if ((y & 0x20) != 0) ti++;
              int guard = (y & 0x40) != 0 && ti < atr.length ? atr[ti] & 0xFF : 0;
              params = new byte[] {(byte) fiDi, 0x00, (byte) guard, 0x0A, 0x00};
            }
            // A failure here is only recorded in statusMessage and does not abort the open.
            sendCommand((byte) 0x61, 0, params);
          } catch (RuntimeException e) { statusMessage = "SetParameters=" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()); }
          // The slot status result is ignored, and its error is recorded only if no earlier
          // message exists.
          try { sendCommand((byte) 0x65, 0, new byte[0]); } catch (RuntimeException e) { if (statusMessage.isEmpty()) statusMessage = "SlotStatus=" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()); }
        }
      }
    }
    catch (RuntimeException error) { close(); throw error; }
  }

  @Override
  public int getState() { return slotCount; }

  @Override
  public int getPort() { return slot; }

  public static int readInt32LE(int offset, byte[] bytes) {
    return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8) |
        ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24); }

  @Override
  public String getUuid() {
    // The last field is always formatted as 0.
    return String.format(java.util.Locale.US, "features=0x%08X maxMsg=%d power=%d level=%d",
        features, maxMessageSize, powerLevel, 0);
  }

  @Override
  public byte[] readPayload() {
    return atr;
  }

  @Override
  public String getServerName() {
    // Returns the ATR as hex, or an empty string before a successful power-up.
    return atr == null || atr.length == 0 ? "" : SimCatUtils.bytesToHex(atr, 0, atr.length);
  }

  @Override
  public String getLabel() { return statusMessage; }

  @Override
  public synchronized byte[] transform(byte[] apdu) {
    // Synchronized on this reader; the APDU must be 4 to 4096 bytes long.
    if (connection == null || bulkOut == null || bulkIn == null)
      throw new IllegalStateException("Reader not open");
    if (apdu == null || apdu.length < 4 || apdu.length > 4096)
      throw new IllegalArgumentException("Invalid APDU length");
    sequence = (sequence + 1) & 0xFF;
    int sent = sequence;
    byte[] command = new byte[10 + apdu.length];
    // Header layout: type, 4-byte little-endian payload length, slot, sequence, then three zero
    // bytes.
    command[0] = 0x6F;
    command[1] = (byte) (apdu.length & 0xFF);
    command[2] = (byte) ((apdu.length >> 8) & 0xFF);
    command[3] = (byte) ((apdu.length >> 16) & 0xFF);
    command[4] = (byte) ((apdu.length >> 24) & 0xFF);
    command[5] = (byte) slot;
    command[6] = (byte) sent;
    command[7] = 0;
    command[8] = 0;
    command[9] = 0;
    for (int i = 0; i < apdu.length; i++) command[10 + i] = apdu[i];
    for (int offset = 0; offset < command.length;) {
      // Loops because a bulk write may send only part of the buffer; card commands get 30 s, while
      // control commands in sendCommand get 5 s.
      int sentCount = connection.bulkTransfer(bulkOut, command, offset, command.length - offset, 30000);
      if (sentCount <= 0) throw new IllegalStateException("bulk OUT failed");
      offset += sentCount;
    }
    return receiveResponse(sent, 30000);
  }

  @Override
  public void close() {
    // Does nothing when the reader is not open, so it is safe to call twice.
    if (connection == null) return;
    // Power-off and interface release are best effort, so the connection is always closed even if
    // the card no longer answers.
    try { sendCommand((byte) 0x63, 0, new byte[0]); } catch (RuntimeException ignored) {}
    if (usbInterface != null) try { connection.releaseInterface(usbInterface); } catch (RuntimeException ignored) {}
    connection.close();
    connection = null; usbInterface = null; bulkOut = null; bulkIn = null; statusMessage = "";
  }

  // Power the card on, trying the descriptor's voltage first and then the remaining ones
  public byte[] powerUp() {
    // Example: with powerLevel 2 the levels tried are 2, 0, 1, 3.
    int[] order = new int[] { 0, 1, 2, 3 };
    int[] tried = new int[4];
    int count = 0;
    tried[count++] = powerLevel;
    for (int item : order) if (item != powerLevel) tried[count++] = item;
    RuntimeException lastError = null;
    for (int level : tried) {
      try { return sendCommand((byte) 0x62, level, new byte[0]); }
      catch (CcidException cardError) {
        // Slot status 2 ends the retries at once with a no-card error instead of trying the other
        // levels.
        if (cardError.slotStatus == 2)
          throw new IllegalStateException("No card detected: please insert a SIM card and retry (the reader did not report a card)", cardError);
        lastError = cardError;
        // Powers the slot off and waits 150 ms before the next level.
        try { sendCommand((byte) 0x63, 0, new byte[0]); } catch (RuntimeException ignored) {}
        // Restores the interrupt flag but keeps trying the remaining levels.
        try { Thread.sleep(150); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
      } catch (RuntimeException error) {
        lastError = error;
        try { sendCommand((byte) 0x63, 0, new byte[0]); } catch (RuntimeException ignored) {}
        try { Thread.sleep(150); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
      }
    }
    throw new IllegalStateException("CCID power-up failed: " +
        (lastError == null ? "Unknown error" : lastError.getMessage()) +
        "; check the card orientation and contact, or try another reader", lastError);
  }

  public byte[] sendCommand(byte type, int parameter, byte[] data) {
    if (connection == null) throw new IllegalStateException("Reader not open");
    sequence = (sequence + 1) & 0xFF;
    int sent = sequence;
    byte[] command = new byte[10 + data.length];
    command[0] = type;
    command[1] = (byte) (data.length & 0xFF);
    command[2] = (byte) ((data.length >> 8) & 0xFF);
    command[3] = (byte) ((data.length >> 16) & 0xFF);
    command[4] = (byte) ((data.length >> 24) & 0xFF);
    command[5] = (byte) slot;
    command[6] = (byte) sent;
    // Byte 7 carries the command parameter, such as the power selector for 0x62.
    command[7] = (byte) parameter;
    command[8] = 0;
    command[9] = 0;
    System.arraycopy(data, 0, command, 10, data.length);
    for (int offset = 0; offset < command.length;) {
      int sentCount = connection.bulkTransfer(bulkOut, command, offset, command.length - offset, 5000);
      if (sentCount <= 0) throw new IllegalStateException("bulk OUT failed");
      offset += sentCount;
    }
    return receiveResponse(sent, 5000);
  }

  public byte[] receiveResponse(int expectedSequence, int timeoutMs) {
    byte[] assembled = new byte[0];
    // The deadline is checked only between reads, and each bulk read may block for the full
    // timeout, so the total wait can exceed timeoutMs.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (System.currentTimeMillis() < deadline) {
      byte[] chunk = new byte[Math.max(64, bulkIn.getMaxPacketSize())];
      int received = connection.bulkTransfer(bulkIn, chunk, chunk.length, timeoutMs);
      if (received < 0) throw new IllegalStateException("bulk IN timeout");
      // Empty reads are retried until the deadline passes.
      if (received == 0) continue;
      byte[] combined = new byte[assembled.length + received];
      System.arraycopy(assembled, 0, combined, 0, assembled.length);
      System.arraycopy(chunk, 0, combined, assembled.length, received);
      assembled = combined;
      if (assembled.length < 10) continue;
      int length = (assembled[1] & 0xFF) | ((assembled[2] & 0xFF) << 8) |
          ((assembled[3] & 0xFF) << 16) | ((assembled[4] & 0xFF) << 24);
      // Keeps reading until the 10-byte header plus the declared payload length has arrived.
      if (assembled.length < 10 + length) continue;
      // A reply with another sequence number throws instead of being skipped.
      if (assembled[6] != (byte) expectedSequence) throw new IllegalStateException("CCID sequence mismatch");
      int status = assembled[7] & 0xFF;
      // The low two bits give the slot status, and the top two bits give the command status.
      int slotStatus = status & 3;
      int commandStatus = status >> 6;
      // Time extension request: drop this block and wait for the real answer
      if (commandStatus == 2) { assembled = new byte[0]; continue; }
      if (commandStatus != 0) {
        int error = assembled[8] & 0xFF;
        String message = String.format(Locale.ROOT,
            "CCID error 0x%02X (slot status %d)", error, slotStatus);
        // The error byte and slot status travel with the exception; powerUp uses the slot status
        // to detect a missing card.
        throw new CcidException(message, error, slotStatus);
      }
      byte[] payload = new byte[length];
      System.arraycopy(assembled, 10, payload, 0, length);
      return payload;
    }
    throw new IllegalStateException("CCID timeout");
  }
}
