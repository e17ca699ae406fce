/*
 * A preference screen base that accepts only the fragment classes listed by the subclass. It keeps
 * a map from request id to GDriveAdapter: startRequest adds an entry, onActivityResult offers
 * results to the matching adapter, and completeRequest removes the entry and clears the adapter. A
 * tap on the top-bar icon finishes the activity, and the content views are cleared on destroy.
 */
package com.valtavik.library.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.RequestCallback;
import com.valtavik.library.common.games.GDriveAdapter;
import com.valtavik.library.view.ViewUtils;


public abstract class AbstractOptionsActivityWithFragment extends AbstractPreferenceActivity implements View.OnClickListener,
        RequestCallback {


    /**
     * Keyed by request id; a second startRequest with the same id replaces the earlier adapter.
     */
    private SparseArrayCompat<GDriveAdapter> pendingFragments = new SparseArrayCompat<>(3);

    public void handleGoBack(View view) {
        finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected boolean isValidFragment(String fragmentName) {

        // Exact full-name match against the subclass list; an empty array rejects every fragment.
        Class<?>[] clazzes = getFragmentClasses();
        for (Class<?> cl : clazzes) {
            if (cl.getName().equals(fragmentName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void startRequest(int id, GDriveAdapter fragment) {
        pendingFragments.put(id, fragment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void completeRequest(int id) {
        // An unknown id is a no-op; a known one is removed before its adapter is cleared.
        GDriveAdapter fragment = pendingFragments.get(id);
        if (fragment != null) {
            pendingFragments.remove(id);
            fragment.clearAdapter();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        GDriveAdapter fragment = pendingFragments.get(requestCode);
        // If the adapter returns true, the result is consumed; otherwise it goes to the
        // superclass. The entry stays in the map until completeRequest is called.
        if ((fragment == null) || (!fragment.onActivityResult(requestCode, resultCode))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.topBarIconContainer) {
            // Removing the listener first means a second tap on the icon cannot call finish again.
            v.setOnClickListener(null);
            handleGoBack(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release the views of the content layout
        try {
            // Clears the first child of the window's root view after super.onDestroy. Any failure,
            // such as an unexpected view type, is only logged.
            ViewGroup baseView = (ViewGroup) getWindow().getDecorView().getRootView();
            ViewUtils.clearView((ViewGroup) baseView.getChildAt(0));
        } catch (Exception e) {
            Log.w("Options", "Cannot clear view : " + e.getMessage());
        }
    }


    protected abstract Class<?>[] getFragmentClasses();
}
