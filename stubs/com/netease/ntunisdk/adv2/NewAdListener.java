// Stand-in for the channel framework's ad module, which can't be had here: a channel builds its ad objects.
package com.netease.ntunisdk.adv2;

public interface NewAdListener {
    AdCommonInterface newAdv(String adUnitId, String type);
}
