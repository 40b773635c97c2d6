/*
 * Holds the JSON keys under which GDPR and CCPA settings arrive.
 */
package com.netease.ntunisdk.mintegralad;

public interface ConfigFiled {
    String gdpr = "gdpr";
    String ccpa = "ccpa";
}
