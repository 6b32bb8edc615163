/*
 * Builds the JSON body that enables or disables the item named by ref, always with confirm set to
 * true.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToggleRequest implements JsonSource {
    public final String ref;
    public final boolean disable;

    public ToggleRequest(String ref, boolean disable) {
        this.ref = ref;
        this.disable = disable;
    }

    @Override
    public final JSONObject buildJson() throws JSONException {
        // The flag is inverted: ToggleRequest("x", true) yields
        // {"ref":"x","enable":false,"confirm":true}.
        return new JSONObject().put("ref", this.ref).put("enable", !this.disable).put("confirm", true);
    }
}
