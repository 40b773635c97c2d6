// Stand-in for the AppLovin MAX ad service, which is not rebuilt here: a reward given.
package com.applovin.mediation;

public interface MaxReward {
    int getAmount();
}
