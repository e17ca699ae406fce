// Stand-in for Google Drive's metadata change set (com.google.android.gms.drive).
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class MetadataChangeSet {
    final JSONObject changes;

    MetadataChangeSet(JSONObject changes) {
        this.changes = changes;
    }

    public static class Builder {
        private final JSONObject changes = new JSONObject();

        /** setDescription */
        public Builder a(String description) {
            return put("description", description);
        }

        /** setMimeType */
        public Builder b(String mimeType) {
            return put("mimeType", mimeType);
        }

        /** setTitle */
        public Builder c(String title) {
            return put("title", title);
        }

        /** setCustomProperty */
        public Builder a(CustomPropertyKey key, String value) {
            // No size or count limit is checked here, unlike Drive's builder, which rejects a
            // custom property over its byte limit.
            try {
                JSONObject props = changes.optJSONObject("properties");
                changes.put("properties", (props == null ? new JSONObject() : props).put(key.toString(), value));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        /** setLastViewedByMeDate */
        public Builder a(Date date) {
            return put("lastViewedByMe", date.getTime());
        }

        /** build */
        public MetadataChangeSet a() {
            return new MetadataChangeSet(changes);
        }

        private Builder put(String name, Object value) {
            try {
                changes.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
