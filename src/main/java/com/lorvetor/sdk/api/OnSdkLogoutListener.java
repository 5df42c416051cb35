/*
 * Receives a message on each logout; the test host records every call.
 */
package com.lorvetor.sdk.api;

public interface OnSdkLogoutListener {
    void onLogout(String message);
}
