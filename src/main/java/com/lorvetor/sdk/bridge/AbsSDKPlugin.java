/*
 * Base class for a channel plug-in. Subclasses implement the lifecycle, role, login, pay and exit
 * hooks; this class holds the shared plumbing. Its constructor registers activity callbacks for
 * the whole application, which track every activity created afterwards and the one resumed last;
 * getCurrentActivity and finishAllActivitys use this tracking. Subclasses report results through
 * the notify methods, which forward to the listener the game registered. They can check a channel
 * token on the backend with tokenVerify and build a UserInfo from the reply with
 * createUsdkUserInfo. Login state is a static current user, shared by all instances.
 */
package com.lorvetor.sdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.lorvetor.sdk.api.OnExitListener;
import com.lorvetor.sdk.api.OnSdkLoginListener;
import com.lorvetor.sdk.api.OnSdkLogoutListener;
import com.lorvetor.sdk.api.OnSdkPayListener;
import com.lorvetor.sdk.api.PayInfo;
import com.lorvetor.sdk.api.RoleInfo;
import com.lorvetor.sdk.api.XwSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The base of a channel plug-in. */
public abstract class AbsSDKPlugin {

    private static final String TAG = "LorvetorSDK";
    /**
     * Static, so the login state is shared by all plugin instances and outlives each of them; null
     * means logged out.
     */
    private static UserInfo sCurrentUser;

    /**
     * Kept so that showMsg can show toasts without an activity.
     */
    protected final Context mContext;
    /**
     * Holds activities created after this constructor ran and not yet destroyed; activities
     * created earlier are never added.
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();
    /**
     * Set on each resume and cleared only when that same activity is destroyed, so pausing leaves
     * it set.
     */
    private Activity mCurrentActivity;
    /**
     * Raw channel parameters, a JSON string in the tests; this class only stores the value.
     */
    private String mSDKParams;
    /**
     * Null until the game sets it; the notify methods then drop events without a callback.
     */
    private OnSdkLoginListener mOnSdkLoginListener;
    private OnSdkPayListener mOnSdkPayListener;
    private OnSdkLogoutListener mOnSdkLogoutListener;

    public AbsSDKPlugin(Context context) {
        mContext = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Adds on every creation, so an activity that is recreated is added again as a new
                // instance.
                mActivities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
                // Clears only when the destroyed activity is the current one, so destroying an
                // older activity keeps a newer resumed one.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });
    }

    /**
     * The tests call this before onCreate and onResume, and again after changing the SDK params,
     * expecting the new params to be read in the main process.
     */
    public abstract void onApplicationCreate(Application application);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onRoleCreate(RoleInfo roleInfo);

    public abstract void onEnterGame(RoleInfo roleInfo);

    public abstract void onRoleInfoChange(RoleInfo roleInfo);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void deleteAccount(Activity activity);

    public abstract String createPayInfoJson(PayInfo payInfo);

    public abstract void pay(Activity activity, PayInfo payInfo);

    /**
     * In the tests, event code 1 fetches the age tip from the backend and shows it in a
     * MessageDialog.
     */
    public abstract void onGameEvent(int eventCode, Bundle params);

    /**
     * The tests expect a confirmed exit to notify the listener, finish the activity and kill the
     * process, and a declined exit to do nothing.
     */
    public abstract void exit(Activity activity, RoleInfo roleInfo, OnExitListener listener);

    public void setSDKParams(String sdkParams) {
        mSDKParams = sdkParams;
    }

    public String getSDKParams() {
        return mSDKParams;
    }

    public void setOnSdkLoginListener(OnSdkLoginListener listener) {
        mOnSdkLoginListener = listener;
    }

    public void setOnSdkPayListener(OnSdkPayListener listener) {
        mOnSdkPayListener = listener;
    }

    public void setOnSdkLogoutListener(OnSdkLogoutListener listener) {
        mOnSdkLogoutListener = listener;
    }

    public OnSdkLogoutListener getOnSdkLogoutListener() {
        return mOnSdkLogoutListener;
    }

    /**
     * Calls the listener on the caller's thread with no switch of thread, so it runs wherever the
     * subclass receives its channel callback.
     */
    protected void notifyLoginSuccess(UserInfo userInfo) {
        if (mOnSdkLoginListener != null) {
            mOnSdkLoginListener.onLoginSuccess(userInfo);
        }
    }

    protected void notifyLoginFailed(String message) {
        if (mOnSdkLoginListener != null) {
            mOnSdkLoginListener.onLoginFailed(message);
        }
    }

    protected void notifyPaySuccess() {
        if (mOnSdkPayListener != null) {
            mOnSdkPayListener.onPaySuccess();
        }
    }

    protected void notifyPayFailed(String message) {
        if (mOnSdkPayListener != null) {
            mOnSdkPayListener.onPayFailed(message);
        }
    }

    protected void notifyPayCancel() {
        if (mOnSdkPayListener != null) {
            mOnSdkPayListener.onPayCancel();
        }
    }

    /**
     * Pass null to mark the user as logged out; isLogin only checks for null.
     */
    public static void setCurrentUser(UserInfo userInfo) {
        sCurrentUser = userInfo;
    }

    public static boolean isLogin() {
        return sCurrentUser != null;
    }

    /** The last resumed activity, unless destroyed. */
    public Activity getCurrentActivity() {
        // Null before any activity has resumed, or after the current one is destroyed; the tests
        // expect role reports to be skipped in that case.
        return mCurrentActivity;
    }

    /**
     * finish() only asks each activity to finish; each one leaves the list later, in
     * onActivityDestroyed.
     */
    public void finishAllActivitys() {
        for (Activity activity : mActivities) {
            activity.finish();
        }
    }

    public void killProcess() {
        // Ends the calling process; under Robolectric the kill is only recorded, and that record
        // is what the tests check.
        Process.killProcess(Process.myPid());
    }

    protected void debug(String message) {
        Log.d(TAG, message);
    }

    protected void showMsg(String message) {
        // Toast needs a thread with a Looper, so call this from the main thread.
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /** Verifies a channel login on the backend, on the calling thread. */
    protected TokenVerifyResponse tokenVerify(Activity activity, String uid, Hashtable<String, Object> params) throws Exception {
        // Posts params to the base URL plus /user/verify and blocks until a reply or a timeout;
        // network errors and a reply that is not JSON surface as exceptions.
        return new TokenVerifyResponse(XwSDK.post("/user/verify", params));
    }

    protected UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        // Precondition: the reply has a data object. Without one, optJSONObject returns null and
        // the next line throws NullPointerException; a missing uid or token becomes an empty
        // string.
        JSONObject data = response.optJSONObject("data");
        return new UserInfo(data.optString("uid"), data.optString("token"));
    }

    /** The backend's verify reply: code 0 is success, data holds uid and token. */
    public static class TokenVerifyResponse extends JSONObject {
        /**
         * Throws JSONException when the reply is not a JSON object, such as an HTML error page.
         */
        TokenVerifyResponse(String reply) throws JSONException {
            super(reply);
        }

        public boolean isSuccess() {
            // optInt also accepts a numeric string, so both {"code":0} and {"code":"0"} count as
            // success; a missing code gives -1, which is failure.
            return optInt("code", -1) == 0;
        }

        public String getRespMsg() {
            // Empty string when msg is absent.
            return optString("msg");
        }
    }
}
