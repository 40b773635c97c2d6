// Stand-in for the IronSource ad service, which is not rebuilt here: its integration check, which prints what it checked.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        System.out.println("IronSource.validateIntegration: " + activity.getClass().getName() + ", initialized " + IronSource.isRewardedVideoAvailable());
    }
}
