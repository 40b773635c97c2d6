package com.netease.ntunisdk;

import android.content.Context;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Hands the user's consent to every GdprAdInterface that the app carries. A hook missing from the
 * build is skipped.
 */
public class GdprUtils {
    private static final String TAG = "GdprUtils";
    private static final String[] HOOKS = {"com.netease.ntunisdk.gdpr.GdprAdmob"};

    public static void set(Context ctx, boolean isAllowed) {
        for (String hook : HOOKS) {
            try {
                GdprAdInterface gdpr = (GdprAdInterface) Class.forName(hook).getDeclaredConstructor().newInstance();
                gdpr.set(ctx, isAllowed);
                UniSdkUtils.i(TAG, hook + " set: " + isAllowed);
            } catch (Exception e) {
                UniSdkUtils.w(TAG, hook + " not found: " + e);
            }
        }
    }
}
