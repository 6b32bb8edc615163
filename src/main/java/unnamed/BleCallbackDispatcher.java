/*
 * Routes Android GATT callbacks to one of three link classes chosen by kind: 0 for BleCardLink, 2
 * for NordicUartApduChannel, and 1 or any other value for BleSimChannel. Each
 * callback first checks through matchesGatt that it came from the target's current BluetoothGatt.
 * It then does one of three things: hands the GATT status to the target's waiting method
 * (onWriteComplete, setStatus or notifyStatus), updates the target's MTU or link
 * flags, or queues notification bytes for the target to read. The target's fields are written on
 * whatever thread the platform delivers callbacks on, and are read by the code waiting on the
 * link.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public final class BleCallbackDispatcher extends BluetoothGattCallback {
    /**
     * Selects the target class for every cast below. It must agree with the runtime class of
     * target, or the first callback throws ClassCastException.
     */
    public final int kind;
    /**
     * Typed only as EngineListener; each branch casts it to the class its kind selects.
     */
    public final EngineListener target;

    public BleCallbackDispatcher(EngineListener target, int i) {
        this.kind = i;
        this.target = target;
    }

    /**
     * Status 0 is success, and newState 0 and 2 are the platform's disconnected and connected
     * states. A failing status or a disconnect is treated as link loss, and a successful connect
     * forwards its status. Connecting and disconnecting states fall through with no action.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int i = this.kind;
        if (i == 0) {
            if (matchesGatt(gatt)) {
                // Checked before newState 2, so a connect reported with a failing status still
                // counts as a failure. The disconnect latch is released before markFailed runs, so
                // a thread waiting on it is woken in any case.
                if (newState == 0 || status != 0) {
                    CountDownLatch latch = ((BleCardLink) this.target).disconnectLatch;
                    // May be null; then only markFailed runs.
                    if (latch != null) {
                        latch.countDown();
                    }
                    ((BleCardLink) this.target).markFailed();
                    return;
                }
                // Reaching here means status is 0, so onWriteComplete gets 0 from this path.
                if (newState == 2) {
                    ((BleCardLink) this.target).onWriteComplete(status);
                    return;
                }
                return;
            }
            return;
        }
        if (i == 1) {
            if (matchesGatt(gatt)) {
                // All three flags are set before setStatus(-1), so a waiter woken by that call
                // already sees the link as closed and no longer connected.
                if (status != 0 || newState == 0) {
                    ((BleSimChannel) this.target).gattClosed = true;
                    ((BleSimChannel) this.target).disconnected = true;
                    ((BleSimChannel) this.target).connected = false;
                    ((BleSimChannel) this.target).setStatus(-1);
                    return;
                }
                if (newState == 2) {
                    ((BleSimChannel) this.target).setStatus(status);
                    return;
                }
                return;
            }
            return;
        }
        if (i != 2) {
            if (matchesGatt(gatt)) {
                // Same order as kind 1: the flags are set first, then setStatus(-1), so the woken
                // waiter sees closed and connected=false.
                if (status != 0 || newState == 0) {
                    ((BleSimChannel) this.target).gattClosed = true;
                    ((BleSimChannel) this.target).disconnected = true;
                    ((BleSimChannel) this.target).connected = false;
                    ((BleSimChannel) this.target).setStatus(-1);
                    return;
                }
                if (newState == 2) {
                    ((BleSimChannel) this.target).setStatus(status);
                    return;
                }
                return;
            }
            return;
        }
        // Reached only when kind is 2, and handles NordicUartApduChannel the same way the other
        // channel kinds are handled.
        if (matchesGatt(gatt)) {
            if (status != 0 || newState == 0) {
                ((NordicUartApduChannel) this.target).disconnectSeen = true;
                ((NordicUartApduChannel) this.target).linkDown = true;
                ((NordicUartApduChannel) this.target).ready = false;
                ((NordicUartApduChannel) this.target).notifyStatus(-1);
                return;
            }
            if (newState == 2) {
                ((NordicUartApduChannel) this.target).notifyStatus(status);
            }
        }
    }

    /**
     * Passes the discovery status to the target's waiter for every kind; none of the discovered
     * services are stored here.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        int i = this.kind;
        if (i == 0) {
            if (matchesGatt(gatt)) {
                if (gatt.getServices() != null) {
                    gatt.getServices().size();
                }
                ((BleCardLink) this.target).onWriteComplete(status);
                return;
            }
            return;
        }
        if (i == 1) {
            if (matchesGatt(gatt)) {
                ((BleSimChannel) this.target).setStatus(status);
                return;
            }
            return;
        }
        if (i == 2) {
            if (matchesGatt(gatt)) {
                ((NordicUartApduChannel) this.target).notifyStatus(status);
                return;
            }
            return;
        }
        if (matchesGatt(gatt)) {
            ((BleSimChannel) this.target).setStatus(status);
        }
    }

    /**
     * Only a successful result changes the stored MTU, but the waiter is woken for every result,
     * so a failed request does not leave it blocked.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        int i = this.kind;
        if (i == 0) {
            if (matchesGatt(gatt)) {
                // An MTU of 23 or less is ignored, and attMtu keeps its previous value.
                if (status == 0 && mtu > 23) {
                    ((BleCardLink) this.target).attMtu = mtu;
                }
                StringBuilder sb = new StringBuilder("mtu=");
                sb.append(mtu);
                sb.append(" status=");
                sb.append(status);
                sb.append(" payload=");
                // Logged payload size is attMtu minus the 3-byte ATT header, raised to at least
                // 20, capped at 244, then minus 2, with 18 as the floor. For example, attMtu 247
                // gives 242, attMtu 100 gives 95, and attMtu 23 gives 18.
                sb.append(Math.max(18, Math.min(244, Math.max(20, ((BleCardLink) this.target).attMtu - 3)) - 2));
                Log.w("SIMCAT_BLE", sb.toString());
                // Counted down whether or not the MTU was accepted, so a thread waiting for the
                // exchange always resumes.
                CountDownLatch latch = ((BleCardLink) this.target).mtuLatch;
                if (latch != null) {
                    latch.countDown();
                    return;
                }
                return;
            }
            return;
        }
        if (i == 1) {
            if (matchesGatt(gatt)) {
                if (status == 0) {
                    ((BleSimChannel) this.target).mtu = mtu;
                }
                ((BleSimChannel) this.target).setStatus(status);
                return;
            }
            return;
        }
        if (i == 2) {
            if (matchesGatt(gatt)) {
                if (status == 0) {
                    ((NordicUartApduChannel) this.target).mtu = mtu;
                }
                ((NordicUartApduChannel) this.target).notifyStatus(status);
                return;
            }
            return;
        }
        if (matchesGatt(gatt)) {
            if (status == 0) {
                ((BleSimChannel) this.target).mtu = mtu;
            }
            ((BleSimChannel) this.target).setStatus(status);
        }
    }

    /**
     * Every descriptor write, whichever descriptor it was, completes the target's pending wait
     * with its status. For kind 0, the current indicationsEnabled flag is logged alongside it.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        int i = this.kind;
        if (i == 0) {
            if (matchesGatt(gatt)) {
                Log.w("SIMCAT_BLE", "cccd write status=" + status + " indicate=" + ((BleCardLink) this.target).indicationsEnabled);
                ((BleCardLink) this.target).onWriteComplete(status);
                return;
            }
            return;
        }
        if (i == 1) {
            if (matchesGatt(gatt)) {
                ((BleSimChannel) this.target).setStatus(status);
                return;
            }
            return;
        }
        if (i == 2) {
            if (matchesGatt(gatt)) {
                ((NordicUartApduChannel) this.target).notifyStatus(status);
                return;
            }
            return;
        }
        if (matchesGatt(gatt)) {
            ((BleSimChannel) this.target).setStatus(status);
        }
    }

    /**
     * Kind 0 completes its wait on a write to any characteristic and logs failures with the short
     * UUID. The other kinds react only when the UUID matches their writeCharacteristic, so writes
     * to other characteristics do not end a pending wait.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        int i = this.kind;
        if (i == 0) {
            if (matchesGatt(gatt)) {
                if (status != 0) {
                    StringBuilder sb = new StringBuilder("write err status=");
                    sb.append(status);
                    sb.append(" char=");
                    // The null check only affects the log text; onWriteComplete still runs when
                    // characteristic is null.
                    String uuidText = characteristic == null ? "null" : BleCardLink.shortUuid(characteristic.getUuid());
                    sb.append(uuidText);
                    Log.w("SIMCAT_BLE", sb.toString());
                }
                ((BleCardLink) this.target).onWriteComplete(status);
                return;
            }
            return;
        }
        if (i == 1) {
            if (matchesGatt(gatt) && ((BleSimChannel) this.target).writeCharacteristic != null && characteristic != null && ((BleSimChannel) this.target).writeCharacteristic.getUuid().equals(characteristic.getUuid())) {
                ((BleSimChannel) this.target).setStatus(status);
                return;
            }
            return;
        }
        if (i == 2) {
            if (matchesGatt(gatt) && ((NordicUartApduChannel) this.target).writeCharacteristic != null && characteristic != null && ((NordicUartApduChannel) this.target).writeCharacteristic.getUuid().equals(characteristic.getUuid())) {
                ((NordicUartApduChannel) this.target).notifyStatus(status);
                return;
            }
            return;
        }
        if (matchesGatt(gatt) && ((BleSimChannel) this.target).writeCharacteristic != null && characteristic != null && ((BleSimChannel) this.target).writeCharacteristic.getUuid().equals(characteristic.getUuid())) {
            ((BleSimChannel) this.target).setStatus(status);
        }
    }

    /**
     * The two-argument form reads the bytes from the characteristic itself, while the
     * three-argument overload below receives them as a parameter. Both route the same way, except
     * for the flag passed to onNotification.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        int i = this.kind;
        if (i == 0) {
            if (matchesGatt(gatt)) {
                byte[] data = characteristic == null ? null : characteristic.getValue();
                BluetoothGattCharacteristic rx = ((BleCardLink) this.target).rxCharacteristic;
                // Notifications are matched by UUID against rxCharacteristic. The false argument
                // tells onNotification that the bytes came through the two-argument callback.
                if (rx != null && characteristic != null && rx.getUuid().equals(characteristic.getUuid())) {
                    BleCardLink.onNotification((BleCardLink) this.target, data, false);
                    return;
                }
                return;
            }
            return;
        }
        if (i == 1) {
            if (matchesGatt(gatt) && ((BleSimChannel) this.target).notifyCharacteristic != null && characteristic != null && ((BleSimChannel) this.target).notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                // A null value is dropped. Otherwise a copy is queued, so later changes to the
                // array returned by getValue cannot alter data already queued.
                if (value != null) {
                    ((BleSimChannel) this.target).responseQueue.offer(value.clone());
                    return;
                }
                return;
            }
            return;
        }
        if (i == 2) {
            if (matchesGatt(gatt) && ((NordicUartApduChannel) this.target).notifyCharacteristic != null && characteristic != null && ((NordicUartApduChannel) this.target).notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                if (value != null) {
                    ((NordicUartApduChannel) this.target).responses.offer(value.clone());
                    return;
                }
                return;
            }
            return;
        }
        if (matchesGatt(gatt) && ((BleSimChannel) this.target).notifyCharacteristic != null && characteristic != null && ((BleSimChannel) this.target).notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            if (value != null) {
                ((BleSimChannel) this.target).responseQueue.offer(value.clone());
            }
        }
    }

    /**
     * Same routing as the two-argument overload, except that a null value is rejected inside the
     * match condition and kind 0 passes true to onNotification.
     */
    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        int i = this.kind;
        if (i == 0) {
            if (matchesGatt(gatt)) {
                BluetoothGattCharacteristic rx = ((BleCardLink) this.target).rxCharacteristic;
                if (rx != null && characteristic != null && rx.getUuid().equals(characteristic.getUuid())) {
                    BleCardLink.onNotification((BleCardLink) this.target, value, true);
                    return;
                }
                return;
            }
            return;
        }
        if (i == 1) {
            if (matchesGatt(gatt) && ((BleSimChannel) this.target).notifyCharacteristic != null && characteristic != null && ((BleSimChannel) this.target).notifyCharacteristic.getUuid().equals(characteristic.getUuid()) && value != null) {
                ((BleSimChannel) this.target).responseQueue.offer(value.clone());
                return;
            }
            return;
        }
        if (i == 2) {
            if (matchesGatt(gatt) && ((NordicUartApduChannel) this.target).notifyCharacteristic != null && characteristic != null && ((NordicUartApduChannel) this.target).notifyCharacteristic.getUuid().equals(characteristic.getUuid()) && value != null) {
                ((NordicUartApduChannel) this.target).responses.offer(value.clone());
                return;
            }
            return;
        }
        if (matchesGatt(gatt) && ((BleSimChannel) this.target).notifyCharacteristic != null && characteristic != null && ((BleSimChannel) this.target).notifyCharacteristic.getUuid().equals(characteristic.getUuid()) && value != null) {
            ((BleSimChannel) this.target).responseQueue.offer(value.clone());
        }
    }

    /**
     * Compares by reference with the target's current gatt field. Callbacks from any other
     * BluetoothGatt instance, including one the target has since replaced, are ignored, and while
     * that field is null every callback is ignored.
     */
    public final boolean matchesGatt(BluetoothGatt gatt) {
        int i = this.kind;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    return ((BleSimChannel) this.target).gatt == gatt;
                }
                return ((NordicUartApduChannel) this.target).gatt == gatt;
            }
            return ((BleSimChannel) this.target).gatt == gatt;
        }
        return ((BleCardLink) this.target).gatt == gatt;
    }
}
