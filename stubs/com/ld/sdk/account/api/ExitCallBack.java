// Stand-in for the LeiDian channel SDK.
package com.ld.sdk.account.api;

public interface ExitCallBack {
    /** code 0: the user exits; any other: the game goes on. */
    void onFinish(int code, String desc);
}
