/*
 * Checks how the call book store orders and updates its recents and favourites in the application
 * context, using only its static calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbookStoreTest {
    @Test
    public void favouritesAndRecentsAreKeptNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        CallbookStore.addRecent(context, "555,12");
        CallbookStore.addRecent(context, "600");
        CallbookStore.addRecent(context, "55512");
        CallbookStore.toggleFavorite(context, "600");
        CallbookStore.toggleFavorite(context, "700");
        CallbookStore.toggleFavorite(context, "600");
        // Three adds leave two recents with "55512" first. The test expects the earlier "555,12"
        // not to stay as an entry of its own beside it.
        assertEquals(Arrays.asList("55512", "600"), CallbookStore.loadList(context, "recents"));
        // Favourites after the toggles: 600 on, 700 on, 600 off, which leaves only 700.
        assertEquals(Arrays.asList("700"), CallbookStore.loadList(context, "favorites"));
    }
}
