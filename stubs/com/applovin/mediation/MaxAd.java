// Stand-in for the AppLovin MAX ad service, which is not rebuilt here: a loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
}
