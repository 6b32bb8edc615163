/*
 * Module screen identified by the module key "profiles"; ModuleLauncherActivity adds
 * profile_source "ble" for it, so MainActivity opens its profiles module on the BLE reader's card.
 */
package org.jm01.euicc;

import unnamed.ModuleLauncherActivity;

public final class BleCardActivity extends ModuleLauncherActivity {
    @Override
    public String module() {
        return "profiles";
    }
}
