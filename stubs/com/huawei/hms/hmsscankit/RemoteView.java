/*
 * Stand-in for Huawei Scan Kit, which no registry here serves: only the members that the plug-in
 * calls, written from its calls. Decoding is handed on to ZXing.
 */
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * The camera preview that decodes what it sees. The camera is a device, so its stand-in is
 * showFrame: a frame handed to the RemoteView that is resumed now, which decodes the part inside
 * its bounding box and passes any codes found to its OnResultCallback.
 */
public class RemoteView extends View {
    private static RemoteView resumed;

    private final Rect boundingBox;
    private OnResultCallback resultCallback;
    private OnLightStatusListener lightStatusListener;
    private boolean lightOn;

    private RemoteView(Context context, Rect boundingBox) {
        super(context);
        this.boundingBox = boundingBox;
    }

    /**
     * The camera: shows one frame, in screen pixels, to the RemoteView that is resumed now.
     */
    public static void showFrame(Bitmap frame) {
        if (resumed == null || resumed.resultCallback == null) {
            return;
        }
        HmsScan[] scans = ScanUtil.decode(frame, resumed.boundingBox);
        if (scans.length > 0) {
            resumed.resultCallback.onResult(scans);
        }
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightStatusListener(OnLightStatusListener listener) {
        lightStatusListener = listener;
    }

    /**
     * Turns the torch on when it is off and off when it is on.
     */
    public void switchLight() {
        lightOn = !lightOn;
        if (lightStatusListener != null) {
            lightStatusListener.onLightStatusChanged(lightOn);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = this;
    }

    public void onPause() {
        if (resumed == this) {
            resumed = null;
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public static class Builder {
        private Context context;
        private Rect boundingBox;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** The part of the frame that is decoded; without one, the whole frame. */
        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        /** Every format that ZXing reads is decoded: the plug-in asks for all (8191). */
        public Builder setFormat(int... formats) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, boundingBox);
        }
    }
}
