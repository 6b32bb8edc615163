/*
 * Module screen identified by the module key "call".
 */
package org.jm01.euicc;

import unnamed.ModuleActivity;

public final class PhoneCallingActivity extends ModuleActivity {
    @Override
    public String module() {
        return "call";
    }
}
