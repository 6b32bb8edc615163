/*
 * Serves as one click listener for several list and button actions, choosing the action by kind.
 * Kind 0 forwards a string item, kind 1 forwards a profile and its button to MainActivity, and any
 * other value copies the payload to the clipboard as an ICCID and shows a toast. payload and extra
 * are untyped, so each kind relies on the constructor receiving the matching types, or the casts
 * throw ClassCastException.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import org.jm01.euicc.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Context context;
    public final Object payload;
    public final Object extra;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity.onStringItemClick((MainActivity) this.context, (String) this.payload, (LocaleStrings) this.extra, view);
                break;
            case 1:
                MainActivity.onProfileButtonClick((MainActivity) this.context, (ProfileInfo) this.payload, (Button) this.extra, view);
                break;
            default:
                Context context = this.context;
                // When no clipboard service is returned, nothing is copied and no toast appears.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    String iccid = (String) this.payload;
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("ICCID", iccid));
                    Toast.makeText(context, ((LocaleStrings) this.extra).text("common.copy") + ": " + iccid, Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
        }
    }

    public ClickHandler(Context context, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.extra = extra;
    }
}
