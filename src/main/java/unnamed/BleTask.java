/*
 * Runnable that hands a reader and a session number to one of three MainActivity reads: kinds 0
 * and 1 use a BLE service and device, any other kind a USB CCID reader with a ReaderSessionHandle.
 * The four-argument constructor always sets kind 2; the five-argument one takes the kind, and
 * passing 2 or more there would make run cast a BleCardService to UsbCcidCardReader and throw
 * ClassCastException.
 */
package unnamed;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;

public final class BleTask implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final Object service;
  public final Object handle;
  public final long timestamp;

  public BleTask(MainActivity instance, UsbCcidCardReader controller, long generation, ReaderSessionHandle target) {
    kind = 2;
    activity = instance;
    service = controller;
    timestamp = generation;
    handle = target;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        {
          BleDeviceHandle device = (BleDeviceHandle) handle;
          long session = timestamp;
          MainActivity.runBleRead(activity, (BleCardService) service, device, session);
          return;
        }
      case 1:
        {
          BleDeviceHandle device = (BleDeviceHandle) handle;
          long session = timestamp;
          MainActivity.rereadConnectedBle(activity, (BleCardService) service, device, session);
          return;
        }
      default:
        {
          long idle = timestamp;
          ReaderSessionHandle session = (ReaderSessionHandle) handle;
          MainActivity.runLocalSurvey(activity, (UsbCcidCardReader) service, idle, session);
          break;
        }
    }
  }

  public BleTask(MainActivity instance,
    BleCardService service,
    BleDeviceHandle device,
    long session,
    int operation) {
    kind = operation;
    activity = instance;
    this.service = service;
    handle = device;
    timestamp = session;
  }
}
