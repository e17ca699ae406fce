// Stand-in for Google Play Games' saved game metadata (com.google.android.gms.games.snapshot).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String name, description;
    private final long lastModified;

    public SnapshotMetadata(String name, String description, long lastModified) {
        this.name = name;
        this.description = description;
        this.lastModified = lastModified;
    }

    public String getUniqueName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** getLastModifiedTimestamp */
    public long i() {
        return lastModified;
    }
}
