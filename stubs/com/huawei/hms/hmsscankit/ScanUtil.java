/*
 * Stand-in for Huawei Scan Kit, which no registry here serves: only the members that the plug-in
 * calls, written from its calls. Decoding is handed on to ZXing.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.EnumMap;
import java.util.Map;

/**
 * Opens the default scan screen, and decodes the codes in a picture.
 */
public class ScanUtil {
    /** Extra of the default screen's result: the first HmsScan decoded. */
    public static final String RESULT = "scan_result";
    /** Extra of the default screen's result: SUCCESS or one of the error codes. */
    public static final String RESULT_CODE = "scan_result_code";
    public static final int SUCCESS = 0;
    public static final int ERROR_NO_CAMERA_PERMISSION = 1;
    public static final int ERROR_NO_READ_PERMISSION = 2;

    /**
     * Opens the default scan screen; its result comes back to the activity under requestCode.
     */
    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, DefaultScanActivity.class);
        intent.putExtra(DefaultScanActivity.SHOW_GUIDE, options.showGuide);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the codes found in the picture, none when it holds none.
     */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        return decode(bitmap, null);
    }

    /**
     * Decodes the part of the picture inside box, or the whole picture when box is null.
     */
    static HmsScan[] decode(Bitmap bitmap, Rect box) {
        Rect area = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (box != null && !area.intersect(box)) {
            return new HmsScan[0];
        }
        int[] pixels = new int[area.width() * area.height()];
        bitmap.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(area.width(), area.height(), pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
            HmsScan[] scans = new HmsScan[results.length];
            for (int i = 0; i < results.length; i++) {
                scans[i] = new HmsScan(results[i].getText());
            }
            return scans;
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
    }
}
