/*
 * Ranks reader entries: selectable eSIM entries first, other selectable ones next, then BLE
 * entries, then the rest; entries of equal rank are ordered by subtitle, ignoring case.
 */
package unnamed;

import java.util.Comparator;

public final class ProfileOrderComparator implements Comparator<ReaderEntry> {
    @Override
    public int compare(ReaderEntry first, ReaderEntry second) {
        final int firstRank = first.isSelectable() && first.esim ? 0
                : first.isSelectable() ? 1 : first.ble ? 2 : 3;
        final int secondRank = second.isSelectable() && second.esim ? 0
                : second.isSelectable() ? 1 : second.ble ? 2 : 3;
        final int difference = firstRank - secondRank;
        return difference == 0 ? first.subtitle.compareToIgnoreCase(second.subtitle) : difference;
    }
}
