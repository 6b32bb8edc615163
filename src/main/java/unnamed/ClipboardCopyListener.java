/*
 * A click handler with two behaviours, fixed by which constructor built it. Mode 0, built from a
 * MainActivity and a ReaderEntry, forwards the click to MainActivity.onEntryClicked. Mode 1, built
 * from a Context and an ICCID string, copies that string to the clipboard and shows a toast.
 * payload holds either the entry or the string, and onClick casts it according to mode.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import org.jm01.euicc.MainActivity;

public final class ClipboardCopyListener implements View.OnClickListener {

    public final int mode;
    public final Context context;
    public final Object payload;
    public final LocaleStrings strings;

    public ClipboardCopyListener(MainActivity mainActivity, LocaleStrings localizedStrings, ReaderEntry readerEntry) {
        this.mode = 0;
        this.context = mainActivity;
        this.strings = localizedStrings;
        this.payload = readerEntry;
    }
    public void onClick(View view) {
        if (this.mode != 0) {
            Context context = this.context;
            // If the clipboard service is unavailable, the click does nothing at all, not even the
            // toast.
            ClipboardManager clipboard = (ClipboardManager)context.getSystemService("clipboard");
            if (clipboard != null) {
                String text = (String)this.payload;
                // The clip is labelled "ICCID". The toast shows the localized "common.copy" text,
                // a colon and the copied value.
                clipboard.setPrimaryClip(ClipData.newPlainText("ICCID", text));
                Toast.makeText(context, this.strings.get("common.copy") + ": " + text, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        MainActivity.onEntryClicked((MainActivity)this.context, this.strings, (ReaderEntry)this.payload, view);
    }
    public ClipboardCopyListener(Context context, String iccid, LocaleStrings strings) {
        this.mode = 1;
        this.context = context;
        this.payload = iccid;
        this.strings = strings;
    }
}
