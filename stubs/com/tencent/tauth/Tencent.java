package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK (a sign-in service no registry serves). login asks the QQ app
 * to sign in (request code 11101); onActivityResultData turns the Intent it returns into the
 * listener's call. It makes up no token: onComplete gets the returned extras as they came.
 */
public class Tencent {

    public static final int REQUEST_LOGIN = 11101;
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";

    private static IUiListener sLoginListener;
    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        sLoginListener = listener;
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
                .putExtra("client_id", mAppId).putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            return 0;
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed", e.getMessage()));
            return -1;
        }
    }

    /**
     * A null listener means the one that login was given.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        IUiListener target = listener != null ? listener : sLoginListener;
        if (target == null) {
            return false;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
        } else if (extras == null || extras.isEmpty()) {
            target.onError(new UiError(-2, "no sign-in result", null));
        } else {
            JSONObject response = new JSONObject();
            try {
                for (String key : extras.keySet()) {
                    response.put(key, extras.get(key));
                }
            } catch (JSONException e) {
                target.onError(new UiError(-3, e.getMessage(), null));
                return true;
            }
            target.onComplete(response);
        }
        return true;
    }
}
