package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.topapp.wta.fragments_new.WtaLoginFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTopAppFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LoginTest extends AppTestBase {

    @Test
    public void loginTabOffersBothAndAFailedGoogleSignInIsReported() {
        startRegistered();
        tab(3);
        assertTrue(screen() instanceof WtaLoginFragment);
        assertEquals(View.VISIBLE, view(R.id.fb_login_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.gg_login_button).getVisibility());
        // Google's button passes clicks on from the button inside it
        ((ViewGroup) view(R.id.gg_login_button)).getChildAt(0).performClick();
        idle();
        ShadowActivity.IntentForResult signIn = shadowOf(mActivity).getNextStartedActivityForResult();
        assertTrue(signIn.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        assertEquals(2, signIn.requestCode & 0xffff);
        shadowOf(mActivity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        waitForDialog("Google Login Failed");
    }

    @Test
    public void onlyALoginOnTheAdminListGetsTheAdminMenu() {
        startRegistered();
        facebookToken("someone-else");
        mActivity.OnLoginStatusChanged("Facebook", "");
        awaitRequests();
        assertFalse(mPrefs.getAdmin());
        assertFalse(adminMenuVisible());
        menu(R.id.menu_admin);
        assertTrue(screen() instanceof WtaTopAppFragment);

        tab(3);
        facebookToken("admin-token-1");
        mActivity.OnLoginStatusChanged("Facebook", "");
        idleUntil(() -> mPrefs.getAdmin());
        assertTrue(adminMenuVisible());
        assertTrue(screen() instanceof WtaTopAppFragment);
    }
}
