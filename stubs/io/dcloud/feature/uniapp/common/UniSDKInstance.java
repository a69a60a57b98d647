/*
 * Stand-in for uni-app's SDK, the host program that loads this plug-in: no registry serves it.
 * Written from the plug-in's own calls alone.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * The host's page instance as a module sees it: the Context of the page that called.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
