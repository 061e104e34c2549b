package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvoto.topapp.wta.fragments_new.WtaLoginFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.models.Country;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import payment.WtaPaymentWebViewFragment;

/** Sending airtime, paying and topping up, the location sent with them, and the rules under them. */
public class TransferTest extends AppTestBase {

    /** id, name, has_phone_number, number; sorted by name "ann" comes before "Budi". */
    private static final String[][] CONTACTS = {
            {"1", "Budi", "1", "0812 3456 780"}, {"2", "ann", "1", "+63 917 123 4567"}, {"3", "Cici", "0", ""}};

    /**
     * The server from the latest mock() call, shut down after each test. It stays null in tests
     * that never call mock().
     */
    private MockWebServer mMock;

    /** The contacts provider the screen queries: the contact list, then one contact's numbers. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            boolean phones = uri.getPath().contains("phones");
            MatrixCursor c = new MatrixCursor(phones ? new String[]{"display_name", "data1"}
                    : new String[]{"_id", "display_name", "has_phone_number"});
            for (String[] r : CONTACTS) {
                if (!phones) {
                    c.addRow(new Object[]{r[0], r[1], r[2]});
                } else if (r[0].equals(args[0])) {
                    c.addRow(new Object[]{r[1], r[3]});
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    /** Robolectric's ShadowGeocoder answers per instance; the app makes its own Geocoder. */
    @Implements(Geocoder.class)
    public static class JakartaGeocoder {
        /**
         * Answers any coordinates with one Address for Indonesia, ISO code "ID". Shadowing the
         * class covers the Geocoder instance the app creates itself.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.US);
            a.setCountryName("Indonesia");
            a.setCountryCode("ID");
            return Collections.singletonList(a);
        }
    }

    @Before
    public void registerContacts() {
        Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
    }

    @After
    public void stopMock() throws Exception {
        if (mMock != null) {
            mMock.shutdown();
        }
    }

    // ---- send airtime ----

    @Test
    public void numberPadNumberIsVerifiedAndAProductCheckedOut() {
        openTransfer();
        dial("628123456789c0++");
        assertEquals("+628123456780", text(R.id.selected_contact));
        idleUntil(() -> shown(R.id.products_container));
        assertEquals("Indonesia", text(R.id.selected_country));
        assertEquals("Telkomsel", text(R.id.selected_operator).trim());
        assertEquals(4, itemCount(R.id.products_recycler_view));
        assertEquals("EUR 0.70", name(row(R.id.products_recycler_view, 0), R.id.product_price));
        pickProduct(0);
        assertEquals("IDR 10000", text(R.id.selected_product));
        assertEquals("EUR 1.00", text(R.id.total_payment));
        checkout();
    }

    @Test
    public void localContactNumberIsVerifiedWithTheChosenCountry() {
        openTransfer();
        assertEquals("08123456780", chooseContactNumber(1));
        assertTrue(shown(R.id.countries_container));
        pickCountry(0, "Indonesia");
        idleUntil(() -> shown(R.id.products_container));
        assertEquals("+62 8123456780", ReflectionHelpers.getStaticField(WtaTransferFragment.class, "sDestinationPhonenumber"));
        assertEquals("Telkomsel", text(R.id.selected_operator).trim());
        assertEquals(4, itemCount(R.id.products_recycler_view));
    }

    // ---- pay and top up ----

    @Test
    public void paidCardPaymentSendsTheTopUp() {
        // In the details dialog, NEGATIVE leads to the card payment web view, whose arguments
        // carry amount 1, EUR and the number. The local broadcast "ok,1,PAYID-1" then triggers the
        // top-up, whose answer must open a dialog titled with transaction ID 7 and return to the
        // transfer screen.
        verifiedWithProduct();
        checkout();
        press(DialogAction.NEGATIVE);
        assertTrue(screen() instanceof WtaPaymentWebViewFragment);
        Bundle page = screen().getArguments();
        assertEquals("1 EUR +628123456780", page.getString("WTA_PAYMENT_AMT_TO_PAY") + " "
                + page.getString("WTA_PAYMENT_CUR") + " " + page.getString("WTA_PAYMENT_PHONE"));
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(
                new Intent("WTA_PPP_PAYMENT_STATUS").putExtra("ppp_status", "ok,1,PAYID-1"));
        waitForDialog("Top-up Sent\n(Transaction ID: 7");
        assertTrue(content().startsWith("IDR 10000 sent to +628123456780"));
        assertTrue(screen() instanceof WtaTransferFragment);
    }

    @Test
    public void payPalPreferenceOpensPayPalWithItsConfiguration() throws Exception {
        verifiedWithProduct();
        mPrefs.setPreferredPayment("PayPal");
        checkout();
        press(DialogAction.NEGATIVE);
        Intent pp = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), pp.getComponent().getClassName());
        assertNotNull(pp.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION));
        JSONObject payment = ((PayPalPayment) pp.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject();
        assertEquals("1", payment.getString("amount"));
        assertEquals("EUR", payment.getString("currency_code"));
        // The phone would run the PayPalService the app started and bind PayPal's screen to it
        Application app = RuntimeEnvironment.getApplication();
        // Skips other started services until the PayPalService intent appears, then creates that
        // service and registers its binder for bindService, so PaymentActivity can connect to it.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.filterEquals(new Intent(mActivity, PayPalService.class))) {
            started = shadowOf(app).getNextStartedService();
        }
        PayPalService service = Robolectric.buildService(PayPalService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
        // The user backs out of PayPal, and its result is passed back to the app. The transfer
        // screen must keep the selected product and the checkout button for another try.
        PaymentActivity payPal = Robolectric.buildActivity(PaymentActivity.class, pp).setup().get();
        idle();
        assertTrue(!payPal.isFinishing());
        payPal.onBackPressed();
        assertTrue(payPal.isFinishing());
        shadowOf(mActivity).receiveResult(pp, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
        idle();
        assertTrue(screen() instanceof WtaTransferFragment);
        assertTrue(shown(R.id.selected_product_container) && shown(R.id.proceed_to_checkout));
    }

    // ---- location ----

    @Test
    @Config(shadows = JakartaGeocoder.class)
    public void lastKnownLocationIsStoredAndSentWithTheNumberCheck() throws Exception {
        startRegistered();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.2);
        here.setLongitude(106.8);
        shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(R.id.topup_mobile_airtime);
        assertEquals("-6.2 106.8 Indonesia ID",
                mPrefs.getULat() + " " + mPrefs.getULongt() + " " + mPrefs.getUCtry() + " " + mPrefs.getUCtryIso());
        mock().enqueue(new MockResponse().setBody("{}"));
        dial("+628123456780");
        assertTrue(mMock.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()
                .contains("loc_lat=-6.2&loc_long=106.8&loc_iso=ID&loc_name=Indonesia"));
        waitForDialog("Technical Failure (json error #1)");
    }

    // ---- rules ----

    @Test
    public void countryCodeReplacesTheFirstDigitOfLocalNumbersOnly() {
        WtaTransferFragment f = openTransfer();
        assertEquals("08123456780", f.appendCountryCodeToContact(null, "08123456780"));
        f.mCountry = new Country("Indonesia", "757", "62", "", "ID");
        assertEquals("+62 8123456780", f.appendCountryCodeToContact(null, "08123456780"));
        for (String n : new String[]{"+628123456780", "00628123456780", "011628123456780"}) {
            assertEquals(n, f.appendCountryCodeToContact(null, n));
        }
        f.appendCountryCodeToContact("country_selected", "+628123456780");
        idle();
        assertEquals("Information", dialogTitle());
        assertEquals("Selected country: Indonesia will not be applied", content());
    }

    @Test
    public void checkoutOverTheAmountLimitIsRefusedAndACheaperProductProceeds() {
        openTransfer();
        dial("+12125550100");
        idleUntil(() -> shown(R.id.products_container));
        pickProduct(2);
        assertEquals("USD 60", text(R.id.selected_product));
        click(R.id.proceed_to_checkout);
        waitForDialog("Amount Selected Exceeds a Limit");
        press(DialogAction.POSITIVE);
        assertTrue(shown(R.id.selected_product_container) && shown(R.id.proceed_to_checkout));
        click(R.id.edit_product);
        pickProduct(1);
        checkout();
    }

    @Test
    public void paymentStatusesLeadToPayPalResetProblemOrLogin() {
        WtaTransferFragment f = verifiedWithProduct();
        f.onPPPPaymentCompleted("ppp_failed,pay_with_pp");
        idle();
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        f.onPPPPaymentCompleted("ppp_failed,cancel");
        idle();
        assertTrue(shown(R.id.search_contact_container));
        assertTrue(!shown(R.id.selected_contact_container) && !shown(R.id.selected_product_container));
        f.onPPPPaymentCompleted("x,0,PAYID-2");
        idle();
        assertEquals("Problem with PayPal Payment", dialogTitle());
        press(DialogAction.POSITIVE);
        f.onPPPPaymentCompleted("login,x");
        idle();
        assertEquals("Login is Required", dialogTitle());
        press(DialogAction.POSITIVE);
        assertTrue(screen() instanceof WtaLoginFragment);
    }

    @Test
    public void failedNumberCheckShowsTheReasonAndGoesBackAStep() {
        openTransfer();
        dial("+4412345678");
        waitForDialog("Verification Failed");
        assertEquals("Verification Failed \n(+4412345678)", dialogTitle());
        assertEquals("No supported operator in United Kingdom for +4412345678.", content());
        press(DialogAction.POSITIVE);
        assertTrue(shown(R.id.search_contact_container));
        // a local number goes back to the country list, for another country
        click(R.id.contactListImg);
        chooseContactNumber(1);
        pickCountry(1, "Philippines");
        waitForDialog("Verification Failed");
        press(DialogAction.POSITIVE);
        assertTrue(shown(R.id.countries_container));
    }

    @Test
    public void topUpAnswerIsReadInfoDumpFirstThenErrorTitleThenErrorCode() throws Exception {
        WtaTransferFragment f = verifiedWithProduct();
        mock();
        String[][] answers = {  // info_dump, title, wta_error, error_code, transactionid -> title
                {"Down for maintenance", "Locked", "12", "0", "T1", "Emergency Notification From WTA"},
                {"", "Locked", "12", "0", "T1", "Locked"},
                {"", "", "0", "0", "T1", "Top-up Sent\n(Transaction ID: T1)"},
                {"", "", "0", "5", "T2", "Top-up Failed\n(Transaction ID: T2)"},
                {"", "Session Expired", "41", "0", "", "Session Expired"}};
        for (int i = 0; i < answers.length; i++) {
            String[] a = answers[i];
            mMock.enqueue(topUpAnswer(a[0], a[1], a[2], a[3], a[4]));
            f.onPPPPaymentCompleted("ok,1,PAY-" + a[4]);
            waitForDialog(a[5]);
            assertEquals(a[5], dialogTitle());
            press(DialogAction.POSITIVE);
            if (i < 4) {   // only a failed top-up keeps checkout for a retry
                assertEquals(a[3].equals("5"), shown(R.id.proceed_to_checkout));
            }
        }
        assertTrue(screen() instanceof WtaLoginFragment);
        // takeRequest returns the earliest recorded request, from the first answer (PAY-T1). The
        // body is a URL-encoded form, so the "+" of the number appears as %2B.
        String sent = mMock.takeRequest().getBody().readUtf8();
        assertTrue(sent, sent.startsWith("paymentid=PAY-T1&amount=1&currency=EUR&"));
        assertTrue(sent, sent.contains("destination_msisdn=%2B628123456780&selected_product=10000"));
        assertTrue(sent, sent.contains("&action=topup&") && sent.contains("&ppp_payment=1&operatorid=1401&"));
    }

    @Test
    public void failedTopUpOrNumberCheckCallsEndInAMessage() throws Exception {
        // With the server shut down, the top-up ends in the no-internet toast with checkout kept.
        // An HTTP 500 answer gives "json error #2", both for the top-up and for a later number
        // check.
        WtaTransferFragment f = verifiedWithProduct();
        mock().shutdown();
        f.onPPPPaymentCompleted("ok,1,PAY-1");
        awaitRequests();
        assertEquals(mActivity.getString(R.string.no_internet_message), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.proceed_to_checkout));   // kept for a retry
        mock().enqueue(new MockResponse().setResponseCode(500));
        f.onPPPPaymentCompleted("ok,1,PAY-2");
        waitForDialog("Technical Failure (json error #2)");
        press(DialogAction.POSITIVE);
        mMock.enqueue(new MockResponse().setResponseCode(500));
        dial("+628123456780");
        waitForDialog("Technical Failure (json error #2)");
    }

    @Test
    public void topUpWaitTimerWinsOverALateAnswer() throws Exception {
        WtaTransferFragment f = verifiedWithProduct();
        mock().enqueue(topUpAnswer("", "", "0", "0", "T9").setBodyDelay(3, TimeUnit.SECONDS));
        f.onPPPPaymentCompleted("ok,1,PAY-9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Top-up Transaction", dialogTitle());
        MaterialDialog timeout = dialog();
        MaterialDialog progress = ReflectionHelpers.getField(f, "mDialog");
        idleUntil(() -> !progress.isShowing());   // the late answer has landed
        assertSame(timeout, ShadowDialog.getLatestDialog());
        assertTrue(timeout.isShowing());
    }

    @Test
    public void countryListFetchedFromTheServerFillsTheCountryPicker() {
        startRegistered();
        mPrefs.setCountryList("");
        click(R.id.topup_mobile_airtime);
        idleUntil(() -> this.<RecyclerView>view(R.id.countries_recycler_view).getAdapter() != null);
        assertEquals(5, itemCount(R.id.countries_recycler_view));
    }

    @Test
    public void searchFieldsFilterContactsAndCountriesByName() {
        openTransfer();
        assertEquals(2, itemCount(R.id.contact_recycler_view));   // the one without a number is left out
        assertEquals("ann", name(row(R.id.contact_recycler_view, 0), R.id.contact_name));
        type(R.id.search_contact, "BU");
        assertEquals(1, itemCount(R.id.contact_recycler_view));
        assertEquals("Budi", name(row(R.id.contact_recycler_view, 0), R.id.contact_name));
        type(R.id.search_contact, "");
        assertEquals(2, itemCount(R.id.contact_recycler_view));
        chooseContactNumber(1);
        int all = itemCount(R.id.countries_recycler_view);
        type(R.id.search_country, "PHIL");
        assertEquals(1, itemCount(R.id.countries_recycler_view));
        pickCountry(0, "Philippines");
        type(R.id.search_country, "");
        assertEquals(all, itemCount(R.id.countries_recycler_view));
    }

    // ---- helpers ----

    private WtaTransferFragment openTransfer() {
        // Waits until the contact search is visible, which happens once the contacts query has
        // completed.
        startRegistered();
        click(R.id.topup_mobile_airtime);
        idleUntil(() -> shown(R.id.search_contact_container));   // contacts loaded
        return (WtaTransferFragment) screen();
    }

    /**
     * A dialed international number is verified and the first product picked, so checkout and the
     * payment paths can be driven from here.
     */
    private WtaTransferFragment verifiedWithProduct() {
        WtaTransferFragment f = openTransfer();
        dial("+628123456780");
        idleUntil(() -> shown(R.id.products_container));
        pickProduct(0);
        return f;
    }

