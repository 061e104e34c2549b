/*
 * Gives every test a fresh WtaServer on a free local port, reading its replies from
 * stubs/wta-server, and points the app's wburl preference at it. Before each test it resets app
 * statics, and it installs a Picasso whose downloader always fails. After each test it clears the
 * Facebook token and stops the server. The helpers press views, menus, tabs and dialogs, then idle
 * Robolectric's main looper so that posted work has run before the next assertion. Server replies
 * arrive on other threads, so tests wait for them with idleUntil, awaitRequests or waitForDialog
 * rather than a single idle.
 */
package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvoto.topapp.wta.activities.MainActivity;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.dorvoto.topapp.wta.utilities.SharedPreference;
import com.dorvoto.topapp.wta.utilities.WtaUtils;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import wtaserver.WtaServer;

/**
 * Starts the backend stand-in for each test, points the app's wburl setting at it and drives
 * MainActivity as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The server started for the current test; its outbox records what the app sent.
     */
    protected WtaServer mServer;
    protected SharedPreference mPrefs;
    protected MainActivity mActivity;

    @Before
    public void startBackend() throws IOException {
        // Port 0 lets the server pick a free port, which baseUrl then reports.
        mServer = new WtaServer(0, Paths.get("stubs/wta-server"));
        mServer.start();
        mPrefs = new SharedPreference(RuntimeEnvironment.getApplication());
        mPrefs.setWbUrl(mServer.baseUrl());
        // The app's statics outlive a test in Robolectric's sandbox
        WTAAPIClient.urlUpdated = true;
        WtaTransferFragment.isDeviceRegistrationOngoing = false;
        // The field is private, so it is cleared by reflection.
        ReflectionHelpers.setStaticField(WtaTransferFragment.class, "sTransactionInfoDb", null);
        WtaUtils.WTA_ACTIVITY_REQUEST_CODE = WtaUtils.WTA_REQUEST_OTHERS;
    }

    @After
    public void stopBackend() {
        mServer.stop();
    }

    protected void grantPermissions(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected MainActivity start() {
        // setup() drives the activity through creation to resumed; the idle then runs whatever its
        // start posted.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return mActivity;
    }

    /** A first start with every permission granted, through the splash's Get started. */
    protected MainActivity startRegistered() {
        grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        click(R.id.getStarted);
        // Registration counts as done only when a WTA id has been stored and the registration flag
        // is down again; getWtaID is expected to return "" rather than null before then.
        idleUntil(() -> !mPrefs.getWtaID().equals("") && !WtaTransferFragment.isDeviceRegistrationOngoing);
        return mActivity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and lets its clock move, until cond holds or 10 s pass. */
    protected static void idleUntil(BooleanSupplier cond) {
        // The deadline is wall-clock time, because replies come from real threads.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor also moves the looper clock 50 ms, so delayed messages fire; the 10 ms sleep
            // gives the network threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs callbacks posted just as the condition became true, before the final
        // check, which fails with "timed out waiting".
        idle();
        assertTrue("timed out waiting", cond.getAsBoolean());
    }

    protected Fragment screen() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    protected <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is not a MaterialDialog.
        return d instanceof MaterialDialog ? (MaterialDialog) d : null;
    }

    /** The title of the latest dialog while it shows, else "". */
    protected static String dialogTitle() {
        MaterialDialog d = dialog();
        // A dismissed dialog stays the latest one, so isShowing keeps an old title from matching.
        return d != null && d.isShowing() ? d.getTitleView().getText().toString() : "";
    }

    protected static void waitForDialog(String title) {
        // A prefix match lets a caller give only the start of a longer title.
        idleUntil(() -> dialogTitle().startsWith(title));
    }

    protected static void press(DialogAction action) {
        // Needs a MaterialDialog to have been shown, otherwise dialog() is null and this throws.
        dialog().getActionButton(action).performClick();
        idle();
    }


    /** Flags and logos are https images: Picasso may not leave the host. */
    @Before
    public void keepImagesOffline() {
        // Picasso refuses a second singleton, so the static is cleared by reflection before each
        // test installs its own.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .downloader(new Downloader() {
                    @Override
                    public Response load(Uri uri, int networkPolicy) throws IOException {
                        // Every image load fails here, so no flag or logo request opens a
                        // connection.
                        throw new IOException("offline: " + uri);
                    }

                    @Override
                    public void shutdown() {
                    }
                }).build());
    }

    /** The Facebook token lives in a static that outlives the test. */
    @After
    public void signOut() {
        // The guard skips the call in tests where the Facebook SDK was never initialised.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    protected void tab(int position) {
        ((TabLayout) view(R.id.tabControl)).getTabAt(position).select();
        idle();
    }

    protected void menu(int id) {
        shadowOf(mActivity).clickMenuItem(id);
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static String content() {
        return dialog().getContentView().getText().toString();
    }

    protected static void facebookToken(String token) {
        // The server decides admin rights from the token string: in LoginTest "admin-token-1"
        // becomes admin and "someone-else" does not. The other arguments are fixed values.
        AccessToken.setCurrentAccessToken(new AccessToken(token, "1234567890", "user1",
                null, null, null, null, null, null));
    }

    /** Whether the activity's own menu code shows the Admin item now. */
    protected boolean adminMenuVisible() {
        // A fresh menu goes through the activity's create and prepare callbacks in the framework's
        // order, so visibility set in either one shows in the result.
        Menu menu = new MenuBuilder(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_admin).isVisible();
    }

    /** Waits until the app's backend calls have answered and their callbacks have run. */
    protected static void awaitRequests() {
        // The app's private OkHttp client is read by reflection; no running or queued calls means
        // every request has answered, and idleUntil's closing idle then runs the callbacks they
        // posted.
        OkHttpClient client = ReflectionHelpers.getStaticField(WTAAPIClient.class, "sWtaOkHttpClient");
        idleUntil(() -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0);
    }

    /** Records a paid IDR top-up for this device in the stand-in; returns its transaction id. */
    protected String recordTopup(String paymentId, String face) throws Exception {
        // The form mimics the app's top-up call for this device's IMEI and number, with
        // selected_product as the face value.
        FormBody form = new FormBody.Builder().add("paymentid", paymentId).add("imei", mPrefs.getDeviceID())
                .add("transferto_code", "757").add("operatorid", "1401").add("destination_msisdn", "+628123456780")
                .add("selected_product", face).add("action", "topup").build();
        // This call uses its own client and runs synchronously on the test thread, so
        // awaitRequests never counts it; try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(mServer.baseUrl() + "topup_new").post(form).build()).execute()) {
            // A reply without transactionid throws JSONException and fails the test.
            return new JSONObject(response.body().string()).getString("transactionid");
        }
    }
}
