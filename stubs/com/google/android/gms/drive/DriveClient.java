// Stand-in for Google Drive's client (com.google.android.gms.drive): the files are local, so a sync has nothing to fetch.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    DriveClient() {
    }

    /** requestSync */
    public Task<Void> a() {
        return Tasks.forResult(null);
    }
}
