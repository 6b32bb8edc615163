/*
 * Callback deciding whether two raw ArrayLists match each other.
 */
package unnamed;

import java.util.ArrayList;

public interface ListMatcher {
    boolean matches(ArrayList left, ArrayList right);
}
