/*
 * Listener interface that receives a success flag and a message through onExecute.
 */
package com.lorvetor.sdk.api;

public interface OnEventChainListener {
    void onExecute(boolean success, String message);
}
