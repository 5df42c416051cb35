// Stand-in for the LeiDian channel SDK.
package com.ld.sdk.account.api;

public interface InitCallBack {
    void onSuccess();

    void onFail(String desc);
}
