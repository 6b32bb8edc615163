/*
 * Keeps a full-screen screen clear of the system bars: the window draws edge to edge, so the
 * screen is padded by the status, navigation and cutout insets each time they are applied.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class ScreenInsetsListener implements View.OnApplyWindowInsetsListener {
    public final View screen;

    public ScreenInsetsListener(View screen) {
        this.screen = screen;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        screen.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
