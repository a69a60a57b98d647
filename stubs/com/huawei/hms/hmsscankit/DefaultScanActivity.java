/*
 * Stand-in for Huawei Scan Kit, which no registry here serves: only the members that the plug-in
 * calls, written from its calls. Decoding is handed on to ZXing.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * The default scan screen: a RemoteView over the whole screen, with a one-line guide when asked.
 * It finishes with the first code decoded; back leaves with RESULT_CANCELED and no data.
 */
public class DefaultScanActivity extends Activity {
    static final String SHOW_GUIDE = "show_guide";

    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        remoteView = new RemoteView.Builder().setContext(this).build();
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                Intent data = new Intent();
                data.putExtra(ScanUtil.RESULT, result[0]);
                data.putExtra(ScanUtil.RESULT_CODE, ScanUtil.SUCCESS);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(remoteView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (getIntent().getBooleanExtra(SHOW_GUIDE, false)) {
            TextView guide = new TextView(this);
            guide.setText("Put the QR code or barcode in the frame to scan it");
            guide.setTextColor(Color.WHITE);
            guide.setSingleLine(true);
            layout.addView(guide, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        }
        setContentView(layout);
        remoteView.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        remoteView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        remoteView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        remoteView.onDestroy();
        super.onDestroy();
    }
}
