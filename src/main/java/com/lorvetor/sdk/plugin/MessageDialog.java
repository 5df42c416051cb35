/*
 * AlertDialog that is configured through its Builder. Each Builder call writes straight into a
 * single dialog instance, and create() returns that same instance, so one Builder yields one
 * dialog. The content gravity and the confirm text size are kept in fields and applied only in
 * onCreate, once the standard views exist.
 */
package com.lorvetor.sdk.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A dialog built in code: a title, the content, and a confirm button that dismisses it.
 */
public class MessageDialog extends AlertDialog {

    /**
     * Defaults to 0, which is Gravity.NO_GRAVITY; onCreate applies it to the message TextView.
     */
    private int mContentGravity;
    /**
     * A value of 0 or less keeps the theme's size; TextView.setTextSize(float) reads the value as
     * scaled pixels.
     */
    private float mConfirmTextSize;

    private MessageDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(android.R.id.message)).setGravity(mContentGravity);
        if (mConfirmTextSize > 0) {
            // getButton returns null when confirmText was never set, so setting confirmTextSize
            // without confirmText throws NullPointerException here.
            getButton(BUTTON_POSITIVE).setTextSize(mConfirmTextSize);
        }
    }

    public static class Builder {
        private final MessageDialog mDialog;

        public Builder(Context context) {
            mDialog = new MessageDialog(context);
        }

        public Builder title(String title) {
            mDialog.setTitle(title);
            return this;
        }

        public Builder content(String content) {
            mDialog.setMessage(content);
            return this;
        }

        public Builder contentGravity(int gravity) {
            mDialog.mContentGravity = gravity;
            return this;
        }

        public Builder confirmText(String confirmText) {
            // Even with a null listener, AlertDialog dismisses the dialog when this button is
            // clicked.
            mDialog.setButton(BUTTON_POSITIVE, confirmText, (OnClickListener) null);
            return this;
        }

        public Builder confirmTextSize(float confirmTextSize) {
            mDialog.mConfirmTextSize = confirmTextSize;
            return this;
        }

        public MessageDialog create() {
            return mDialog;
        }
    }
}
