/*
 * Routes Android GATT callbacks to one of two link objects chosen by mode: a nonzero mode casts
 * link to BleSimReaderChannel, and zero casts it to BleApduTransport. Each callback first calls
 * isCurrentGatt and ignores events from any BluetoothGatt other than the one the link holds. For
 * the reader channel, statuses go to signalStatus and notification values are copied onto
 * responseQueue. For the transport, statuses go to onOperationComplete, link loss to onLinkFailed,
 * and notifications to onFrameReceived, with latches counted down where set. The link must match
 * the mode, or each cast throws ClassCastException.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public final class BleGattCallback
extends BluetoothGattCallback {
    /**
     * Selects the link type; any nonzero value means BleSimReaderChannel.
     */
    public final int mode;
    public final GatewayLink link;

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The reader channel stores the new MTU only when status is 0, but reports the status in
        // every case. The transport only releases mtuLatch and receives neither the MTU nor the
        // status.
        if (this.mode != 0) {
            if (!this.isCurrentGatt(gatt)) return;
            if (status == 0) {
                ((BleSimReaderChannel)this.link).mtuSize = mtu;
            }
            ((BleSimReaderChannel)this.link).signalStatus(status);
        } else {
            if (!this.isCurrentGatt(gatt)) return;
            CountDownLatch mtuLatch = ((BleApduTransport)this.link).mtuLatch;
            if (mtuLatch != null) {
            	mtuLatch.countDown();
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (this.mode != 0) {
            if (!this.isCurrentGatt(gatt)) return;
            // A nonzero status counts as link loss even if newState is connected. Intermediate
            // states such as connecting are ignored.
            if (status != 0 || newState == BluetoothProfile.STATE_DISCONNECTED) {
            	((BleSimReaderChannel)this.link).linkDownSeen = true;
                ((BleSimReaderChannel)this.link).linkBroken = true;
                ((BleSimReaderChannel)this.link).authenticated = false;
                ((BleSimReaderChannel)this.link).signalStatus(-1);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            	((BleSimReaderChannel)this.link).signalStatus(status);
            }
        } else {
            if (!this.isCurrentGatt(gatt)) return;
            if (status != 0 || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The disconnect latch is released before onLinkFailed runs.
                CountDownLatch disconnectLatch = ((BleApduTransport)this.link).disconnectLatch;
                if (disconnectLatch != null) {
                	disconnectLatch.countDown();
                }
            	((BleApduTransport)this.link).onLinkFailed();
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            	((BleApduTransport)this.link).onOperationComplete(status);
            }
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // A descriptor write completion is forwarded without checking which descriptor was
        // written.
        if (this.mode != 0) {
            if (this.isCurrentGatt(gatt)) {
            	((BleSimReaderChannel)this.link).signalStatus(status);
            }
        } else if (this.isCurrentGatt(gatt)) {
        	((BleApduTransport)this.link).onOperationComplete(status);
    	}
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // This is the older overload, which reads the value from the characteristic itself.
        if (this.mode != 0) {
            byte[] value = null;
            // The value is cloned so the queued array is separate from the one the characteristic
            // returned.
            if (this.isCurrentGatt(gatt) && ((BleSimReaderChannel)this.link).rxCharacteristic != null && characteristic != null && ((BleSimReaderChannel)this.link).rxCharacteristic.getUuid().equals(characteristic.getUuid()) && (value = characteristic.getValue()) != null) {
            	((BleSimReaderChannel)this.link).responseQueue.offer(value.clone());
            }
        } else if (this.isCurrentGatt(gatt)) {
            byte[] value = characteristic == null ? null : characteristic.getValue();
            Objects.toString(characteristic == null ? "null" : characteristic.getUuid());
            BleApduTransport transport = (BleApduTransport)this.link;
            BluetoothGattCharacteristic rxCharacteristic = transport.notifyCharacteristic;
            if (rxCharacteristic != null && characteristic != null && rxCharacteristic.getUuid().equals(characteristic.getUuid())) {
                // Only notifications from the transport's notify characteristic are passed on, and
                // the value may be null.
                BleApduTransport.onFrameReceived(transport, value);
            }
        }
    }

    /**
     * This overload receives the value as an argument (Android 13, API 33, and later).
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (this.mode != 0) {
            if (this.isCurrentGatt(gatt) && ((BleSimReaderChannel)this.link).rxCharacteristic != null && characteristic != null && ((BleSimReaderChannel)this.link).rxCharacteristic.getUuid().equals(characteristic.getUuid()) && value != null) {
            	((BleSimReaderChannel)this.link).responseQueue.offer(value.clone());
            }
        } else if (this.isCurrentGatt(gatt)) {
            Objects.toString(characteristic == null ? "null" : characteristic.getUuid());
            BleApduTransport transport = (BleApduTransport)this.link;
            BluetoothGattCharacteristic rxCharacteristic = transport.notifyCharacteristic;
            if (rxCharacteristic != null && characteristic != null && rxCharacteristic.getUuid().equals(characteristic.getUuid())) {
                BleApduTransport.onFrameReceived(transport, value);
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (this.mode != 0) {
            // The reader channel counts only writes to its tx characteristic; the transport
            // reports a completion for any characteristic.
            if (this.isCurrentGatt(gatt) && ((BleSimReaderChannel)this.link).txCharacteristic != null && characteristic != null && ((BleSimReaderChannel)this.link).txCharacteristic.getUuid().equals(characteristic.getUuid())) {
            	((BleSimReaderChannel)this.link).signalStatus(status);
            }
        } else {
            if (!this.isCurrentGatt(gatt)) return;
            Objects.toString(characteristic == null ? "null" : characteristic.getUuid());
            ((BleApduTransport)this.link).onOperationComplete(status);
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The discovery status is forwarded as is; the link has to look up services itself.
        if (this.mode != 0) {
            if (this.isCurrentGatt(gatt)) {
            	((BleSimReaderChannel)this.link).signalStatus(status);
            }
        } else if (this.isCurrentGatt(gatt)) {
            if (gatt.getServices() != null) {
                gatt.getServices().size();
            }
            ((BleApduTransport)this.link).onOperationComplete(status);
        }
    }

    /**
     * Compares by identity, so events from a BluetoothGatt the link has since replaced are
     * dropped.
     */
    public final boolean isCurrentGatt(BluetoothGatt gatt) {
        if (this.mode != 0) {
            return gatt == ((BleSimReaderChannel)this.link).gatt;
        }
        return gatt == ((BleApduTransport)this.link).gatt;
    }

    public BleGattCallback(GatewayLink gatewayLink, int mode) {
        this.mode = mode;
        this.link = gatewayLink;
    }
}
