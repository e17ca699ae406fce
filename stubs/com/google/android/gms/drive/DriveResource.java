// Stand-in for Google Drive's resource (com.google.android.gms.drive): a file or folder.
package com.google.android.gms.drive;

public interface DriveResource {
    /** getDriveId */
    DriveId a();
}
