package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

/**
 * Stand-in for the Weibo sign-in SDK (a sign-in service no registry serves): install keeps the
 * app's AuthInfo for SsoHandler.
 */
public class WbSdk {

    private static AuthInfo sAuthInfo;

    public static void install(Context context, AuthInfo authInfo) {
        sAuthInfo = authInfo;
    }

    public static AuthInfo getAuthInfo() {
        return sAuthInfo;
    }
}
