/*
 * Drives the custom scan screen under Robolectric, with native graphics so the overlay and button
 * images really render, and with ShadowMediaImages so a gallery pick decodes the bytes it was
 * given. Before each test, a HostPage hands itself to a new HmsScanModule, the camera is granted,
 * startCustomScan is called in English, and the screen that the module started is opened. Each
 * test then works the screen through its private fields, which ReflectionHelpers reads by name. It
 * hands the finished screen's result back to the page so that the module calls success or error,
 * and the two lists collect those calls.
 */
package com.example.uniplugin_hmsscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.huawei.hms.hmsscankit.RemoteView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The custom screen as startCustomScan({"language":"en"}) opens it, the camera granted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMediaImages.class)
public class CustomScanActivityTest {
    /**
     * The permissions the gallery button must request, in this order, because assertArrayEquals
     * compares order; MEDIA[0] is also the one whose rationale flag decides whether the settings
     * dialog shows.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};

    /**
     * Each callback appends what it is given, so the tests check both which callback ran and how
     * many times.
     */
    private final List<Object> success = new ArrayList<>();
    private final List<Object> error = new ArrayList<>();
    private HostPage page;
    private Activity screen;

    @Before
    public void openScreen() throws Exception {
        HmsScanModule module = new HmsScanModule();
        page = HostPage.open(module);
        // Granted before the call, so the module opens the screen at once; without it the camera
        // rationale dialog comes first and startedScreen has no started screen to open.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        module.startCustomScan(HostPage.language("en"), success::add, error::add);
        screen = HostPage.startedScreen(page);
    }

    /**
     * Clicks the view held in the named field, then runs the main looper so the posted dialogs and
     * permission requests exist before the test looks for them.
     */
    private void tap(String button) {
        ((View) ReflectionHelpers.getField(screen, button)).performClick();
        HostPage.idle();
    }

    /** The overlay as drawn now, in screen pixels. */
    private Bitmap drawOverlay() {
        // Draws into a fresh ARGB_8888 bitmap of the overlay's size, so two drawings taken at
        // different times can be compared with sameAs.
        View overlay = ReflectionHelpers.getField(screen, "overlayView");
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        return drawn;
    }

    /** Picks a picture of the frame in the gallery that the screen opened. */
    private void pick(Bitmap picture) {
        // Takes the picker that the screen started for a result and requires it to be a
        // GET_CONTENT for any image; without a started picker this call fails.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the decoded picture has the same
        // pixels as the one given.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // The Uri is only a key: the shadow resolver serves these bytes for it, and the screen
        // gets it back as the picked item's data.
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void cameraReadsTheFirstCodeInsideTheBoxUnderAMovingGreenLine() throws Exception {
        // The box in screen pixels, the same coordinates that qrFrame uses, so frames can be
        // placed inside or outside it.
        Rect box = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "overlayView"), "scanRect");
        Bitmap before = drawOverlay();
        int green = 0;
        // Walks the box's centre column from top to bottom; one green pixel is enough to show that
        // the scan line is drawn inside the box.
        for (int y = box.top; y < box.bottom; y++) {
            green += before.getPixel(box.centerX(), y) == Color.GREEN ? 1 : 0;
        }
        assertTrue(green > 0);
        // A view still dirty right after a draw has invalidated itself again, so the line keeps
        // animating.
        assertTrue(((View) ReflectionHelpers.getField(screen, "overlayView")).isDirty());
        // Lets the clock move on, so the next drawing must put the line somewhere else.
        SystemClock.sleep(100);
        assertFalse(before.sameAs(drawOverlay()));

        // The code's corner is at (0, 0), outside the box, so nothing is decoded and the screen
        // stays open.
        RemoteView.showFrame(page.qrFrame("outside the box", 0, 0));
        assertFalse(screen.isFinishing());
        // The default qrFrame centres the 120-pixel code, inside the box, so the screen finishes
        // and the page passes its result on.
        RemoteView.showFrame(page.qrFrame("inside the box"));
        page.takeResult(screen);
        assertEquals(Arrays.asList("inside the box"), success);
    }

    @Test
    public void galleryAsksForMediaThenReadsThePickedPicture() throws Exception {
        tap("galleryButton");
        // The media permissions are not granted, so the first tap shows the rationale in the
        // call's language rather than the picker.
        assertEquals("Photos and Videos Permission", shadowOf(HostPage.dialog()).getTitle());
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(MEDIA, HostPage.answerPermissions(screen, true));
        pick(page.qrFrame("from the gallery"));
        page.takeResult(screen);
        assertEquals(Arrays.asList("from the gallery"), success);
    }

    @Test
    public void userSelectedAccessOpensThePickerAndAPictureWithoutACodeKeepsTheScreen() {
        // Holding only the user-selected media permission is enough: the tap goes straight to the
        // picker, with no rationale and no system request.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        tap("galleryButton");
        // An all-white picture holds no code, so the screen stays open and neither callback runs.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick(blank);
        assertFalse(screen.isFinishing());
        assertEquals(0, success.size() + error.size());
    }

    @Test
    public void onlyALastingMediaDenialShowsTheSettingsDialog() {
        // With the rationale flag set, a denial counts as one the system may ask again; the
        // rationale dialog closes and no settings dialog follows.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA[0], true);
        tap("galleryButton");
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        HostPage.answerPermissions(screen, false);
        assertFalse(HostPage.dialog().isShowing());
        // With the flag cleared, the same denial counts as lasting: the settings dialog appears,
        // and its Settings button opens the app's details while the scan screen stays open.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA[0], false);
        tap("galleryButton");
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        HostPage.answerPermissions(screen, false);
        assertEquals("The app needs photos and videos permission to scan QR codes from the gallery. Please enable photos and videos permission in Settings.",
                shadowOf(HostPage.dialog()).getMessage());
        HostPage.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void flashButtonSwitchesTheTorchAndItsImage() {
        ImageView flash = ReflectionHelpers.getField(screen, "flashButton");
        int off = centreColour(flash);
        tap("flashButton");
        assertTrue(flash.isSelected());
        int on = centreColour(flash);
        assertNotEquals(off, on);
        tap("flashButton");
        assertFalse(flash.isSelected());
        assertEquals(off, centreColour(flash));
    }

    /**
     * getCurrent picks the drawable for the button's present state, so the sample changes with
     * isSelected; the image must be a BitmapDrawable or the cast fails.
     */
    private static int centreColour(ImageView button) {
        Bitmap image = ((BitmapDrawable) button.getDrawable().getCurrent()).getBitmap();
        // One pixel from the middle column, a tenth of the way down, which the test needs only to
        // differ between the two states.
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 10);
    }

    @Test
    public void backButtonCancelsTheCall() {
        // Back ends the call with exactly one error, whose text this test fixes.
        tap("backButton");
        page.takeResult(screen);
        assertEquals(Arrays.asList("\u7528\u6237\u53d6\u6d88\u4e86\u626b\u63cf"), error);
    }
}
