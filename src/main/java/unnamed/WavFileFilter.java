/*
 * Filename filter that accepts names ending in ".wav", case-sensitively. Every mode applies the
 * same test.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class WavFileFilter
implements FilenameFilter {
    public final int mode;

    @Override
    public final boolean accept(File file, String name) {
    	if (this.mode == 0) {
            return name.endsWith(".wav");
        }
        return name.endsWith(".wav");
    }

    public WavFileFilter(int mode) {
        this.mode = mode;
    }
}
