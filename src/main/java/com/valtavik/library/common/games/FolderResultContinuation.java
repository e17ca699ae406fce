/*
 * Resolves the library's folder from the search that FolderQueryContinuation ran. If the first
 * entry has the folder MIME type, its folder is returned. Otherwise the chain either fails with
 * GdriveException(-12), when createIfMissing is false, or creates a new folder under the parent
 * kept here. Reads and cleans therefore fail on a missing folder, while writes create it;
 * ReadCompleteListener shows the -12 as the no-drive-file message.
 */
package com.valtavik.library.common.games;

import android.util.Log;

import com.valtavik.library.common.ActionUtils;
import com.valtavik.library.common.gdrive.GdriveException;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.internal.drive.zzhp;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Date;

final class FolderResultContinuation implements Continuation<MetadataBuffer, Task<DriveFolder>> {
    final DriveFolder folder;
    final FolderQueryContinuation owner;
    FolderResultContinuation(FolderQueryContinuation owner, DriveFolder folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public final Task<DriveFolder> then(Task<MetadataBuffer> task) {
        return buildFolderResult(task);
    }

    private Task<DriveFolder> buildFolderResult(Task<MetadataBuffer> task) {
        MetadataBuffer metadataBuffer = task.getResult();
        try {
            if (metadataBuffer.a() > 0) {
                Metadata metadata = metadataBuffer.b(0);
                // Only the first entry is checked. If it is not a folder, the method goes on as if
                // nothing had been found, even when a later entry is a folder.
                if (DriveFolder.MIME_TYPE.equals(metadata.a(zzhp.x))) {
                    Log.d("GDriveAdapt", ">>> Folder "
                            + metadata.d() + " founds on drive");
                    return Tasks.forResult(metadata.a().b());
                }
            }
            if (!owner.createIfMissing) {
                Log.d("GDriveAdapt", ">>> Folder com.playnywhere does not exist on drive");
                return Tasks.forException(new GdriveException(-12));
            }
            Log.d("GDriveAdapt", ">>> Create new Folder com.playnywhere");
            final CustomPropertyKey key = new CustomPropertyKey("playnywhere", 1);
            // The change set carries the same fixed name and the same key with "true" that
            // FolderQueryContinuation filters on, plus the current date and a text built with
            // ActionUtils.getAppName.
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .a("Should not delete. Used to save app "
                            + ActionUtils.getAppName(owner.activity) + " data")
                    .c("com.playnywhere")
                    .a(key, "true")
                    .a(new Date())
                    .a();
            return owner.adapter.driveResourceClient.b(folder, changeSet);
        } finally {
            // w_() runs in finally after the returned task has been built, on each branch.
            metadataBuffer.w_();
        }
    }
}
