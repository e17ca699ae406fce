// Stand-in for Google Play Games' saved games (com.google.android.gms.games): snapshots are files in the app's files.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotsClient {
    private final File dir;
    private final SharedPreferences prefs;

    SnapshotsClient(Context context, String playerId, SharedPreferences prefs) {
        dir = new File(context.getFilesDir(), "gms_snapshots/" + playerId);
        this.prefs = prefs;
    }

    /** open (created when missing); one device, so never a conflict. */
    public Task<DataOrConflict<Snapshot>> a(String name) {
        File file = new File(dir, name);
        try {
            byte[] data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            SnapshotMetadata metadata = new SnapshotMetadata(name, prefs.getString("snap_desc_" + name, null), file.lastModified());
            return Tasks.forResult(new DataOrConflict<Snapshot>(new Snapshot(metadata, new SnapshotContents(data)), null));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.a().getUniqueName();
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            Files.write(file.toPath(), snapshot.b().d());
            if (change.getDescription() != null) {
                prefs.edit().putString("snap_desc_" + name, change.getDescription()).commit();
            }
            return Tasks.forResult(new SnapshotMetadata(name, prefs.getString("snap_desc_" + name, null), file.lastModified()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Nothing is undone here: contents reach the file only in commitAndClose, so dropping the
     * snapshot already discards its edits.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /** Keeps the chosen snapshot and opens it again. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        Task<SnapshotMetadata> commit = commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
        // The tasks made here are already complete when returned, so success can be checked at
        // once; Play Games tasks may still be running at this point.
        return commit.isSuccessful() ? a(snapshot.a().getUniqueName())
                : Tasks.<DataOrConflict<Snapshot>>forException(commit.getException());
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        /** isConflict */
        public boolean a() {
            return conflict != null;
        }

        /** getData */
        public T b() {
            return data;
        }

        /** getConflict */
        public SnapshotConflict c() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot, conflicting;
        private final String conflictId;

        SnapshotConflict(Snapshot snapshot, Snapshot conflicting, String conflictId) {
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        /** getSnapshot */
        public Snapshot a() {
            return snapshot;
        }

        /** getConflictingSnapshot */
        public Snapshot b() {
            return conflicting;
        }

        /** getConflictId */
        public String c() {
            return conflictId;
        }
    }
}
