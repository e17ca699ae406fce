/*
 * Used by getAppFolder when the useAppFolder preference is false. It takes the folder from
 * driveResourceClient.a() and builds a Query from two filters: SearchableField.a equal to a fixed
 * name, and the custom property key equal to "true". The resulting MetadataBuffer task goes to
 * FolderResultContinuation together with that parent folder and this object, whose createIfMissing
 * and activity it reads.
 */
package com.valtavik.library.common.games;

import android.app.Activity;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class FolderQueryContinuation implements Continuation<DriveFolder, Task<DriveFolder>> {
    final Activity activity;
    final GDriveAdapter adapter;
    /**
     * Set from getAppFolder's create argument, which onActivityResult passes as true for writes
     * and false for reads and cleans.
     */
    final boolean createIfMissing;
    FolderQueryContinuation(GDriveAdapter adapter, boolean createIfMissing, Activity activity) {
        this.adapter = adapter;
        this.createIfMissing = createIfMissing;
        this.activity = activity;
    }

    @Override
    public final Task<DriveFolder> then(Task<DriveFolder> task) {
        final CustomPropertyKey key = new CustomPropertyKey("playnywhere", 1);
        Query playnywhereQuery = new Query.Builder()
                .a(Filters.a(SearchableField.a, "com.playnywhere"))
                .a(Filters.a(key, "true"))
                .a();
        DriveFolder rootFolder = task.getResult();
        return adapter.driveResourceClient
                .a(rootFolder, playnywhereQuery)
                .continueWithTask(new FolderResultContinuation(this, rootFolder));
    }

}
