// Stand-in for the LeiDian channel SDK.
package com.ld.sdk.account.api;

public interface LoginCallBack {
    void loginSuccess(String uid, String timestamp, String sign);

    void loginFail(String desc);

    // The float view's 切换账号, 注销账号 and 退出游戏.
    void loginLogout();

    void accountCancellation();

    void exitGame();
}
