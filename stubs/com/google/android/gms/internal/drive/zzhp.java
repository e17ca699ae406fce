// Stand-in for Google Drive's internal metadata fields (com.google.android.gms.internal.drive.zzhp): x is the mime type.
package com.google.android.gms.internal.drive;

import com.google.android.gms.drive.metadata.MetadataField;

public final class zzhp {
    /** MIME_TYPE */
    public static final MetadataField<String> x = new MetadataField<>("mimeType");

    private zzhp() {
    }
}
