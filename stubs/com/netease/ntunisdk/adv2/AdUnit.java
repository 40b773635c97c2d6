// Stand-in for the channel framework's ad module, which can't be had here: one requested ad unit,
// its ad object and the times it was shown and finished.
package com.netease.ntunisdk.adv2;

public class AdUnit {
    public final String adUnitId;
    public final String type;
    public boolean npa;
    AdCommonInterface adv;
    long showTime;
    long finishTime;

    AdUnit(String adUnitId, String type, boolean npa) {
        this.adUnitId = adUnitId;
        this.type = type;
        this.npa = npa;
    }

    public void markShowTime() {
        showTime = System.currentTimeMillis();
    }

    public void markFinishTime() {
        finishTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return type + "/" + adUnitId + "/npa=" + npa;
    }
}
