/*
 * Reader for one slot of a USB CCID device that keeps a single CcidReader, opening it lazily in
 * openChannel and replacing it on reconnect. session and connected are volatile and the mutating
 * methods synchronized, so the unsynchronized getters copy session once into a local and fall back
 * to null or "" if it was cleared.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbCcidCardReader implements DeviceConnection {
  public final UsbDevice device;
  public final UsbManager usbManager;
  public final int slot;
  public volatile CcidReader session;
  public volatile boolean connected;

  public UsbCcidCardReader(UsbDevice usbDevice, UsbManager manager, int connectedSlot) {
    if (usbDevice == null || manager == null) {
      throw new IllegalArgumentException("USB reader target missing");
    }
    if (connectedSlot < 0) {
      throw new IllegalArgumentException("Invalid slot");
    }
    device = usbDevice;
    usbManager = manager;
    slot = connectedSlot;
  }

  @Override
  public synchronized void openChannel(int logicalChannel) {
    // Only the slot fixed at construction may be opened; if reconnect throws, that exception
    // propagates before the check below.
    if (logicalChannel != slot) {
      throw new IllegalStateException("USB reader slot mismatch: " + logicalChannel);
    }
    if (!isConnected()) {
      reconnect();
    }
    if (!isConnected()) {
      throw new IllegalStateException("USB reader session not connected");
    }
  }

  @Override
  public void close() {
  }

  @Override
  public synchronized byte[] transmitApdu(byte[] apdu) {
    CcidReader current = session;
    if (current == null || !connected) {
      throw new IllegalStateException("USB reader session not connected");
    }
    try {
      return current.transform(apdu);
    } catch (RuntimeException exception) {
      // One retry only: a failure of the reconnect or of the second transmit propagates to the
      // caller.
      reconnect();
      return session.transform(apdu);
    }
  }

  @Override
  public int getSlotCount() {
    return 1;
  }

  @Override
  public int getSlotIndex() {
    return slot;
  }

  @Override
  public byte[] getAtr() {
    CcidReader current = session;
    return current == null ? null : current.atr;
  }

  @Override
  public String getIccid() {
    CcidReader current = session;
    return current == null ? "" : current.getServerName();
  }

  @Override
  public String getDescription() {
    CcidReader current = session;
    String detail = current == null ? "" : current.getUuid();
    return "USB CCID card session" + (detail.isEmpty() ? "" : " · " + detail);
  }

  @Override
  public String getTransportName() {
    CcidReader current = session;
    return current == null ? "" : current.getLabel();
  }

  @Override
  public boolean isConnected() {
    return connected && session != null;
  }

  @Override
  public synchronized void disconnect() {
    // Both fields are cleared before the old session is closed, so concurrent readers already see
    // it disconnected; close errors are swallowed.
    connected = false;
    CcidReader current = session;
    session = null;
    if (current != null) {
      try {
        current.close();
      } catch (RuntimeException ignored) {
      }
    }
  }

  public synchronized void reconnect() {
    disconnect();
    CcidReader fresh = new CcidReader(device, usbManager);
    fresh.setMode(slot);
    // The session is published only after its channel opens, so a failure here leaves the reader
    // disconnected from the earlier disconnect call.
    session = fresh;
    connected = true;
  }
}
