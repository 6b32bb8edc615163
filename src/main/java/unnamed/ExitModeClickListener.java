package unnamed;

import android.content.ContextWrapper;
import android.view.View;

/**
 * Click listener of the gateway screen, chosen by kind. Kind 3 sets the gateway's Anti-Proxy Guard
 * mode held in value; kind 4 runs value, the Runnable a button was built with.
 */
public final class ExitModeClickListener implements View.OnClickListener {
    public final int kind;
    public final ContextWrapper owner;
    public final Object value;

    public ExitModeClickListener(ContextWrapper owner, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 3:
                // The same step as TextUpdateTask kind 0: a PUT of the policy through the current
                // client, skipped when no gateway is attached.
                new TextUpdateTask((GatewayScreen) owner, (String) value, 0).run();
                return;
            default:
                ((Runnable) value).run();
        }
    }
}
