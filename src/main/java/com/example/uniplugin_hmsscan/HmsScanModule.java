/*
 * Exposes barcode scanning to uni-app JavaScript: startScan and startScanWithGuide open HMS Scan
 * Kit's built-in scanner, while startCustomScan opens CustomScanActivity with a chosen language.
 * Each start method stores the caller's success and error callbacks and its settings in fields,
 * checks camera permission, and then either launches a screen or shows a rationale dialog whose
 * Allow button requests the permission. onRequestPermissionsResult reads those same fields to
 * launch the right screen once the camera is granted. onActivityResult sends the returned
 * HmsScan's originalValue to the success callback, or a message to the error callback. Because the
 * callbacks live in shared fields, a newer call replaces those of any call still pending.
 */
package com.example.uniplugin_hmsscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class HmsScanModule extends UniModule {
    private static final String TAG = "HmsScanModule";
    /**
     * Request codes keep the results apart: onActivityResult tells the built-in scanner (1) from
     * the custom screen (4), and onRequestPermissionsResult tells the camera request (2) from
     * storage (3), so the values must stay distinct.
     */
    private static final int REQUEST_CODE_SCAN = 1;
    private static final int CAMERA_REQ_CODE = 2;
    private static final int STORAGE_REQ_CODE = 3;
    private static final int REQUEST_CODE_CUSTOM_SCAN = 4;

    /**
     * Callbacks of the most recent start call; results, dialog buttons and launch failures all
     * report through these, and either may be null, so every use is guarded.
     */
    private UniJSCallback successCallback;
    private UniJSCallback errorCallback;
    /**
     * Chooses which screen a later camera grant opens; startScanWithGuide sets it to false and
     * startCustomScan sets it to true.
     */
    private boolean isCustomScan = false;
    /** What the last call asked for, handed on to the screen that a camera grant opens. */
    private boolean showGuide = true;
    /**
     * Language code sent to CustomScanActivity as the "language" extra; only startCustomScan
     * changes it.
     */
    private String language = "zh";
    /**
     * Supplies dialog texts; it is replaced only when startCustomScan receives a language key, so
     * a later default scan keeps the last language chosen there.
     */
    private LanguageManager languageManager = new LanguageManager("zh");

    /**
     * 启动扫码界面
     */
    @UniJSMethod(uiThread = true)
    public void startScan(UniJSCallback successCallback, UniJSCallback errorCallback) {
        // Same as startScanWithGuide with the guide shown.
        startScanWithGuide(successCallback, errorCallback, true);
    }

    /**
     * @param showGuide 是否显示扫码引导
     */
    @UniJSMethod(uiThread = true)
    public void startScanWithGuide(UniJSCallback successCallback, UniJSCallback errorCallback, boolean showGuide) {
        Log.d(TAG, "\u542f\u52a8\u9ed8\u8ba4\u626b\u7801\u754c\u9762");
        // Stored before any check so that the context error, the rationale dialog and the later
        // activity or permission result all report to this call's callbacks.
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.isCustomScan = false; // 标记为默认扫码界面
        this.showGuide = showGuide;

        Activity activity = null;
        // The instance context must be an Activity, since the permission check, the dialog and
        // startScan all need one; anything else fails at once through errorCallback.
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            if (errorCallback != null) {
                errorCallback.invoke("\u5f53\u524d\u4e0a\u4e0b\u6587\u65e0\u6548");
            }
            return;
        }

        // 检查相机权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showPermissionRationaleDialog(activity,
                    languageManager.getString("permission_title_camera"),
                    languageManager.getString("permission_rationale_camera"));
            return;
        }

        // 已有权限，直接启动扫码
        try {
            // Passes the caller's guide flag to Scan Kit's built-in screen;
            // onRequestPermissionsResult builds the same options after a camera grant.
            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                    .setShowGuide(showGuide)
                    .create();

            // The outcome arrives in onActivityResult under REQUEST_CODE_SCAN.
            ScanUtil.startScan(activity, REQUEST_CODE_SCAN, options);

        } catch (Exception e) {
            // A launch failure is reported with the exception message appended to the error text.
            Log.e(TAG, "\u542f\u52a8\u9ed8\u8ba4\u626b\u7801\u754c\u9762\u5931\u8d25", e);
            if (errorCallback != null) {
                errorCallback.invoke("\u542f\u52a8\u9ed8\u8ba4\u626b\u7801\u754c\u9762\u5931\u8d25: " + e.getMessage());
            }
        }
    }

    /**
     * 启动自定义扫码界面
     */
    @UniJSMethod(uiThread = true)
    public void startCustomScan(JSONObject options, UniJSCallback successCallback, UniJSCallback errorCallback) {
        Log.d(TAG, "\u542f\u52a8\u81ea\u5b9a\u4e49\u626b\u7801\u754c\u9762");
        Log.d(TAG, "startCustomScan: " + options);
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.isCustomScan = true; // 标记为自定义扫码界面

        // language falls back to zh on each call, while languageManager is replaced only when the
        // key is present.
        language = "zh";
        if (options != null && options.containsKey("language")) {
            // A JSON null gives null here; LanguageManager turns null into zh, and any value other
            // than exactly en also gets the non-English texts.
            language = options.getString("language");
            Log.d(TAG, "startCustomScan: " + language);
            // 创建LanguageManager实例
            languageManager = new LanguageManager(language);
        }
        Activity activity = null;
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            if (errorCallback != null) {
                errorCallback.invoke("\u5f53\u524d\u4e0a\u4e0b\u6587\u65e0\u6548");
            }
            return;
        }

        // 检查相机权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showPermissionRationaleDialog(activity,
                    languageManager.getString("permission_title_camera"),
                    languageManager.getString("permission_rationale_camera"));
            return;
        }

        // 已有权限，直接启动自定义扫码界面
        try {
            // 启动自定义扫码界面
            Intent intent = new Intent(activity, CustomScanActivity.class);
            // CustomScanActivity reads this extra; its result comes back under
            // REQUEST_CODE_CUSTOM_SCAN.
            intent.putExtra("language", language);
            activity.startActivityForResult(intent, REQUEST_CODE_CUSTOM_SCAN);
        } catch (Exception e) {
            Log.e(TAG, "\u542f\u52a8\u81ea\u5b9a\u4e49\u626b\u7801\u754c\u9762\u5931\u8d25", e);
            if (errorCallback != null) {
                errorCallback.invoke("\u542f\u52a8\u81ea\u5b9a\u4e49\u626b\u7801\u754c\u9762\u5931\u8d25: " + e.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only these two request codes produce a callback; any other code is left to the super
        // call above.
        if (requestCode == REQUEST_CODE_SCAN) {
            if (data != null) {
                // A missing RESULT_CODE extra defaults to SUCCESS, so such a result is handled as
                // a success and then depends on whether RESULT holds an HmsScan.
                int errCode = data.getIntExtra(ScanUtil.RESULT_CODE, ScanUtil.SUCCESS);

                if (errCode == ScanUtil.SUCCESS) {
                    // Only the raw originalValue string reaches JavaScript; the scan type and the
                    // other HmsScan fields are not passed on.
                    HmsScan result = data.getParcelableExtra(ScanUtil.RESULT);

                    if (result != null) {
                        Log.d(TAG, "\u9ed8\u8ba4\u754c\u9762\u626b\u7801\u7ed3\u679c: " + result.originalValue);
                        if (successCallback != null) {
                            successCallback.invoke(result.originalValue);
                        }

                    } else {
                        if (errorCallback != null) {
                            errorCallback.invoke("\u672a\u8bc6\u522b\u5230\u5185\u5bb9");
                        }

                    }

                } else if (errCode == ScanUtil.ERROR_NO_READ_PERMISSION) {
                    // Permission errors from Scan Kit open the settings dialog instead of calling
                    // errorCallback here; the dialog's buttons report the message later.
                    Log.e(TAG, "\u6ca1\u6709\u8bfb\u53d6\u6587\u4ef6\u6743\u9650");
                    showPermissionDialog(languageManager.getString("permission_title_storage"), languageManager.getString("permission_message_storage_scan"));
                } else if (errCode == ScanUtil.ERROR_NO_CAMERA_PERMISSION) {
                    Log.e(TAG, "\u6ca1\u6709\u76f8\u673a\u6743\u9650");
                    showPermissionDialog(languageManager.getString("permission_title_camera"), languageManager.getString("permission_message_camera"));
                } else {
                    if (errorCallback != null) {
                        // Any other error code is appended as a number to the error text.
                        errorCallback.invoke("\u626b\u63cf\u5931\u8d25\uff0c\u9519\u8bef\u7801\uff1a" + errCode);
                    }

                }
            } else {
                // With no Intent at all, errorCallback fires whatever resultCode is.
                if (errorCallback != null) {
                    errorCallback.invoke("\u626b\u63cf\u53d6\u6d88\u6216\u65e0\u8fd4\u56de\u6570\u636e");
                }

            }


        } else if (requestCode == REQUEST_CODE_CUSTOM_SCAN) {
            // A custom result needs RESULT_OK plus an HmsScan stored under the key SCAN_RESULT, so
            // CustomScanActivity has to set its result with that key.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 获取扫码结果
                HmsScan result = data.getParcelableExtra("SCAN_RESULT");
                if (result != null) {
                    Log.d(TAG, "\u81ea\u5b9a\u4e49\u754c\u9762\u626b\u7801\u7ed3\u679c: " + result.originalValue);
                    if (successCallback != null) {
                        successCallback.invoke(result.originalValue);
                    }

                } else {
                    if (errorCallback != null) {
                        errorCallback.invoke("\u672a\u8bc6\u522b\u5230\u5185\u5bb9");
                    }

                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // 用户取消了扫码
                Log.d(TAG, "\u7528\u6237\u53d6\u6d88\u4e86\u81ea\u5b9a\u4e49\u626b\u63cf");
                if (errorCallback != null) {
                    errorCallback.invoke("\u7528\u6237\u53d6\u6d88\u4e86\u626b\u63cf");
                }

            }
        }
    }

    /**
     * A CAMERA_REQ_CODE grant opens whichever screen isCustomScan names, with the language or
     * guide setting that the call asked for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Activity activity = null;
        // Without an Activity no screen can open and no dialog can show, so the result is dropped
        // with no callback.
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            return;
        }



        switch (requestCode) {
            case CAMERA_REQ_CODE:
                // An empty grantResults array counts as a denial; only the first entry is read,
                // since CAMERA is the only permission requested with this code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限被允许，根据扫码类型启动相应的扫码界面
                    if (isCustomScan) {
                        // 启动自定义扫码界面
                        try {
                            // Same launch as in startCustomScan, using the language field that
                            // call saved.
                            Intent intent = new Intent(activity, CustomScanActivity.class);
                            intent.putExtra("language", language);
                            activity.startActivityForResult(intent, REQUEST_CODE_CUSTOM_SCAN);
                        } catch (Exception e) {
                            Log.e(TAG, "\u542f\u52a8\u81ea\u5b9a\u4e49\u626b\u7801\u754c\u9762\u5931\u8d25", e);
                            if (errorCallback != null) {
                                errorCallback.invoke("\u542f\u52a8\u81ea\u5b9a\u4e49\u626b\u7801\u754c\u9762\u5931\u8d25: " + e.getMessage());
                            }
                        }
                    } else {
                        // 启动默认扫码界面
                        try {
                            // Reads the showGuide field because the start call's argument is no
                            // longer in scope.
                            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                                    .setShowGuide(showGuide)
                                    .create();
                            ScanUtil.startScan(activity, REQUEST_CODE_SCAN, options);
                        } catch (Exception e) {
                            Log.e(TAG, "\u542f\u52a8\u9ed8\u8ba4\u626b\u7801\u754c\u9762\u5931\u8d25", e);
                            if (errorCallback != null) {
                                errorCallback.invoke("\u542f\u52a8\u9ed8\u8ba4\u626b\u7801\u754c\u9762\u5931\u8d25: " + e.getMessage());
                            }
                        }
                    }
                } else {
                    // After a denial, a false rationale answer usually means the system will not
                    // prompt again, so the user is pointed to Settings; otherwise the denial is
                    // reported directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        showPermissionDialog(languageManager.getString("permission_title_camera"), languageManager.getString("permission_message_camera"));
                    } else {
                        if (errorCallback != null) {
                            errorCallback.invoke("\u7f3a\u5c11\u76f8\u673a\u6743\u9650");
                        }
                    }
                }
                break;
            case STORAGE_REQ_CODE:
                // Only a storage denial does anything here; a grant starts nothing.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showPermissionDialog("\u5b58\u50a8\u6743\u9650", "\u60a8\u5df2\u5173\u95ed\u5b58\u50a8\u6743\u9650\uff0c\u8bf7\u524d\u5f80\u8bbe\u7f6e\u9875\u9762\u624b\u52a8\u5f00\u542f");
                    }
                }
                break;
        }
    }

    /**
     * Shows a prompt whose two buttons both end the pending call by passing message to
     * errorCallback; the positive one first opens this app's page in system Settings. Without an
     * Activity context it does nothing.
     */
    private void showPermissionDialog(String title, String message) {
        // 获取当前上下文
        Activity activity;
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            return;
        }
        // 创建AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);

        // 添加"去设置"按钮
        builder.setPositiveButton(languageManager.getString("settings"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 跳转到应用设置页面
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI makes ACTION_APPLICATION_DETAILS_SETTINGS open this app's own
                // details page.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);

                // 回调错误信息
                if (errorCallback != null) {
                    // The error is sent at once, not after the user returns from Settings, so no
                    // scan resumes by itself and JavaScript has to call again.
                    errorCallback.invoke(message);
                }
            }
        });

        // 添加"取消"按钮
        builder.setNegativeButton(languageManager.getString("cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 回调错误信息
                if (errorCallback != null) {
                    errorCallback.invoke(message);
                }
            }
        });

        // 显示对话框
        builder.show();
    }

    /**
     * Explains the camera need before the system prompt. Allow calls requestPermissions with
     * CAMERA_REQ_CODE, whose answer arrives in onRequestPermissionsResult, and Cancel ends the
     * call with the localized denial message.
     */
    private void showPermissionRationaleDialog(Activity activity, String title, String message) {
        // Non-cancelable, so back or outside taps cannot close it without one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(languageManager.getString("allow"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 发起权限申请
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.CAMERA},
                                CAMERA_REQ_CODE);
                    }
                })
                .setNegativeButton(languageManager.getString("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (errorCallback != null) {
                            errorCallback.invoke(languageManager.getString("permission_message_camera_denied"));
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }
}
