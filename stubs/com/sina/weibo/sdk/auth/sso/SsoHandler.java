package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/**
 * Stand-in for the Weibo sign-in SDK (a sign-in service no registry serves). authorize asks the
 * Weibo app to sign in; authorizeCallBack turns the Intent it returns into the listener's call:
 * the returned access_token, a cancel, or a failure. It makes up no token.
 */
public class SsoHandler {

    public static final int REQUEST_CODE_SSO_AUTH = 32973;
    static final String WEIBO_PACKAGE = "com.sina.weibo";
    static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";

    private final Activity mActivity;
    private WbAuthListener mListener;

    public SsoHandler(Activity activity) {
        mActivity = activity;
    }

    public void authorize(WbAuthListener listener) {
        mListener = listener;
        Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(WEIBO_PACKAGE);
        if (WbSdk.getAuthInfo() != null) {
            intent.putExtra("appKey", WbSdk.getAuthInfo().getAppKey())
                    .putExtra("redirectUri", WbSdk.getAuthInfo().getRedirectUrl())
                    .putExtra("scope", WbSdk.getAuthInfo().getScope());
        }
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
        } catch (ActivityNotFoundException e) {
            listener.onFailure(new WbConnectErrorMessage("-1", "Weibo is not installed"));
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_CANCELED) {
            mListener.cancel();
        } else if (token == null || token.isEmpty()) {
            mListener.onFailure(new WbConnectErrorMessage("-2", "no access_token returned"));
        } else {
            mListener.onSuccess(new Oauth2AccessToken(token));
        }
    }
}
