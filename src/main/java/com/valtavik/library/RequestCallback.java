package com.valtavik.library;

import com.valtavik.library.common.games.GDriveAdapter;

/**
 * Activity callback which is informed when a request is done.
 */
public interface RequestCallback {
    /**
     * Invoked when a request starts: the activity keeps its handler, which gets the activity result
     * of this request code, until completeRequest.
     *
     * @param requestCode
     *            request identification
     * @param handler
     *            the adapter that runs the request
     */
    void startRequest(int requestCode, GDriveAdapter handler);

    /**
     * Invoked when the request finished.
     * 
     * @param requestCode
     *            request identification
     */
    void completeRequest(int requestCode);
}
