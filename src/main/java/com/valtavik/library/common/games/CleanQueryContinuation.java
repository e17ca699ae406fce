/*
 * Second step of the clean chain, run on the folder that getAppFolder resolved with create set to
 * false. It builds a Query from a filter on the custom property key and the value "true", the same
 * pair createFile puts on new files. It passes the folder and the query to driveResourceClient,
 * and hands the resulting MetadataBuffer task to DeleteFilesContinuation.
 */
package com.valtavik.library.common.games;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class CleanQueryContinuation implements Continuation<DriveFolder, Task<Void>> {
    final GDriveAdapter adapter;
    CleanQueryContinuation(GDriveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Task<Void> then(Task<DriveFolder> task) {
        final CustomPropertyKey key = new CustomPropertyKey("playnywhere", 1);
        Query query = new Query.Builder().a(Filters.a(key, "true")).a();
        DriveFolder rootFolder = task.getResult();
        return adapter.driveResourceClient
                .a(rootFolder, query).continueWithTask(new DeleteFilesContinuation(this));
    }
}
