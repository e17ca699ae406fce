/*
 * Same search as the read path, but the MetadataBuffer task goes to FileWriteResultContinuation
 * together with the folder itself. The folder is kept because that step creates fileName in it
 * when nothing matches. On the write path getAppFolder runs with create set to true, so this
 * folder may have just been made.
 */
package com.valtavik.library.common.games;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class FileSearchForWriteContinuation implements Continuation<DriveFolder, Task<Void>> {
    final GDriveAdapter adapter;

    FileSearchForWriteContinuation(GDriveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Task<Void> then(Task<DriveFolder> task) {
        Query query = new Query.Builder().a(Filters.a(SearchableField.a, adapter.fileName)).a();
        DriveFolder folder = task.getResult();
        return adapter.driveResourceClient
                .a(folder, query).continueWithTask(new FileWriteResultContinuation(this, folder));
    }
}
