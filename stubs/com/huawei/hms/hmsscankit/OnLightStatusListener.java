/*
 * Stand-in for Huawei Scan Kit, which no registry here serves: only the members that the plug-in
 * calls, written from its calls. Decoding is handed on to ZXing.
 */
package com.huawei.hms.hmsscankit;

/**
 * Told when a RemoteView's torch goes on or off.
 */
public interface OnLightStatusListener {
    void onLightStatusChanged(boolean isLightOn);
}
