/*
 * Drives the admin area end to end against the local WtaServer: customer email, notification to
 * devices and receipt resend. Each test enters through openAdmin, finds a device with search, and
 * confirms with send. It then checks the dialog titles and the server's outbox, whose toString
 * lists everything the app actually sent. leaveDuring covers the case where a reply lands after
 * its screen has been left, and the last test shows the app keeps working afterwards.
 */
package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.dorvoto.topapp.wta.admin.WtaAdminMainFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaLoginFragment;

import org.junit.Test;

public class AdminTest extends AppTestBase {

    /** Admin as the login check leaves it, signed in to Facebook with token or not at all. */
    private void openAdmin(String token) {
        // The admin flag is written straight into preferences after registration, so the admin
        // menu opens without a server-side admin check.
        startRegistered();
        mPrefs.setAdmin(true);
        // A null token leaves Facebook signed out, which callerNotOnTheAdminListIsSentToLogin
        // relies on to get the Login Required reply.
        if (token != null) {
            facebookToken(token);
        }
        menu(R.id.menu_admin);
        assertTrue(screen() instanceof WtaAdminMainFragment);
    }

    private void search(String wtaId) {
        type(R.id.edit_device_id, wtaId);
        click(R.id.button_search_device_id);
        Spinner devices = view(R.id.spinner_select_device);
        // The device spinner gets its adapter only when the search reply has been handled, so a
        // non-null adapter marks the search as finished; if that never happens, idleUntil fails
        // after 10 s.
        idleUntil(() -> devices.getAdapter() != null);
    }

    private void send(int button, String confirmTitle) {
        click(button);
        // Sending is two-step: the button only opens a confirmation dialog, and the request goes
        // out on its positive button.
        waitForDialog(confirmTitle);
        press(DialogAction.POSITIVE);
    }

    /** Starts a request and goes Back before its reply, which waits on the main looper, is handled. */
    private void leaveDuring(View starter) {
        starter.performClick();
        // Back is pressed before the looper is idled, so the reply's callback runs only after the
        // screen is gone; awaitRequests then lets it run, and the assertion shows the app stayed
        // on the admin menu screen.
        mActivity.onBackPressed();
        awaitRequests();
        assertTrue(screen() instanceof WtaAdminMainFragment);
    }

    @Test
    public void adminEmailsTheDeviceFound() {
        openAdmin("admin-token-1");
        click(R.id.button_customer_email);
        search("WTA1002");
        // The selected item is the device line as the search returned it, comma-joined with the
        // email address last.
        assertEquals("WTA1002,2,Budi Santoso,budi@example.com", ((Spinner) view(R.id.spinner_select_device)).getSelectedItem());
        type(R.id.edit_email_title, "Hello");
        type(R.id.edit_message, "Your top-up is ready");
        send(R.id.button_send_email, "Sending Email To Budi Santoso");
        waitForDialog("Email Sent");
        // Exactly one email reached the server, addressed to the device found, with the typed
        // title and message.
        assertEquals("[email to WTA1002 <budi@example.com>: Hello | Your top-up is ready]", mServer.outbox().toString());
    }

    @Test
    public void callerNotOnTheAdminListIsSentToLogin() {
        openAdmin(null);
        click(R.id.button_customer_email);
        type(R.id.edit_device_id, "WTA1002");
        click(R.id.button_search_device_id);
        // With no Facebook token, the search is answered with a login prompt whose positive button
        // opens the login screen.
        waitForDialog("Login Required");
        press(DialogAction.POSITIVE);
        assertTrue(screen() instanceof WtaLoginFragment);
    }

    @Test
    public void emailNeedsAMessageAndAnAddress() {
        openAdmin("admin-token-1");
        click(R.id.button_customer_email);
        search("WTA1003");
        type(R.id.edit_email_title, "Hello");
        // The message is checked before the address: the first click stops at the empty message.
        click(R.id.button_send_email);
        waitForDialog("Message Field Empty");
        press(DialogAction.POSITIVE);
        type(R.id.edit_message, "Your top-up is ready");
        click(R.id.button_send_email);
        // WTA1003 is found but has no email address, so the second click stops at the address
        // check and the outbox stays empty.
        waitForDialog("Selected Device Has No Email Address");
        assertTrue(mServer.outbox().isEmpty());
    }

