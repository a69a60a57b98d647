package com.example.uniplugin_hmsscan;

import android.app.Dialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The example: uni-app's part in one run. A page creates HmsScanModule, calls startCustomScan with
 * {"language":"en"} and then startScan; the user allows the camera, and the camera sees a QR code
 * in the middle of the screen. Prints what each callback gets. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        HmsScanModule module = new HmsScanModule();
        HostPage page = HostPage.open(module);

        JSONObject options = new JSONObject();
        options.put("language", "en");
        module.startCustomScan(options, print("success"), print("error"));
        scan(page, "Scanned on the custom screen");

        module.startScan(print("success"), print("error"));
        scan(page, "Scanned on the default screen");
    }

    /** Allows the camera when asked, and shows the code to the screen that the module opened. */
    private static void scan(HostPage page, String text) throws Exception {
        HostPage.idle();
        Dialog rationale = HostPage.dialog();
        if (rationale != null && rationale.isShowing()) {
            HostPage.tap(DialogInterface.BUTTON_POSITIVE);
            HostPage.answerPermissions(page, true);
        }
        page.scan(text);
    }

    private static UniJSCallback print(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + ": " + data);
            }
        };
    }
}
