// Stand-in for the LeiDian channel SDK.
package com.ld.sdk.account.api;

public interface UserEmpowerCallback {
    void callback(boolean isEmpower);
}
