/*
 * Exercises the transaction history tab against the local WtaServer and against canned replies.
 * Top-ups are first recorded on the server with recordTopup. The tests then open tab 1, wait for
 * rows, and check expanding a row, resending through its context menu, the empty-history dialog
 * and server error replies. backBeforeTheReply checks that both history screens tolerate their
 * reply arriving after Back has popped them.
 */
package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.dorvoto.topapp.wta.fragments_new.WtaLoginFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTopAppFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTransactionInfoListFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTransactionsFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.network.WTAAPIClient;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class HistoryTest extends AppTestBase {

    private RecyclerView openHistory() {
        tab(1);
        RecyclerView list = view(R.id.transaction_info_list_recycler_view_new);
        // Rows appear only after the history reply is bound, so the wait also covers the request.
        idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstExpandsAndResends() throws Exception {
        startRegistered();
        recordTopup("pay-1", "999");   // not offered: recorded as failed
        String newest = recordTopup("pay-2", "25000");
        // Two recorded top-ups give two rows, with the newest, pay-2, on top.
        RecyclerView list = openHistory();
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertTrue(rowText(row, R.id.transaction_date).endsWith(" (+628123456780)"));
        // Clicking a row expands it and shows the transaction id, which is hidden before.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.transaction_id).getVisibility());
        assertEquals(newest, rowText(row, R.id.transaction_id));
        assertEquals("IDR 25000", rowText(row, R.id.top_up_amount));
        assertEquals("Sent", rowText(row, R.id.topup_status));
        list.getChildAt(1).performClick();
        // The failed top-up's status shows the server's error code in brackets.
        assertEquals("Not sent (ErrCode=5)", rowText(list.getChildAt(1), R.id.topup_status));

        // ContextMenuBuilder is a hidden framework class; performItemAction fires the item as if
        // the user picked it.
        ContextMenu menu = new ContextMenuBuilder(mActivity);
        row.createContextMenu(menu);
        assertEquals("Click to send top-up again", menu.getItem(0).getTitle().toString());
        ((ContextMenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        waitForDialog("Re-sending Airtime");
        press(DialogAction.POSITIVE);
        assertTrue(screen() instanceof WtaTransferFragment);
        // The operator is filled in by a later lookup, so the test waits for it before checking
        // the number.
        idleUntil(() -> text(R.id.selected_operator).contains("Telkomsel"));
        assertEquals("+628123456780", text(R.id.selected_contact));
    }

    @Test
    public void emptyHistoryExplainsAndGoesBack() {
        startRegistered();
        tab(1);
        waitForDialog("Transaction History");
        // An empty history shows an explaining dialog instead of rows, and its positive button
        // returns to the home screen.
        assertTrue(content().startsWith("You have not purchased any topup yet"));
        press(DialogAction.POSITIVE);
        assertTrue(screen() instanceof WtaTopAppFragment);
    }

    @Test
    public void historyErrorAsksForLoginAndEmergencyGoesBack() throws Exception {
        startRegistered();
        // MockWebServer serves replies in enqueue order, so the first tab visit gets the error and
        // the second the info dump; try-with-resources shuts it down.
        try (MockWebServer canned = new MockWebServer()) {
            String answer = "{\"wta_error\":{\"wta_error\":%d,\"title\":\"%s\",\"message\":\"\"},\"info_dump\":\"%s\"}";
            // The first reply carries an error titled Login Required, the second error code 0 with
            // a non-empty info_dump.
            canned.enqueue(new MockResponse().setBody(String.format(answer, 41, "Login Required", "")));
            canned.enqueue(new MockResponse().setBody(String.format(answer, 0, "", "Down for maintenance")));
            canned.start(InetAddress.getByName("127.0.0.1"), 0);
            mPrefs.setWbUrl("http://127.0.0.1:" + canned.getPort() + "/");
            WTAAPIClient.urlUpdated = true;
            tab(1);
            waitForDialog("Login Required");
            press(DialogAction.POSITIVE);
            assertTrue(screen() instanceof WtaLoginFragment);
            // The second visit starts from the login screen, and after the emergency dialog the
            // app stays there.
            tab(1);
            waitForDialog("Emergency Notification From WTA");
            assertEquals("Down for maintenance", content());
            press(DialogAction.POSITIVE);
            assertTrue(screen() instanceof WtaLoginFragment);
        }
    }

    /** Opens a history screen and goes back at once, before its reply comes. */
    private void backBeforeTheReply(Fragment history) {
        startRegistered();
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame, history).addToBackStack(null).commit();
        // commit only schedules the change; running it now puts the history screen in place, with
        // its request sent, before Back pops it.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        mActivity.onBackPressed();
        awaitRequests();
        assertTrue(screen() instanceof WtaTopAppFragment);
    }

    @Test
    public void backBeforeTheHistoryAnswersStaysHome() {
        backBeforeTheReply(WtaTransactionsFragment.newInstance());
    }

    @Test
    public void backBeforeTheSecondHistoryVersionAnswersStaysHome() {
        backBeforeTheReply(WtaTransactionInfoListFragment.newInstance());
    }
}
