/*
 * Abstract base that only stores a context for its subclasses.
 */
package com.lorvetor.sdk.bridge;

import android.content.Context;

public abstract class AbsSplashPlugin {

    protected final Context mContext;

    public AbsSplashPlugin(Context context) {
        mContext = context;
    }
}
