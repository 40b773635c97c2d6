package com.netease.ntunisdk;

import android.content.Context;

/**
 * Consent hook of an ad channel that the app carries. GdprUtils hands each one the user's consent.
 */
public interface GdprAdInterface {
    void set(Context senceContext, boolean isAllowed);
}
