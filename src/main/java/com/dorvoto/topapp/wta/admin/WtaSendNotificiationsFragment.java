/*
 * Fragment screen that searches for devices by an ID and sends a titled message to one device
 * picked from the results, or, when the send-to-all box is checked, sends it with an empty device
 * id. Click listeners read the form and call searchWTAID or sendNotification. Each of these shows
 * a progress dialog, attaches a login type and token, and enqueues a Retrofit call. The JSON reply
 * then becomes a dialog or, for a search, the entries of the device spinner. The spinner filled by
 * a search is what a single-device send reads, so a search must succeed before a single-device
 * send can run. The host activity must implement AskUserToLoginListener, and mDialog is the one
 * progress dialog shared by both requests.
 */
package com.dorvoto.topapp.wta.admin;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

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

/**
 * Fields below are set in onCreateView, and the listeners and network callbacks read them later,
 * so they assume the view has already been created.
 */
public class WtaSendNotificiationsFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView, asked for a fresh login when a server error code falls
     * in the re-login range.
     */
    AskUserToLoginListener mCallback;
    protected View mView;
    protected SharedPreference mSharedPreference;
    private EditText mEditDeviceId;
    private EditText mEditTitle;
    private EditText mEditMessage;
    private CheckBox mCBoxSendOption;
    private RadioGroup mRadioDevicesType;
    private AppCompatSpinner mSpinnerSelectDevice;
    private Button mButtonSearchDevId;

    /**
     * The progress dialog currently tracked: each showProgress call replaces it and hideProgress
     * dismisses it, so only one loader is tracked at a time.
     */
    public MaterialDialog mDialog;

    /**
     * Takes no arguments, because all state comes from the layout and the shared preferences when
     * the view is created.
     */
    public static WtaSendNotificiationsFragment newInstance() {
        return new WtaSendNotificiationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Preferences are created per view, and setPage stores this screen's name. The same object
        // later supplies the base URL and this device's stored id for both requests.
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("sender_notifications_page");

        mView = inflater.inflate(R.layout.fragment_send_notifications, container, false);

        mCBoxSendOption = mView.findViewById(R.id.check_box_send_option);
        mEditDeviceId = mView.findViewById(R.id.edit_device_id);
        mEditTitle = mView.findViewById(R.id.edit_notification_title);
        mEditMessage = mView.findViewById(R.id.edit_message);
        mRadioDevicesType = mView.findViewById(R.id.radio_devices_type);
        mButtonSearchDevId = mView.findViewById(R.id.button_search_device_id);

        // The spinner starts with no adapter and is filled only by a successful search;
        // sendNotification reads its selected entry.
        mSpinnerSelectDevice = mView.findViewById(R.id.spinner_select_device);

        // The listeners are instance fields set up at construction, so they already exist when
        // they are attached here.
        mView.findViewById(R.id.check_box_send_option).setOnClickListener(sendOptionChecked);
        mView.findViewById(R.id.button_send_notification).setOnClickListener(sendNotification);
        mView.findViewById(R.id.button_search_device_id).setOnClickListener(searchWtaId);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (AskUserToLoginListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement AskUserToLoginListener");
        }

        return mView;
    }

    View.OnClickListener searchWtaId = new View.OnClickListener() {
        public void onClick(View v) {
            // Only an exactly empty field is rejected; a field holding spaces passes and is sent
            // as typed.
            Editable devidString = mEditDeviceId.getText();
            if(devidString.toString().equals("")){
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Empty Field")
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

                // check if "send to all device" is checked.
                String deviceId;

                // When the send-to-all box is checked, the search goes out with an empty id
                // instead of the typed text.
                if(mCBoxSendOption.isChecked()){
                    deviceId = "";
                }else{
                    deviceId = mEditDeviceId.getText().toString();
                }

                searchWTAID(deviceId);
            }
        }
    };

    View.OnClickListener sendOptionChecked = new View.OnClickListener() {
        public void onClick(View v) {
            // Is the view now checked?
            boolean checked = ((CheckBox) v).isChecked();

            // All three single-device controls follow the box: checking it disables them and
            // unchecking re-enables them. The typed id and spinner choice are kept but unused
            // while the box is checked.
            if(checked){
                mEditDeviceId.setEnabled(false);
                mSpinnerSelectDevice.setEnabled(false);
                mButtonSearchDevId.setEnabled(false);
            }else{
                mEditDeviceId.setEnabled(true);
                mSpinnerSelectDevice.setEnabled(true);
                mButtonSearchDevId.setEnabled(true);
            }
        }
    };

    View.OnClickListener sendNotification = new View.OnClickListener() {
        public void onClick(View v) {

            //Check which RadioButton is checked
            String targetDevices;
            // Any checked id other than radioAndroid, including none checked (-1), selects iOS.
            if(mRadioDevicesType.getCheckedRadioButtonId() == R.id.radioAndroid){
                targetDevices = "Android";
            }else{
                targetDevices = "iOS";
            }

            String deviceId;
            // Is the view now checked?
            if(mCBoxSendOption.isChecked()){
                // When sending to all, an empty id takes the place of a device id and the spinner
                // is ignored.
                deviceId = "";
            }else if(mSpinnerSelectDevice.getSelectedItem() == null){
                // No search has found a device yet, so there is no one to send to.
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("No Device Found")
                        .titleGravity(GravityEnum.CENTER)
                        .content("No Device Found. Please check and search again.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .show();
                // Returning here skips the request, so no loader is shown.
                return;
            }else{
                // Spinner entries are built in searchWTAID as wtaId,deviceId,username, so index 1
                // is the device id; for example, "W9,314,Ana Ruiz" sends "314".
                deviceId = mSpinnerSelectDevice.getSelectedItem().toString().split(",")[1];
            }

            // Title and message are sent as typed, empty ones included, since no check is made on
            // them here.
            sendNotification(targetDevices,
                    deviceId,
                    mEditTitle.getText().toString(),
                    mEditMessage.getText().toString());

        }
    };

    /**
     * Flow: show the loader, build a client, pick credentials and enqueue the search. The reply
     * then shows a dialog or fills the spinner.
     */
    private void searchWTAID(String deviceId) {
        // Display loader
        String message = "Search WTA ID... Please wait ...";
        showProgress(message, getActivity());

        // A client is built from the stored base URL on every call, so a changed URL takes effect
        // on the next request.
        String baseUrl = mSharedPreference.getWbUrl();
        WTAAPIClientInterface wtaClientAPI = WTAAPIClient.getWTAClient(baseUrl).create(WTAAPIClientInterface.class);
        String loginType = "";
        String loginToken = "";
        // A Facebook token gives type "fb". The Google sign-in check runs second and overwrites
        // both values, so with both present the request carries "gg" and the Google ID token; with
        // neither, both stay empty strings.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null){
            loginToken = accessToken.getToken();
            loginType = "fb";
        }
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (acct != null) {
            loginToken = acct.getIdToken();
            loginType = "gg";
        }

        // Sends the searched id, this device's stored id, then the login type and token.
        Call<ResponseBody> call = wtaClientAPI.searchWtaId(deviceId, mSharedPreference.getDeviceID(), loginType, loginToken);

        // enqueue is asynchronous and Retrofit delivers the callbacks on the Android main thread
        // later, which is why the fragment may be detached by then.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Remove loader
                hideProgress();
                // The screen may have been left while the request ran; nothing is shown then.
                if (!isAdded()) {
                    return;
                }

                // check if response is null or response body is null
                if (response == null || response.body() == null) {
                    // A missing body sends the user back as if Back were pressed, and no message
                    // is shown.
                    getActivity().onBackPressed();
                } else {
                    BufferedSource source = null;
                    String jsonStr = null;
                    if (response.body() != null) {
                        source = response.body().source();
                    }

                    if (source != null) {
                        try {
                            // request returns false when the body ends before that size, and that
                            // result is ignored; the buffer then holds everything received.
                            source.request(Long.MAX_VALUE); // Buffer the entire body.
                            // Reading a clone leaves the original buffer unconsumed, and the text
                            // is decoded as UTF-8. An IOException leaves jsonStr null, so nothing
                            // is shown.
                            Buffer buffer = source.buffer();
                            // clone buffer before reading from it
                            jsonStr = buffer.clone().readString(Charset.forName("UTF-8"));
                        } catch (IOException e) {
                            // do nothing;
                        }
                    }

                    // Null here means the body could not be read; the loader is already gone and
                    // nothing else happens.
                    if (jsonStr != null) {

                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(jsonStr);

                            // Expected shape: a top-level info_dump string and a wta_error object
                            // holding a numeric wta_error, a title and a message. Any missing key
                            // throws JSONException, which ends handling without a message.
                            JSONObject wtaError = obj.getJSONObject("wta_error");
                            String info = obj.getString("info_dump");
                            int wtaErrorNumber = wtaError.getInt("wta_error");

                            // A non-empty info_dump is shown alone and the error and device list
                            // are ignored. Otherwise a non-empty error title shows the error, and
                            // only when both are empty is the device list used.
                            if (!info.equals("")) {
                                new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT)
                                        .title("Emergency Notification From WTA")
                                        .titleGravity(GravityEnum.CENTER)
                                        .content(info)
                                        .contentGravity(GravityEnum.CENTER)
                                        .positiveText(R.string.OK)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {

                                String msgTitle = wtaError.getString("title");
                                String msgMessage = wtaError.getString("message");

                                if(!msgTitle.equals("")){
                                    new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .title(msgTitle)
                                            .titleGravity(GravityEnum.CENTER)
                                            .content(msgMessage)
                                            .contentGravity(GravityEnum.CENTER)
                                            .positiveText(R.string.OK)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();

                                                    // Error codes 40 to 46 require the user to log in again
                                                    if (wtaErrorNumber >= 40 &&
                                                            wtaErrorNumber <= 46){
                                                        // This only fires from the OK button after
                                                        // dismissal, so the login request follows the user's
                                                        // acknowledgement; for example, code 42 triggers it
                                                        // and 47 does not.
                                                        mCallback.OnAskUserToLoginTriggered();
                                                    }
                                                }
                                            })
                                            .show();
                                }else{
                                    // Each device becomes one comma-joined string, which is both
                                    // what the user sees and what sendNotification splits to get
                                    // the id.
                                    List<String> spinnerArray =  new ArrayList<String>();

                                    // An empty devices array leaves an empty adapter, so the
                                    // spinner has no selection and a single-device send reports No
                                    // Device Found.
                                    JSONArray jsonArray = obj.getJSONArray("devices");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String wtaId = jsonObject.getString("wta_id");
                                        String deviceId = jsonObject.getString("id");
                                        String username = jsonObject.getString("login_full_name");
                                        spinnerArray.add(wtaId + "," + deviceId +","+username);
                                    }

                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                        getActivity(), android.R.layout.simple_spinner_item, spinnerArray); //selected item will look like a spinner set from XML
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    // Setting a new adapter replaces the results of any earlier
                                    // search.
                                    mSpinnerSelectDevice.setAdapter(spinnerArrayAdapter);
                                }
                            }

                        } catch (JSONException e) {
                            // ERROR
                        }
                    }
                }
            }

            // Failures only remove the loader: no message reaches the user and the spinner keeps
            // its earlier entries.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // Remove loader
                hideProgress();

            }
        });
    }

    /**
     * Sends the title and message for the chosen platform to deviceId, using the same credential
     * choice and reply handling as searchWTAID. Only the final success branch differs.
     */
    private void sendNotification(String deviceType, String deviceId, String title, String msg) {
        // Display loader
        String message = "Sending Notification. Please wait ...";
        showProgress(message, getActivity());

        String baseUrl = mSharedPreference.getWbUrl();
        WTAAPIClientInterface wtaClientAPI = WTAAPIClient.getWTAClient(baseUrl).create(WTAAPIClientInterface.class);
        String loginType = "";
        String loginToken = "";
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null){
            loginToken = accessToken.getToken();
            loginType = "fb";
        }
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (acct != null) {
            loginToken = acct.getIdToken();
            loginType = "gg";
        }

        // Arguments are the platform, this device's stored id, the target id, the title, the
        // message, then the credentials.
        Call<ResponseBody> call = wtaClientAPI.sendNotificationMessage(deviceType, mSharedPreference.getDeviceID(), deviceId, title, msg, loginType, loginToken);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Remove loader
                hideProgress();
                // The screen may have been left while the request ran; nothing is shown then.
                if (!isAdded()) {
                    return;
                }

                // check if response is null or response body is null
                if (response == null || response.body() == null) {
                    getActivity().onBackPressed();
                } else {
                    BufferedSource source = null;
                    String jsonStr = null;
                    if (response.body() != null) {
                        source = response.body().source();
                    }

                    if (source != null) {
                        try {
                            source.request(Long.MAX_VALUE); // Buffer the entire body.
                            Buffer buffer = source.buffer();
                            // clone buffer before reading from it
                            jsonStr = buffer.clone().readString(Charset.forName("UTF-8"));
                        } catch (IOException e) {
                            // do nothing;
                        }
                    }

                    if (jsonStr != null) {

                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(jsonStr);

                            JSONObject wtaError = obj.getJSONObject("wta_error");
                            String info = obj.getString("info_dump");
                            int wtaErrorNumber = wtaError.getInt("wta_error");

                            // Same priority as in the search: info_dump first, then the error
                            // title, then success.
                            if (!info.equals("")) {
                                new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT)
                                        .title("Emergency Notification From WTA")
                                        .titleGravity(GravityEnum.CENTER)
                                        .content(info)
                                        .contentGravity(GravityEnum.CENTER)
                                        .positiveText(R.string.OK)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {

                                String msgTitle = wtaError.getString("title");
                                String msgMessage = wtaError.getString("message");

                                if(!msgTitle.equals("")){
                                    new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .title(msgTitle)
                                            .titleGravity(GravityEnum.CENTER)
                                            .content(msgMessage)
                                            .contentGravity(GravityEnum.CENTER)
                                            .positiveText(R.string.OK)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();

                                                    // Error codes 40 to 46 require the user to log in again
                                                    if (wtaErrorNumber >= 40 &&
                                                            wtaErrorNumber <= 46){
                                                        mCallback.OnAskUserToLoginTriggered();
                                                    }
                                                }
                                            })
                                            .show();
                                }else{
                                    // Success needs both info_dump and the error title to be
                                    // empty; nothing else in the reply is read here.
                                    new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .title("Notification Sent")
                                            .titleGravity(GravityEnum.CENTER)
                                            .content("Notification is successfully sent")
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

                        } catch (JSONException e) {
                            // ERROR
                        }
                    }
                }
            }

            // As with the search, a failure only removes the loader and shows the user nothing.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // Remove loader
                hideProgress();

            }
        });
    }


    /**
     * mDialog holds only the dialog from the most recent call, and that is the one hideProgress
     * dismisses, so an earlier one still showing is dismissed here.
     */
    private void showProgress(String message, Activity activity) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // progress(true, 0) makes an indeterminate spinner, and the background and text colours
        // come from the app's colour resources.
        mDialog = new MaterialDialog.Builder(activity)
                .theme(Theme.DARK)
                .backgroundColor(activity.getResources().getColor(R.color.colorPrimary))
                .title(message)
                .titleColor(activity.getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(activity.getResources().getColor(R.color.colorWhite))
                .progress(true, 0)
                .build();

        // The title size is set on the built dialog's view before show;
        // TextView.setTextSize(float) treats 15 as scaled pixels.
        mDialog.getTitleView().setTextSize(15);
        mDialog.show();
    }

    private void hideProgress() {
        // Dismisses whatever showProgress last stored, so it expects showProgress to have run
        // first, which both request methods do before enqueueing.
        mDialog.dismiss();
    }

    /*
    * This is the callback interface that the container activity must implement.
    * */
    public interface AskUserToLoginListener {
        /**
         * Called from this fragment only when an error dialog's OK button is pressed with an error
         * code from 40 to 46.
         */
        void OnAskUserToLoginTriggered();
    }
}
