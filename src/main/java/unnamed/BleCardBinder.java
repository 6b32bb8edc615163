/*
 * Binder holding the BleCardService instance so a bound local client can reach it.
 */
package unnamed;

import android.os.Binder;

import org.jm01.euicc.BleCardService;

public final class BleCardBinder extends Binder {
    public final BleCardService service;

    public BleCardBinder(BleCardService bleCardService) {
        this.service = bleCardService;
    }
}
