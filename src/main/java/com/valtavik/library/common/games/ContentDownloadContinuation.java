/*
 * Handles the DriveContents opened read-only by readFile. It passes them to the data source and
 * keeps a status: 0 on success, -14 on a rejected rank. The contents then go back to
 * driveResourceClient, and ContentWriteResultContinuation turns the kept status into the read's
 * final outcome.
 */
package com.valtavik.library.common.games;

import android.util.Log;

import com.valtavik.library.common.Prioritized;
import com.valtavik.library.common.Rankable;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

final class ContentDownloadContinuation implements Continuation<DriveContents, Task<Void>> {
    final GDriveAdapter adapter;

    ContentDownloadContinuation(GDriveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Task<Void> then(Task<DriveContents> task) throws IOException {
        DriveContents driveContents = task.getResult();
        int status;
        Log.d("GDriveAdapt", ">>> Content downloaded");
        // The runtime type of dataSource picks the reader, and Prioritized is checked first. A
        // source that is neither type gets -13, which handleError shows as the no-method message.
        if (adapter.dataSource instanceof Prioritized)
            status = GDriveAdapter.readTextContent(driveContents, (Prioritized)adapter.dataSource);
        else if (adapter.dataSource instanceof Rankable)
            status = GDriveAdapter.readStreamContent(driveContents, (Rankable) adapter.dataSource);
        else status = -13;
        // This call runs whatever the status is; only the next step fails the chain for a non-zero
        // status.
        return adapter.driveResourceClient.a(driveContents).continueWithTask(
                new ContentWriteResultContinuation(this, status));
    }
}
