/*
 * Maps each FileAction ordinal to a switch case number: SWITCH is 1, DELETE 2, RENAME 3, and every
 * other constant 0.
 */
package unnamed;

public abstract class FileActionSwitchMap {
    public static final int[] $SwitchMap$unnamed$FileAction = new int[ProfileAction.values().length];

    static {
        // Each NoSuchFieldError is swallowed, so an absent constant leaves its slot at 0 instead
        // of failing class initialisation.
        try {
            $SwitchMap$unnamed$FileAction[ProfileAction.SWITCH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$FileAction[ProfileAction.DELETE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$FileAction[ProfileAction.RENAME.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
