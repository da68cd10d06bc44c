package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo sign-in SDK (a sign-in service no registry serves): the token that the
 * Weibo app returned.
 */
public class Oauth2AccessToken {
    private final String mToken;

    public Oauth2AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
