// Stand-in for the AppLovin MAX ad service, which is not rebuilt here: init calls back on the main looper, as the
// service does; until then no ad loads.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private static final AppLovinSdk inst = new AppLovinSdk();
    public static boolean initialized;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context ctx) {
        return inst;
    }

    public void setMediationProvider(String provider) {
        System.out.println("AppLovinSdk.setMediationProvider: " + provider);
    }

    public static void initializeSdk(Context ctx, final SdkInitializationListener listener) {
        System.out.println("AppLovinSdk.initializeSdk");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }
}
