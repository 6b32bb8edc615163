/*
 * The four operations that can be requested on one profile.
 */
package unnamed;

public enum ProfileAction {
    SWITCH,
    DISABLE,
    DELETE,
    RENAME
}
