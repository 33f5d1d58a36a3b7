/*
 * Turns a content package's profile JSON into a mutable profile. fromJson matches the "type"
 * string against each ContentType's display name and copies the version name, version code and
 * description. It returns null when no type matched or the version name is empty.
 */
package com.caltania.cmod.contents;

import org.json.JSONObject;

/** An installed content package, as its profile.json describes it. */
public class ContentProfile {
    public enum ContentType {
        CONTENT_TYPE_FREEDRENO("Freedreno"),
        CONTENT_TYPE_WINE("Wine"),
        CONTENT_TYPE_PROTON("Proton");

        private final String name;

        ContentType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public ContentType type;
    public String verName;
    public int verCode;
    public String desc;

    /** Null when the JSON names no known type or no version. */
    public static ContentProfile fromJson(JSONObject json) {
        ContentProfile profile = new ContentProfile();
        for (ContentType type : ContentType.values()) {
            // The match is exact and case-sensitive, so "wine" matches no type and the profile is
            // rejected.
            if (type.toString().equals(json.optString("type"))) profile.type = type;
        }
        profile.verName = json.optString("versionName");
        // A missing or unreadable versionCode reads as 0, which is still accepted.
        profile.verCode = json.optInt("versionCode");
        profile.desc = json.optString("description");
        return profile.type == null || profile.verName.isEmpty() ? null : profile;
    }
}
