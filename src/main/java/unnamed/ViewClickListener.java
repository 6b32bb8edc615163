/*
 * Click listener that holds an owner, four untyped arguments and a kind, casting them back to
 * concrete types when clicked. Kind 0 forwards everything plus the clicked view to
 * MainActivity.handleBuildUiClick; any other kind treats the owner as a GatewayScreen and runs a
 * ProfileRequest built from the client, URL, token and array.
 */
package unnamed;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import java.io.Serializable;

import org.jm01.euicc.MainActivity;
import org.jm01.euicc.PassportActivity;
import org.json.JSONArray;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final ContextWrapper owner;
    public final Object first;
    public final Serializable extra;
    public final Object second;
    public final Object third;

    public ViewClickListener(ContextWrapper owner, Object first, Serializable extra, Object second, Object third, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.extra = extra;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onClick(View v) {
        // The casts depend on the constructor receiving the types this kind expects; a mismatch
        // throws ClassCastException at click time.
        switch (kind) {
            case 0:
                MainActivity.handleBuildUiClick((MainActivity) owner, (ReaderSessionHandle) first, (String[]) extra, (SharedPreferences) second, (Button) third, v);
                break;
            default:
                GatewayScreen screen = (GatewayScreen) owner;
                // The request runs only when PassportActivity.require approves the screen's host;
                // otherwise the click does nothing.
                if (PassportActivity.require(screen.activity)) {
                    GatewayClient client = (GatewayClient) first;
                    String url = (String) extra;
                    String token = (String) second;
                    JSONArray array = (JSONArray) third;
                    screen.refreshReaders(client, new ProfileRequest(screen, client, url, token, array, 1));
                }
        }
    }
}
