// Stand-in for Google Play Games' saved game (com.google.android.gms.games.snapshot).
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents) {
        this.metadata = metadata;
        this.contents = contents;
    }

    /** getMetadata */
    public SnapshotMetadata a() {
        return metadata;
    }

    /** getSnapshotContents */
    public SnapshotContents b() {
        return contents;
    }
}
