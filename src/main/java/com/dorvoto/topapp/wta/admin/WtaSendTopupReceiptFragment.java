/*
 * Provides an admin screen that looks up devices by a WTA ID and then emails a topup receipt to
 * one of them through the WTA web API. The search button calls searchWtaID, whose reply fills the
 * spinner with comma-joined device entries. The send button checks currency, amount and phone,
 * splits the selected spinner entry to get the target id and email, asks for confirmation and then
 * calls sendTopupReceipt. Both requests attach the signed-in Facebook or Google token, track a
 * progress dialog in mDialog and read replies of the same shape, and error codes 40 to 46 go to
 * the hosting activity through mCallback. onCreateView must run first, since it creates
 * mSharedPreference, binds the views and sets mCallback, all of which the listeners and requests
 * use.
 */
package com.dorvoto.topapp.wta.admin;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.dorvoto.topapp.wta.network.WTAAPIClientInterface;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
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

public class WtaSendTopupReceiptFragment extends Fragment {
    /**
     * The hosting activity, cast in onCreateView; its OnAskUserToLoginTriggered is called after
     * the user dismisses an error dialog whose code is from 40 to 46. It is typed to the interface
     * nested in WtaSendEmailFragment, not to the one declared at the end of this class.
     */
    WtaSendEmailFragment.AskUserToLoginListener mCallback;
    /**
     * The progress dialog currently tracked; showProgress replaces it and hideProgress dismisses
     * it, so it holds at most one dialog at a time.
     */
    public MaterialDialog mDialog;
    /**
     * Created in onCreateView and read for the base URL, this device's ID and the prefilled search
     * ID, so no request can be built before the view exists.
     */
    protected SharedPreference mSharedPreference;
    protected View mView;

    /**
     * Holds the WTA ID typed for a search; it starts with the ID stored in SharedPreference.
     */
    private EditText mEditDeviceId;
    private EditText mEditCurrency;
    private EditText mEditAmount;
    private EditText mEditPhone;
    /**
     * Filled only by a successful search with "wta_id,id,login_full_name,login_email" strings;
     * sendTopupReceipt splits the selected one to find the receiver.
     */
    private AppCompatSpinner mSpinnerSelectDevice;
    private Button mButtonSearchDevId;

    /**
     * Takes no arguments and sets no argument bundle, so all state comes from the layout and
     * SharedPreference.
     */
    public static WtaSendTopupReceiptFragment newInstance() {
        return new WtaSendTopupReceiptFragment();
    }

    /**
     * Inflates the layout, binds the input fields, prefills the WTA ID, attaches both click
     * listeners and checks that the host activity can receive the login callback. The page name is
     * stored in SharedPreference before anything else is read from it.
     */
    @Override

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("sender_emails_page");

        mView = inflater.inflate(R.layout.fragment_top_up_receipt, container, false);
        mEditDeviceId = mView.findViewById(R.id.edit_device_id);
        mEditCurrency = mView.findViewById(R.id.edit_currency);
        mEditAmount = mView.findViewById(R.id.edit_amount);
        mEditPhone = mView.findViewById(R.id.edit_phone);
        mButtonSearchDevId = mView.findViewById(R.id.button_search_device_id);
        mSpinnerSelectDevice = mView.findViewById(R.id.spinner_select_device);
        // Prefills the search field so a stored ID can be searched again without retyping it.
        mEditDeviceId.setText(mSharedPreference.getSendEmailNotfDeviceId());

        mView.findViewById(R.id.button_send_email).setOnClickListener(sendTopupReceipt);
        mView.findViewById(R.id.button_search_device_id).setOnClickListener(searchWtaId);

        // The cast fails at once when the host does not implement the listener, and the exception
        // is rethrown with the activity's name in its message; this makes a wrong host fail when
        // the view is created rather than later, when an error reply comes in.
        try {
            mCallback = (WtaSendEmailFragment.AskUserToLoginListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement AskUserToLoginListener");
        }

        return mView;
    }

