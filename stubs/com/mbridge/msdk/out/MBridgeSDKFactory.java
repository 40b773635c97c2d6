// Stand-in for the Mintegral ad service, which is not rebuilt here: hands out its one SDK object.
package com.mbridge.msdk.out;

public class MBridgeSDKFactory {
    private static final MBridgeSDK sdk = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return sdk;
    }
}
