/*
 * Turns an event's supported-language string into LanguageCode objects and applies the selected
 * language's locale to resources. getSelectedLanguage reads the language id stored for the current
 * event. getCurrentLanguageCode matches that id against the parsed list and caches the code in a
 * static field until resetCurrentLanguageCode runs, so after the selection or the event changes
 * the reset must come before the next lookup. updateResources applies that code, or the system
 * locale when it is empty.
 */
package com.ralnevel.android.eventedge.languages;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Languages of the current event and the locale applied to the app's resources.
 */
public abstract class LanguagesDAO {

    /**
     * Code of the current event's selected language, read once until reset. "" means the device
     * language.
     */
    private static String currentLanguageCode;

    /**
     * The next getCurrentLanguageCode call reads the event and its preference again.
     */
    public static void resetCurrentLanguageCode() {
        currentLanguageCode = null;
    }

    /**
     * The language id chosen for the current event, 1 when none is chosen or no event is open.
     */
    public static int getSelectedLanguage() {
        String eventId = EventEdgeApplication.EVENT_ID;
        if (TextUtils.isEmpty(eventId)) {
            return 1;
        }
        // The preference is stored per event id, so each event keeps its own choice.
        return EventPreferenceUtil.getInt("language_id", eventId, 1);
    }

    /**
     * Parses event_master.supported_langs. EventDAO stores the JSON array without its brackets,
     * e.g. {"id":1,"name":"English","code":"en"},{"id":2,"name":"Français","code":"fr"}, so both
     * forms are read. A bare number is taken as an id, a plain string as a code with its position as
     * id.
     */
    public static List<LanguageCode> getLanguages(String supportedLangs) {
        List<LanguageCode> languages = new ArrayList<>();
        if (TextUtils.isEmpty(supportedLangs)) {
            return languages;
        }
        try {
            String text = supportedLangs.trim();
            // For example, {"id":1,"name":"English","code":"en"} becomes
            // [{"id":1,"name":"English","code":"en"}], while text that already starts with a
            // bracket is parsed as it is.
            if (!text.startsWith("[")) {
                text = "[" + text + "]";
            }
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject lang = array.optJSONObject(i);
                if (lang != null) {
                    languages.add(new LanguageCode(lang.optLong("id"), lang.optString("name"), lang.optString("code")));
                } else if (array.opt(i) instanceof Number) {
                    // a bare language id, e.g. [1]
                    long id = array.optLong(i);
                    languages.add(new LanguageCode(id, String.valueOf(id), ""));
                } else {
                    // For example, ["en","fr"] gives ids 1 and 2, each with name and code "en" or
                    // "fr".
                    String code = array.optString(i);
                    languages.add(new LanguageCode(i + 1, code, code));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return languages;
    }

    /**
     * Code of the selected language of the current event, or "" when it has none.
     */
    public static String getCurrentLanguageCode() {
        if (currentLanguageCode == null) {
            String code = "";
            String eventId = EventEdgeApplication.EVENT_ID;
            if (!TextUtils.isEmpty(eventId)) {
                int selected = getSelectedLanguage();
                for (LanguageCode language : getLanguages(EventDAO.getSupportedLanguage(eventId))) {
                    // When no language matches, code stays "", which means the device language.
                    if (language.id == selected) {
                        code = language.code;
                        break;
                    }
                }
            }
            // An empty result is cached too, so an event without a match is not searched again
            // until the reset.
            currentLanguageCode = code == null ? "" : code;
        }
        return currentLanguageCode;
    }

    /**
     * Applies a language's locale to the context's resources. With a null code the current
     * event's selected language is used; without one the device language is restored.
     */
    public static void updateResources(Context context, String languageCode) {
        try {
            if (languageCode == null) {
                languageCode = getCurrentLanguageCode();
            }
            Locale locale;
            if (TextUtils.isEmpty(languageCode)) {
                // The system Resources keep the device configuration, unaffected by the app's
                // override, so this brings back the device locale.
                locale = Resources.getSystem().getConfiguration().locale;
            } else {
                locale = new Locale(languageCode);
            }
            Resources resources = context.getResources();
            // A copy of the configuration is changed and written back, so only the locale changes
            // and the other settings are kept.
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
