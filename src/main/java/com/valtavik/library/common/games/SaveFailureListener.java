/*
 * Failure listener for the write chain, run on its own thread pool. It logs the error's message
 * unless the error needs a new sign-in, which SaveCompleteListener handles by calling signIn
 * again.
 */
package com.valtavik.library.common.games;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

final class SaveFailureListener implements OnFailureListener {
    final GDriveAdapter adapter;
    SaveFailureListener(GDriveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onFailure(Exception error) {
        if (GDriveAdapter.isSignInRequired(error)) return;
        Log.i("GDriveAdapt", ">>> Saving " + adapter.fileName
                + " error : " + error.getMessage());
    }
}
