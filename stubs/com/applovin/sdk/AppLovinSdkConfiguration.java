// Stand-in for the AppLovin MAX ad service, which is not rebuilt here: the configuration it reports at init.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    @Override
    public String toString() {
        return "AppLovinSdkConfiguration";
    }
}
