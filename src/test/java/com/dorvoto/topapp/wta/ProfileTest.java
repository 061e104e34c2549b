/*
 * Robolectric tests of the profile tab. The first test types a phone number and a home address and
 * saves them, then checks the stored preferences. It also checks that both fields show the saved
 * values again after switching to another tab and back. The second test answers the photo picker's
 * intent with a small red PNG served through the shadow content resolver, then reads the image
 * view's pixel before and after the same tab round trip. A Toast shadow is installed for the whole
 * class, so text toasts are built with a view.
 */
package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoto.topapp.wta.fragments_new.WtaProfileFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Adds ShadowTextToast to the shadows used by every test in this class.
 */
@Config(shadows = ProfileTest.ShadowTextToast.class)
public class ProfileTest extends AppTestBase {

    /** Robolectric's text toasts have no view; the app targets API 28, where they have one. */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        /**
         * Replaces makeText so each text toast carries a TextView as its view, as toasts do on API
         * 28 devices, and code that reads the toast's view finds one.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            toast.setView(new TextView(context));
            toast.setText(text);
            return toast;
        }
    }

    /**
     * Tab index 2 is the profile screen, as the instanceof check shows. Going to tab 0 and back
     * proves the saved phone number and address are shown again on return, not just left in the
     * edit fields.
     */
    @Test
    public void profileShowsTheAccountAndSavesPhoneAndAddress() {
        startRegistered();
        mPrefs.setProfileUserName("Ann Admin");
        mPrefs.setProfileUserEmail("ann@example.com");
        tab(2);
        assertTrue(screen() instanceof WtaProfileFragment);
        assertEquals("Ann Admin", text(R.id.profile_name));
        assertEquals("ann@example.com", text(R.id.profile_email));
        // The ID field must show exactly the WTA ID held in preferences.
        assertEquals(mPrefs.getWtaID(), text(R.id.world_top_app_id));
        type(R.id.phone_number, "+628123456780");
        type(R.id.home_address, "Jl. Sudirman 1, Jakarta");
        click(R.id.saveProfile);
        assertEquals("+628123456780", mPrefs.getProfileUserPhonenumber());
        assertEquals("Jl. Sudirman 1, Jakarta", mPrefs.getProfileUserHomeAddress());
        tab(0);
        tab(2);
        assertEquals("+628123456780", text(R.id.phone_number));
        assertEquals("Jl. Sudirman 1, Jakarta", text(R.id.home_address));
    }

    /**
     * Reads the pixel at (1,1) of the bitmap behind the profile photo. If the image view holds
     * anything other than a BitmapDrawable, the cast fails.
     */
    private int photoPixel() {
        return ((BitmapDrawable) this.<ImageView>view(R.id.profile_photo).getDrawable()).getBitmap().getPixel(1, 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoShowsAndIsKept() {
        startRegistered();
        tab(2);
        click(R.id.profile_photo);
        // Tapping the photo must have started an activity for result. Its intent is reused below,
        // so the delivered result matches that request.
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Serves the PNG bytes for this URI, so opening it through the content resolver yields the
        // 4x4 red image.
        shadowOf(mActivity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // RESULT_OK with the URI as data acts as the user's pick; idle() then lets the screen load
        // and show it.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals(Color.RED, photoPixel());
        tab(0);
        tab(2);
        assertEquals(Color.RED, photoPixel());
    }
}
