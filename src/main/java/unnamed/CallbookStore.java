/*
 * Stores recent and favorite numbers as comma-joined strings in one private SharedPreferences
 * file. Every mutator is synchronized on the class, so each load-modify-save runs without
 * interleaving. After each change it increments version, so other code can spot a change by
 * comparing counts. normalize strips commas, which keeps numbers from breaking the comma
 * serialization.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CallbookStore {
    private static final String PREF_NAME = "simcat_callbook";
    private static final String KEY_RECENTS = "recents";
    private static final String KEY_FAVORITES = "favorites";
    private static final int MAX_RECENTS = 30;
    public static final AtomicInteger version = new AtomicInteger(1);

    public static synchronized void addRecent(Context context, String number) {
        if (context == null || number == null) return;
        String normalized = normalize(number);
        if (normalized.isEmpty()) return;
        // Moves the number to the front, removing any earlier copy, and keeps at most 30 entries.
        // For example, 30 stored numbers plus a new one make 31, and the oldest is dropped.
        ArrayList list = loadList(context, KEY_RECENTS);
        list.remove(normalized);
        list.add(0, normalized);
        if (list.size() > MAX_RECENTS) list = new ArrayList(list.subList(0, MAX_RECENTS));
        saveList(context, KEY_RECENTS, list);
        version.incrementAndGet();
    }

    public static synchronized void toggleFavorite(Context context, String number) {
        if (context == null || number == null) return;
        String normalized = normalize(number);
        if (normalized.isEmpty()) return;
        ArrayList list = loadList(context, KEY_FAVORITES);
        // Removes the number if present; otherwise inserts it at the front, so the newest favorite
        // comes first.
        if (list.contains(normalized)) list.remove(normalized);
        else list.add(0, normalized);
        saveList(context, KEY_FAVORITES, list);
        version.incrementAndGet();
    }

    public static synchronized void clearRecents(Context context) {
        if (context == null) return;
        saveList(context, KEY_RECENTS, new ArrayList());
        version.incrementAndGet();
    }

    /**
     * raw must be non-null. For example, " 555,12 " becomes "55512". Blank input, "unknown" and
     * "null" in any case become empty, which the callers treat as nothing to store.
     */
    public static String normalize(String raw) {
        String normalized = raw.trim().replace(",", "");
        if (normalized.isEmpty() || "unknown".equalsIgnoreCase(normalized) || "null".equalsIgnoreCase(normalized)) return "";
        return normalized;
    }

    public static ArrayList loadList(Context context, String key) {
        ArrayList values = new ArrayList();
        if (context == null) return values;
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String serialized = preferences.getString(key, "");
        if (serialized == null || serialized.isEmpty()) return values;
        // Blank items and repeats are skipped, so a hand-edited or duplicated preference still
        // loads as a unique list.
        for (String item : serialized.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty() && !values.contains(trimmed)) values.add(trimmed);
        }
        return values;
    }

    /**
     * context must be non-null. apply writes asynchronously, but SharedPreferences updates its
     * in-memory copy at once, so the next loadList sees the change.
     */
    public static void saveList(Context context, String key, ArrayList values) {
        StringBuilder serialized = new StringBuilder();
        for (int index = 0; index < values.size(); index++) {
            if (index > 0) serialized.append(',');
            serialized.append((String) values.get(index));
        }
        context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(key, serialized.toString())
                .apply();
    }
}
