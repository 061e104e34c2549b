/*
 * Checks the login tab (tab 3) and how a login changes the admin menu. Google sign-in is started
 * as an activity for result; Robolectric records it, and the test answers with receiveResult as
 * either a cancellation or a default account. For Facebook, the tests set a token and notify the
 * activity through OnLoginStatusChanged. The server's admin list then decides the admin flag and
 * whether the Admin menu item shows.
 */
package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.dorvoto.topapp.wta.fragments_new.WtaLoginFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTopAppFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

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
        // Robolectric records the sign-in activity instead of launching it, so the test can answer
        // it.
        ShadowActivity.IntentForResult signIn = shadowOf(mActivity).getNextStartedActivityForResult();
        assertTrue(signIn.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        // The mask keeps the low 16 bits, the request code the caller gave; the support library
        // puts a fragment index above them.
        assertEquals(2, signIn.requestCode & 0xffff);
        // A cancelled result with no data is reported as a failed Google login.
        shadowOf(mActivity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        waitForDialog("Google Login Failed");
    }

    @Test
    public void googleSignInOffersTheSignOutWhichSignsOut() {
        startRegistered();
        tab(3);
        ((ViewGroup) view(R.id.gg_login_button)).getChildAt(0).performClick();
        idle();
        ShadowActivity.IntentForResult signIn = shadowOf(mActivity).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
        // A result holding a default account counts as a signed-in user, so the sign-in button
        // hides and the sign-out button is offered.
        shadowOf(mActivity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals(View.GONE, view(R.id.gg_login_button).getVisibility());
        click(R.id.gg_logout_button);
        waitForDialog("Google Log-Out");
        press(DialogAction.POSITIVE);
        assertEquals(View.VISIBLE, view(R.id.gg_login_button).getVisibility());
        assertEquals(View.GONE, view(R.id.gg_logout_button).getVisibility());
    }

    @Test
    public void onlyALoginOnTheAdminListGetsTheAdminMenu() {
        startRegistered();
        facebookToken("someone-else");
        // Tells the activity about the login as the login screen would; awaitRequests waits for
        // the admin check to answer.
        mActivity.OnLoginStatusChanged("Facebook", "");
        awaitRequests();
        assertFalse(mPrefs.getAdmin());
        assertFalse(adminMenuVisible());
        // The Admin item does nothing for a non-admin, so the home screen stays.
        menu(R.id.menu_admin);
        assertTrue(screen() instanceof WtaTopAppFragment);

        tab(3);
        facebookToken("admin-token-1");
        mActivity.OnLoginStatusChanged("Facebook", "");
        // The admin flag is set only when the check's reply arrives, hence the wait.
        idleUntil(() -> mPrefs.getAdmin());
        assertTrue(adminMenuVisible());
    }
}
