/*
 * Receives the outcome of a login: the verified UserInfo on success, or a failure message.
 */
package com.lorvetor.sdk.api;

import com.lorvetor.sdk.bridge.UserInfo;

public interface OnSdkLoginListener {
    void onLoginSuccess(UserInfo userInfo);

    void onLoginFailed(String message);
}
