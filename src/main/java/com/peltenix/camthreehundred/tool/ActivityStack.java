package com.peltenix.camthreehundred.tool;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * Keeps the activities of the app in the order they were created.
 */
public class ActivityStack {

    private static ActivityStack sInstance;
    private final Stack<Activity> mActivities = new Stack<>();

    private ActivityStack() {
    }

    public static synchronized ActivityStack getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityStack();
        }
        return sInstance;
    }

    /**
     * Finished activities are dropped first, so the stack holds no dead screens.
     */
    public void pushActivity(Activity activity) {
        Iterator<Activity> it = mActivities.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (a.isFinishing() || a.isDestroyed()) {
                it.remove();
            }
        }
        mActivities.push(activity);
    }
}
