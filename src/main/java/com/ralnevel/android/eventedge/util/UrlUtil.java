/*
 * Reads both server base addresses once, when the class loads, and appends a trailing slash when
 * the property lacks one, so callers can append paths directly.
 */
package com.ralnevel.android.eventedge.util;

/**
 * Server addresses. They are settings: the defaults come from the system properties
 * "ee.base.url" and "yelp.url", and both always end with "/".
 */
public final class UrlUtil {

    public static String EE_BASE_URL = withSlash(System.getProperty("ee.base.url", "http://127.0.0.1:8080/"));

    public static String YELP_URL = withSlash(System.getProperty("yelp.url", "http://127.0.0.1:8081/"));

    private UrlUtil() {
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
