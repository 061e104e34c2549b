/*
 * Shows the signed-in user's transaction history as fetched from the server. onCreateView records
 * the current page, sets up a vertical list with dividers and starts the request. It also requires
 * the host activity to implement AskUserToLoginListener. getTransactionHistory shows a progress
 * dialog, chooses Facebook or Google credentials and enqueues a Retrofit call. It then sends the
 * JSON reply down one of four branches: an emergency notice, an error dialog that may ask the host
 * to log the user in, an empty-history notice, or a list of TransactionInfo items shown
 * newest-first. A second path, loadTransactionInfoAsync, fills the list from the local transaction
 * database on a background thread instead.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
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
import com.dorvoto.topapp.wta.adapters.WtaTransactionInfoAdapter;
import com.dorvoto.topapp.wta.database.WtaTransactionInfoDatabase;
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

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WtaTransactionInfoListFragment extends Fragment {
    protected View mView;
    protected WtaTransactionInfoDatabase mTransactionInfoDb;
    protected RecyclerView mTransactionInfoListRecyclerView;
    protected Fragment mFragment;
    /**
     * Stays null until loadAllTransactionInfo assigns it; onPostExecute checks for that before
     * building an adapter.
     */
    protected List<TransactionInfo> mTransactionInfoList = null;
    protected RecyclerView.Adapter mAdapter;
    /**
     * Set by showProgress and dismissed by hideProgress, so hideProgress relies on showProgress
     * having run first.
     */
    public MaterialDialog mDialog;

    SharedPreference mSharedPreference;
    /**
     * The host activity, cast in onCreateView; called only when the server reports an error code
     * from 40 to 46.
     */
    AskUserToLoginListener mCallback;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public WtaTransactionInfoListFragment() { }

    public static WtaTransactionInfoListFragment newInstance() {
        return new WtaTransactionInfoListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("transaction_history_page");

        mView = inflater.inflate(R.layout.fragment_transaction_info_list, container, false);
        mTransactionInfoListRecyclerView = mView.findViewById(R.id.transaction_info_list_recycler_view);
        mTransactionInfoListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mTransactionInfoListRecyclerView.setHasFixedSize(true);
        mTransactionInfoListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // load divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity().getBaseContext(), LinearLayoutManager.VERTICAL);
        mTransactionInfoListRecyclerView.addItemDecoration(dividerItemDecoration);
        // The request starts before mCallback is assigned. Retrofit delivers the reply later on
        // the main thread, after this method has returned, so mCallback is set by the time the
        // reply handler reads it.
        getTransactionHistory(mSharedPreference, getActivity());

        // A host that does not implement the listener fails here at once, with a message naming
        // the activity, rather than later when a login prompt is needed.
        try {
            mCallback = (AskUserToLoginListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement AskUserToLoginListener");
        }

        return mView;
    }

    private void getTransactionHistory(SharedPreference preference, final Activity context){
        showProgress("Fetching Transaction details. Please wait ...", context);
        // The client is built from the base URL stored in preferences, so each call follows
        // whatever URL was last saved.
        WTAAPIClientInterface wtaClientInterface =
                WTAAPIClient.getWTAClient(preference.getWbUrl())
                        .create(WTAAPIClientInterface.class);

        // If neither sign-in is present, type and access_token stay empty and the request is still
        // sent with them.
        String type = "",
                access_token = "",
                wta_id = preference.getWtaID();

        // A current Facebook token gives type "fb"; the Google check below may override it.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            type = "fb";
            access_token = accessToken.getToken();
        }

        // a Google sign-in takes precedence over a Facebook one
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (acct != null) {
            type = "gg";
            access_token = acct.getIdToken();
        }

        // Arguments go in the order the interface declares: device ID, sign-in type, token, three
        // empty strings, then the stored ID.
        Call<ResponseBody> responseBodyCall = wtaClientInterface.getTransactions(
                preference.getDeviceID(),
                type,
                access_token,
                "",
                "",
                "",
                wta_id
        );

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The progress dialog is closed first on every reply, whatever branch follows.
                hideProgress();
                // Left before the reply came: there is no activity to show it on or go back from
                if (getActivity() == null) {
                    return;
                }

                // Retrofit gives a null body for unsuccessful HTTP responses; that case just
                // leaves the screen through onBackPressed.
                if (response != null && response.body() != null){
                    BufferedSource source = response.body().source();
                    if (source != null) {
                        try {
                            String responseBodyString = null;
                            // Requesting Long.MAX_VALUE bytes makes the source buffer the whole
                            // body; reading from a clone of the buffer turns it into a string
                            // without consuming the buffered bytes.
                            source.request(Long.MAX_VALUE);
                            responseBodyString = source.buffer().clone().readString(Charset.forName("UTF-8"));
                            if(responseBodyString != null){
                                final JSONObject wta_error_json, info_json;
                                String errorTitle = "";
                                String errorMessage = "";

                                // Both keys must be present; a missing "wta_error" object or
                                // "info_dump" string throws JSONException, which the empty handler
                                // below swallows, so no dialog or list appears.
                                try {
                                    info_json = new JSONObject(responseBodyString);
                                    wta_error_json = info_json.getJSONObject("wta_error");
                                    String info_dump = info_json.getString("info_dump");

                                    // A non-empty info_dump wins over both the error and the list:
                                    // it is shown as an emergency notice, and OK leaves the
                                    // screen.
                                    if(!info_dump.equals("")){
                                        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity())
                                                .theme(Theme.LIGHT)
                                                .title("Emergency Notification From WTA")
                                                .titleGravity(GravityEnum.CENTER)
                                                .content(info_dump)
                                                .contentGravity(GravityEnum.CENTER)
                                                .positiveText(R.string.OK)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        dialog.dismiss();
                                                        getActivity().onBackPressed();
                                                    }
                                                });
                                        dialogBuilder.show();
                                    }else{
                                        // A non-numeric wta_error value throws JSONException here
                                        // and ends the handling with nothing shown.
                                        final int wtaErrorCode = wta_error_json.getInt("wta_error");
                                        errorTitle = wta_error_json.getString("title");
                                        errorMessage = wta_error_json.getString("message");
                                        // An empty title means the call succeeded and the list is
                                        // read. Otherwise the server's title and message are
                                        // shown. After OK, codes 40 through 46 inclusive ask the
                                        // host to prompt a login; for example 42 does and 47 does
                                        // not. Any other code just closes the dialog and stays on
                                        // this screen.
                                        if(!errorTitle.equals("")){
                                            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity())
                                                    .theme(Theme.LIGHT)
                                                    .title(errorTitle)
                                                    .titleGravity(GravityEnum.CENTER)
                                                    .content(errorMessage)
                                                    .contentGravity(GravityEnum.CENTER)
                                                    .positiveText(R.string.OK)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            dialog.dismiss();
                                                            if(wtaErrorCode >= 40 && wtaErrorCode <= 46){
                                                                mCallback.OnAskUserToLoginTriggered();
                                                            }
                                                        }
                                                    });
                                            dialogBuilder.show();
                                        }else{
                                            JSONArray transactionList = info_json.getJSONArray("transaction_list");
                                            JSONObject trans_json;
                                            List<TransactionInfo> transactionInfoList = new ArrayList<>();
                                            // An empty array gets a notice instead of an empty
                                            // list, and OK leaves the screen.
                                            if(transactionList.length() == 0){
                                                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity())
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
                                                        });
                                                dialogBuilder.show();
                                            }else{
                                                for(int y=0; y < transactionList.length(); y++){
                                                    int tt_error=0;
                                                    String errorCodeRemark="";
                                                    trans_json = transactionList.getJSONObject(y);
                                                    trans_json.getString("wta_error");
                                                    // tt_error arrives as a string and is parsed as an
                                                    // integer: 0 becomes "Sent", and for example 7
                                                    // becomes "Not sent (ErrCode=7)".
                                                    tt_error = Integer.parseInt(trans_json.getString("tt_error"));
                                                    if(tt_error == 0){
                                                        errorCodeRemark = "Sent";
                                                    }else{
                                                        errorCodeRemark = "Not sent (ErrCode=" + tt_error + ")";
                                                    }
                                                    String pinCode = trans_json.getString("pin_code");
                                                    String created_at = trans_json.getString("created_at");
                                                    String transferToId = trans_json.getString("transferto_id");
                                                    String recipient = trans_json.getString("recipient");
                                                    String product = trans_json.getString("product");

                                                    // The argument order is date, transfer ID, status
                                                    // remark, recipient, product, PIN code.
                                                    TransactionInfo transactionInfoItem = new TransactionInfo(
                                                            created_at,
                                                            transferToId,
                                                            errorCodeRemark,
                                                            recipient, product, pinCode
                                                    );
                                                    transactionInfoList.add(transactionInfoItem);
                                                }
                                                // The list is reversed so the last entry of the
                                                // server's array is shown first; for example [A, B,
                                                // C] displays as C, B, A.
                                                Collections.reverse(transactionInfoList);
                                                // Each reply installs a new adapter over the freshly
                                                // built list rather than updating an existing one.
                                                mAdapter = new WtaTransactionInfoAdapter(transactionInfoList);
                                                mTransactionInfoListRecyclerView.setAdapter(mAdapter);
                                            }
                                        }
                                    }
                                }catch (JSONException e){ }
                            }
                        }catch (IOException e){}
                    }
                }else{ getActivity().onBackPressed(); }
            }

            // On a network failure only the progress dialog is closed; the list stays empty and no
            // message is shown.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) { hideProgress(); }
        });
    }

    /**
     * Builds an indeterminate progress dialog, the meaning of progress(true, 0), with the primary
     * colour behind white text. The dialog is kept in mDialog so hideProgress can close it.
     */
    private void showProgress(String message, Activity context) {
        mDialog = new MaterialDialog.Builder(context)
                .theme(Theme.DARK)
                .backgroundColor(context.getResources().getColor(R.color.colorPrimary))
                .title(message)
                .titleColor(context.getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(context.getResources().getColor(R.color.colorWhite))
                .progress(true, 0)
                .build();
        // The title view exists only once build() has run, so its text size is shrunk to 15 after
        // building and before showing.
        mDialog.getTitleView().setTextSize(15);
        mDialog.show();
    }

    private void hideProgress() { mDialog.dismiss(); }

    /**
     * Reads the local database on a background thread. The adapter is set in onPostExecute, which
     * runs on the main thread where views may be touched.
     */
    private void loadTransactionInfoAsync(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                loadAllTransactionInfo(null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(mTransactionInfoList != null) {
                    mAdapter = new WtaTransactionInfoAdapter(mTransactionInfoList);
                    mTransactionInfoListRecyclerView.setAdapter(mAdapter);
                }
            }

            @Override
            protected void onPreExecute() { }
        }.execute();
    }

    /**
     * Gets the database through WtaTransferFragment's static accessor and stores every row in
     * mTransactionInfoList for onPostExecute to display.
     */
    private void loadAllTransactionInfo(String data){
        mTransactionInfoList = WtaTransferFragment.getTransactionInfoDatabase(getActivity())
                .getAllTransactionInfo();
    }

    /**
     * Implemented by the host activity; it is invoked after the user dismisses an error dialog
     * whose code lies between 40 and 46.
     */
    public interface AskUserToLoginListener {
        public void OnAskUserToLoginTriggered();
    }
}
