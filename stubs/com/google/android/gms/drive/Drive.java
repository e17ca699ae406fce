// Stand-in for Google Drive (com.google.android.gms.drive): folders, files and their metadata kept in the app's files.
package com.google.android.gms.drive;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    /** SCOPE_FILE */
    public static final Scope b = new Scope("https://www.googleapis.com/auth/drive.file");
    /** SCOPE_APPFOLDER */
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    /** getDriveClient */
    public static DriveClient a(Activity activity, GoogleSignInAccount account) {
        return new DriveClient();
    }

    /** getDriveResourceClient */
    public static DriveResourceClient b(Activity activity, GoogleSignInAccount account) {
        return new DriveResourceClient(activity);
    }
}
