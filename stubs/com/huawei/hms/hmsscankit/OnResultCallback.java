/*
 * Stand-in for Huawei Scan Kit, which no registry here serves: only the members that the plug-in
 * calls, written from its calls. Decoding is handed on to ZXing.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * Told the codes that a RemoteView decoded from a camera frame.
 */
public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
