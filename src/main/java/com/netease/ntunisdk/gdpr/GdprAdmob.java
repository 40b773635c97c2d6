/*
 * Implements GdprAdInterface; set accepts a context and consent flag but does nothing.
 */
package com.netease.ntunisdk.gdpr;

import android.content.Context;

import com.netease.ntunisdk.GdprAdInterface;

public class GdprAdmob implements GdprAdInterface {

    @Override
    public void set(Context senceContext, boolean isAllowed) {
    }
}
