// Stand-in for the AppLovin MAX ad service, which is not rebuilt here: the privacy settings it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent, Context ctx) {
        System.out.println("AppLovinPrivacySettings.setHasUserConsent: " + consent);
    }

    public static void setDoNotSell(boolean doNotSell, Context ctx) {
        System.out.println("AppLovinPrivacySettings.setDoNotSell: " + doNotSell);
    }
}
