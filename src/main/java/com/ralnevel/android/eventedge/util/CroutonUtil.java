/*
 * Decides on the calling thread whether a post earns bonus points, then claims them from the
 * server in an AsyncTask and reports the result. consumeBonusPoints reads three event settings for
 * EventEdgeApplication.EVENT_ID, resolves the match mode with getRuleMatch, tests the text with
 * matches, and only then starts ConsumeBonusPointsTask. The task sends the request in
 * doInBackground and shows a message in onPostExecute only for code 200. The settings come from
 * the database, so those reads run on whatever thread calls consumeBonusPoints.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import java.util.Locale;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONObject;

/**
 * Bonus points: when a post matches the event's bonus rule, the points are claimed on the server
 * and the user is told how many were earned.
 */
public abstract class CroutonUtil {

    /** Bonus points module id sent with the claim. */
    private static final int FEATURE_BONUS_POINTS = 14;

    /**
     * How the posted text is compared with the rule text (case is ignored).
     */
    public enum RuleMatch {
        Contains, StartsWith, Exact
    }

    /**
     * Claims the points for the text when bonus points are on for the current event (setting
     * bonus_points, see isOn) and the text matches the rule text (setting bonus_rule_text;
     * empty = every text). The setting bonus_rule_match, when it names a RuleMatch, overrides
     * ruleMatch. The claim runs off the main thread; on success the points earned are shown.
     *
     * @param closing true when the activity finishes right after this call (as after a post):
     *                its window goes away, so the message is shown as a toast instead of a
     *                crouton on the activity.
     */
    public static void consumeBonusPoints(Activity activity, int points, String text, RuleMatch ruleMatch, boolean closing) {
        String eventId = EventEdgeApplication.EVENT_ID;
        // A points value of 0 or less never starts a claim, and no setting is read for it.
        if (points <= 0 || !isOn(EventSettings.getString("bonus_points", eventId))) {
            return;
        }
        String ruleText = EventSettings.getString("bonus_rule_text", eventId);
        // Example: the setting "startswith" gives StartsWith even when Exact was passed in.
        // Unknown or empty text keeps ruleMatch.
        RuleMatch match = getRuleMatch(EventSettings.getString("bonus_rule_match", eventId), ruleMatch);
        if (!matches(text, ruleText, match)) {
            return;
        }
        // AsyncTask.execute has to be called from the main thread, so consumeBonusPoints must be
        // called from there too.
        new ConsumeBonusPointsTask(activity, points, text, closing).execute();
    }

    /**
     * The bonus_points setting is on when it is "true" or a number above 0 (e.g. "1" or "5").
     */
    private static boolean isOn(String setting) {
        // Examples: " 5 " trims to 5 and is on. "0", "-1", "yes" and null are off.
        String value = setting == null ? "" : setting.trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        try {
            return Integer.parseInt(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static RuleMatch getRuleMatch(String setting, RuleMatch defaultMatch) {
        if (!TextUtils.isEmpty(setting)) {
            for (RuleMatch match : RuleMatch.values()) {
                if (match.name().equalsIgnoreCase(setting.trim())) {
                    return match;
                }
            }
        }
        // A null ruleMatch falls back to Contains, so the switch in matches never receives null.
        return defaultMatch == null ? RuleMatch.Contains : defaultMatch;
    }

    private static boolean matches(String text, String ruleText, RuleMatch match) {
        // An empty or missing rule matches every text, even a null one.
        if (TextUtils.isEmpty(ruleText)) {
            return true;
        }
        if (text == null) {
            return false;
        }
        // Both sides are trimmed and lowercased with the device locale. Example: "  Hello World"
        // passes StartsWith with the rule "hello", but Exact needs "hello world".
        String value = text.trim().toLowerCase(Locale.getDefault());
        String rule = ruleText.trim().toLowerCase(Locale.getDefault());
        switch (match) {
            case StartsWith:
                return value.startsWith(rule);
            case Exact:
                return value.equals(rule);
            case Contains:
            default:
                return value.contains(rule);
        }
    }

    private static class ConsumeBonusPointsTask extends AsyncTask<Void, Void, JSONObject> {
        private final Activity activity;
        private final Context appContext;
        private final int points;
        private final String text;
        private final boolean closing;

        ConsumeBonusPointsTask(Activity activity, int points, String text, boolean closing) {
            this.activity = activity;
            // The application context builds the message and shows the toast, because it outlives
            // an activity that finishes while the request runs.
            this.appContext = activity.getApplicationContext();
            this.points = points;
            this.text = text;
            this.closing = closing;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject request = AccountsAPI.getEERequestJSONObject();
                request.put("points", points);
                request.put("text", text);
                request.put("feature_id", FEATURE_BONUS_POINTS);
                return AccountsAPI.getResponseFromWebservice("consumeBonusPoints", request);
            } catch (Exception e) {
                e.printStackTrace();
                // Null stands for failure, and onPostExecute then shows nothing.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // A missing code reads as 0 through optInt, so it is ignored like any non-200 reply.
            if (response == null || response.optInt("code") != 200) {
                return;
            }
            String message;
            // Example: with points 10 and a reply holding "points": 150, the message shows both
            // numbers; without that key only the 10 earned is shown.
            if (response.has("points")) {
                message = appContext.getString(R.string.util_bonus_points_earned_total, points, response.optInt("points"));
            } else {
                message = appContext.getString(R.string.util_bonus_points_earned, points);
            }
            // A crouton attaches to the activity's window, which is going away, so a toast on the
            // application context is used instead.
            if (closing || activity.isFinishing()) {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            } else {
                Crouton.makeText(activity, message, Style.INFO).show();
            }
        }
    }
}
