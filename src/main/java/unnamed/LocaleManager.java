/*
 * Provides UI strings from per-language JSON files under assets/locales and picks the language
 * from a saved preference or the system locale. Parsed files are cached in a static map shared by
 * every instance, and loading is synchronized. A lookup tries the chosen language first, then
 * English, then returns the key itself. The constructor loads English first, so the fallback table
 * exists even when the chosen language's file is missing.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class LocaleManager {
    
    public static final String[] SUPPORTED_LOCALES = {
        "zh-Hant", "en", "ja", "de", "fr", "es", "it", "pt", "ru", "id", "zh-Hans", "tr", "vi", "ar"
    };
    
    /**
     * Maps a locale code to its parsed JSONObject. It is read and written only inside the
     * synchronized loadLocaleJson, because HashMap itself is not thread-safe.
     */
    public static final HashMap LOCALE_CACHE = new HashMap();
    
    public final String localeCode;
    public final JSONObject fallbackStrings;
    public final JSONObject strings;
    
    public LocaleManager(Context context) {
        fallbackStrings = loadLocaleJson(context, "en");
        localeCode = resolveLocale(context);
        // When the language is English, the fallback object is reused instead of being fetched a
        // second time.
        strings = "en".equals(localeCode) ? fallbackStrings : loadLocaleJson(context, localeCode);
    }
    
    /**
     * Returns "system", an exact supported code, or "" for anything else, including an unset
     * preference or a stored code that is no longer in the list.
     */
    public static String getSavedLocale(Context context) {
        if (context == null) return "";
        String saved = context.getSharedPreferences("simcat_ui", 0).getString("locale", "");
        if ("system".equals(saved)) return "system";
        return isSupportedLocale(saved) ? saved : "";
    }
    
    public static void saveLocale(Context context, String locale) {
        if (context == null) return;
        // Stores only a value that normalizes to a supported code or "system"; unrecognised input
        // leaves the old preference in place.
        String normalized = normalizeLocale(locale);
        if (normalized.isEmpty()) return;
        context.getSharedPreferences("simcat_ui", 0).edit().putString("locale", normalized).apply();
    }
    
    /**
     * Maps loose input to a supported code. For example, "zh_TW" becomes "zh-TW", matches no entry
     * exactly, and starts with "zh" and contains "tw", so it yields "zh-Hant". "pt-BR" misses the
     * exact match, is cut at the dash to "pt", and returns "pt". Any other Chinese variant, such
     * as "zh-CN" or a bare "zh", falls to "zh-Hans".
     */
    public static String normalizeLocale(String locale) {
        if (locale == null) return "";
        String normalized = locale.trim().replace('_', '-');
        if (normalized.isEmpty()) return "";
        if ("system".equalsIgnoreCase(normalized)) return "system";
        
        for (String candidate : SUPPORTED_LOCALES) {
            if (candidate.equalsIgnoreCase(normalized)) return candidate;
        }
        
        String lower = normalized.toLowerCase(Locale.US);
        if (lower.startsWith("zh")) {
            return lower.contains("hant") || lower.contains("tw") || lower.contains("hk") || lower.contains("mo") ? "zh-Hant" : "zh-Hans";
        }
        
        int dash = lower.indexOf('-');
        if (dash > 0) lower = lower.substring(0, dash);
        // Java reports Indonesian under the legacy code "in", while the locale files use "id".
        if ("in".equals(lower)) lower = "id";
        
        for (String candidate : SUPPORTED_LOCALES) {
            if (candidate.equalsIgnoreCase(lower)) return candidate;
        }
        return "";
    }
    
    /**
     * Falls back to "zh-Hant" whenever nothing usable is saved or the system language is
     * unsupported. For the system setting, zh_CN returns "zh-Hans" because of its country, and
     * zh_HK returns "zh-Hant".
     */
    public static String resolveLocale(Context context) {
        String saved = getSavedLocale(context);
        if ("system".equals(saved)) {
            Locale sysLocale = Locale.getDefault();
            if (sysLocale == null) return "zh-Hant";
            
            String lang = sysLocale.getLanguage();
            if ("in".equals(lang)) lang = "id";
            if ("zh".equals(lang)) {
                return "Hans".equals(sysLocale.getScript()) || "CN".equals(sysLocale.getCountry()) || "SG".equals(sysLocale.getCountry()) 
                    ? "zh-Hans" : "zh-Hant";
            }
            return isSupportedLocale(lang) ? lang : "zh-Hant";
        }
        return !saved.isEmpty() && isSupportedLocale(saved) ? saved : "zh-Hant";
    }
    
    public static String getLocaleName(Context context, String code) {
        if (code == null || code.isEmpty()) return "";
        // Each language file names itself under "__name"; the code itself is returned when that
        // entry is absent. The call also loads and caches the file.
        return loadLocaleJson(context, code).optString("__name", code);
    }
    
    public static boolean isSupportedLocale(String locale) {
        if (locale == null || locale.isEmpty()) return false;
        for (String candidate : SUPPORTED_LOCALES) {
            if (candidate.equals(locale)) return true;
        }
        return false;
    }
    
    /**
     * An empty string in the current language counts as missing. For example, a key mapped to ""
     * in "ja" falls through to the English value, or to the key text when English lacks it too.
     */
    public final String getString2(String key) {
        if (strings.has(key)) {
            String value = strings.optString(key, "");
            if (!value.isEmpty()) return value;
        }
        return fallbackStrings.optString(key, key);
    }
    
    /**
     * Fills "{0}", "{1}", … first, then runs String.format if "%d" or "%s" remains. For example,
     * "Found {0} cards" with (3) gives "Found 3 cards". A format failure is swallowed and the
     * brace-substituted text is returned. Locale.US keeps the digits ASCII whatever the UI
     * language.
     */
    public final String getFormattedString(String key, Object... args) {
        String template = getString2(key);
        if (args.length == 0) return template;
        
        for (int i = 0; i < args.length; i++) {
            String placeholder = "{" + i + "}";
            if (template.contains(placeholder)) {
                template = template.replace(placeholder, String.valueOf(args[i]));
            }
        }
        
        if (template.contains("%d") || template.contains("%s")) {
            try {
                return String.format(Locale.US, template, args);
            } catch (Exception ignored) {}
        }
        return template;
    }
    
    public static synchronized JSONObject loadLocaleJson(Context context, String locale) {
        // An empty object from a null context is not cached, so a later call with a real context
        // still loads the file.
        if (context == null) return new JSONObject();
        
        JSONObject cached = (JSONObject) LOCALE_CACHE.get(locale);
        if (cached != null) return cached;
        
        try {
            InputStream inputStream = context.getAssets().open("locales/" + locale + ".json");
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                
                JSONObject json = new JSONObject(baos.toString(StandardCharsets.UTF_8.name()));
                LOCALE_CACHE.put(locale, json);
                return json;
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
