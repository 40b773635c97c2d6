// Stand-in for the IronSource ad service, which is not rebuilt here: a rewarded-video placement.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String name;

    public Placement(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Placement " + name;
    }
}
