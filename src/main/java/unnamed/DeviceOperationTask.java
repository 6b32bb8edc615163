/*
 * Stores the arguments for one device operation and, when run, passes all of them unchanged to the
 * static MainActivity.runDeviceOperation in a single call. The stored set is cast back to HashSet,
 * and this holds because the constructor only accepts a HashSet.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.HashSet;
import java.util.Set;

import org.jm01.euicc.MainActivity;

public final class DeviceOperationTask implements Runnable {
   public DeviceOperationTask(
      MainActivity mainActivity,
      boolean write,
      UsbDevice device,
      ActivationCode activationCode,
      String matchingId,
      String label,
      long timeoutMs,
      HashSet<String> activeProfileIccids
   ) {
      this.activity = mainActivity;
      this.flag = write;
      this.device = device;
      this.listener = activationCode;
      this.serialNumber = matchingId;
      this.name = label;
      // timeoutMs is kept in the field named timestamp and passed through as it is.
      this.timestamp = timeoutMs;
      this.devices = activeProfileIccids;
   }

   @Override
   public final void run() {
       MainActivity.runDeviceOperation(this.activity, this.flag, this.device, this.listener, this.serialNumber, this.name, this.timestamp, (HashSet) this.devices);
   }
   public final MainActivity activity;
   public final boolean flag;
   public final UsbDevice device;
   public final ActivationCode listener;
   public final String serialNumber;
   public final String name;
   public final long timestamp;
   public final Set devices;
}