    /**
     * Opens the pad and clicks the view tagged with each character in turn, then the view tagged
     * "done". Every character in keys needs a matching tag on the pad.
     */
    private void dial(String keys) {
        click(R.id.dialPadImg);
        ViewGroup pad = view(R.id.numberPad);
        for (char key : keys.toCharArray()) {
            pad.findViewWithTag(String.valueOf(key)).performClick();
        }
        pad.findViewWithTag("done").performClick();
        idle();
    }

    /**
     * Picking a product must reveal the checkout button.
     */
    private void pickProduct(int position) {
        row(R.id.products_recycler_view, position).performClick();
        idle();
        assertTrue(shown(R.id.proceed_to_checkout));
    }

    private void checkout() {
        click(R.id.proceed_to_checkout);
        waitForDialog("Enter Details");
    }

    /** Taps a contact, then its first number; returns that number. */
    private String chooseContactNumber(int position) {
        // A contact's number view becomes visible only after the contact itself is tapped, so the
        // order of these taps matters.
        View contact = row(R.id.contact_recycler_view, position);
        contact.performClick();
        TextView number = contact.findViewById(R.id.phone_number_1);
        assertTrue(number.getVisibility() == View.VISIBLE);
        number.performClick();
        idle();
        return number.getText().toString();
    }

