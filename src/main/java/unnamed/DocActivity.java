/*
 * Opens DocActivity on the "calling" document, with an optional section anchor.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;
import java.util.regex.Pattern;

public class DocActivity extends Activity {

    static public void startHelp(Context context, String anchor) {
        if (context == null) return;
        Intent intent = new Intent(context, DocActivity.class);
        intent.putExtra("doc_id", "calling");
        // A null or blank anchor adds no extra. Locale.ROOT keeps the lowercasing the same on
        // every device locale.
        if (anchor != null && !anchor.trim().isEmpty())
            intent.putExtra("anchor", anchor.trim().toLowerCase(Locale.ROOT));
        // A context that is not an Activity has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
        // needed to start the activity from it.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static {
        Pattern.compile("^\\{([A-Za-z0-9_-]+)\\}\\s*(.*)$");
        Pattern.compile("^(\\d+\\.)\\s+(.*)$");
    }
}
