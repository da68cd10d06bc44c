package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo sign-in SDK (a sign-in service no registry serves): the outcome of
 * SsoHandler.authorize.
 */
public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
