package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvoto.topapp.wta.activities.MainActivity;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.dorvoto.topapp.wta.utilities.SharedPreference;
import com.dorvoto.topapp.wta.utilities.WtaUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
    protected WtaServer mServer;
    protected SharedPreference mPrefs;
    protected MainActivity mActivity;

    @Before
    public void startBackend() throws IOException {
        mServer = new WtaServer(0, Paths.get("stubs/wta-server"));
        mServer.start();
        mPrefs = new SharedPreference(RuntimeEnvironment.getApplication());
        mPrefs.setWbUrl(mServer.baseUrl());
        // The app's statics outlive a test in Robolectric's sandbox
        WTAAPIClient.urlUpdated = true;
        WtaTransferFragment.isDeviceRegistrationOngoing = false;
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
        idleUntil(() -> !mPrefs.getWtaID().equals("") && !WtaTransferFragment.isDeviceRegistrationOngoing);
        return mActivity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and lets its clock move, until cond holds or 10 s pass. */
    protected static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
        return d instanceof MaterialDialog ? (MaterialDialog) d : null;
    }

    /** The title of the latest dialog while it shows, else "". */
    protected static String dialogTitle() {
        MaterialDialog d = dialog();
        return d != null && d.isShowing() ? d.getTitleView().getText().toString() : "";
    }

    protected static void waitForDialog(String title) {
        idleUntil(() -> dialogTitle().startsWith(title));
    }

    protected static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }
}
