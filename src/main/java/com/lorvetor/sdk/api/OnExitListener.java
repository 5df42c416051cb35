/*
 * Callback with no arguments; in the tests it fires when the player confirms the exit dialog.
 */
package com.lorvetor.sdk.api;

public interface OnExitListener {
    void onSdkExit();
}
