// Stand-in for the game engine's native bridge, which can't be had here: it prints what it receives.
package com.netease.neox;

public class NativeInterface {
    public static void NativeCallNfcCallback(int code, String data) {
        System.out.println("NativeCallNfcCallback: " + code + " " + data);
    }
}
