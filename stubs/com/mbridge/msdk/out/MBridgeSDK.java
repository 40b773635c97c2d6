// Stand-in for the Mintegral ad service, which is not rebuilt here: it prints the privacy settings it is given.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBridgeSDK {
    public void setConsentStatus(Context ctx, int status) {
        System.out.println("MBridgeSDK.setConsentStatus: " + status);
    }

    public void setDoNotTrackStatus(boolean status) {
        System.out.println("MBridgeSDK.setDoNotTrackStatus: " + status);
    }
}
