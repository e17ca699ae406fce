// Stand-in for Google Drive's metadata (com.google.android.gms.drive): title, mime type, custom properties of a file or folder.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.MetadataField;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Metadata {
    private final DriveId driveId;
    private final JSONObject json;
    private final long size;

    Metadata(DriveId driveId, JSONObject json, long size) {
        this.driveId = driveId;
        this.json = json;
        this.size = size;
    }

    /** getDriveId */
    public DriveId a() {
        return driveId;
    }

    /** getFileSize */
    public long b() {
        return size;
    }

    /** getTitle */
    public String c() {
        return json.optString("title", null);
    }

    /** getOriginalFilename: the title the file was created with */
    public String d() {
        return json.optString("originalFilename", null);
    }

    /** the value of a metadata field, e.g. the mime type */
    @SuppressWarnings("unchecked")
    public <T> T a(MetadataField<T> field) {
        return (T) json.opt(field.getName());
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        Map<CustomPropertyKey, String> map = new HashMap<>();
        JSONObject props = json.has("properties") ? json.optJSONObject("properties") : new JSONObject();
        for (Iterator<String> it = props.keys(); it.hasNext(); ) {
            String name = it.next();
            int slash = name.lastIndexOf('/');
            map.put(new CustomPropertyKey(name.substring(0, slash), Integer.parseInt(name.substring(slash + 1))), props.optString(name));
        }
        return map;
    }
}
