/*
 * Receives the outcome of a payment: success, failure with a message, or cancellation.
 */
package com.lorvetor.sdk.api;

public interface OnSdkPayListener {
    void onPaySuccess();

    void onPayFailed(String message);

    void onPayCancel();
}
