/*
 * Module screen identified by the module key "call".
 */
package org.jm01.euicc;

import unnamed.ModuleLauncherActivity;

public final class PhoneCallingActivity extends ModuleLauncherActivity {
    @Override
    public String module() {
        return "call";
    }
}