    /**
     * Runs the checks in a fixed order (currency, amount, phone, then the selected device) and
     * stops at the first one that fails, showing its dialog. Only an exact empty string fails, so
     * a field holding only spaces passes.
     */
    View.OnClickListener sendTopupReceipt = new View.OnClickListener() {
        public void onClick(View v) {
            if(mEditCurrency.getText().toString().equals("")){
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Currency Field Empty")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Currency field cannot be empty. Please enter a title proceed.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }


            if(mEditAmount.getText().toString().equals("")){
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Amount Field Empty")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Amount field cannot be empty. Please enter a title proceed.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }

            if(mEditPhone.getText().toString().equals("")){
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Phone Field Empty")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Phone field cannot be empty. Please enter a title proceed.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }

            // The spinner holds entries from an earlier successful search, of the form
            // "wta_id,id,login_full_name,login_email"; before one it has none, and the "no email"
            // dialog below is shown.
            Object selected_device = mSpinnerSelectDevice.getSelectedItem();
            // With no search yet, getSelectedItem returns null and an empty array is used, so
            // every selected value stays empty.
            String[] selected_device_array = selected_device == null ? new String[0] : selected_device.toString().split(",");

            String notf_device_id = "";
            String selected_device_name = "";
            String selected_device_email = "";
            String selected_device_display_name = "";

            if(selected_device_array.length==4){
                notf_device_id = selected_device_array[1];
                selected_device_name = selected_device_array[2];
                selected_device_email = selected_device_array[3];
                selected_device_display_name = selected_device_name+" ("+selected_device_email+")";
            }

            // The email from the split entry decides whether the request may go out, even though
            // only the device id is sent.
            if(selected_device_email.equals("")){
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Selected Device Has No Email Address")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Selected device has no email address. Email cannot be sent.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }else{
                // A final copy is needed because notf_device_id is assigned more than once, and
                // the anonymous callback below can only capture effectively final locals.
                final String notf_device_id_c = notf_device_id;
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Sending Email To "+selected_device_name)
                        .titleGravity(GravityEnum.CENTER)
                        .content("Are you sure you want to send a topup receipt to "+selected_device_display_name)
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText("Yes")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // The three fields are read again when Yes is tapped, so any edit
                                // made while the dialog was open is what gets sent.
                                sendTopupReceipt(notf_device_id_c,mEditCurrency.getText().toString(),mEditAmount.getText().toString() ,mEditPhone.getText().toString());
                            }
                        })
                        .negativeText("No")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Refuses an empty WTA ID with a dialog; any other text, including spaces, is passed as it
     * stands to searchWtaID.
     */
    View.OnClickListener searchWtaId = new View.OnClickListener() {
        public void onClick(View v) {
            if(mEditDeviceId.getText().toString().equals("")){
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Empty WTA ID Field")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Search WTA ID field cannot be empty. Please enter a WTA ID to search.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }else{
                searchWtaID(mEditDeviceId.getText().toString());
            }
        }
    };

    /**
     * Posts the receipt request for the given receiver and shows the result as a dialog. The
     * progress dialog opens before the call is queued and is closed first thing in both callbacks,
     * on success and on failure.
     */
    private void sendTopupReceipt(String notf_device_id,String currency,String amount,String phone) {

        showProgress("Sending Topup Receipt. Please wait ...", getActivity());

        // A new Retrofit service is created on each call from the base URL currently stored, so a
        // changed URL takes effect on the next send.
        WTAAPIClientInterface client = WTAAPIClient.getWTAClient(mSharedPreference.getWbUrl()).create(WTAAPIClientInterface.class);

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());

        // When no sign-in is found, both values stay empty strings and are sent that way.
        String token_type = "";
        String token_id = "";

        if (accessToken != null) {
            token_id = accessToken.getToken();
            token_type = "fb";
        }

        // Google is checked after Facebook and overwrites it, so with both signed in the request
        // carries "gg" and the Google ID token.
        if (account != null) {
            token_id = account.getIdToken();
            token_type = "gg";
        }

        // Arguments are, in order: this device's own ID, the receiver's id taken from the spinner,
        // the three form values, and the token type and token.
        Call<ResponseBody> call = client.sendTopupReceipt(mSharedPreference.getDeviceID(),notf_device_id,currency,amount,phone,token_type,token_id);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Hidden before the isAdded check so that the dialog closes even when the fragment
                // has already been detached.
                hideProgress();
                // The screen may have been left while the request ran; nothing is shown then.
                if(!isAdded()){
                    return;
                }
                // Retrofit leaves body() null for a non-2xx status, so any HTTP error takes the
                // else branch and leaves the screen through onBackPressed.
                if (response!=null&&response.body()!=null) {
                    //get the error code in json
                    BufferedSource source = response.body().source();
                    String response_string = null;
                    if (source != null) {
                        try {
                            // Asks for as many bytes as exist, which loads the whole body into the
                            // source's buffer before it is read.
                            source.request(Long.MAX_VALUE);
                            Buffer responseBuffer = source.buffer();
                            // Reads from a clone, so the source's own buffer is not used up by the
                            // read.
                            response_string = responseBuffer.clone().readString(Charset.forName("UTF-8"));
                        } catch (IOException e) {
                            //do nothing if cannot read buffer
                        }
                    }
                    // A read failure leaves response_string null, and then no dialog of any kind
                    // is shown.
                    if (response_string!=null) {

                        try {
                            // The reply must hold an object "wta_error" with an int "wta_error",
                            // and a string "info_dump" at the top level; a missing key throws
                            // JSONException, which is caught below, and the user sees nothing.
                            JSONObject json = new JSONObject(response_string);
                            JSONObject wta_error_object = json.getJSONObject("wta_error");
                            String info_dump = json.getString("info_dump");
                            final int wta_error_code = wta_error_object.getInt("wta_error");
                            // A non-empty info_dump takes priority over both the error and the
                            // success dialogs, and the error code is then ignored.
                            if(!info_dump.equals("")){
                                new MaterialDialog.Builder(getActivity())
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
                                            }
                                        })
                                        .show();
                            }else{
                                String title = wta_error_object.getString("title");
                                String message = wta_error_object.getString("message");

                                // An empty title means success. Any other title is shown with its
                                // message, and the code is checked only when OK is tapped.
                                if(!title.equals("")){
                                    new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .title(title)
                                            .titleGravity(GravityEnum.CENTER)
                                            .content(message)
                                            .contentGravity(GravityEnum.CENTER)
                                            .positiveText(R.string.OK)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                    // Both ends are included: code 40 or 46 asks the
                                                    // host to log the user in, while 39 or 47 only
                                                    // closes the dialog.
                                                    if(wta_error_code>=40&&wta_error_code<=46){
                                                        mCallback.OnAskUserToLoginTriggered();
                                                    }
                                                }
                                            })
                                            .show();
                                }else{
                                    new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .title("Topup Receipt is Sent")
                                            .titleGravity(GravityEnum.CENTER)
                                            .content("Receipt is successfully sent")
                                            .contentGravity(GravityEnum.CENTER)
                                            .positiveText(R.string.OK)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            }
                        } catch (JSONException ex) {
                            //do nothing if there is error
                        }
                    }
                }else{
                    // Reached when the response or its body is null; the user is sent back a
                    // screen instead of seeing a message.
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network or conversion failure only closes the progress dialog; no message is
                // shown and the form keeps its values.
                hideProgress();
            }
        });
    }


    /**
     * Looks up the devices linked to a WTA ID and, on success, replaces the spinner's entries. The
     * token choice, reply reading and error handling follow the same steps as sendTopupReceipt.
     */
    private void searchWtaID(String wta_id) {

        showProgress("Search WTA ID... Please wait ...", getActivity());

        WTAAPIClientInterface client = WTAAPIClient.getWTAClient(mSharedPreference.getWbUrl()).create(WTAAPIClientInterface.class);

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());

        String token_type = "";
        String token_id = "";

        if (accessToken != null) {
            token_id = accessToken.getToken();
            token_type = "fb";
        }

        // As in sendTopupReceipt, a Google account overrides a Facebook token when both exist.
        if (account != null) {
            token_id = account.getIdToken();
            token_type = "gg";
        }
        // Here the searched ID comes first and this device's own ID second, which is the reverse
        // of the send call's first two values.
        Call<ResponseBody> call = client.searchWtaId(wta_id,mSharedPreference.getDeviceID(),token_type,token_id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Closed before the isAdded check, so a search finished after leaving the screen
                // still removes its progress dialog.
                hideProgress();
                // The screen may have been left while the request ran; nothing is shown then.
                if(!isAdded()){
                    return;
                }
                if (response!=null&&response.body()!=null) {
                    //get the error code in json
                    BufferedSource source = response.body().source();
                    String response_string = null;
                    if (source != null) {
                        try {
                            // Loads the whole body into the buffer so that the clone below holds
                            // all of it.
                            source.request(Long.MAX_VALUE);
                            Buffer responseBuffer = source.buffer();
                            response_string = responseBuffer.clone().readString(Charset.forName("UTF-8"));
                        } catch (IOException e) {
                            //do nothing if cannot read buffer
                        }
                    }
                    if (response_string!=null) {

                        try {
                            JSONObject json = new JSONObject(response_string);
                            JSONObject wta_error_object = json.getJSONObject("wta_error");
                            String info_dump = json.getString("info_dump");
                            final int wta_error_code = wta_error_object.getInt("wta_error");
                            // An info_dump notice replaces the device list, so the spinner keeps
                            // whatever it held before.
                            if(!info_dump.equals("")){
                                new MaterialDialog.Builder(getActivity())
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
                                            }
                                        })
                                        .show();
                            }else{
                                String title = wta_error_object.getString("title");
                                String message = wta_error_object.getString("message");

                                if(!title.equals("")){
                                    new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .title(title)
                                            .titleGravity(GravityEnum.CENTER)
                                            .content(message)
                                            .contentGravity(GravityEnum.CENTER)
                                            .positiveText(R.string.OK)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                    // The same inclusive range of 40 to 46 as in the
                                                    // send path triggers the login request.
                                                    if(wta_error_code>=40&&wta_error_code<=46){
                                                        mCallback.OnAskUserToLoginTriggered();
                                                    }
                                                }
                                            })
                                            .show();
                                }else{
                                    List<String> devices = new ArrayList<String>();
                                    // A reply with no "devices" key throws and is caught silently,
                                    // and the spinner keeps its old entries.
                                    JSONArray devices_json = json.getJSONArray("devices");
                                    // With zero devices the adapter is not replaced, so entries
                                    // from an earlier search stay selectable after the "No Device
                                    // Found" dialog.
                                    if(devices_json.length()==0){
                                        new MaterialDialog.Builder(getActivity())
                                                .theme(Theme.LIGHT)
                                                .title("No Device Found")
                                                .titleGravity(GravityEnum.CENTER)
                                                .content("No Device Found. Please check and search again.")
                                                .contentGravity(GravityEnum.CENTER)
                                                .positiveText(R.string.OK)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }else{
                                        // Each device becomes one comma-joined string in the order
                                        // wta_id, id, login_full_name, login_email, which is the
                                        // order that the send listener's split expects.
                                        for (int i=0; i<devices_json.length(); i++){
                                            JSONObject device = devices_json.getJSONObject(i);
                                            String display = device.getString("wta_id")+","+device.getString("id")+","+device.getString("login_full_name")+","+device.getString("login_email");
                                            devices.add(display);
                                        }
                                        // ArrayAdapter shows each string as it is, so the spinner
                                        // lists the raw comma-joined text, and getSelectedItem
                                        // later returns that same string.
                                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, devices);
                                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        // Setting a new adapter replaces every earlier entry, and
                                        // the selection moves to the first device.
                                        mSpinnerSelectDevice.setAdapter(dataAdapter);
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            //do nothing if there is error
                        }
                    }
                }else{
                    // A null body, such as one from a non-2xx status, closes the screen with
                    // onBackPressed.
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only closes the progress dialog; the spinner and fields keep their state, so the
                // search can be tried again.
                hideProgress();
            }
        });
    }

    /**
     * Declares a one-method callback with the same shape as the one that mCallback is cast to.
     */
    public interface AskUserToLoginListener {
        void OnAskUserToLoginTriggered();
    }

    /**
     * Builds a new indeterminate, non-dismissed progress dialog and stores it in mDialog. An
     * earlier one still showing (two quick taps) is dismissed first, as only the newest is tracked.
     */
    private void showProgress(String title, Activity activity) {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
        // The dialog is built from the activity passed in, so its colours come from that
        // activity's resources.
        this.mDialog = new MaterialDialog.Builder(activity)
                .theme(Theme.DARK)
                .backgroundColor(activity.getResources().getColor(R.color.colorPrimary))
                .title(title)
                .titleColor(activity.getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(activity.getResources().getColor(R.color.colorWhite))
                .progress(true, 0)
                .build();
        // TextView.setTextSize(float) takes scaled pixels, so the title is 15sp whatever the
        // theme's default is.
        this.mDialog.getTitleView().setTextSize(15);
        this.mDialog.show();
    }

    /**
     * Dismisses the dialog from the latest showProgress call; each request calls showProgress
     * before it is queued, so mDialog is already set when either callback runs.
     */
    private void hideProgress() {
        this.mDialog.dismiss();
    }
}
