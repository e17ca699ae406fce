// Stand-in for Google Drive's metadata field (com.google.android.gms.drive.metadata): names one metadata value.
package com.google.android.gms.drive.metadata;

public class MetadataField<T> {
    private final String name;

    public MetadataField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
