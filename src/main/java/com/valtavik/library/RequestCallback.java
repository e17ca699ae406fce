package com.valtavik.library;

/**
 * Activity callback which is informed when a request is done.
 */
public interface RequestCallback {
    /**
     * Invoked when the request finished.
     * 
     * @param requestCode
     *            request identification
     */
    void completeRequest(int requestCode);
}
