package unnamed;

import java.io.IOException;

import org.json.JSONException;

/**
 * A unit of blocking work that may throw IOException or JSONException. CpeView.runAction hands it
 * to the worker thread.
 */
public interface IoAction {
    void execute() throws IOException, JSONException;
}
