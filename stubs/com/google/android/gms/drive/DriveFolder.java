// Stand-in for Google Drive's folder (com.google.android.gms.drive).
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
    String MIME_TYPE = "application/vnd.google-apps.folder";
}
