/*
 * Reports the outcome of the write chain on the main thread. Success becomes code 20, the
 * data-saved message. A -999 error starts signIn for a write again, and that write uses the
 * contentToWrite the adapter still holds. A GdriveException keeps its code, for example -24 when
 * writing failed, and any other exception becomes -26 carrying its message. handleError shows the
 * result unless silent and completes the request.
 */
package com.valtavik.library.common.games;

import android.util.Log;

import com.valtavik.library.common.gdrive.GdriveException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class SaveCompleteListener implements OnCompleteListener<Void> {
    final boolean silent;
    final GDriveAdapter adapter;
    SaveCompleteListener(GDriveAdapter adapter, boolean silent) {
        this.adapter = adapter;
        this.silent = silent;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        int resultCode;
        String errorMessage = null;
        if (task.isSuccessful()) {
            resultCode = 20;
            Log.i("GDriveAdapt", ">>> Saving " + adapter.fileName + " done.");
        } else {
            Exception error = task.getException();
            Log.i("GDriveAdapt", ">>> Saving " + adapter.fileName
                    + " error : " + error.getMessage());
            if (GDriveAdapter.isSignInRequired(error)) {
                adapter.signIn(3, silent);
                return;
            } else {
                if (error instanceof GdriveException) {
                    resultCode = ((GdriveException) error).getErrorCode();
                } else {
                    resultCode = -26;
                    errorMessage = error.getMessage();
                }
                Log.e("GDriveAdapt", "Cannot finish saving process", error);
            }
        }
        adapter.handleError(resultCode, errorMessage, silent);
    }
}
