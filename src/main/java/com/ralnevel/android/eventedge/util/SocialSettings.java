package com.ralnevel.android.eventedge.util;

/**
 * An event's social sharing settings (ss_twitter, ss_linkedin, ss_facebook, twitter_post_term),
 * kept in event_settings like the other event settings.
 */
public class SocialSettings extends EventSettings {
}
