/*
 * Chooses between updating and creating the target file. If the search buffer holds at least one
 * entry, the first entry's DriveFile goes to adapter.updateFile. Otherwise adapter.createFile
 * makes fileName in the folder kept from FileSearchForWriteContinuation, and then writes the
 * content through updateFile as well. Either returned task becomes the write chain's result.
 */
package com.valtavik.library.common.games;

import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class FileWriteResultContinuation implements Continuation<MetadataBuffer, Task<Void>> {
    final DriveFolder folder;
    final FileSearchForWriteContinuation owner;

    FileWriteResultContinuation(FileSearchForWriteContinuation owner, DriveFolder folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public final Task<Void> then(Task<MetadataBuffer> task) {
        return processFileResult(task);
    }

    private Task<Void> processFileResult(Task<MetadataBuffer> task) {
        MetadataBuffer metadataBuffer = task.getResult();
        try {
            if (metadataBuffer.a() > 0) {
                Metadata metadata = task.getResult().b(0);
                DriveFile file = metadata.a().a();
                return owner.adapter.updateFile(file);
            } else {
                return owner.adapter.createFile(folder, owner.adapter.fileName);
            }
        } finally {
            // w_() runs in finally once updateFile or createFile has returned its task.
            metadataBuffer.w_();
        }
    }
}
