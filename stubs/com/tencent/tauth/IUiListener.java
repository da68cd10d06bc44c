package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK (a sign-in service no registry serves): the listener that
 * Tencent.login and Tencent.onActivityResultData call.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
