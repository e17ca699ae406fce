/*
 * Chooses what to read from the MetadataBuffer that FileSearchContinuation produced. It logs every
 * entry, then starts adapter.readFile on the first entry's DriveFile, and that task becomes the
 * read chain's result. An empty buffer fails the chain with GdriveException(-12), which
 * ReadCompleteListener passes to handleError as the no-drive-file message.
 */
package com.valtavik.library.common.games;

import android.util.Log;

import com.valtavik.library.common.gdrive.GdriveException;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

final class FileReadResultContinuation implements Continuation<MetadataBuffer, Task<Void>> {
    final FileSearchContinuation owner;
    FileReadResultContinuation(FileSearchContinuation owner) {
        this.owner = owner;
    }

    @Override
    public final Task<Void> then(Task<MetadataBuffer> task) {
        return processFileList(task);
    }

    private Task<Void> processFileList(Task<MetadataBuffer> task) {
        MetadataBuffer metadataBuffer = task.getResult();
        try {
            for (int i=0; i<metadataBuffer.a(); i++) {
                Metadata metadata = metadataBuffer.b(i);
                Log.d("GDriveAdapt", ">>> File " + metadata.c()
                        + " (" + metadata.d() + ") exists on drive (Size : " + metadata.b() + ")");
            }
            if (metadataBuffer.a() > 0) {
                // Only index 0 is read. When several entries match fileName, the others are logged
                // above but ignored.
                Metadata metadata = metadataBuffer.b(0);
                Log.d("GDriveAdapt", ">>> File " + metadata.c()
                        + " exists on drive (Size : " + metadata.b() + ")");
                DriveFile file = metadata.a().a();
                return owner.adapter.readFile(file);
            } else {
                Log.d("GDriveAdapt", ">>> File " + owner.adapter.fileName + " does not exist on drive");
                return Tasks.forException(new GdriveException(-12));
            }
        } finally {
            // w_() runs in finally after readFile has taken what it needs from the entry, and on
            // the empty branch too.
            metadataBuffer.w_();
        }
    }
}
