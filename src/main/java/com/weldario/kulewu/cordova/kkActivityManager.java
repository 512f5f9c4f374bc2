/*
 * Process-wide, eagerly created holder for the most recently resumed activity, which kkApplication
 * updates from its lifecycle callbacks.
 */
package com.weldario.kulewu.cordova;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class kkActivityManager {
    private static kkActivityManager sInstance = new kkActivityManager();
    /**
     * Held weakly so a finished activity can be garbage-collected. Callers of getCurrentActivity
     * must handle null, which comes back before any activity is set or after it has been
     * collected.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;
    private Object activityUpdateLock = new Object();

    private kkActivityManager() {}
    public static kkActivityManager getInstance() {

        return sInstance;
    }

    public Activity getCurrentActivity() {
        Activity currentActivity = null;
        synchronized(activityUpdateLock) {
            if (sCurrentActivityWeakRef != null) {
                currentActivity = sCurrentActivityWeakRef.get();
            }
        }
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        synchronized(activityUpdateLock) {
            sCurrentActivityWeakRef = new WeakReference<>(activity);
        }
    }
}
