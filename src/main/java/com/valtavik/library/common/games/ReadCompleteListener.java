/*
 * Reports the outcome of the read chain on the main thread, since it is bound to the activity.
 * Success becomes code 10, the restoring-data-ok message. A -999 error starts signIn for a read
 * again with the same silent flag and reports nothing. A GdriveException passes its own code, such
 * as -12 or -14, and any other exception becomes -26 with its message. handleError then shows the
 * message unless silent and completes the request.
 */
package com.valtavik.library.common.games;

import android.util.Log;

import com.valtavik.library.common.gdrive.GdriveException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class ReadCompleteListener implements OnCompleteListener<Void> {
    final GDriveAdapter adapter;
    final boolean silent;

    ReadCompleteListener(GDriveAdapter adapter, boolean silent) {
        this.adapter = adapter;
        this.silent = silent;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        int resultCode;
        String errorMessage = null;
        if (task.isSuccessful()) {
            Log.i("GDriveAdapt", ">>> Read " + adapter.fileName + " done.");
            resultCode = 10;
        } else {
            Exception error = task.getException();
            if (GDriveAdapter.isSignInRequired(error)) {
                adapter.signIn(2, silent);
                return;
            } else {
                if (error instanceof GdriveException)
                    resultCode = ((GdriveException) error).getErrorCode();
                else {
                    resultCode = -26;
                    errorMessage = error.getMessage();
                }
                Log.e("GDriveAdapt", ">>> Cannot finish restore process", error);
            }
        }
        adapter.handleError(resultCode, errorMessage, silent);
    }
}
