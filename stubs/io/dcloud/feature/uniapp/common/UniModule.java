/*
 * Stand-in for uni-app's SDK, the host program that loads this plug-in: no registry serves it.
 * Written from the plug-in's own calls alone.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Base of a native module. The host creates the module, hands it the calling page's instance
 * through setUniSDKInstance, and forwards the page Activity's results to it.
 */
public class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
