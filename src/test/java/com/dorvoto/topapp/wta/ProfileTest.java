package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoto.topapp.wta.fragments_new.WtaProfileFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ProfileTest.ShadowTextToast.class)
public class ProfileTest extends AppTestBase {

    /** Robolectric's text toasts have no view; the app targets API 28, where they have one. */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            toast.setView(new TextView(context));
            toast.setText(text);
            return toast;
        }
    }

    @Test
    public void profileShowsTheAccountAndSavesPhoneAndAddress() {
        startRegistered();
        mPrefs.setProfileUserName("Ann Admin");
        mPrefs.setProfileUserEmail("ann@example.com");
        tab(2);
        assertTrue(screen() instanceof WtaProfileFragment);
        assertEquals("Ann Admin", text(R.id.profile_name));
        assertEquals("ann@example.com", text(R.id.profile_email));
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
}
