/*
 * Last step of the clean chain. For each entry of the MetadataBuffer it logs the entry and asks
 * the adapter to delete it. It joins the delete tasks with Tasks.whenAll, so the chain succeeds
 * only when all of them succeed. An empty buffer fails the chain with a plain Exception, whose
 * message CleanCompleteListener then puts in its error toast.
 */
package com.valtavik.library.common.games;

import android.util.Log;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

final class DeleteFilesContinuation implements Continuation<MetadataBuffer, Task<Void>> {
    final CleanQueryContinuation owner;

    DeleteFilesContinuation(CleanQueryContinuation owner) {
        this.owner = owner;
    }

    @Override
    public final Task<Void> then(Task<MetadataBuffer> task) {
        return deleteAllFiles(task);
    }

    private Task<Void> deleteAllFiles(Task<MetadataBuffer> task) {
        MetadataBuffer metadataBuffer = task.getResult();
        try {
            if (metadataBuffer.a() > 0) {
                int i, count = metadataBuffer.a();
                List<Task<Void>> deleteList = new ArrayList<>();
                for (i=0; i<count; i++) {
                    Metadata metadata = metadataBuffer.b(i);
                    Log.d("GDriveAdapt", ">>> File " + metadata.c()
                            + " exists on drive (Size : " + metadata.b() + ")");
                    // deleteFile returns a failed task rather than throwing when the activity or
                    // client is gone, so one such entry fails the whole whenAll.
                    deleteList.add(owner.adapter.deleteFile(metadata));
                }
                return Tasks.whenAll(deleteList);
            } else
                return Tasks.forException(new Exception(">>> No files to delete"));
        } finally {
            // w_() runs in finally after all delete tasks have been started, on both branches, and
            // also when an entry call throws.
            metadataBuffer.w_();
        }
    }
}
