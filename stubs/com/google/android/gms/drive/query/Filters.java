// Stand-in for Google Drive's query filters (com.google.android.gms.drive.query).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.MetadataField;

public class Filters {
    private Filters() {
    }

    /** eq on a field */
    public static Filter a(final MetadataField<String> field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(metadata.a(field));
            }
        };
    }

    /** eq on a custom property */
    public static Filter a(final CustomPropertyKey key, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(metadata.getCustomProperties().get(key));
            }
        };
    }
}
