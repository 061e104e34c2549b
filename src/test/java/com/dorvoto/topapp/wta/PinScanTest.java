/*
 * Covers PIN scanning and the top-up style settings. After the camera permission is granted, the
 * camera screen opens. The test feeds it a synthetic JPEG directly, since no real camera exists,
 * and checks that the confirm screen shows a cropped, greyscale copy. On the confirm screen, load
 * credit acts on the stored style: a ussd style dials prefix, code and suffix; sms sends prefix
 * and code; call copies the code to the clipboard. Empty settings stop the action with a dialog.
 * The settings screen writes topUpStyle, prefix and suffix to preferences, and style() seeds the
 * same keys for the other tests.
 */
package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.dorvoto.topapp.wta.camera.FocusBoxView;
import com.dorvoto.topapp.wta.fragments_new.WtaConfirmTopUpStyleFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaConfirmVoucherCodeFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaPinSnapFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaSnapperFragment;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Scanning a PIN and the top-up style settings; real pixels are needed to see the shot greyed. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinScanTest extends AppTestBase {

    private void style(String style, String prefix, String suffix) {
        // commit writes synchronously, so the next click already reads the new style.
        mPrefs.preference.edit().putString("topUpStyle", style).putString("prefix", prefix)
                .putString("suffix", suffix).commit();
    }

    /** The confirm screen as the camera screen opens it. */
    private void openConfirm(String code) {
        Bundle args = new Bundle();
        args.putString("voucherCode", code);
        WtaConfirmVoucherCodeFragment confirm = new WtaConfirmVoucherCodeFragment();
        confirm.setArguments(args);
        // commitNow shows the screen before the method returns.
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame, confirm).commitNow();
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // For this colour, averaging the channels gives 113 and common luminance weights give
        // about 87, both inside the 30 to 120 range asserted later; JPEG may shift the values
        // slightly.
        picture.eraseColor(Color.rgb(30, 90, 220));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private void assertSmsStarted(String body) {
        Intent sms = shadowOf(mActivity).getNextStartedActivity();
        // Action, sms: address and body are compared as one joined string, so a mismatch in any of
        // them shows in a single failure message.
        assertEquals(Intent.ACTION_VIEW + " sms: " + body,
                sms.getAction() + " " + sms.getDataString() + " " + sms.getStringExtra("sms_body"));
    }

    @Test
    public void scannedPinIsCroppedGreyedAndDialled() {
        startRegistered();
        click(R.id.scan_pin);
        click(R.id.scanImageView);
        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        // The camera permission is asked with request code 201, which the test echoes back below.
        assertEquals(201, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests itself, so the result is delivered by
        // hand.
        mActivity.onRequestPermissionsResult(201, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        WtaSnapperFragment camera = (WtaSnapperFragment) screen();
        // The tab bar is hidden while the camera screen shows.
        assertEquals(View.GONE, view(R.id.tabControl).getVisibility());
        Rect box = ((FocusBoxView) view(R.id.focus_box)).getBox();
        // Without a real camera, the surface callback and the picture callback are called directly
        // with a 640x480 shot.
        camera.surfaceCreated(((SurfaceView) view(R.id.camera_frame)).getHolder());
        camera.onPictureTaken(jpeg(640, 480), null);
        idle();

        assertTrue(screen() instanceof WtaConfirmVoucherCodeFragment);
        assertEquals(View.VISIBLE, view(R.id.tabControl).getVisibility());
        assertTrue(view(R.id.frame).getPaddingTop() > 0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.voucherScanImage)).getDrawable()).getBitmap();
        // The crop width is the focus box scaled from screen to picture pixels: a 320-px box on a
        // 480-px-wide screen gives 320 * 640 / 480 = 426.7, with 1.5 px allowed for rounding.
        assertEquals(box.width() * 640f / mActivity.getResources().getDisplayMetrics().widthPixels, shown.getWidth(), 1.5);
        // The height is strictly below the full 480, so the shot is cropped vertically too.
        assertTrue(shown.getHeight() > 1 && shown.getHeight() < 480);
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Equal red, green and blue mean the shown image is greyscale.
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        assertTrue("the shot's content is kept", Color.red(pixel) > 30 && Color.red(pixel) < 120);
        assertEquals("", text(R.id.voucherCodeEditText));
        type(R.id.voucherCodeEditText, "1234567890");
        style("ussd", "*134*", "#");
        click(R.id.loadCredit);
        Intent dial = shadowOf(mActivity).getNextStartedActivity();
        // Prefix, code and suffix are joined into a tel: address, with # encoded as %23.
        assertEquals(Intent.ACTION_DIAL + " tel:*134*1234567890%23", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void deniedCameraStaysAndAHeldOneOpensAtOnce() {
        startRegistered();
        click(R.id.scan_pin);
        click(R.id.scanImageView);
        mActivity.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(screen() instanceof WtaPinSnapFragment);
        grantPermissions(Manifest.permission.CAMERA);
        click(R.id.scanImageView);
        assertTrue(screen() instanceof WtaSnapperFragment);
    }

    @Test
    public void loadCreditFollowsTheTopUpStyle() {
        startRegistered();
        openConfirm("5555");
        style("sms", "LOAD", "2222");
        click(R.id.loadCredit);
        // With the sms style, the body is the prefix, a space and the code, sent to the number
        // stored as suffix.
        assertSmsStarted("LOAD 5555");
        // An empty prefix alone is enough to stop the sms style with a dialog.
        style("sms", "", "2222");
        click(R.id.loadCredit);
        waitForDialog("SMS Settings Empty");
        press(DialogAction.POSITIVE);
        style("ussd", "", "");
        click(R.id.loadCredit);
        waitForDialog("USSD Settings Empty");
        press(DialogAction.POSITIVE);
        // The call style copies the code to the clipboard and starts no activity; the earlier sms
        // intent was already taken by assertSmsStarted.
        style("call", "", "");
        click(R.id.loadCredit);
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5555", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void loadForFriendSendsTheTypedTextAndRescanReopensTheCamera() {
        startRegistered();
        openConfirm("");
        type(R.id.voucherCodeEditText, "1234 5678");
        style("ussd", "*134*", "#");
        click(R.id.loadForFriend);
        // Load for a friend sends the typed text unchanged as an SMS body, even when the stored
        // style is ussd.
        assertSmsStarted("1234 5678");
        click(R.id.reScan);
        assertTrue(screen() instanceof WtaSnapperFragment);
    }

    private String storedStyle() {
        // Missing keys show up as "null" in the joined string.
        return mPrefs.preference.getString("topUpStyle", null) + " " + mPrefs.preference.getString("prefix", null)
                + " " + mPrefs.preference.getString("suffix", null);
    }

    private int checkedStyle() {
        return ((RadioGroup) view(R.id.rdTopUpStyle)).getCheckedRadioButtonId();
    }

    private void openSettings() {
        startRegistered();
        click(R.id.scan_pin);
        click(R.id.pin_scan_settings);
        assertTrue(screen() instanceof WtaConfirmTopUpStyleFragment);
    }

    @Test
    public void smsStyleIsSavedAndLeadsBackToThePinScreen() {
        openSettings();
        click(R.id.radioSMS);
        type(R.id.smsPrefix, "LOAD");
        type(R.id.smsNumber, "2222");
        click(R.id.saveAndContinue);
        assertEquals("sms LOAD 2222", storedStyle());
        assertTrue(screen() instanceof WtaPinSnapFragment);
    }

    @Test
    public void defaultsAreUssdSavedStyleIsShownAndOtherClearsTheCodes() {
        openSettings();
        // With nothing saved, the form starts on USSD with *134* and # filled in.
        assertEquals(R.id.radioUSSD, checkedStyle());
        assertEquals("*134* #", text(R.id.ussdPrefix) + " " + text(R.id.ussdSuffix));
        click(R.id.saveAndContinue);
        assertEquals("ussd *134* #", storedStyle());
        style("sms", "LOAD", "2222");
        // Reopening the settings after style() shows that the form reads the saved values.
        click(R.id.pin_scan_settings);
        assertEquals(R.id.radioSMS, checkedStyle());
        assertEquals("LOAD 2222", text(R.id.smsPrefix) + " " + text(R.id.smsNumber));
        click(R.id.radioOTHER);
        click(R.id.saveAndContinue);
        // Other is stored as call with an empty prefix and suffix, hence the two trailing spaces.
        assertEquals("call  ", storedStyle());
    }
}
