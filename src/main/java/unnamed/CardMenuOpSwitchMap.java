/*
 * Maps ProfileAction ordinals to small case numbers, so a switch over those constants can use
 * plain integers.
 */
package unnamed;

/** Switch lookup table for {@link CardMenuOp} constants. */
public abstract class CardMenuOpSwitchMap {
    /**
     * Indexed by ordinal: SWITCH, DELETE and RENAME get 1, 2 and 3, and every other constant stays
     * 0.
     */
    public static final int[] $SwitchMap$unnamed$CardMenuOp = new int[ProfileAction.values().length];

    static {
        try {
            $SwitchMap$unnamed$CardMenuOp[ProfileAction.SWITCH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$CardMenuOp[ProfileAction.DELETE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$CardMenuOp[ProfileAction.RENAME.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
