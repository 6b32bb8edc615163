/*
 * Eighteen constants; ordinals follow declaration order, so reordering them changes every ordinal.
 */
package unnamed;

public enum IconName {
    BACK,
    REFRESH,
    HOME,
    DEVICE,
    CARDS,
    PHONE,
    MORE,
    QR_SCAN,
    GALLERY,
    CALENDAR,
    EXTERNAL,
    TRASH,
    PLUS,
    MINUS,
    CLOSE,
    CHECK,
    BLUETOOTH,
    ROUTER
}
