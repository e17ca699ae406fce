/*
 * First read step once the folder is known. It builds a Query from a filter on SearchableField.a
 * and adapter.fileName, passes the folder and query to driveResourceClient, and continues with
 * FileReadResultContinuation. If the folder task failed, getResult throws, and that failure
 * carries through the chain to ReadCompleteListener.
 */
package com.valtavik.library.common.games;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class FileSearchContinuation implements Continuation<DriveFolder, Task<Void>> {
    final GDriveAdapter adapter;

    FileSearchContinuation(GDriveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Task<Void> then(Task<DriveFolder> task) {
        Query query = new Query.Builder().a(Filters.a(SearchableField.a, adapter.fileName)).a();
        DriveFolder folder = task.getResult();
        return adapter.driveResourceClient
                .a(folder, query).continueWithTask(new FileReadResultContinuation(this));
    }
}
