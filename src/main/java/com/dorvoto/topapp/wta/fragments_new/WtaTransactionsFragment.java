/*
 * Fetches the signed-in user's top-up history from the WTA service and shows it as a list, or as a
 * dialog when the reply carries a notice, an error or no entries. onCreateView sets up the
 * RecyclerView and starts the request through getTransactionHistory, which shows a progress dialog
 * kept in mDialog. The Retrofit callback hides that dialog, parses the JSON body, and then either
 * fills a WtaTransactionAdapter or shows one dialog. The host activity must implement
 * AskUserToLoginListener, and some error codes are handed to it once the user dismisses the error
 * dialog. retriggerTopup swaps this screen for the transfer screen with a recipient filled in.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.activities.MainActivity;
import com.dorvoto.topapp.wta.adapters.WtaTransactionAdapter;
import com.dorvoto.topapp.wta.models.TransactionInfo;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.dorvoto.topapp.wta.network.WTAAPIClientInterface;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WtaTransactionsFragment extends Fragment {

    /**
     * Built for each view in onCreateView; it supplies the base URL, device ID and WTA ID for the
     * request and records this screen as the current page.
     */
    SharedPreference mSharedPreference;
    /**
     * Replaced on each successful reply with a new WtaTransactionAdapter that holds the parsed
     * list.
     */
    protected RecyclerView.Adapter mAdapter;
    protected View mView;
    protected Fragment mFragment;
    protected RecyclerView mTransactionInfoListRecyclerView;
    protected List<TransactionInfo> mTransactionInfoList = null;
    /**
     * The progress dialog of the running request; showProgress replaces it and hideProgress
     * dismisses whichever one it holds.
     */
    public MaterialDialog mDialog;
    /**
     * The host activity, cast in onCreateView; it is told to ask for login when the server returns
     * an error code from 40 to 46.
     */
    public AskUserToLoginListener mCallback;

    /**
     * Takes no arguments: the request reads everything it needs from SharedPreference and the
     * sign-in SDKs.
     */
    public static WtaTransactionsFragment newInstance() {
        return  new WtaTransactionsFragment();
    }

    public WtaTransactionsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSharedPreference = new SharedPreference(getActivity());
        // Records this screen as the current page before the request goes out.
        mSharedPreference.setPage("transaction_history_page");

        mView = inflater.inflate(R.layout.fragment_transaction_info_list_new, container, false);
        mTransactionInfoListRecyclerView = mView.findViewById(R.id.transaction_info_list_recycler_view_new);
        mTransactionInfoListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Promises only that the RecyclerView's own size does not change with its content, which
        // lets it skip relayouts when the adapter is replaced.
        mTransactionInfoListRecyclerView.setHasFixedSize(true);
        mTransactionInfoListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mTransactionInfoListRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getBaseContext(), DividerItemDecoration.VERTICAL));
        // The request runs asynchronously, and Retrofit on Android delivers its callback on the
        // main thread after this method returns, so mCallback below is set before any dialog can
        // use it.
        getTransactionHistory(mSharedPreference, getActivity());

        //Checking if the activity implements the AskUserToLoginListener interface properly
        try {
            // A host that does not implement the interface fails here with a message naming it,
            // rather than later inside the error dialog.
            mCallback= (WtaTransactionsFragment.AskUserToLoginListener) getActivity();
        }
        catch(ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement AskUserToLoginListener");
        }
        
        return mView;
    }

    /**
     * Builds and enqueues the transactions request, then handles the reply in the callback. The
     * cases are checked in this order: an info_dump notice, then a titled error, then an empty
     * list, then the filled list, and each one ends the handling.
     */
    private void getTransactionHistory(SharedPreference sharedPreference, Activity activity) {

        // Shown before the call so that hideProgress in either callback has this dialog to
        // dismiss.
        showProgress("Fetching Transaction details. Please wait ...", activity);

        WTAAPIClientInterface wtaAPIClientInterface = WTAAPIClient.getWTAClient(sharedPreference.getWbUrl()).create(WTAAPIClientInterface.class);

        String authType = "";
        String authToken = "";
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            authToken = accessToken.getToken();
            authType = "fb";
        }

        // Checked after Facebook, so when both sessions exist the Google ID token and type "gg"
        // replace the Facebook ones; a user signed in both ways is sent as "gg".
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (account != null) {
            authToken = account.getIdToken();
            authType = "gg";
        }


        // Arguments follow the interface method's order: device ID, auth type, token, three empty
        // strings, then the stored WTA ID.
        Call<ResponseBody> responseBodyCall = wtaAPIClientInterface.getTransactions(
                sharedPreference.getDeviceID(),
                authType,
                authToken,
                "",
                "",
                "",
                sharedPreference.getWtaID()
        );

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                // Left before the reply came: there is no activity to show it on or go back from
                if (getActivity() == null) {
                    return;
                }
                if (response != null && response.body() != null) {
                    BufferedSource source = response.body().source();
                    String transactionsJSON = null;
                    if (source != null) {
                        try {
                            // Buffers the whole body in memory; cloning the buffer then reads it
                            // as a string without consuming the source.
                            source.request(Long.MAX_VALUE); // request the entire body.
                            Buffer buffer = source.buffer().clone();
                            transactionsJSON = buffer.readString(Charset.forName("UTF-8"));
                        } catch (IOException e) {

                        }
                    }


                    // Stays null if reading the body failed; in that case nothing is shown, and
                    // the progress dialog is already gone.
                    if (transactionsJSON != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(transactionsJSON);
                            // Both wta_error and info_dump must be present, because getJSONObject
                            // and getString throw JSONException for a missing key, which skips all
                            // display for this reply.
                            JSONObject errorObject = jsonObject.getJSONObject("wta_error");

                            String info_dump = jsonObject.getString("info_dump");

                            // A non-empty info_dump takes precedence over everything else in the
                            // reply, and after the user taps OK the fragment backs out.
                            if (!info_dump.equals(""))
                            {
                                new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT).
                                        title("Emergency Notification From WTA")
                                        .titleGravity(GravityEnum.CENTER).
                                        content(info_dump)
                                        .contentGravity(GravityEnum.CENTER)
                                        .positiveText(R.string.OK)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                                getActivity().onBackPressed();
                                            }
                                        }).show();
                                return;
                            }


                             // Read before the dialog is built so the click handler can test it;
                             // it is effectively final, which the anonymous class requires.
                             int wta_error = errorObject.getInt("wta_error");
                            String title  = errorObject.getString("title");
                            String message  = errorObject.getString("message");


                            // An empty title means no error; any other title shows the server's
                            // message and stops, without touching the list.
                            if (!title.equals("")) {
                                new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT)
                                        .title(title).titleGravity(GravityEnum.CENTER)
                                        .content(message).contentGravity(GravityEnum.CENTER)
                                        .positiveText(R.string.OK)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                                // Only codes 40 to 46 inclusive ask the host to log
                                                // in: 43 does, while 39 or 47 just close the dialog
                                                // and leave the screen empty.
                                                if(wta_error>=40 && wta_error<=46)
                                                    mCallback.OnAskUserToLoginTriggered();

                                            }
                                        }).show();
                                return;
                            }

                            else {

                                JSONArray jsonArray = jsonObject.getJSONArray("transaction_list");
                                List<TransactionInfo> transactionInfoList = new ArrayList<TransactionInfo>();

                                // An empty list shows an explanatory dialog and backs out instead
                                // of showing an empty RecyclerView.
                                if(jsonArray.length() == 0)
                                {
                                    new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .title("Transaction History")
                                            .titleGravity(GravityEnum.CENTER)
                                            .content("You have not purchased any topup yet. This will be your purchase history")
                                            .contentGravity(GravityEnum.CENTER)
                                            .positiveText(R.string.OK)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                    getActivity().onBackPressed();
                                                }
                                            }).show();
                                }
                                else {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject obj = jsonArray.getJSONObject(i);
                                        obj.getString("wta_error");
                                        String tt_error = obj.getString("tt_error");
                                        // tt_error is a numeric string: "0" gives "Sent", and "12"
                                        // gives "Not sent (ErrCode=12)".
                                        String delivery_status = Integer.parseInt(tt_error) == 0 ? "Sent" : "Not sent (ErrCode=" + Integer.parseInt(tt_error) + ")";

                                        String pin_code = obj.getString("pin_code");
                                        transactionInfoList.add(
                                                new TransactionInfo(obj.getString("created_at"),
                                                        obj.getString("transferto_id"),
                                                        delivery_status,
                                                        obj.getString("recipient"),
                                                        obj.getString("product"),
                                                        pin_code));
                                    }
                                    // Reverses the order the server sent, so its last entry is
                                    // shown first.
                                    Collections.reverse(transactionInfoList);
                                    mAdapter = new WtaTransactionAdapter(transactionInfoList, WtaTransactionsFragment.this);
                                    mTransactionInfoListRecyclerView.setAdapter(mAdapter);
                                }
                            }
                        } catch (JSONException e) {
                        }

                    }
                } else {
                    // A null response, or a reply without a body (Retrofit leaves body() null for
                    // a non-2xx status), sends the user back to the previous screen.
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure only the progress dialog goes away; the screen stays empty
                // and no message is shown.
                hideProgress();
            }
        });
    }

    /**
     * Opens the transfer screen, prefilled with the given recipient, in the activity's R.id.frame
     * container and shows the floating action button. The host must be a MainActivity, or the cast
     * throws ClassCastException.
     */
    public void retriggerTopup(String recipient) {
        WtaTransferFragment wtaTransferFragment = WtaTransferFragment.newinstance(recipient);
        loadFragment(R.id.frame, wtaTransferFragment, "Send Airtime");
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showFab();
    }

    /**
     * Sets the action bar title, then replaces the container's fragment and adds the change to the
     * back stack so Back returns here. commitAllowingStateLoss lets the commit go through even
     * after the activity has saved its state, though the change is then lost if that state is
     * restored.
     */
    private void loadFragment(int container, Fragment fragment, String title) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Builds an indeterminate progress dialog in the app's primary and white colours and stores it
     * in mDialog, replacing any earlier reference.
     */
    private void showProgress(String title, Activity activity) {
        mDialog = new MaterialDialog.Builder(activity)
                .theme(Theme.DARK)
                .backgroundColor(activity.getResources().getColor(R.color.colorPrimary))
                .title(title)
                .titleColor(activity.getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(activity.getResources().getColor(R.color.colorWhite))
                .progress(true, 0)
                .build();

        // The title view is reached through the built dialog, so its size is set between build()
        // and show().
        mDialog.getTitleView().setTextSize(15);
        mDialog.show();
    }
    private void hideProgress() {
        mDialog.dismiss();
    }

    /**
     * Implemented by the host activity; called when the user dismisses an error dialog whose code
     * is from 40 to 46.
     */
    public interface AskUserToLoginListener {
        void OnAskUserToLoginTriggered();
    }

}
