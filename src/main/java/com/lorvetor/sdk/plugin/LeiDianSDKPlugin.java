/*
 * Connects the game-side plugin hooks to the LdSdkManger channel SDK for login, payment, role
 * reporting, exit, and the floating view. Login runs as a chain. It starts with a user-empowerment
 * check, then a lazy channel init tracked by mSDKInitState, then the channel login view. A
 * successful channel login is verified by tokenCheck on a worker thread before the game is told.
 * Role events cache role and server fields, and pay() falls back on these when the game's PayInfo
 * leaves them empty. onApplicationCreate reads the intro URL and app secret that login and init
 * later pass to the channel.
 */
package com.lorvetor.sdk.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;

import com.ld.sdk.LdGameInfo;
import com.ld.sdk.LdPayInfo;
import com.ld.sdk.LdSdkManger;
import com.ld.sdk.account.api.EntryCallback;
import com.ld.sdk.account.api.ExitCallBack;
import com.ld.sdk.account.api.InitCallBack;
import com.ld.sdk.account.api.LoginCallBack;
import com.ld.sdk.account.api.PayCallback;
import com.ld.sdk.account.api.UserEmpowerCallback;
import com.lorvetor.sdk.api.OnEventChainListener;
import com.lorvetor.sdk.api.OnExitListener;
import com.lorvetor.sdk.api.OnFunctionListener;
import com.lorvetor.sdk.api.PayInfo;
import com.lorvetor.sdk.api.RoleInfo;
import com.lorvetor.sdk.api.XwSDK;
import com.lorvetor.sdk.bridge.AbsSDKPlugin;
import com.lorvetor.sdk.bridge.UserInfo;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class LeiDianSDKPlugin extends AbsSDKPlugin {

    /**
     * Tracks the channel init. Only INIT_SUCCESS lets initChannelSDK answer at once; UN_INIT and
     * INIT_FAIL both start a new init, so a later login retries after a failure.
     */
    public enum SDKInitState {
        UN_INIT,
        INIT_ING,
        INIT_SUCCESS,
        INIT_FAIL
    }

    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;
    /**
     * Set only from the SDK params JSON in the main process. optString yields an empty string for
     * a missing key, but the fields stay null if the params are empty or parsing throws.
     */
    private String mThirdSDKIntroUrl;
    private String mAppSecret;
    /**
     * Listener from the latest initChannelSDK call. mInitCallBack reports to whichever listener
     * was stored last, so a second login during init replaces the first waiter.
     */
    private OnEventChainListener mOnLoginEventChainListener;

    /**
     * Channel uid from the last loginSuccess, sent as LdGameInfo.uid in role reports; it is
     * reported as an empty string before any login.
     */
    private String mCacheChannelUid;
    /**
     * These four hold the last role seen by reportRoleInfo. pay() uses each one only when the
     * matching PayInfo field is empty.
     */
    private String mCacheRoleId;
    private String mCacheRoleName;
    private String mCacheServerId;
    private String mCacheServerName;

    public LeiDianSDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");
        // In other processes nothing is parsed, so the intro URL and secret stay null there.
        if (MainProcessUtil.isMainProcess(application)) {
            String sdkParams = getSDKParams();
            if (!TextUtils.isEmpty(sdkParams)) {
                try {
                    JSONObject jsonObject = new JSONObject(sdkParams);
                    mThirdSDKIntroUrl = jsonObject.optString("thirdSDKIntroUrl");
                    mAppSecret = jsonObject.optString("appSecret");
                } catch (JSONException e) {
                    // Only the JSONObject constructor can throw here, so a malformed params string
                    // leaves both fields unset.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
        // The float view is shown on every resume and hidden in onPause, so it appears only while
        // an activity is in the foreground.
        LdSdkManger.getInstance().showFloatView(activity);
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
        LdSdkManger.getInstance().hideFlowView(activity);
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
        // Channel resources are released on each activity destroy, not once per app.
        LdSdkManger.getInstance().DoRelease(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
    }

    @Override
    public void onRoleCreate(RoleInfo roleInfo) {
        debug("角色创建");
        // All three role events go through reportRoleInfo, which both caches the role for payments
        // and reports it to the channel.
        reportRoleInfo(roleInfo);
    }

    @Override
    public void onEnterGame(RoleInfo roleInfo) {
        debug("进入游戏");
        reportRoleInfo(roleInfo);
    }

    @Override
    public void onRoleInfoChange(RoleInfo roleInfo) {
        debug("角色信息变化");
        reportRoleInfo(roleInfo);
    }

    @Override
    public void login(Activity activity) {
        debug("login");
        // The channel checks user consent against the intro URL first. A refusal ends the whole
        // app rather than failing the login.
        LdSdkManger.getInstance().checkUserEmpower(activity, mThirdSDKIntroUrl, new UserEmpowerCallback() {
            @Override
            public void callback(boolean isEmpower) {
                debug("LdSdkManger.checkUserEmpower->callback->isEmpower:" + isEmpower);
                if (isEmpower) {
                    // Init happens lazily on first login. Once it succeeds the login view opens,
                    // and its result arrives on mLoginCallBack; an init failure is passed to the
                    // game as a login failure.
                    initChannelSDK(activity, new OnEventChainListener() {
                        @Override
                        public void onExecute(boolean success, String message) {
                            if (success) {
                                LdSdkManger.getInstance().showLoginView(activity, mLoginCallBack);
                            } else {
                                notifyLoginFailed(message);
                            }
                        }
                    });
                } else {
                    // Activities are finished before the process is killed.
                    finishAllActivitys();
                    killProcess();
                }
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        debug("logout");
        // Logout does not call the channel; it only tells the game's logout listener, passing
        // null.
        if (getOnSdkLogoutListener() != null) {
            debug("通知游戏登出");
            getOnSdkLogoutListener().onLogout(null);
        } else {
            debug("getOnSdkLogoutListener() is null");
        }
    }

    @Override
    public void deleteAccount(Activity activity) {
        debug("deleteAccount");
    }

    @Override
    public String createPayInfoJson(PayInfo payInfo) {
        return null;
    }

    @Override
    public void pay(Activity activity, PayInfo payInfo) {
        debug("pay");
        // Amount and order id come only from the server pay data JSON. Without that data the
        // payment fails before the channel is called.
        String serverPayData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("server pay data is null");
            return;
        }
        debug("serverPayData=" + serverPayData);
        try {
            JSONObject jsonObject = new JSONObject(serverPayData);
            // optString gives an empty string when amount or orderId is missing, and that is
            // passed to the channel as is.
            String amount = jsonObject.optString("amount");
            String orderId = jsonObject.optString("orderId");
            // The product id prefers the JSON key, then PayInfo's id, then "1". For example, JSON
            // without productId and a PayInfo id of "p10" gives "p10".
            String productId = jsonObject.optString("productId", !TextUtils.isEmpty(payInfo.getProductId()) ? payInfo.getProductId() : "1");
            String productName = !TextUtils.isEmpty(payInfo.getProductName()) ? payInfo.getProductName() : "游戏充值";
            String roleId;
            // Each role and server field uses a three-step fallback: the PayInfo value, then the
            // value cached by reportRoleInfo, then a fixed default. An empty PayInfo role id with
            // cached "r7" gives "r7"; with no cache it gives "0".
            if (TextUtils.isEmpty(payInfo.getRoleId()) && !TextUtils.isEmpty(mCacheRoleId)) {
                debug("CP支付传的角色id为空，用缓存的角色id代替");
                roleId = mCacheRoleId;
            } else {
                roleId = !TextUtils.isEmpty(payInfo.getRoleId()) ? payInfo.getRoleId() : "0";
            }
            String roleName;
            if (TextUtils.isEmpty(payInfo.getRoleName()) && !TextUtils.isEmpty(mCacheRoleName)) {
                debug("CP支付传的角色名为空，用缓存的角色名代替");
                roleName = mCacheRoleName;
            } else {
                roleName = !TextUtils.isEmpty(payInfo.getRoleName()) ? payInfo.getRoleName() : "无";
            }
            String serverId;
            if (TextUtils.isEmpty(payInfo.getServerId()) && !TextUtils.isEmpty(mCacheServerId)) {
                debug("CP支付传的区服id为空，用缓存的区服id代替");
                serverId = mCacheServerId;
            } else {
                serverId = !TextUtils.isEmpty(payInfo.getServerId()) ? payInfo.getServerId() : "0";
            }
            String serverName;
            if (TextUtils.isEmpty(payInfo.getServerName()) && !TextUtils.isEmpty(mCacheServerName)) {
                debug("CP支付传的区服名为空，用缓存的区服名代替");
                serverName = mCacheServerName;
            } else {
                serverName = !TextUtils.isEmpty(payInfo.getServerName()) ? payInfo.getServerName() : "无";
            }
            LdPayInfo ldPayInfo = new LdPayInfo();
            ldPayInfo.orderId = orderId;
            ldPayInfo.amount = amount;
            ldPayInfo.productId = productId;
            // The product name is used for both the description and the name.
            ldPayInfo.productDesc = productName;
            ldPayInfo.productName = productName;
            ldPayInfo.roleId = roleId;
            ldPayInfo.roleName = roleName;
            ldPayInfo.serverId = serverId;
            ldPayInfo.serverName = serverName;
            // Success, failure and cancel come back through mPayCallback.
            LdSdkManger.getInstance().showChargeView(activity, ldPayInfo, mPayCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            debug("pay catch->" + e.getMessage());
            // The exception text is put in the message when present, e.g. "支付失败(<message>)。".
            notifyPayFailed(!TextUtils.isEmpty(e.getMessage()) ? "支付失败(" + e.getMessage() + ")。" : "支付失败(pay catch)。");
        }
    }

    /**
     * Age-suitability text fetched from the backend config. Once it is non-empty, later event 1
     * calls show it straight away without another request.
     */
    private String mAgeTip;

    @Override
    public void onGameEvent(int eventCode, Bundle params) {
        debug(String.format("onGameEvent（%s|%s）", eventCode, params != null ? "not null" : "null"));
        // Only event code 1 with non-null params is handled. The content of params is never read;
        // other codes are only logged.
        if (eventCode == 1) {
            if (params != null) {
                if (!TextUtils.isEmpty(mAgeTip)) {
                    final Activity activity = getCurrentActivity();
                    if (activity != null && !activity.isFinishing()) {
                        MessageDialog dialog = new MessageDialog.Builder(activity)
                                .title("适龄提示")
                                .content(mAgeTip)
                                .contentGravity(Gravity.LEFT)
                                .confirmText("确认")
                                .confirmTextSize(16.0F)
                                .create();
                        dialog.show();
                    }
                    return;
                }

                // 从后台获取配置
                XwSDK.function(802, new Hashtable<String, Object>(), new OnFunctionListener() {
                    @Override
                    public void onResult(boolean result, String resultDesc, String resultContent) {
                        debug(String.format("getConfig result->%s|%s|%s", result, resultDesc, resultContent));
                        if (!result) {
                            showMsg(!TextUtils.isEmpty(resultDesc) ? resultDesc : "未知错误");
                            return;
                        }
                        if (TextUtils.isEmpty(resultContent)) {
                            showMsg("获取初始化数据失败");
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(resultContent);
                            JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                            if (dataJsonObject != null) {
                                JSONObject idConfigInfo = dataJsonObject.optJSONObject("idconf");
                                if (idConfigInfo != null) {
                                    mAgeTip = idConfigInfo.optString("age_tip");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This catches a missing path as well as a parse failure, because in both
                        // cases mAgeTip is still empty or null.
                        if (TextUtils.isEmpty(mAgeTip)) {
                            showMsg("未获取到适龄说明信息");
                            return;
                        }
                        // The activity is fetched again because it may have changed or be
                        // finishing by the time the reply arrives.
                        final Activity activity = getCurrentActivity();
                        if (activity != null && !activity.isFinishing()) {
                            MessageDialog dialog = new MessageDialog.Builder(activity)
                                    .title("适龄提示")
                                    .content(mAgeTip)
                                    .contentGravity(Gravity.LEFT)
                                    .confirmText("确认")
                                    .confirmTextSize(16.0F)
                                    .create();
                            dialog.show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void exit(final Activity activity, RoleInfo roleInfo, final OnExitListener listener) {
        debug("退出");
        LdSdkManger.getInstance().showExitView(activity, new ExitCallBack() {
            @Override
            public void onFinish(int code, String desc) {
                debug("LdSdkManger.showExitView->onFinish->code:" + code + ",desc:" + desc);
                // Only code 0 ends the app. The game's OnExitListener is notified before the
                // activities close; other codes are just logged.
                if (code == 0) {
                    if (listener != null) {
                        listener.onSdkExit();
                    }
                    finishAllActivitys();
                    killProcess();
                }
            }
        });
    }

    /**
     * Shared by every showLoginView call, and it also receives channel-side logout and exit
     * requests made at any time.
     */
    private final LoginCallBack mLoginCallBack = new LoginCallBack() {

        @Override
        public void loginSuccess(String uid, String timestamp, String sign) {
            debug("渠道SDK事件回调->LoginCallBack.loginSuccess->uid:" + uid + ",timestamp:" + timestamp);
            mCacheChannelUid = uid;
            // The sign is sent as the user token for server verification. The game hears of the
            // login only after tokenCheck finishes.
            tokenCheck(uid, sign);
        }

        @Override
        public void loginFail(String desc) {
            debug("渠道SDK事件回调->LoginCallBack.loginFail->desc:" + desc);
            notifyLoginFailed(!TextUtils.isEmpty(desc) ? desc : "登录失败。");
        }

        @Override
        public void loginLogout() {
            debug("渠道SDK事件回调->LoginCallBack.loginLogout");
            // The current user is cleared only if one is set. The game's logout listener is told
            // in either case.
            if (AbsSDKPlugin.isLogin()) {
                setCurrentUser(null);
            }
            if (getOnSdkLogoutListener() != null) {
                debug("通知游戏登出");
                getOnSdkLogoutListener().onLogout(null);
            } else {
                debug("getOnSdkLogoutListener() is null");
            }
        }

        @Override
        public void accountCancellation() {
            debug("渠道SDK事件回调->LoginCallBack.accountCancellation");
        }

        @Override
        public void exitGame() {
            debug("渠道SDK事件回调->LoginCallBack.exitGame");
            // A channel-requested exit ends the process without calling the game's OnExitListener.
            finishAllActivitys();
            killProcess();
        }
    };

    /**
     * Verification runs on a new thread, so notifyLoginSuccess and notifyLoginFailed are called
     * from that worker thread, not the UI thread. A null response and any exception both end as
     * the generic "登录失败。" failure.
     */
    private void tokenCheck(final String uid, final String sign) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> params = new Hashtable<String, Object>();
                    params.put("useruid", uid);
                    params.put("usertoken", sign);
                    TokenVerifyResponse verifyResponse = tokenVerify(getCurrentActivity(), uid, params);
                    if (verifyResponse != null) {
                        if (verifyResponse.isSuccess()) {
                            UserInfo userInfo = createUsdkUserInfo(verifyResponse);
                            // The current user is set before notifying, so the game already sees a
                            // logged-in state in its success handler.
                            setCurrentUser(userInfo);
                            notifyLoginSuccess(userInfo);
                        } else {
                            notifyLoginFailed(verifyResponse.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败。");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败。");
                }
            }
        }).start();
    }

    /**
     * Each callback records the final state before forwarding it, so a login started from inside
     * the listener sees INIT_SUCCESS or INIT_FAIL.
     */
    private final InitCallBack mInitCallBack = new InitCallBack() {

        @Override
        public void onSuccess() {
            debug("渠道SDK事件回调->InitCallBack.onSuccess");
            mSDKInitState = SDKInitState.INIT_SUCCESS;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功。");
            }
        }

        @Override
        public void onFail(String desc) {
            debug("渠道SDK事件回调->InitCallBack.onFail->desc:" + desc);
            mSDKInitState = SDKInitState.INIT_FAIL;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(false, !TextUtils.isEmpty(desc) ? desc : "渠道SDK初始化失败。");
            }
        }
    };

    /**
     * This stores the listener first, so an init already in progress or started below reports to
     * it.
     */
    private void initChannelSDK(Activity activity, OnEventChainListener chainListener) {
        mOnLoginEventChainListener = chainListener;
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            if (chainListener != null) {
                chainListener.onExecute(true, "渠道SDK已初始化成功。");
            }
        } else if (mSDKInitState == SDKInitState.INIT_ING) {
            // No second init starts while one is in flight; the stored listener gets the result
            // when mInitCallBack fires.
            debug("渠道SDK正在初始化，请稍候");
        } else {
            initChannelSDK(activity);
        }
    }

    private void initChannelSDK(Activity activity) {
        // The state is marked INIT_ING before the channel call, so logins made before the callback
        // wait instead of starting another init.
        mSDKInitState = SDKInitState.INIT_ING;
        LdSdkManger.getInstance().init(activity, mAppSecret, mInitCallBack);
    }

    private void reportRoleInfo(RoleInfo roleInfo) {
        // A null role is ignored and the earlier cached values are kept.
        if (roleInfo == null) {
            return;
        }
        // 缓存角色信息，支付时用
        mCacheRoleId = roleInfo.getRoleId();
        mCacheRoleName = roleInfo.getRoleName();
        mCacheServerId = roleInfo.getServerId();
        mCacheServerName = roleInfo.getServerName();
        debug("缓存角色信息->cacheRoleId=" + mCacheRoleId + ",cacheRoleName=" + mCacheRoleName + ",cacheServerId=" + mCacheServerId + ",cacheServerName=" + mCacheServerName);
        // Without a current activity the role is still cached for payments but is not reported to
        // the channel.
        if (getCurrentActivity() == null) {
            debug("getCurrentActivity() is null,ignore LdSdkManger.enterGame");
            return;
        }

        LdGameInfo ldGameInfo = new LdGameInfo();
        // Null RoleInfo fields become empty strings. Fields that RoleInfo does not supply get
        // fixed placeholders: "无", "0", or 0.
        ldGameInfo.uid = mCacheChannelUid != null ? mCacheChannelUid : "";
        ldGameInfo.serverId = roleInfo.getServerId() != null ? roleInfo.getServerId() : "";
        ldGameInfo.serverName = roleInfo.getServerName() != null ? roleInfo.getServerName() : "";
        ldGameInfo.roleId = roleInfo.getRoleId() != null ? roleInfo.getRoleId() : "";
        ldGameInfo.roleName = roleInfo.getRoleName() != null ? roleInfo.getRoleName() : "";
        ldGameInfo.roleType = "无";
        ldGameInfo.level = roleInfo.getRoleLevel() != null ? roleInfo.getRoleLevel() : "";
        ldGameInfo.money = "0";
        ldGameInfo.partyName = "无";
        ldGameInfo.vipLevel = 0;
        // Role power that is not an integer string such as "1200" is reported as 0.
        try {
            // A null power is not parsed and becomes 0.
            ldGameInfo.powerNum = roleInfo.getRolePower() != null ? Integer.parseInt(roleInfo.getRolePower()) : 0;
        } catch (NumberFormatException e) {
            ldGameInfo.powerNum = 0;
        }
        LdSdkManger.getInstance().enterGame(getCurrentActivity(), ldGameInfo, mReportRoleCallback);
    }

    /**
     * The report result is only logged; a failed role report has no further effect.
     */
    private final EntryCallback mReportRoleCallback = new EntryCallback() {
        @Override
        public void callback(int code, String desc) {
            debug("LdSdkManger.enterGame->callback->code:" + code + ",desc:" + desc);
        }
    };

    /**
     * Maps channel pay results onto the game's notify methods. The uid, bill number and timestamp
     * from paySuccess are only logged, not passed on.
     */
    private final PayCallback mPayCallback = new PayCallback() {
        @Override
        public void paySuccess(String uid, String billno, String timestamp) {
            debug("渠道SDK事件回调->PayCallback.paySuccess->uid:" + uid + ",billno:" + billno + ",timestamp:" + timestamp);
            notifyPaySuccess();
        }

        @Override
        public void payFail(String desc) {
            debug("渠道SDK事件回调->PayCallback.payFail->desc:" + desc);
            // An empty channel description is replaced by the generic "支付失败。".
            notifyPayFailed(!TextUtils.isEmpty(desc) ? desc : "支付失败。");
        }

        @Override
        public void payCancel() {
            debug("渠道SDK事件回调->PayCallback.payCancel");
            notifyPayCancel();
        }
    };
}
