/*
 * A single-method contract for something that builds a JSONObject on demand and may throw
 * JSONException while doing so.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSource {
    JSONObject buildJson() throws JSONException;
}
