/*
 * Full-screen barcode scanning screen built entirely in code. onCreate stacks a black root, a
 * preview container and a top button bar. initRemoteView then adds the scan kit preview and the
 * animated overlay, and after a posted layout pass it adds the flash button. A code found by the
 * live preview callback or decoded from a gallery image goes through handleScanResult, which
 * returns the HmsScan in the "SCAN_RESULT" extra with RESULT_OK and finishes; the back button
 * returns RESULT_CANCELED instead. Gallery access is gated by version-specific media permissions,
 * requested through a rationale dialog and resolved in onRequestPermissionsResult, and each
 * lifecycle callback is forwarded to the RemoteView.
 */
package com.example.uniplugin_hmsscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CustomScanActivity extends Activity {
    private static final String TAG = "CustomScanActivity";
    /**
     * Request code given to startActivityForResult for the image picker; onActivityResult acts
     * only on results carrying this code.
     */
    private static final int REQUEST_CODE_PHOTO = 2;
    /**
     * Request code shared by every media or storage permission request; onRequestPermissionsResult
     * ignores results with any other code.
     */
    private static final int REQUEST_READ_STORAGE = 3;
    
    private RemoteView remoteView;
    private ImageView backButton;
    private ImageView galleryButton;
    private ImageView flashButton;
    /**
     * Tracks the light state as last toggled by the button or reported by the scan kit's light
     * listener, and drives the flash button's selected state.
     */
    private boolean isFlashlightOn = false;
    /**
     * Holds the preview, the overlay and the flash button in that add order, so each later child
     * draws on top of the earlier ones.
     */
    private FrameLayout frameLayout;
    private OverlayView overlayView;
    private String language;
    /**
     * Supplies dialog texts by key; it is built in onCreate before any dialog can be shown, and
     * every dialog in this activity reads its strings from it.
     */
    private LanguageManager languageManager;


    /**
     * The view tree is built before initRemoteView runs because that method adds the preview into
     * frameLayout, which must already exist; the button bar is added after frameLayout, so it
     * stays above the camera preview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 获取语言设置
        Intent intent = getIntent();
        String language = intent.getStringExtra("language");
        // getStringExtra returns null when the caller sends no "language" extra, and that null is
        // passed on unchanged.
        languageManager = new LanguageManager(language);
        
        // 设置全屏显示
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Together with the layout flags above, the transparent status bar lets the black root and
        // the preview extend under the status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        
        // 创建主布局
        FrameLayout mainLayout = new FrameLayout(this);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, 
            FrameLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.BLACK);
        
        // 创建ScanKit相机预览布局
        frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        mainLayout.addView(frameLayout);
        
        // 创建按钮布局
        createButtonLayout(mainLayout);
        
        setContentView(mainLayout);
        
        // 初始化RemoteView
        initRemoteView(savedInstanceState);
    }

    /**
     * Builds a top bar with the back button on the start edge and the gallery button on the end
     * edge, both vertically centred. It must run before setupClickListeners, which dereferences
     * both button fields; it calls that method itself at the end.
     */
    private void createButtonLayout(FrameLayout mainLayout) {
        // 创建按钮布局
        RelativeLayout buttonLayout = new RelativeLayout(this);
        buttonLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));

        // 创建返回按钮
        backButton = new ImageView(this);
        // 从原生安卓资源中获取返回按钮图标
        backButton.setImageResource(getResources().getIdentifier(
            "scankit_ic_back", "drawable", getPackageName()));
        // Buttons are two thirds of the platform app icon size, truncated to int; for example a 72
        // px icon size gives 48 px buttons and, below, a 96 px tall bar.
        int size = (int)(getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 1.5);
        
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(size, size);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Margins here and below are raw pixels rather than dp, so the on-screen spacing changes
        // with screen density.
        backButtonParams.setMarginStart(40);
        backButton.setLayoutParams(backButtonParams);

        // 创建相册按钮
        galleryButton = new ImageView(this);
        // 从原生安卓资源中获取相册按钮图标
        galleryButton.setImageResource(getResources().getIdentifier(
            "scankit_ic_photo", "drawable", getPackageName()));
        
        RelativeLayout.LayoutParams galleryButtonParams = new RelativeLayout.LayoutParams(size, size);
        galleryButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        galleryButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        galleryButtonParams.setMarginEnd(40);
        galleryButton.setLayoutParams(galleryButtonParams);

        buttonLayout.addView(backButton);
        buttonLayout.addView(galleryButton);

        // 添加到主布局
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            size * 2);
            buttonLayoutParams.gravity = Gravity.TOP;
            // The bar is pinned to the top of the root and pushed down 100 px; its height is twice
            // the button size, so the centred buttons have equal space above and below.
            buttonLayoutParams.setMargins(0, 100, 0, 0);
        mainLayout.addView(buttonLayout, buttonLayoutParams);

        // 设置按钮点击监听
        setupClickListeners();
    }

    /**
     * Computes a centred square scanning box whose side is 80% of the shorter screen dimension.
     * For a 1080x2400 screen the side is 864, so left 108, right 972, top 768 and bottom 1632. The
     * same Rect is used as the scan kit bounding box, as the overlay's animation area, and to
     * place the flash button below it.
     */
    private void initRemoteView(Bundle savedInstanceState) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        int width = (int)(Math.min(screenWidth, screenHeight) * 0.8);
        
        // 初始化界面布局，这里指定了扫码区域框
        Rect rect = new Rect();
        rect.left = (screenWidth - width) / 2;
        rect.right = (screenWidth + width) / 2;
        rect.top = (screenHeight - width) / 2;
        rect.bottom = (screenHeight + width) / 2;
        
        // 初始化RemoteView，设置扫码格式
        remoteView = new RemoteView.Builder()
            .setContext(this)
            .setBoundingBox(rect)
            .setFormat(8191)
            .build();

        // 将行为视图加载到界面布局
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, 
            FrameLayout.LayoutParams.MATCH_PARENT);
        // The preview is added before the overlay so the scan line animation is drawn on top of
        // the camera image.
        frameLayout.addView(remoteView, params);

        // 初始化自定义的覆盖层视图
        overlayView = new OverlayView(this);
        overlayView.setScanRect(rect);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addView(overlayView, overlayParams);
        
        // 为返回数据设置回调
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // Only the first result is used; empty arrays, null entries and results without an
                // original value are ignored, so the activity stays open.
                if (result != null && result.length > 0 && result[0] != null && result[0].getOriginalValue() != null) {
                    handleScanResult(result[0]);
                }
            }
        });

        // 设置手电筒状态监听
        try {
            // 获取RemoteView的onLightStatusListener方法
            Class<?> remoteViewClass = remoteView.getClass();
            // The light listener type and its setter are looked up by name; if either is absent,
            // the exception is caught below and the screen works without syncing the button to the
            // light.
            Class<?> lightListenerClass = Class.forName("com.huawei.hms.hmsscankit.OnLightStatusListener");
            
            // 获取setOnLightStatusListener方法
            Method setListenerMethod = remoteViewClass.getMethod("setOnLightStatusListener", lightListenerClass);
            
            // 创建一个动态代理，实现OnLightStatusListener接口
            Object listener = Proxy.newProxyInstance(
                lightListenerClass.getClassLoader(),
                new Class<?>[] { lightListenerClass },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Only a one-argument onLightStatusChanged call whose argument is a
                        // Boolean is acted on; the handler returns null in every case.
                        if ("onLightStatusChanged".equals(method.getName()) && args.length == 1) {
                            Object isLightOn = args[0];
                            if (isLightOn instanceof Boolean) {
                                final boolean status = (Boolean) isLightOn;
                                // The update is posted to the UI thread because
                                // updateFlashButtonIcon changes a View's selected state.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateFlashButtonIcon(status);
                                    }
                                });
                            }
                        }
                        return null;
                    }
                });
            
            // 设置监听器
            setListenerMethod.invoke(remoteView, listener);
        } catch (Exception e) {
            // A failure here is only logged; the flash button still toggles through its own click
            // handler.
            Log.e(TAG, "设置手电筒状态监听失败", e);
        }

        // 通知RemoteView创建
        remoteView.onCreate(savedInstanceState);
        
        // 添加手电筒开关按钮
        // Posted so the button is created after the current layout pass. Added last, it is drawn
        // above both the preview and the overlay.
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                // The captured rect is the same bounding box given to the preview, so the button
                // lands just below the scanning area.
                addFlashButton(rect);
            }
        });
    }

    /**
     * Creates the flash button. It uses the state selector drawable when one is found by name;
     * because getIdentifier returns 0 for a missing name, the button falls back to the static
     * light-off icon.
     */
    private void addFlashButton(Rect rect) {
        flashButton = new ImageView(this);
        // 使用selector选择, 默认应该是未选中状态
        int flashSelectorDrawable = getResources().getIdentifier("scankit_flash_selector", "drawable", getPackageName());
        if (flashSelectorDrawable != 0) {
            flashButton.setImageResource(flashSelectorDrawable);
        } else {
            // 如果找不到selector，使用默认的灯光未开图标
            flashButton.setImageResource(getResources().getIdentifier(
                "scankit_ic_light_off", "drawable", getPackageName()));
        }
        
        // Unlike the top buttons, the size is 1.2 times the unrounded getDimension value; for
        // example 48 px gives a 57 px button.
        int buttonSize = (int)(getResources().getDimension(android.R.dimen.app_icon_size) * 1.2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // The top margin is measured from the top of frameLayout; with the 1632 px box bottom from
        // the example above, the button starts at 1682 px.
        params.topMargin = rect.bottom + 50;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        flashButton.setLayoutParams(params);
        frameLayout.addView(flashButton);

        // 手电筒按钮点击事件
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "手电筒按钮被点击");
                // 切换手电筒状态
                isFlashlightOn = !isFlashlightOn;
                updateFlashButtonState(isFlashlightOn);
                
                // 使用RemoteView的switchLight方法切换手电筒
                if (remoteView != null) {
                    try {
                        // 尝试使用反射获取switchLight方法
                        Method switchLightMethod = remoteView.getClass().getMethod("switchLight");
                        switchLightMethod.invoke(remoteView);
                    } catch (Exception e) {
                        Log.e(TAG, "切换手电筒状态失败", e);
                        Toast.makeText(CustomScanActivity.this, "无法切换手电筒状态", Toast.LENGTH_SHORT).show();
                        // 如果失败，恢复按钮状态
                        isFlashlightOn = !isFlashlightOn;
                        updateFlashButtonState(isFlashlightOn);
                    }
                }
            }
        });
    }

    /**
     * The back button returns RESULT_CANCELED with no data intent, so the caller receives no scan
     * extra; the gallery button starts the permission check rather than opening the picker
     * directly.
     */
    private void setupClickListeners() {
        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "返回按钮被点击");
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // 相册按钮
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "相册按钮被点击");
                checkStoragePermissionAndPickImage();
            }
        });
    }

    /**
     * Only the selected state changes; the icon therefore reflects the light only when the
     * selector drawable was found, because a plain drawable looks the same selected or not.
     */
    private void updateFlashButtonState(boolean isLightOn) {
        // 只通过selected状态控制显示，不切换图标
        flashButton.setSelected(isLightOn);
    }

    /**
     * Called from the scan kit light listener so that the next button click toggles from the
     * reported state rather than a stale one.
     */
    private void updateFlashButtonIcon(boolean isLightOn) {
        // 更新内部状态
        isFlashlightOn = isLightOn;
        // 通过selected状态更新UI
        updateFlashButtonState(isLightOn);
    }

    /**
     * Opens the picker at once when access is already granted. On API 33 and above that means both
     * image and video media permissions, or on API 34 and above the user-selected visual media
     * permission alone; below 33 it means READ_EXTERNAL_STORAGE. Otherwise it shows the rationale
     * dialog, whose allow button makes the actual request.
     */
    private void checkStoragePermissionAndPickImage() {
        // 判断Android版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)及以上
            Log.d(TAG, "Android 13 (API 33)及以上版本");
            // 检查新版媒体权限
            if (ContextCompat.checkSelfPermission(this, 
                    Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && 
                ContextCompat.checkSelfPermission(this, 
                    Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "有完整的媒体权限");
                pickImageFromGallery();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && // Android 14 (API 34)及以上
                    ContextCompat.checkSelfPermission(this, 
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "有部分媒体权限");
                pickImageFromGallery();
            } else {
                Log.d(TAG, "没有媒体权限");
                showPermissionRationaleDialog(
                    languageManager.getString("permission_title_storage"),
                    languageManager.getString("permission_rationale_storage")
                );
            }
        } else {
            Log.d(TAG, "Android 12及以下版本");
            // 检查旧版存储权限
            if (ContextCompat.checkSelfPermission(this, 
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "有存储权限");
                pickImageFromGallery();
            } else {
                Log.d(TAG, "没有存储权限");
                showPermissionRationaleDialog(
                    languageManager.getString("permission_title_storage"),
                    languageManager.getString("permission_rationale_storage")
                );
            }
        }
    }

    private void pickImageFromGallery() {
        Log.d(TAG, "打开相册选择图片");
        // 打开相册
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTO);
    }

    /**
     * Shared exit for both live and gallery scans; the caller reads the HmsScan from the
     * "SCAN_RESULT" extra, and finish ends scanning after the first accepted result.
     */
    private void handleScanResult(HmsScan result) {
        Log.d(TAG, "扫码结果: " + result.getOriginalValue());
        // 将扫描结果返回给调用方
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Handles only REQUEST_READ_STORAGE. allGranted is true when every requested permission was
     * granted. permanentlyDenied is true when none of the requested permissions should show a
     * rationale, which is how a "don't ask again" denial is told apart from a plain one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "权限请求结果处理");

        if (requestCode == REQUEST_READ_STORAGE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // 检查权限是否被永久拒绝（没有任何权限需要显示申请理由）
            boolean permanentlyDenied = true;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    permanentlyDenied = false;
                    break;
                }
            }
            // 如果所有权限都已授予
            if (allGranted) {
                Log.d(TAG, "所有权限已授予");
                pickImageFromGallery();
            }
            // 如果有部分权限授予（仅Android 14）
            else if (!allGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Log.d(TAG, "部分权限已授予");
                boolean hasVisualPermission = false;
                // permissions and grantResults are parallel arrays, so index i of one matches
                // index i of the other.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        hasVisualPermission = true;
                        break;
                    }
                }
                if (hasVisualPermission) {
                    Log.d(TAG, "部分媒体权限已授予");
                    pickImageFromGallery();
                } else if (permanentlyDenied) {
                    Log.d(TAG, "部分媒体权限未授予");
                    showPermissionDialog(
                        languageManager.getString("permission_title_storage"),
                        languageManager.getString("permission_message_storage_scan")
                    );
                }
            }
            // 如果权限被永久拒绝
            else if (permanentlyDenied) {
                Log.d(TAG, "权限被永久拒绝");
                showPermissionDialog(
                    languageManager.getString("permission_title_storage"),
                    languageManager.getString("permission_message_storage_scan")
                );
            }
            // 用户拒绝了权限但没有选择永久拒绝
            else {
                // After a plain denial nothing happens; the user can tap the gallery button again
                // to see the rationale dialog once more.
                Log.d(TAG, "权限被拒绝但未永久拒绝");
            }
        }
    }

    /**
     * The positive button opens this app's system details page; nothing here re-checks the
     * permission on return, so the next gallery tap runs the full check again. Because the dialog
     * is not cancelable, only its two buttons close it.
     */
    private void showPermissionDialog(String title, String message) {
        new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(languageManager.getString("settings"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 跳转至APP设置页面
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            })
            .setNegativeButton(languageManager.getString("cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 用户取消操作，不做任何处理
                    dialog.dismiss();
                }
            })
            .setCancelable(false) // 设置对话框不可取消
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a URI are ignored and the camera stays open. The
        // permission is checked again before decoding, and if it is missing the flow restarts from
        // the rationale dialog.
        if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // 检查权限
            if (checkMediaPermissions()) {
                try {
                    Log.d(TAG, "处理相册图片");
                    Uri photoUri = data.getData();
                    // The bitmap is loaded at full size on the main thread; a read failure is only
                    // logged and the activity stays open.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                    scanImageFromBitmap(bitmap);
                } catch (IOException e) {
                    Log.e(TAG, "读取相册图片失败", e);
                }
            } else {
                // 如果没有权限，重新检查权限并引导用户
                checkStoragePermissionAndPickImage();
            }
        }
    }

    /**
     * Applies the same version-dependent conditions as checkStoragePermissionAndPickImage, so the
     * two must be changed together.
     */
    private boolean checkMediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasFullPermission = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && 
                ContextCompat.checkSelfPermission(this, 
                Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                boolean hasPartialPermission = ContextCompat.checkSelfPermission(this, 
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED;
                return hasFullPermission || hasPartialPermission;
            }
            return hasFullPermission;
        } else {
            return ContextCompat.checkSelfPermission(this, 
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Decodes a picked image with the same format value the live preview uses, so both paths
     * accept the same set of formats. When nothing is found it only logs, and any exception is
     * caught and logged, leaving the camera screen open.
     */
    private void scanImageFromBitmap(Bitmap bitmap) {
        try {
            // 设置为全识别模式
            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(8191)  // 支持所有码制
                .create();
            
            // 使用ScanUtil.decodeWithBitmap识别图片
            HmsScan[] results = ScanUtil.decodeWithBitmap(this, bitmap, options);
            
            if (results != null && results.length > 0 && results[0] != null 
                && results[0].getOriginalValue() != null) {
                // 识别成功
                Log.d(TAG, "图片扫码结果: " + results[0].getOriginalValue());
                handleScanResult(results[0]);
            } else {
                Log.d(TAG, "未从图片中识别到二维码");
            }
        } catch (Exception e) {
            Log.e(TAG, "处理图片失败", e);
        }
    }

    // 生命周期方法
    @Override
    protected void onStart() {
        // Start and resume are forwarded after the superclass call; the null check covers
        // callbacks arriving before initRemoteView has assigned the field.
        super.onStart();
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    /**
     * Pause, stop and destroy are forwarded before the superclass call, mirroring the start-up
     * order in reverse.
     */
    @Override
    protected void onPause() {
        if (remoteView != null) {
            remoteView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (remoteView != null) {
            remoteView.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (remoteView != null) {
            remoteView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * The allow button requests a version-specific set of permissions: three on API 34 and above,
     * two on API 33, and READ_EXTERNAL_STORAGE only below that. Every request uses
     * REQUEST_READ_STORAGE, so its result is handled in onRequestPermissionsResult.
     */
    private void showPermissionRationaleDialog(String title, String message) {
        new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(languageManager.getString("allow"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)及以上
                        Log.d(TAG, "用户同意了权限申请");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14 (API 34)及以上
                            Log.d(TAG, "Android 14及以上版本");
                            ActivityCompat.requestPermissions(CustomScanActivity.this,
                                new String[]{
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_VIDEO,
                                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
                                },
                                REQUEST_READ_STORAGE);
                        } else {
                            Log.d(TAG, "Android 13及以下版本");
                            ActivityCompat.requestPermissions(CustomScanActivity.this,
                                new String[]{
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_VIDEO
                                },
                                REQUEST_READ_STORAGE);
                        }
                    } else { // Android 12 (API 32)及以下
                        Log.d(TAG, "Android 12及以下版本");
                        ActivityCompat.requestPermissions(CustomScanActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_READ_STORAGE);
                    }
                }
            })
            .setNegativeButton(languageManager.getString("cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog button closes the dialog on its own; declining here never
                    // triggers the settings dialog, which only the permission result path can
                    // show.
                    Log.d(TAG, "用户拒绝了存储权限申请");
                    // 用户拒绝了权限授予，关闭对话框但不做其他任何操作
                    // 不显示永久拒绝提示
                }
            })
            .setCancelable(false) // 设置对话框不可取消
            .show();
    }

    // 扫描线动画覆盖层
    private static class OverlayView extends View {
        /**
         * A single paint is reused for every trail line, with only its alpha changed before each
         * draw.
         */
        private Paint linePaint;
        private Rect scanRect;
        private static final int SCANLINE_HEIGHT = 1; // 扫描线高度
        /**
         * Blur radius in pixels of the paint's shadow layer, which makes the line glow in its own
         * colour.
         */
        private static final int GLOW_RADIUS = 60;    // 光晕辐射半径

        public OverlayView(Context context) {
            super(context);
            init();
        }

        private void init() {
            // 使用软件渲染以支持阴影效果
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            
            linePaint = new Paint();
            linePaint.setColor(Color.parseColor("#00FF00"));
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setAntiAlias(true);
            
            // 设置阴影效果
            linePaint.setShadowLayer(GLOW_RADIUS, 0, 0, Color.parseColor("#00FF00"));
        }

        /**
         * Stores the given Rect itself rather than a copy, so later changes to that object would
         * move the animation; invalidate schedules the first draw.
         */
        public void setScanRect(Rect rect) {
            this.scanRect = rect;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // onDraw invalidates itself at the end, so the overlay redraws continuously while
            // attached. Position comes from wall-clock time rather than a frame count, so the
            // speed does not depend on frame rate.
            super.onDraw(canvas);
            if (scanRect == null) return;

            // 绘制拖影效果
            long currentTime = System.currentTimeMillis();
            // The line advances 1 px every 2 ms and wraps within the box height; for an 864 px box
            // it runs from top to top + 863 and restarts every 1728 ms.
            float position = scanRect.top + ((currentTime / 2) % scanRect.height());
            
            // 绘制多条渐变的线形成拖影效果
            for (int i = 0; i < 10; i++) {
                float lineY = position - (i * 2);
                int alpha = 255 - (i * 25);
                if (alpha < 0) alpha = 0;
                linePaint.setAlpha(alpha);
                canvas.drawRect(
                    scanRect.left,
                    lineY,
                    scanRect.right,
                    lineY + SCANLINE_HEIGHT,
                    linePaint
                );
            }

            // 请求继续绘制以制造动画效果
            invalidate();
        }
    }
}
