// Stand-in for the LeiDian channel SDK.
package com.ld.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ld.sdk.account.api.EntryCallback;
import com.ld.sdk.account.api.ExitCallBack;
import com.ld.sdk.account.api.InitCallBack;
import com.ld.sdk.account.api.LoginCallBack;
import com.ld.sdk.account.api.PayCallback;
import com.ld.sdk.account.api.UserEmpowerCallback;

import java.util.UUID;

public class LdSdkManger {

    private static final String FLOAT_VIEW_TAG = "ld_float_view";
    private static final LdSdkManger sInstance = new LdSdkManger();

    private LoginCallBack mLoginCallBack;
    private String mAccount;
    private boolean mPaid;

    public static LdSdkManger getInstance() {
        return sInstance;
    }

    /** For tests only: charges succeed while set. */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    public void checkUserEmpower(Activity activity, String introUrl, final UserEmpowerCallback cb) {
        ask(activity, "用户协议与隐私政策", "请阅读并同意：" + introUrl, null, "同意", "拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cb.callback(which == DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    public void init(Activity activity, String appSecret, InitCallBack cb) {
        if (TextUtils.isEmpty(appSecret)) {
            cb.onFail("appSecret is empty");
        } else {
            cb.onSuccess();
        }
    }

    /** Keeps the callback for the float view's menu. */
    public void showLoginView(Activity activity, final LoginCallBack cb) {
        mLoginCallBack = cb;
        final EditText accountView = new EditText(activity);
        accountView.setHint("账号");
        ask(activity, "雷电账号登录", null, accountView, "登录", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String account = accountView.getText().toString().trim();
                if (account.isEmpty()) {
                    cb.loginFail("请输入账号");
                } else {
                    mAccount = account;
                    cb.loginSuccess(account, timestamp(), UUID.randomUUID().toString());
                }
            }
        });
    }

    /** A button; after a login view, tapping it opens the account menu. */
    public void showFloatView(final Activity activity) {
        View floatView = findFloatView(activity);
        if (floatView == null) {
            Button button = new Button(activity);
            button.setTag(FLOAT_VIEW_TAG);
            button.setText("雷电");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoginCallBack == null) {
                        return;
                    }
                    new AlertDialog.Builder(activity).setItems(new String[]{"切换账号", "注销账号", "退出游戏"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                mLoginCallBack.loginLogout();
                            } else if (which == 1) {
                                mLoginCallBack.accountCancellation();
                            } else {
                                mLoginCallBack.exitGame();
                            }
                        }
                    }).show();
                }
            });
            activity.addContentView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            floatView = button;
        }
        floatView.setVisibility(View.VISIBLE);
    }

    public void hideFlowView(Activity activity) {
        View floatView = findFloatView(activity);
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    public void DoRelease(Activity activity) {
        View floatView = findFloatView(activity);
        if (floatView != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
    }

    private static View findFloatView(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag(FLOAT_VIEW_TAG);
    }

    public void enterGame(Activity activity, LdGameInfo info, EntryCallback cb) {
        String missing = TextUtils.isEmpty(info.uid) ? "uid" : TextUtils.isEmpty(info.roleId) ? "roleId" : null;
        cb.callback(missing == null ? 0 : 1, missing == null ? "ok" : missing + " is empty");
    }

    public void showChargeView(Activity activity, final LdPayInfo payInfo, final PayCallback cb) {
        ask(activity, "雷电支付", payInfo.productName + "(" + payInfo.productId + ")\n金额：" + payInfo.amount + "\n订单号：" + payInfo.orderId
                + "\n角色：" + payInfo.roleName + "(" + payInfo.roleId + ")\n区服：" + payInfo.serverName + "(" + payInfo.serverId + ")",
                null, "支付", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            cb.payCancel();
                        } else if (mPaid) {
                            cb.paySuccess(mAccount, payInfo.orderId, timestamp());
                        } else {
                            cb.payFail("未支付");
                        }
                    }
                });
    }

    public void showExitView(Activity activity, final ExitCallBack cb) {
        ask(activity, "退出游戏", "确定退出游戏吗？", null, "退出", "继续游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean exit = which == DialogInterface.BUTTON_POSITIVE;
                cb.onFinish(exit ? 0 : 1, exit ? "退出游戏" : "继续游戏");
            }
        });
    }

    /** A dialog that only its buttons close. */
    private static void ask(Activity activity, String title, String message, View view, String positive, String negative, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(view).setCancelable(false)
                .setPositiveButton(positive, listener).setNegativeButton(negative, listener).show();
    }

    private static String timestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
