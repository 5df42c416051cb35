/*
 * Base class for the Robolectric tests, acting as both the game and the SDK core. Before each test
 * it starts a local backend on a free port, points XwSDK at it, gives the plugin its params and
 * listeners, and runs an activity that is already set up through onApplicationCreate, onCreate and
 * onResume. Every outcome the plugin reports is added to mHeard as a short string, which the tests
 * compare with expected lists. Helpers press dialog buttons, run the whole login flow, and poll
 * the main looper while background requests finish.
 */
package com.lorvetor.sdk.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.lorvetor.sdk.api.OnExitListener;
import com.lorvetor.sdk.api.OnSdkLoginListener;
import com.lorvetor.sdk.api.OnSdkPayListener;
import com.lorvetor.sdk.api.RoleInfo;
import com.lorvetor.sdk.api.XwSDK;
import com.lorvetor.sdk.bridge.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

import server.BackendServer;

/** Plays the host: the game and the SDK's core. */
public class GameHost implements OnSdkLoginListener, OnSdkPayListener {

    /**
     * Button ids for answering a dialog positively or negatively.
     */
    protected static final int YES = AlertDialog.BUTTON_POSITIVE;
    protected static final int NO = AlertDialog.BUTTON_NEGATIVE;

    protected HttpServer mServer;
    protected Application mApplication = RuntimeEnvironment.getApplication();
    protected ActivityController<Activity> mController;
    protected Activity mActivity;
    protected LeiDianSDKPlugin mPlugin = new LeiDianSDKPlugin(mApplication);
    /**
     * CopyOnWriteArrayList lets the test thread read the list while callbacks add to it from any
     * thread.
     */
    protected final List<String> mHeard = new CopyOnWriteArrayList<String>();
    protected final OnExitListener mExitListener = () -> mHeard.add("exit");

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back.
        mServer = BackendServer.start(0, "stubs/server/config.json");
        XwSDK.setServerUrl("http://127.0.0.1:" + mServer.getAddress().getPort());
        // The channel init fails unless appSecret is non-empty, and the consent dialog shows
        // thirdSDKIntroUrl.
        mPlugin.setSDKParams("{\"thirdSDKIntroUrl\":\"https://example.com/privacy\",\"appSecret\":\"secret\"}");
        mPlugin.setOnSdkLoginListener(this);
        mPlugin.setOnSdkPayListener(this);
        mPlugin.setOnSdkLogoutListener(message -> mHeard.add("logout"));
        // setup() creates, starts and resumes the activity, so the plugin already tracks it as
        // current before the calls below.
        mController = Robolectric.buildActivity(Activity.class).setup();
        mActivity = mController.get();
        // Order matters: params are read here, before onCreate and onResume, and the float-view
        // test expects the float view to be visible after onResume.
        mPlugin.onApplicationCreate(mApplication);
        mPlugin.onCreate(mActivity);
        mPlugin.onResume(mActivity);
    }

    @After
    public void stopHost() {
        mServer.stop(0);
    }

    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        // For example, "login player1".
        mHeard.add("login " + userInfo.getUid());
    }

    @Override
    public void onLoginFailed(String message) {
        mHeard.add("login failed " + message);
    }

    @Override
    public void onPaySuccess() {
        mHeard.add("pay success");
    }

    @Override
    public void onPayFailed(String message) {
        mHeard.add("pay failed " + message);
    }

    @Override
    public void onPayCancel() {
        mHeard.add("pay cancel");
    }

    protected static RoleInfo role() {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId("1001");
        roleInfo.setRoleName("剑客");
        roleInfo.setServerId("1");
        roleInfo.setServerName("一区");
        roleInfo.setRolePower("1200");
        return roleInfo;
    }

    /** Answers the latest channel dialog with one of its buttons, as a user would. */
    protected AlertDialog answer(int button) {
        // Only the latest dialog is answered, so a flow must show one dialog at a time;
        // MessageDialog extends AlertDialog, so this cast also works for it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // The click queues the dismissal and the callbacks on the main looper; idling runs them,
        // so any next dialog is already showing when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Agrees to the consent, types the account, logs in, and returns what the game hears. */
    protected String login(String account) throws InterruptedException {
        // Index of the first new entry, so the returned string is the one this login added.
        final int heard = mHeard.size();
        mPlugin.login(mActivity);
        // The first YES accepts the consent dialog, after which the latest dialog is the login
        // dialog, whose view is the account EditText.
        answer(YES);
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(account);
        // The second YES submits the typed account.
        answer(YES);
        // Waits for the backend verification round trip; if nothing arrives within 5 s, mHeard.get
        // throws IndexOutOfBoundsException.
        idleUntil(() -> mHeard.size() > heard);
        return mHeard.get(heard);
    }

    /** Idles the main looper until the condition holds, 5 s at most. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and an idle, about 5 s; on timeout it returns without
        // failing, so callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
