/*
 * Orders profiles with enabled ones first, or files with the newest first, depending on the mode
 * given at construction.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

public final class FileComparator
implements Comparator {
    /**
     * 0 compares ProfileEntry objects; any other value compares File objects.
     */
    public final int enabled;

    public FileComparator(int n) {
        this.enabled = n;
    }

    // Mode 0 puts active profiles first; otherwise files are ordered newest first.
    @Override
    public final int compare(Object object, Object object2) {
        switch (this.enabled) {
            case 0:
                ProfileEntry firstProfile = (ProfileEntry)object;
                ProfileEntry secondProfile = (ProfileEntry)object2;
                // The arguments are swapped, so true sorts before false. For example, an enabled
                // profile compared with a disabled one returns -1, and equal states return 0,
                // which a stable sort leaves in place.
                return Boolean.compare(secondProfile.isEnabled(), firstProfile.isEnabled());
        }
        File firstFile = (File)object;
        File secondFile = (File)object2;
        // Also swapped, so larger lastModified values come first. A missing file reports 0 and
        // sorts last.
        return Long.compare(secondFile.lastModified(), firstFile.lastModified());
    }
}
