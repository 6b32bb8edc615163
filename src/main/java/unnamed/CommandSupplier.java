/*
 * Sends one APDU through owner when get() is called, choosing the command layout from actionType
 * and raising a shared flag first. Types 0 to 3 wrap command between fixed hex prefixes and
 * suffixes; any other value sends command as given.
 */
package unnamed;

import java.util.function.Supplier;

public final class CommandSupplier implements Supplier {
    public final int actionType;
    public final ApduChannel owner;
    /**
     * One-element array shared with the creator, so it can see that a send was attempted. It is
     * set before sendApdu, so it stays true even if the send throws.
     */
    public final boolean[] flagHolder;
    public final String command;

    public CommandSupplier(ApduChannel owner, boolean[] flagHolder, String command, int actionType) {
        this.actionType = actionType;
        this.owner = owner;
        this.flagHolder = flagHolder;
        this.command = command;
    }

    @Override
    public final Object get() {
        switch (actionType) {
            case 1: {
                ApduChannel owner1 = this.owner;
                // getClass() forces a NullPointerException when owner is null, before the flag is
                // set.
                owner1.getClass();
                this.flagHolder[0] = true;
                return owner1.sendApdu("81E2910015BF33124F10" + command);
            }
            case 2: {
                ApduChannel owner2 = this.owner;
                owner2.getClass();
                this.flagHolder[0] = true;
                return owner2.sendApdu("81E291001ABF3217A0124F10" + command + "810100");
            }
            case 3: {
                ApduChannel owner3 = this.owner;
                owner3.getClass();
                this.flagHolder[0] = true;
                return owner3.sendApdu("81E291001ABF3117A0124F10" + command + "810100");
            }
            // Builds the same string as case 2.
            case 0: {
                ApduChannel owner4 = this.owner;
                owner4.getClass();
                this.flagHolder[0] = true;
                return owner4.sendApdu("81E291001ABF3217A0124F10" + command + "810100");
            }
            // command must already be a complete hex APDU here.
            default: {
                ApduChannel owner5 = this.owner;
                owner5.getClass();
                this.flagHolder[0] = true;
                return owner5.sendApdu(command);
            }
        }
    }
}
