package com.example.uniplugin_hmsscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.hmsscankit.RemoteView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The host's part, as uni-app plays it: a page Activity that hands itself to a module and forwards
 * its results to it. Beside it, the user's part: taps, the answer to the system's permission
 * request, and what the camera sees.
 */
public class HostPage extends Activity {
    private static final int CODE_SIZE = 120;
    private UniModule module;

    static HostPage open(UniModule module) {
        HostPage page = Robolectric.buildActivity(HostPage.class).setup().get();
        page.module = module;
        module.setUniSDKInstance(new UniSDKInstance(page));
        return page;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        module.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The options of startCustomScan that ask for language. */
    static JSONObject language(String language) {
        JSONObject options = new JSONObject();
        options.put("language", language);
        return options;
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the dialog shown last. */
    static void tap(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Answers the system's last permission request of the activity: all granted, or all denied. */
    static String[] answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return request.requestedPermissions;
    }

    /** Opens the screen that the activity asked for, with the Intent it gave. */
    static Activity startedScreen(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    /** Hands the result of a finished screen back to this page, as the system does. */
    void takeResult(Activity screen) {
        shadowOf(this).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Shows a QR code of text to the camera of the screen that this page opened, and takes its result. */
    Activity scan(String text) throws Exception {
        Activity screen = startedScreen(this);
        RemoteView.showFrame(qrFrame(text));
        takeResult(screen);
        return screen;
    }

    /** A white camera frame of the screen's size with a QR code of text in its middle. */
    Bitmap qrFrame(String text) throws WriterException {
        return qrFrame(text, (getResources().getDisplayMetrics().widthPixels - CODE_SIZE) / 2,
                (getResources().getDisplayMetrics().heightPixels - CODE_SIZE) / 2);
    }

    /** A white camera frame of the screen's size with a QR code of text, its top-left corner at (left, top). */
    Bitmap qrFrame(String text, int left, int top) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    pixels[(top + y) * width + left + x] = Color.BLACK;
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
