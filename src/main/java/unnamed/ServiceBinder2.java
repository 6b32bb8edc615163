/*
 * Binder holding the BleCardService instance so a bound local client can reach it.
 */
package unnamed;

import android.os.Binder;

import org.jm01.euicc.BleCardService;

public final class ServiceBinder2 extends Binder {
    public final BleCardService service;

    public ServiceBinder2(BleCardService bleCardService) {
        this.service = bleCardService;
    }
}
