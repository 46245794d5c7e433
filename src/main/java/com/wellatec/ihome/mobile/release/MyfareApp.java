/*
 * Holds a static flag that activities set in onResume through activityResumed and clear in onPause
 * through activityPaused.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Application;

public class MyfareApp extends Application {
    private static boolean activityVisible;

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
