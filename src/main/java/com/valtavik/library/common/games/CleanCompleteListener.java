/*
 * Reports the end of a clean request: it logs whether the clean chain succeeded and shows a
 * success toast or an error toast carrying the exception's message. When the activity implements
 * RequestCallback, it then completes the adapter's request code.
 */
package com.valtavik.library.common.games;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.RequestCallback;
import com.valtavik.library.common.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class CleanCompleteListener implements OnCompleteListener<Void> {
    final GDriveAdapter adapter;

    CleanCompleteListener(GDriveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        Log.d("GDriveAdapt", ">>> G.DRIVE clean files completed : " + task.isSuccessful());
        Activity activity = adapter.getActivity();
        // With the activity gone the method returns here, so neither the toast nor completeRequest
        // runs.
        if (activity == null) return;
        if (task.isSuccessful())
            Toast.makeText(activity, R.string.gdrive_clean_ok, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(activity, activity.getString(R.string.gdrive_clean_error,
                    task.getException().getMessage()), Toast.LENGTH_SHORT).show();
        if (activity instanceof RequestCallback)
            ((RequestCallback)activity).completeRequest(adapter.requestCode);
    }
}
