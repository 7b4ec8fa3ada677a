/*
 * Answers whether the device is online by delegating to the static
 * RestUtil.isConnectingToInternet, so every instance gives the same answer.
 */
package com.quatavex.util;

import android.content.Context;

import com.quatavex.apiHelper.RestUtil;

/**
 * The activities' connectivity check; RestUtil holds it, on the application's context.
 */
public class ConnectionDetector {

    public ConnectionDetector(Context context) {
    }

    public boolean isConnectingToInternet() {
        return RestUtil.isConnectingToInternet();
    }
}
