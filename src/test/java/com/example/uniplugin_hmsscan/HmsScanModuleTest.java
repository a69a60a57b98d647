/*
 * Tests the three scan calls of HmsScanModule as a HostPage makes them: the camera permission
 * flow, which screen opens, how the default screen's results turn into success or error, and what
 * happens without an Activity. The camera is granted only in tests that skip the permission flow;
 * elsewhere the module shows its rationale dialog, and the test answers that dialog and the system
 * request through HostPage. A scan's result reaches the module because the page forwards
 * onActivityResult to it, and every callback is collected in two lists.
 */
package com.example.uniplugin_hmsscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.hms.hmsscankit.ScanUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class HmsScanModuleTest {
    private final List<Object> success = new ArrayList<>();
    private final List<Object> error = new ArrayList<>();
    /**
     * JUnit makes a new test object per test, so each test gets a fresh module with no call left
     * over from another.
     */
    private final HmsScanModule module = new HmsScanModule();
    private HostPage page;

    @Before
    public void openPage() {
        page = HostPage.open(module);
    }

    private void grantCamera() {
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Depth-first search for a TextView that is itself VISIBLE, which tells whether the default
     * screen shows its guide line; views that are neither a TextView nor a ViewGroup count as no
     * text.
     */
    private static boolean showsText(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startScanReturnsTheCodeReadOnTheDefaultScreenWithItsGuide() throws Exception {
        grantCamera();
        module.startScan(success::add, error::add);
        // Opens the default screen, shows it a centred code and returns its result to the module.
        Activity screen = page.scan("plain scan");
        assertTrue(showsText(screen.findViewById(android.R.id.content)));
        assertEquals(Arrays.asList("plain scan"), success);
    }

    @Test
    public void startScanWithGuideFalseReturnsTheCodeWithoutAGuide() throws Exception {
        grantCamera();
        module.startScanWithGuide(success::add, error::add, false);
        Activity screen = page.scan("no guide");
        assertFalse(showsText(screen.findViewById(android.R.id.content)));
        assertEquals(Arrays.asList("no guide"), success);
        assertEquals(0, error.size());
    }

    @Test
    public void cameraRationaleAllowAndGrantOpenTheScreenTheCallAskedFor() throws Exception {
        // The camera is not granted, so the call first shows the rationale, in English because of
        // the language option.
        module.startCustomScan(HostPage.language("en"), success::add, error::add);
        assertEquals("Camera Permission", shadowOf(HostPage.dialog()).getTitle());
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        // The system request asks for the camera alone; granting it lets the module open the
        // screen that was asked for.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, HostPage.answerPermissions(page, true));
        Activity custom = HostPage.startedScreen(page);
        assertTrue(custom instanceof CustomScanActivity);
        // The custom screen speaks the call's language: its gallery rationale is in English.
        ((View) ReflectionHelpers.getField(custom, "galleryButton")).performClick();
        assertEquals("Photos and Videos Permission", shadowOf(HostPage.dialog()).getTitle());

        // The camera is taken away again, so the next call goes through the rationale once more
        // before it opens the default screen without a guide.
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        module.startScanWithGuide(success::add, error::add, false);
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        HostPage.answerPermissions(page, true);
        Activity screen = page.scan("after grant");
        assertFalse(showsText(screen.findViewById(android.R.id.content)));
        assertEquals(Arrays.asList("after grant"), success);
    }

    @Test
    public void cameraRationaleCancelSendsTheLocalizedDenial() {
        module.startCustomScan(HostPage.language("en"), success::add, error::add);
        HostPage.tap(DialogInterface.BUTTON_NEGATIVE);
        // Cancel ends the call before any system request, and the error is the English denial
        // text.
        assertNull(shadowOf(page).getLastRequestedPermission());
        assertEquals(Arrays.asList("Camera permission denied by user"), error);
    }

    @Test
    public void cameraDenialsEndTheCall() {
        // The rationale flag is false by default, so these denials count as lasting and lead to
        // the settings dialog with this message.
        String message = "You have turned off camera permission. Please go to Settings to manually enable it.";
        module.startCustomScan(HostPage.language("en"), success::add, error::add);
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        HostPage.answerPermissions(page, false);
        assertEquals(message, shadowOf(HostPage.dialog()).getMessage());
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Settings opens this app's own details page, addressed by its package Uri.
        assertEquals("package:" + page.getPackageName(), settings.getDataString());
        assertEquals(Arrays.asList(message), error);

        module.startCustomScan(HostPage.language("en"), success::add, error::add);
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        HostPage.answerPermissions(page, false);
        HostPage.tap(DialogInterface.BUTTON_NEGATIVE);
        // Cancel in the settings dialog also ends the call with the same message, so both buttons
        // give one error each.
        assertEquals(Arrays.asList(message, message), error);

        // A denial that the system may ask again for ends the call at once.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        module.startScan(success::add, error::add);
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        HostPage.answerPermissions(page, false);
        assertEquals("\u7f3a\u5c11\u76f8\u673a\u6743\u9650", error.get(2));
        assertEquals(0, success.size());
    }

    /** Starts a default scan and hands back the result given in place of the screen's. */
    private void defaultScreenReturns(int resultCode, Intent data) {
        module.startScan(success::add, error::add);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, resultCode, data);
        HostPage.idle();
    }

    @Test
    public void defaultScreenResults() {
        grantCamera();
        // SUCCESS without a RESULT extra still ends in an error, the unknown code 7 gives an error
        // ending in that number, and a cancel with null data gives a third.
        defaultScreenReturns(Activity.RESULT_OK, new Intent().putExtra(ScanUtil.RESULT_CODE, ScanUtil.SUCCESS));
        defaultScreenReturns(Activity.RESULT_OK, new Intent().putExtra(ScanUtil.RESULT_CODE, 7));
        defaultScreenReturns(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("\u672a\u8bc6\u522b\u5230\u5185\u5bb9", "\u626b\u63cf\u5931\u8d25\uff0c\u9519\u8bef\u7801\uff1a7",
                "\u626b\u63cf\u53d6\u6d88\u6216\u65e0\u8fd4\u56de\u6570\u636e"), error);

        // Each permission code opens its own dialog, titled in the non-English text because
        // startScan gives no language; Cancel then adds an error, which makes five in all.
        defaultScreenReturns(Activity.RESULT_OK, new Intent().putExtra(ScanUtil.RESULT_CODE, ScanUtil.ERROR_NO_CAMERA_PERMISSION));
        assertEquals("\u76f8\u673a\u6743\u9650", shadowOf(HostPage.dialog()).getTitle());
        HostPage.tap(DialogInterface.BUTTON_NEGATIVE);
        defaultScreenReturns(Activity.RESULT_OK, new Intent().putExtra(ScanUtil.RESULT_CODE, ScanUtil.ERROR_NO_READ_PERMISSION));
        assertEquals("\u7167\u7247\u548c\u89c6\u9891\u6743\u9650", shadowOf(HostPage.dialog()).getTitle());
        HostPage.tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, error.size());
        assertEquals(0, success.size());
    }

    @Test
    public void aContextThatIsNoActivityEndsEveryCall() {
        // Built on the Application rather than an Activity; every call then ends at once with the
        // same error and opens no dialog or screen.
        module.setUniSDKInstance(new UniSDKInstance(RuntimeEnvironment.getApplication()));
        module.startScan(success::add, error::add);
        module.startScanWithGuide(success::add, error::add, false);
        module.startCustomScan(HostPage.language("en"), success::add, error::add);
        String invalid = "\u5f53\u524d\u4e0a\u4e0b\u6587\u65e0\u6548";
        assertEquals(Arrays.asList(invalid, invalid, invalid), error);
    }
}
