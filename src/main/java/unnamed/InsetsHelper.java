/*
 * API 30 calls on a window's WindowInsetsController, kept apart so that older devices never load
 * them (UiTaskRunnable kind 2 calls in only from API 30 on).
 */
package unnamed;

import android.view.WindowInsetsController;

public final class InsetsHelper {
    private InsetsHelper() {
    }

    /**
     * Drops the light-bar appearance, so that the system bars draw light icons over the app's dark
     * screens instead of switching to dark, high-contrast ones.
     */
    public static void disableContrast(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
