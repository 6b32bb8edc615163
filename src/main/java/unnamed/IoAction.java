package unnamed;

import java.io.IOException;

import org.json.JSONException;

/**
 * A unit of blocking work that may throw IOException or JSONException. GatewayScreen.refreshReaders hands it
 * to the screen's executor thread.
 */
public interface IoAction {
    void execute() throws IOException, JSONException;
}
