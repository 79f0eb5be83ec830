/*
 * Holds one supported language's numeric id, display name and code; toString returns the name, so
 * an ArrayAdapter shows it directly.
 */
package com.ralnevel.android.eventedge.languages;

/**
 * One language an event supports, e.g. {"id":1,"name":"English","code":"en"}.
 */
public class LanguageCode {

    public long id;
    public String name;
    public String code;

    public LanguageCode(long id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    @Override
    public String toString() {
        return name;
    }
}
