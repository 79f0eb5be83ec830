/*
 * Reapplies the current event's language to the app resources through LanguagesDAO, dropping the
 * cached language code first so the event's own choice is read again.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;

import com.ralnevel.android.eventedge.languages.LanguagesDAO;

/**
 * App set-up steps run when the current event changes.
 */
public abstract class AppUtil {

    /**
     * Applies the current event's selected language, so the next screen is inflated in it. The
     * cached language code is dropped first because the language is chosen per event.
     */
    public static void setUpResource(Activity activity) {
        LanguagesDAO.resetCurrentLanguageCode();
        LanguagesDAO.updateResources(activity, null);
    }
}
