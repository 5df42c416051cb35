/*
 * Tests LeiDianSDKPlugin against GameHost's local backend and the com.ld.sdk channel classes. Each
 * test drives the plugin through GameHost's helpers and answers the channel dialogs by their
 * buttons. It then checks what the game heard in mHeard, along with dialog texts, log lines,
 * toasts, and whether the activity finished and the process was killed. Because the channel
 * manager is a singleton for the whole process, a test that changes its paid flag sets it back.
 */
package com.lorvetor.sdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.ld.sdk.LdSdkManger;
import com.lorvetor.sdk.api.PayInfo;
import com.lorvetor.sdk.api.RoleInfo;
import com.lorvetor.sdk.api.XwSDK;
import com.lorvetor.sdk.bridge.AbsSDKPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LeiDianSDKPluginTest extends GameHost {

    /**
     * Order with amount 6 and orderId o1 but no productId, so the product id comes from PayInfo or
     * a default.
     */
    private static final String PAY_DATA = "{\"amount\":\"6\",\"orderId\":\"o1\"}";

    /**
     * Robolectric records killProcess instead of ending the test JVM.
     */
    private static boolean killed() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    private static boolean logged(String message) {
        // Exact match against everything logged since the last ShadowLog.clear().
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    private View floatView() {
        // Finds the channel's float button by its tag; gives null once the button has been
        // removed.
        return mActivity.getWindow().getDecorView().findViewWithTag("ld_float_view");
    }

    /** Returns the order that the charge dialog shows, and cancels. */
    private String order(String serverPayData, PayInfo payInfo) {
        payInfo.setServerPayData(serverPayData);
        mPlugin.pay(mActivity, payInfo);
        // Answering NO cancels the charge, so each call also adds "pay cancel" to mHeard.
        return shadowOf(answer(NO)).getMessage().toString();
    }

    @Test
    public void consentShowsTheParamsReadInTheMainProcessOnlyAndRefusalEndsTheGame() {
        // Reports this pid under a process name other than the package name, so the main-process
        // check fails.
        shadowOf(mApplication.getSystemService(ActivityManager.class)).setProcesses(
                Arrays.asList(new ActivityManager.RunningAppProcessInfo("other", Process.myPid(), null)));
        mPlugin.setSDKParams("{\"thirdSDKIntroUrl\":\"other\"}");
        // Outside the main process the new params are expected to be ignored, so the consent
        // dialog still shows GameHost's URL.
        mPlugin.onApplicationCreate(mApplication);
        mPlugin.login(mActivity);
        // Refusing consent is expected to finish the activity and kill the process.
        assertEquals("请阅读并同意：https://example.com/privacy", shadowOf(answer(NO)).getMessage());
        assertTrue(mActivity.isFinishing() && killed());
    }

    @Test
    public void floatViewFollowsTheActivity() {
        // GameHost's onResume showed the button; the test expects onPause to hide it and onDestroy
        // to remove it.
        assertEquals(View.VISIBLE, floatView().getVisibility());
        mPlugin.onPause(mActivity);
        assertEquals(View.GONE, floatView().getVisibility());
        mPlugin.onDestroy(mActivity);
        assertEquals(null, floatView());
    }

    @Test
    public void logoutAndLoginThenChannelMenuSwitchesCancelsAndExits() throws Exception {
        // Produces the first "logout" in the expected list.
        mPlugin.logout(mActivity);
        assertEquals("login player1", login("player1"));
        assertTrue(AbsSDKPlugin.isLogin());
        // Items 0, 1 and 2 call loginLogout, accountCancellation and exitGame on the saved login
        // callback. Each leaves the user logged out, only the last kills the process, and the game
        // hears only one more "logout".
        for (int item = 0; item < 3; item++) {
            assertFalse(killed());
            floatView().performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AbsSDKPlugin.isLogin());
        }
        assertEquals(Arrays.asList("logout", "login player1", "logout"), mHeard);
        assertTrue(mActivity.isFinishing() && killed());
    }

    @Test
    public void loginAndAgeTipFailOnInitFailureBackendRefusalOrNoBackend() throws Exception {
        String params = mPlugin.getSDKParams();
        // With empty params the channel init fails with "appSecret is empty", reported as a login
        // failure once consent is given.
        mPlugin.setSDKParams("{}");
        mPlugin.onApplicationCreate(mApplication);
        mPlugin.login(mActivity);
        answer(YES);
        assertEquals(Arrays.asList("login failed appSecret is empty"), mHeard);
        mPlugin.setSDKParams(params);
        mPlugin.onApplicationCreate(mApplication);
        // The backend is reachable but the path gets a prefix; the test expects its "unknown
        // function" msg to reach both the login and the age-tip toast.
        XwSDK.setServerUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/elsewhere");
        assertEquals("login failed unknown function", login("player1"));
        mPlugin.onGameEvent(1, new Bundle());
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unknown function", ShadowToast.getTextOfLatestToast());
        // With no backend the connection fails, and login is expected to report a fixed failure
        // text instead of the exception message.
        mServer.stop(0);
        assertEquals("login failed 登录失败。", login("player2"));
    }

    @Test
    public void roleIsReportedOnlyWhenAnActivityIsCurrent() throws Exception {
        login("player1");
        mPlugin.onEnterGame(role());
        // The channel's enterGame answers 0 only when uid and roleId are non-empty, so the login
        // above is needed first.
        assertTrue(logged("LdSdkManger.enterGame->callback->code:0,desc:ok"));
        ShadowLog.clear();
        RoleInfo roleInfo = role();
        // An empty power still gives a successful report.
        roleInfo.setRolePower("");
        mPlugin.onRoleCreate(roleInfo);
        assertTrue(logged("LdSdkManger.enterGame->callback->code:0,desc:ok"));
        // Destroying the only activity clears the current activity, so the next report is skipped
        // and a log line is written.
        mController.pause().stop().destroy();
        mPlugin.onRoleInfoChange(role());
        assertTrue(logged("getCurrentActivity() is null,ignore LdSdkManger.enterGame"));
    }

    @Test
    public void payHearsEveryOutcome() {
        PayInfo payInfo = new PayInfo();
        // Without server data the payment fails at once and no dialog is shown.
        mPlugin.pay(mActivity, payInfo);
        payInfo.setServerPayData("oops");
        // Server data that is not JSON fails, and the parse error appears inside the message.
        mPlugin.pay(mActivity, payInfo);
        // With no product fields and no reported role, the expected order shows the default
        // product with id 1, and placeholder role and server names with id 0.
        assertEquals("游戏充值(1)\n金额：6\n订单号：o1\n角色：无(0)\n区服：无(0)", order(PAY_DATA, payInfo));
        mPlugin.pay(mActivity, payInfo);
        // The paid flag is false, so confirming the charge adds "pay failed" with the channel's
        // unpaid text.
        answer(YES);
        LdSdkManger.getInstance().setPaid(true);
        mPlugin.pay(mActivity, payInfo);
        answer(YES);
        // Resets the flag on the singleton so it does not carry over to later tests.
        LdSdkManger.getInstance().setPaid(false);
        assertEquals(Arrays.asList("pay failed server pay data is null", "pay failed 支付失败(Value oops of type java.lang.String cannot be converted to JSONObject)。",
                "pay cancel", "pay failed 未支付", "pay success"), mHeard);
    }

    @Test
    public void payOrderTakesPayInfoThenCachedRoleAndServerDataFirst() {
        mPlugin.onRoleCreate(role());
        // Role and server are filled from the role reported by onRoleCreate.
        assertTrue(order(PAY_DATA, new PayInfo()).endsWith("角色：剑客(1001)\n区服：一区(1)"));
        PayInfo payInfo = new PayInfo();
        payInfo.setProductId("p6");
        payInfo.setProductName("60钻石");
        payInfo.setRoleId("7");
        payInfo.setRoleName("法师");
        payInfo.setServerId("2");
        payInfo.setServerName("二区");
        // PayInfo's own role and server fields take precedence over the reported role, and its
        // productId is used because the order has none.
        assertEquals("60钻石(p6)\n金额：6\n订单号：o1\n角色：法师(7)\n区服：二区(2)", order(PAY_DATA, payInfo));
        // A productId inside the order takes precedence over the p6 set in PayInfo.
        assertTrue(order("{\"productId\":\"p9\"}", payInfo).startsWith("60钻石(p9)"));
    }

    @Test
    public void ageTipIsFetchedOnceThenReused() throws Exception {
        // The first event fetches the tip from the backend on a worker thread.
        mPlugin.onGameEvent(1, new Bundle());
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        AlertDialog dialog = answer(YES);
        assertEquals("适龄提示|本游戏适合12周岁以上的用户。|确认",
                shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage() + "|" + dialog.getButton(YES).getText());
        // The confirm button dismisses the dialog.
        assertFalse(dialog.isShowing());
        mServer.stop(0);
        mPlugin.onGameEvent(1, new Bundle());
        // With the backend stopped, the same plugin shows the tip again at once, so this instance
        // keeps the text it fetched before.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A new plugin has no saved tip, so with the backend down it is expected to show a toast
        // instead.
        new LeiDianSDKPlugin(mApplication).onGameEvent(1, new Bundle());
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitEndsTheGameOnlyWhenConfirmed() {
        // A null role is accepted.
        mPlugin.exit(mActivity, null, mExitListener);
        // Declining keeps the game running and adds nothing to mHeard.
        answer(NO);
        assertFalse(mActivity.isFinishing() || killed());
        mPlugin.exit(mActivity, null, mExitListener);
        answer(YES);
        assertEquals(Arrays.asList("exit"), mHeard);
        assertTrue(mActivity.isFinishing() && killed());
    }
}
