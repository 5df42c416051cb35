// Stand-in for the LeiDian channel SDK.
package com.ld.sdk.account.api;

public interface EntryCallback {
    void callback(int code, String desc);
}
