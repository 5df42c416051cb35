/*
 * Splash plugin that adds no behaviour of its own and only passes the context up to
 * AbsSplashPlugin.
 */
package com.lorvetor.sdk.plugin;

import android.content.Context;

import com.lorvetor.sdk.bridge.AbsSplashPlugin;

public class DefaultSplashPlugin extends AbsSplashPlugin {

    public DefaultSplashPlugin(Context context) {
        super(context);
    }
}