    @Test
    public void notificationToAllReachesOnlyTheChosenPlatform() {
        openAdmin("admin-token-1");
        click(R.id.button_devices_notification);
        // The check box sends to all devices instead of the searched one, and the second radio
        // button picks the platform; only the iOS device appears in the outbox.
        click(R.id.check_box_send_option);
        ((RadioGroup) view(R.id.radio_devices_type)).getChildAt(1).performClick();
        type(R.id.edit_notification_title, "Promo");
        type(R.id.edit_message, "Double credit today");
        click(R.id.button_send_notification);
        waitForDialog("Notification Sent");
        assertEquals("[notification to WTA1003 (iOS): Promo | Double credit today]", mServer.outbox().toString());
    }

    @Test
    public void receiptNeedsItsFieldsAndReachesTheDevice() {
        openAdmin("admin-token-1");
        click(R.id.button_Resend_Receipt);
        search("WTA1002");
        // With every receipt field empty, the currency check is the first to stop the send.
        click(R.id.button_send_email);
        waitForDialog("Currency Field Empty");
        press(DialogAction.POSITIVE);
        type(R.id.edit_currency, "EUR");
        type(R.id.edit_amount, "5");
        type(R.id.edit_phone, "+628123456780");
        send(R.id.button_send_email, "Sending Email To Budi Santoso");
        waitForDialog("Topup Receipt is Sent");
        assertEquals("[receipt to WTA1002 <budi@example.com>: EUR 5 top-up for +628123456780]", mServer.outbox().toString());
    }

    @Test
    public void sendBeforeAnySearchAsksForADevice() {
        openAdmin("admin-token-1");
        click(R.id.button_customer_email);
        type(R.id.edit_email_title, "Hello");
        type(R.id.edit_message, "Your top-up is ready");
        click(R.id.button_send_email);
        // With no search done, email and receipt report a missing address while the notification
        // screen reports No Device Found; Back returns to the admin menu between screens.
        waitForDialog("Selected Device Has No Email Address");
        press(DialogAction.POSITIVE);
        mActivity.onBackPressed();
        click(R.id.button_devices_notification);
        click(R.id.button_send_notification);
        waitForDialog("No Device Found");
        press(DialogAction.POSITIVE);
        mActivity.onBackPressed();
        click(R.id.button_Resend_Receipt);
        type(R.id.edit_currency, "EUR");
        type(R.id.edit_amount, "5");
        type(R.id.edit_phone, "+628123456780");
        click(R.id.button_send_email);
        waitForDialog("Selected Device Has No Email Address");
        assertTrue(mServer.outbox().isEmpty());
    }

    @Test
    public void leavingBeforeTheReplyKeepsTheAppRunning() {
        openAdmin("admin-token-1");
        // Each of the three admin screens is left right after starting a device search.
        for (int screen : new int[] {R.id.button_customer_email, R.id.button_devices_notification, R.id.button_Resend_Receipt}) {
            click(screen);
            type(R.id.edit_device_id, "WTA1002");
            leaveDuring(view(R.id.button_search_device_id));
        }
        click(R.id.button_customer_email);
        search("WTA1002");
        type(R.id.edit_email_title, "Hello");
        type(R.id.edit_message, "Your top-up is ready");
        click(R.id.button_send_email);
        // The confirmation dialog's positive button is what starts the send, so leaving right
        // after it checks a late send reply.
        leaveDuring(dialog().getActionButton(DialogAction.POSITIVE));
        click(R.id.button_devices_notification);
        search("WTA1002");
        leaveDuring(view(R.id.button_send_notification));
        click(R.id.button_Resend_Receipt);
        search("WTA1002");
        type(R.id.edit_currency, "EUR");
        type(R.id.edit_amount, "5");
        type(R.id.edit_phone, "+628123456780");
        click(R.id.button_send_email);
        leaveDuring(dialog().getActionButton(DialogAction.POSITIVE));
        // One email, one notification and one receipt still reached the server even though each
        // screen was left before its reply.
        assertEquals(3, mServer.outbox().size());
    }
}
