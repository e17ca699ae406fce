/*
 * Failure listener for the read chain, run on its own thread pool; it returns in both cases of the
 * sign-in check and takes no action.
 */
package com.valtavik.library.common.games;

import com.google.android.gms.tasks.OnFailureListener;

final class ReadFailureListener implements OnFailureListener {
    final GDriveAdapter adapter;

    ReadFailureListener(GDriveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onFailure(Exception error) {
        if (GDriveAdapter.isSignInRequired(error)) return;
    }
}
