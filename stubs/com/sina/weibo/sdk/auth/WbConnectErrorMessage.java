package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo sign-in SDK (a sign-in service no registry serves): why a sign-in
 * failed.
 */
public class WbConnectErrorMessage {
    public final String errorCode;
    public final String errorMessage;

    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

}
