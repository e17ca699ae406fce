package com.valtavik.library.common;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * A task holding a weak reference to an activity; it runs only while the activity is still referenced.
 */
public abstract class WeakActivityTask<E extends Activity> implements Runnable {

    /**
     * A weak reference, so a queued task does not keep the activity alive.
     */
    private WeakReference<E> activityRef;


    public WeakActivityTask(E activity) {
        activityRef = new WeakReference<E>(activity);
    }

    @Override
    public void run() {
        E activity = activityRef.get();
        // Runs only while the activity is still reachable. If skipWhenFinishing returns true, the
        // task is also skipped while the activity is finishing.
        if ((activity != null) && ((!skipWhenFinishing()) || (!activity.isFinishing()))) {
            runOnActivity(activity);
        }
    }

    /**
     * @param activity the target activity
     */
    protected abstract void runOnActivity(E activity);

    /**
     * Tell whether this task should be skipped when the Activity is finishing.
     * Default is false.
     */
    protected boolean skipWhenFinishing() {
        return false;
    }
}
