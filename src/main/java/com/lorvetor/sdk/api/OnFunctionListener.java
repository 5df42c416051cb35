package com.lorvetor.sdk.api;

/**
 * Hears the result of a backend function: resultContent is the reply's body.
 */
public interface OnFunctionListener {
    void onResult(boolean result, String resultDesc, String resultContent);
}
