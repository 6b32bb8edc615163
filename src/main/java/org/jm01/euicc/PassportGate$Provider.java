/*
 * Declares a single verification source that yields an ExpiringToken or throws.
 */
package org.jm01.euicc;

import unnamed.ExpiringToken;

public interface PassportGate$Provider {
    ExpiringToken verify() throws Exception;
}