    private void pickCountry(int position, String name) {
        View country = row(R.id.countries_recycler_view, position);
        assertEquals(name, name(country, R.id.country_name));
        country.performClick();
        idle();
    }

    /**
     * RecyclerView binds only rows near the visible area, so the helper scrolls to the position
     * and idles until a view holder is bound there.
     */
    private View row(int listId, int position) {
        RecyclerView list = view(listId);
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int itemCount(int listId) {
        return this.<RecyclerView>view(listId).getAdapter().getItemCount();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private static String name(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Port 0 lets the system choose a free port, and the resulting URL is stored as the app's base
     * URL.
     */
    private MockWebServer mock() throws Exception {
        mMock = new MockWebServer();
        mMock.start(InetAddress.getByName("127.0.0.1"), 0);
        mPrefs.setWbUrl(mMock.url("/").toString());
        WTAAPIClient.urlUpdated = true;
        return mMock;
    }

    private static MockResponse topUpAnswer(String infoDump, String title, String wtaError, String errorCode, String id)
            throws Exception {
        // wta_error is a nested object with an integer code, a title and a message. The other
        // fields sit at the top level, and tt_status is "status " followed by the transaction ID.
        JSONObject error = new JSONObject().put("wta_error", Integer.parseInt(wtaError)).put("title", title).put("message", "m");
        return new MockResponse().setBody(new JSONObject().put("wta_error", error).put("error_code", errorCode)
                .put("pin_code", "").put("transactionid", id).put("update_countries", "0").put("extra_info", "")
                .put("info_dump", infoDump).put("url", "").put("tt_status", "status " + id).toString());
    }
}
