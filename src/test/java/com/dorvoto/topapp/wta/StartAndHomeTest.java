/*
 * Robolectric tests of the first run and the home screen: the splash screen, device registration,
 * the home tiles, the menu's terms web view and preferred-payment dialog, the permission helpers,
 * and the FCM ID upload. Tests that need particular server answers queue them on a MockWebServer,
 * store its URL as the base URL and set WTAAPIClient.urlUpdated. They then call WtaUtils methods
 * directly and idle the main looper until preferences or a static flag change. Static state such
 * as WtaTransferFragment.isDeviceRegistrationOngoing and WtaUtils.sDialog is read directly to tell
 * when a registration attempt has ended.
 */
package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvoto.topapp.wta.fragments_new.WtaPinSnapFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaSplashScreenFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTopAppFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaWebViewFragment;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.dorvoto.topapp.wta.utilities.WtaUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartAndHomeTest extends AppTestBase {

    /**
     * The four permissions requested together, in this order, both by the splash screen's Get
     * Started and by checkPermissions when one is missing.
     */
    private static final String[] FOUR_PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * start() alone leaves the splash screen up. After startRegistered(), home is shown and the
     * registration results must already be in preferences: the currencies, the payments and the
     * country list as JSON text.
     */
    @Test
    public void firstStartRegistersTheDeviceAndShowsHome() {
        start();
        assertTrue(screen() instanceof WtaSplashScreenFragment);
        startRegistered();
        assertTrue(screen() instanceof WtaTopAppFragment);
        assertTrue(mPrefs.isNewVersionInitialized());
        assertEquals("EUR,USD,GBP", mPrefs.getSupportedCurrencies());
        assertEquals("CreditCard,PayPal", mPrefs.getSupportedPayments());
        assertTrue(mPrefs.getCountryList().startsWith("[{\"name\":\"Indonesia\""));
    }

    /**
     * Without granted permissions, Get Started only asks for them. The device ID staying empty
     * shows that no registration took place.
     */
    @Test
    public void getStartedWithoutPermissionsAsksForThemAndStaysOnTheSplash() {
        start();
        click(R.id.getStarted);
        waitForDialog("Allow All Permissions");
        press(DialogAction.POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertArrayEquals(FOUR_PERMISSIONS, request.requestedPermissions);
        assertTrue(screen() instanceof WtaSplashScreenFragment);
        assertEquals("", mPrefs.getDeviceID());
    }

    /**
     * The terms statement is a Spanned with exactly two clickable spans. The first covers the
     * words "Terms & Conditions"; the second, clicked here, must start an ACTION_VIEW intent whose
     * data is the privacy_policy string resource.
     */
    @Test
    public void splashLinksOpenTermsAndPrivacy() {
        start();
        Spanned text = (Spanned) ((TextView) view(R.id.termsStatement)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("Terms & Conditions", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[1].onClick(view(R.id.termsStatement));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(mActivity.getString(R.string.privacy_policy), intent.getDataString());
    }

    /** Registration is applied only without an info_dump and for codes 10 and 94. */
    @Test
    public void registrationAppliesOnlyKnownCodesWithoutInfoDump() throws Exception {
        start();
        MockWebServer mock = new MockWebServer();
        // A template filled per answer with the error code, the server's own URL and the
        // info_dump. The url field points back at the mock, so a stored URL update keeps requests
        // there.
        String body = "{\"wta_error\":\"%s\",\"imei\":\"dev-9\",\"url\":\"%s\",\"currencies\":\"a:EUR,b:USD\","
                + "\"wta_id\":\"WTA9\",\"info_dump\":\"%s\",\"payments\":\"p:PayPal\",\"country_list\":[]}";
        String url = mock.url("/").toString();
        mock.enqueue(new MockResponse().setBody(String.format(body, "10", url, "Service paused")));
        mock.enqueue(new MockResponse().setBody(String.format(body, "12", url, "")));
        mock.enqueue(new MockResponse().setBody(String.format(body, "94", url, "")));
        try {
            mPrefs.setWbUrl(url);
            WTAAPIClient.urlUpdated = true;
            WtaUtils.registerDeviceInfo(mActivity);
            waitForDialog("Emergency Notifications From WTA");
            assertEquals("Service paused", dialog().getContentView().getText().toString());
            press(DialogAction.POSITIVE);
            WtaUtils.registerDeviceInfo(mActivity);
            // Code 12 never changes the WTA ID, so the end of that attempt is detected by the
            // request count reaching 2 and the registration flag clearing.
            idleUntil(() -> mock.getRequestCount() == 2 && !WtaTransferFragment.isDeviceRegistrationOngoing);
            assertEquals("", mPrefs.getWtaID());
            WtaUtils.registerDeviceInfo(mActivity);
            idleUntil(() -> !mPrefs.getWtaID().equals(""));
            assertEquals("WTA9", mPrefs.getWtaID());
            assertEquals("dev-9", mPrefs.getDeviceID());
            assertEquals("EUR,USD", mPrefs.getSupportedCurrencies());
            assertEquals("PayPal", mPrefs.getSupportedPayments());
        } finally {
            mock.shutdown();
        }
    }

    /**
     * A server that is started and then shut down gives a URL with nothing listening. The first
     * attempt fails, clears the flag and leaves no progress dialog showing. Pointing at a live
     * mock then lets a second attempt succeed. Empty currency and payment strings are stored as
     * empty.
     */
    @Test
    public void registrationCanBeRetriedAfterANetworkFailureAndTakesEmptyLists() throws Exception {
        start();
        MockWebServer down = new MockWebServer();
        down.start();
        down.shutdown();
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setBody("{\"wta_error\":\"10\",\"imei\":\"dev-9\",\"url\":\"" + mock.url("/")
                + "\",\"currencies\":\"\",\"wta_id\":\"WTA9\",\"info_dump\":\"\",\"payments\":\"\",\"country_list\":[]}"));
        try {
            mPrefs.setWbUrl(down.url("/").toString());
            WTAAPIClient.urlUpdated = true;
            WtaUtils.registerDeviceInfo(mActivity);
            idleUntil(() -> !WtaTransferFragment.isDeviceRegistrationOngoing);
            assertFalse(WtaUtils.sDialog.isShowing());
            mPrefs.setWbUrl(mock.url("/").toString());
            WTAAPIClient.urlUpdated = true;
            WtaUtils.registerDeviceInfo(mActivity);
            idleUntil(() -> mPrefs.getWtaID().equals("WTA9"));
            // Both values empty: the concatenation is "" only if each is "".
            assertEquals("", mPrefs.getSupportedCurrencies() + mPrefs.getSupportedPayments());
        } finally {
            mock.shutdown();
        }
    }

    /**
     * Two tiles answer with dialogs that must be dismissed before the next tap. Scan PIN opens the
     * PIN screen, and back returns home. Airtime opens the transfer screen titled "Send Airtime"
     * with a visible fab, and the fab leads home again.
     */
    @Test
    public void homeTilesOpenTheirScreens() {
        startRegistered();
        click(R.id.send_mobile_money);
        waitForDialog("Send Mobile Money");
        assertEquals("Coming Soon!!", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        click(R.id.pay_utilities);
        waitForDialog("Other Utilities");
        press(DialogAction.POSITIVE);
        click(R.id.scan_pin);
        assertTrue(screen() instanceof WtaPinSnapFragment);
        mActivity.onBackPressed();
        idle();
        click(R.id.topup_mobile_airtime);
        assertTrue(screen() instanceof WtaTransferFragment);
        assertEquals("Send Airtime", mActivity.getSupportActionBar().getTitle());
        assertTrue(view(R.id.fab).isShown());
        click(R.id.fab);
        assertTrue(screen() instanceof WtaTopAppFragment);
    }

    /**
     * The terms menu item opens the in-app web view, which must have loaded the URL held in the
     * terms_conditions string resource.
     */
    @Test
    public void menuOpensTermsInTheAppWebView() {
        startRegistered();
        shadowOf(mActivity).clickMenuItem(R.id.menu_terms);
        idle();
        assertTrue(screen() instanceof WtaWebViewFragment);
        WebView web = view(R.id.wta_web_view);
        assertEquals(mActivity.getString(R.string.terms_conditions), shadowOf(web).getLastLoadedUrl());
    }

    /** The page callbacks a web view sends while loading the terms. */
    private WebViewClient termsPage() {
        // Each caller gets a fresh registered start with the terms page open. Calling the returned
        // client's callbacks directly plays page events into the app's own handlers.
        startRegistered();
        menu(R.id.menu_terms);
        return shadowOf((WebView) view(R.id.wta_web_view)).getWebViewClient();
    }

    /**
     * Two page starts, for the URL without and with a trailing slash, are followed by one finish
     * for the second. No MaterialDialog titled "Loading..." may then still be showing.
     */
    @Test
    public void aRedirectedPageLeavesNoLoadingDialogOnceFinished() {
        WebViewClient page = termsPage();
        WebView web = view(R.id.wta_web_view);
        page.onPageStarted(web, "http://127.0.0.1/terms", null);
        page.onPageStarted(web, "http://127.0.0.1/terms/", null);
        page.onPageFinished(web, "http://127.0.0.1/terms/");
        // Every dialog shown during the test is checked, because the test holds no reference to
        // the loading dialog itself.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing() && shown instanceof MaterialDialog
                    && ((MaterialDialog) shown).getTitleView().getText().toString().startsWith("Loading"));
        }
    }

    /**
     * Back returns home before the page reports its start. The late start and finish callbacks
     * must neither fail nor move away from home.
     */
    @Test
    public void aPageStartingAfterBackIsIgnored() {
        WebViewClient page = termsPage();
        WebView web = view(R.id.wta_web_view);
        mActivity.onBackPressed();
        page.onPageStarted(web, "http://127.0.0.1/terms", null);
        page.onPageFinished(web, "http://127.0.0.1/terms");
        assertTrue(screen() instanceof WtaTopAppFragment);
    }

    /**
     * The dialog lists the two payments that registration stored ("CreditCard,PayPal") with the
     * first preselected. Selecting index 1 and confirming stores "PayPal".
     */
    @Test
    public void preferredPaymentIsChosenFromThoseRegistrationStored() {
        startRegistered();
        shadowOf(mActivity).clickMenuItem(R.id.menu_payment);
        waitForDialog("Preferred Payment");
        assertEquals(2, dialog().getItems().size());
        assertEquals(0, dialog().getSelectedIndex());
        dialog().setSelectedIndex(1);
        press(DialogAction.POSITIVE);
        assertEquals("PayPal", mPrefs.getPreferredPayment());
    }

    /**
     * With nothing granted, checkPermissions returns false and requests all four permissions, even
     * though only fine location was asked about. askPermissions returns false and requests the
     * contacts and phone-state pair. Once all four are granted, both return true.
     */
    @Test
    public void permissionHelpersRequestWhatIsMissing() {
        start();
        assertFalse(WtaUtils.checkPermissions(mActivity, Manifest.permission.ACCESS_FINE_LOCATION));
        assertArrayEquals(FOUR_PERMISSIONS, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
        assertFalse(WtaUtils.askPermissions(mActivity));
        // both in one request: the platform refuses a second one while the first is pending
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
        grantPermissions(FOUR_PERMISSIONS);
        assertTrue(WtaUtils.checkPermissions(mActivity, FOUR_PERMISSIONS));
        assertTrue(WtaUtils.askPermissions(mActivity));
    }

    /**
     * The first call, made while the device ID is still empty, sends nothing. After the device ID
     * is set, exactly one form POST goes to /fcm_reg_id_new with the ID and the new registration
     * ID, and the 200 ms poll confirms no second request. PayPal mode 0 gives a configuration
     * naming the mock environment, and mode 1 one naming live.
     */
    @Test
    public void fcmIdIsSentOnlyForARegisteredDeviceAndPaypalModeZeroIsMock() throws Exception {
        start();
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setBody("{}"));
        try {
            mPrefs.setWbUrl(mock.url("/").toString());
            WTAAPIClient.urlUpdated = true;
            WtaUtils.setFcmRegistrationId(mActivity, "reg-1");
            mPrefs.setDeviceID("dev-1");
            WtaUtils.setFcmRegistrationId(mActivity, "reg-2");
            RecordedRequest request = mock.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/fcm_reg_id_new", request.getPath());
            assertEquals("imei=dev-1&reg_id=reg-2", request.getBody().readUtf8());
            assertNull(mock.takeRequest(200, TimeUnit.MILLISECONDS));
        } finally {
            mock.shutdown();
        }
        assertTrue(WtaUtils.WTAPaypalConfig(0, "id").toString().contains("mock"));
        assertTrue(WtaUtils.WTAPaypalConfig(1, "id").toString().contains("live"));
    }
}
