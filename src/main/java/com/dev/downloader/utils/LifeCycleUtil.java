/*
 * Counts started activities in order to tell when the app returns from the background. The count
 * falls to zero when the last activity stops, and that marks the app as in the background. The
 * next start that brings the count to 1 then clears the mark and sends message -205 to the Worker.
 * The first start after registration sends nothing, because background begins false. Both counters
 * are static and are reset on each registration.
 */
package com.dev.downloader.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dev.downloader.thread.Worker;

/**
 * Posts -205 to the downloader when the app comes back to the foreground.
 */
public class LifeCycleUtil {
    private static int started = 0;
    private static boolean background = false;

    public static void registerLifeCycle(Context context) {
        // Reset here, so a new registration starts as foreground with no activities counted.
        started = 0;
        background = false;
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the start that takes the count from 0 to 1 after a background period posts
                // the message.
                if (++started == 1 && background) {
                    background = false;
                    Worker.getClientInstance().sendEmptyMessage(-205);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Registered while an activity already runs, the count can drop below zero.
                if (--started <= 0) {
                    // Clamping back to zero lets the next start reach 1 and post.
                    started = 0;
                    background = true;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
