// Stand-in for the channel framework (host of the plug-ins), which can't be had here: an order; the ad channels take no payment.
package com.netease.ntunisdk.base;

public class OrderInfo {
}
