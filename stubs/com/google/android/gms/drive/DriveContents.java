// Stand-in for Google Drive's file contents (com.google.android.gms.drive): an opened file.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {
    /** getParcelFileDescriptor */
    ParcelFileDescriptor c();

    /** getInputStream */
    InputStream d();

    /** getOutputStream */
    OutputStream e();
}
