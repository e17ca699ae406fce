// Stand-in for Google Drive's searchable fields (com.google.android.gms.drive.query).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataField;

public class SearchableField {
    /** TITLE */
    public static final MetadataField<String> a = new MetadataField<>("title");

    private SearchableField() {
    }
}
