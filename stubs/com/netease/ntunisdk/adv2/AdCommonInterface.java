// Stand-in for the channel framework's ad module, which can't be had here: one ad object of a channel.
package com.netease.ntunisdk.adv2;

public interface AdCommonInterface {
    void load(AdUnit adUnit);

    boolean show(AdUnit adUnit);
}
