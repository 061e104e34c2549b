/*
 * Lets a signed-in user compose an email with a title, a message and an optional holiday wish
 * type, and send it either to every device or to one device found by searching an ID. onCreateView
 * binds the views, restores the last draft from SharedPreference, fills the wish spinner from a
 * stored comma-separated list and attaches the click listeners. The listeners check the input,
 * save it back to the preferences, then call searchWtaID or sendEmail; both send a Retrofit
 * request with a Facebook or Google login token and read a JSON reply of the same shape. A search
 * fills the device spinner with comma-joined entries that the send listener splits apart again.
 * Error codes 40–46 make the host activity ask for a login, so the fragment must be hosted by an
 * activity that implements AskUserToLoginListener.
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
import android.widget.CheckBox;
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

/**
 * The view fields are set only in onCreateView and are read by the click listeners and the network
 * callbacks, so none of those may run before the view has been created.
 */
public class WtaSendEmailFragment extends Fragment {

    /**
     * Holds the host activity, cast in onCreateView. It is called only after the user dismisses a
     * server error dialog whose code is between 40 and 46.
     */
    AskUserToLoginListener mCallback;
    protected View mView;
    /**
     * Created anew in each onCreateView. It supplies the server base URL, this device's ID and the
     * holiday wish list, and it stores the draft device ID, title and message between visits.
     */
    protected SharedPreference mSharedPreference;
    /**
     * mCBoxSendOption picks sending to all devices instead of one; mCBoxSendWishOption turns on
     * the choice of a wish type.
     */
    private CheckBox mCBoxSendOption, mCBoxSendWishOption;
    /**
     * mEditDeviceId is the ID typed for a search; mEditTitle and mEditMessage are the email's
     * title and body.
     */
    private EditText mEditDeviceId, mEditTitle, mEditMessage;
    private Button mButtonSearchDevId;
    /**
     * mSpinnerSelectDevice is filled only by a successful search; mSpinnerSelectWishType is filled
     * from the stored wish list.
     */
    private AppCompatSpinner mSpinnerSelectDevice, mSpinnerSelectWishType;

    //Interface to open up activity to ask user to login
    public interface AskUserToLoginListener
    {
        /**
         * Called from the OK button of an error dialog whose code is 40–46, in either the send or
         * the search reply.
         */
        void OnAskUserToLoginTriggered();
    }

    /**
     * Takes no arguments and sets no arguments bundle; all starting state comes from
     * SharedPreference in onCreateView.
     */
    public static WtaSendEmailFragment newInstance() {
        return new WtaSendEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The preference helper is built from the host activity, so getActivity() must be non-null
        // at this point; the page name "sender_emails_page" is stored through it.
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("sender_emails_page");

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_send_email, container, false);

        //Find the correct item from the layout
        mCBoxSendOption = mView.findViewById(R.id.check_box_send_option);
        mEditDeviceId = mView.findViewById(R.id.edit_device_id);
        mEditTitle = mView.findViewById(R.id.edit_email_title);
        mEditMessage = mView.findViewById(R.id.edit_message);
        mButtonSearchDevId = mView.findViewById(R.id.button_search_device_id);
        mSpinnerSelectDevice = mView.findViewById(R.id.spinner_select_device);
        mSpinnerSelectWishType = mView.findViewById(R.id.spinner_select_wish_type);
        mCBoxSendWishOption = mView.findViewById(R.id.check_box_send_wish);

        // sendWishOptionChecked reacts only to clicks, so the wish spinner's starting enabled
        // state is set here from the checkbox's current state.
        if(mCBoxSendWishOption.isChecked())
            mSpinnerSelectWishType.setEnabled(true);
        else
            mSpinnerSelectWishType.setEnabled(false);

        //Link all the holiday/wish type from the string list
        String[] wishList = mSharedPreference.getHolidayWishList().split(",");

        // Copies the split entries into a List for the ArrayAdapter; for example a stored "A,B"
        // gives two spinner entries, "A" and "B".
        List<String> spinnerList = new ArrayList<String>();
        for (int i = 0; i < wishList.length; i++) {
            spinnerList.add(wishList[i]);
        }

        // The adapter is attached only when the split gave at least one entry; otherwise the wish
        // spinner keeps no adapter.
        if (wishList.length > 0) {
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerSelectWishType.setAdapter(spinnerArrayAdapter);
        }

        // Restores the draft that the search and send listeners saved, so a return to this page
        // shows the last device ID, title and message.
        mEditDeviceId.setText(mSharedPreference.getSendEmailNotfDeviceId());
        mEditTitle.setText(mSharedPreference.getSendEmailTitle());
        mEditMessage.setText(mSharedPreference.getSendEmailMessage());

        //Link all the various button for their respective function
        mView.findViewById(R.id.check_box_send_option).setOnClickListener(sendOptionChecked);
        // Each listener is a field initialised before onCreateView runs, so all four exist by the
        // time they are attached here.
        mView.findViewById(R.id.button_send_email).setOnClickListener(sendEmail);
        mView.findViewById(R.id.button_search_device_id).setOnClickListener(searchWtaId);
        mView.findViewById(R.id.check_box_send_wish).setOnClickListener(sendWishOptionChecked);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // whose message names the activity, before the view is returned.
            mCallback = (AskUserToLoginListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement AskUserToLoginListener");
        }

        // The inflated view is also kept in mView; it is the view the listener fields were
        // attached to.
        return mView;
    }

    //Listener to disable the device selection when the option to send to all devices is checked
    View.OnClickListener sendOptionChecked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Is the view now checked?
            boolean checked = ((CheckBox) v).isChecked();

            // The new checked state is read after the click has toggled it, so true means the user
            // just chose all devices.
            if (checked)
            {
                mEditDeviceId.setEnabled(false);
                mSpinnerSelectDevice.setEnabled(false);
                mButtonSearchDevId.setEnabled(false);
            }
            else
            {
                mEditDeviceId.setEnabled(true);
                mSpinnerSelectDevice.setEnabled(true);
                mButtonSearchDevId.setEnabled(true);
            }

        }
    };

    //Listener to enable the wish items
    View.OnClickListener sendWishOptionChecked = new View.OnClickListener() {
        // Enables the wish spinner only while the box is checked; sendEmail reads the spinner only
        // in that case too.
        @Override
        public void onClick(View v) {
            // Is the view now checked?
            boolean checked = ((CheckBox) v).isChecked();

            if (checked)
            {
                mSpinnerSelectWishType.setEnabled(true);
            }
            else
            {
                mSpinnerSelectWishType.setEnabled(false);
            }

        }
    };

    //Listener to search for the entered ID and list it to the spinner
    View.OnClickListener searchWtaId = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A blank field shows a dialog and no request is made; the saved device ID is left
            // unchanged.
            if(mEditDeviceId.getText().toString().equals(""))
            {
                // Show message informing user that the search field is blank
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

                                //Dismiss dialog.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            else
            {

                //String to hold the entered deviceId
                String toSearchWtaID = "";

                // When send-to-all is checked, the typed text is ignored and an empty ID is stored
                // and searched instead.
                if (!mCBoxSendOption.isChecked()) {
                    toSearchWtaID = mEditDeviceId.getText().toString();
                }

                // Saved before the request starts, so the ID is restored on the next onCreateView
                // even if the search fails.
                mSharedPreference.setSendEmailNotfDeviceId(toSearchWtaID);
                // The result arrives asynchronously; on success the callback replaces the device
                // spinner's adapter.
                searchWtaID(toSearchWtaID);
            }
        }
    };

    //Listener to send the email to the recipient
    View.OnClickListener sendEmail = new View.OnClickListener() {
        // Checks run in this order: title, message, then the selected device's email. Each failed
        // check shows a dialog and returns before any request is made. Title and message are each
        // saved to the preferences only after passing their own check.
        @Override
        public void onClick(View v) {

            //Check if the title is empty
            String title = mEditTitle.getText().toString();

            if(title.equals(""))
            {
                // Show message informing user
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Title Field Empty")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Title field cannot be empty. Please enter a title proceed.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                //Dismiss dialog.
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }

            // Only a title that passed the check is saved, so an empty title never overwrites the
            // stored draft.
            mSharedPreference.setSendEmailTitle(mEditTitle.getText().toString());

            if(mEditMessage.getText().toString().equals(""))
            {
                // Show message informing user
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Message Field Empty")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Message field cannot be empty. Please enter a title proceed.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                //Dismiss dialog.
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }

            // Saved here, before the device check below, so the message is kept even when that
            // check stops the send.
            mSharedPreference.setSendEmailMessage(mEditMessage.getText().toString());

            // These defaults are the send-to-all case: empty device ID, label "All Devices", no
            // email, and the label alone as the text shown in the confirmation.
            String selectedWtaID = "";
            String selectedUser = "All Devices";
            String selectedEmail = "";
            String fullInfo = selectedUser;

            //Try to get the full name and email of the corresponding device ID
            if (!mCBoxSendOption.isChecked())
            {
                // Null until a search has set the device spinner's adapter, which the null check
                // turns into an empty array.
                Object selected = mSpinnerSelectDevice.getSelectedItem();
                String[] items = selected == null ? new String[0] : selected.toString().split(",");
                // No device before a search has filled the spinner, or a name or email containing
                // a comma (more than four parts): selectedEmail stays empty and the "no email"
                // dialog below is shown.
                if(items.length == 4)
                {
                    // Entries come from searchWtaID as "wta_id,id,name,email". For example
                    // "abc,17,Full Name,mail" gives selectedWtaID "17" (the id part, not the
                    // wta_id), selectedUser "Full Name", selectedEmail "mail" and fullInfo "Full
                    // Name (mail)".
                    selectedWtaID = items[1];
                    selectedUser = items[2];
                    selectedEmail = items[3];

                    fullInfo = selectedUser + " (" + selectedEmail +")";
                }
            }

            // With send-to-all unchecked, an empty email (from a missing or malformed spinner
            // entry) stops the send here.
            if(!mCBoxSendOption.isChecked() && selectedEmail.equals(""))
            {
                // Show message informing user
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

                                //Dismiss dialog.
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }

            // Used only in the confirmation text: with no wish the text reads "send this email
            // wish to All Devices"; with a wish chosen its name takes the place of "this email".
            String emailType = "this email";
            String wishSelection = "";

            //Get the holiday wish type
            if(mCBoxSendWishOption.isChecked())
            {
                // Read only while the wish box is checked; the selected wish name is also sent to
                // the server as the email type.
                wishSelection = mSpinnerSelectWishType.getSelectedItem().toString();
                emailType = wishSelection;
            }

            // Final copies, because the anonymous dialog callback below can capture only final or
            // effectively final locals.
            final String wtaID = selectedWtaID;
            final String wishType = wishSelection;

            //Ask the user to confirm before sending
            new MaterialDialog.Builder(getActivity())
                    .theme(Theme.LIGHT)
                    .title("Sending Email To " + selectedUser)
                    .titleGravity(GravityEnum.CENTER)
                    .content("Are you sure you want to send " + emailType + " wish to " + fullInfo)
                    .contentGravity(GravityEnum.CENTER)
                    .positiveText("Yes")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            //Dismiss dialog.
                            dialog.dismiss();

                            // Title and message are read again from the fields when Yes is
                            // pressed. An empty wtaID here means the email goes to all devices.
                            sendEmail(wtaID, mEditTitle.getText().toString(), mEditMessage.getText().toString(), wishType);
                        }
                    })
                    .negativeText("No")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            //Dismiss dialog.
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };

    /**
     * Shows the progress dialog, builds the API client from the stored base URL, picks a login
     * token and posts the email. The reply is handled asynchronously and always hides the progress
     * dialog first.
     */
    private void sendEmail(String toWtaID, String title, String message, String emailType)
    {
        //Show the progress bar
        showProgress("Sending Email. Please wait ...", getActivity());

        //Create the retrofit interface
        WTAAPIClientInterface wta_interface = WTAAPIClient.getWTAClient(mSharedPreference.getWbUrl()).create(WTAAPIClientInterface.class);

        //Get the login token and type of the signed in account
        String loginToken = "";
        // Both stay empty when neither a Facebook nor a Google sign-in is present, and the request
        // is still sent with empty values.
        String loginType = "";

        // Facebook's SDK returns the current access token, or null when there is no Facebook
        // login.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // A Facebook token is marked with login type "fb".
        if(accessToken != null)
        {
            loginToken = accessToken.getToken();
            loginType = "fb";
        }

        // Checked after Facebook, so when both sign-ins exist the Google ID token and type "gg"
        // replace the Facebook values.
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getActivity());

        if(acct != null)
        {
            loginToken = acct.getIdToken();
            loginType = "gg";
        }


        //Call to send email
        Call<ResponseBody> call = wta_interface.sendEmailMessage(mSharedPreference.getDeviceID(), toWtaID, title, message, emailType, loginType, loginToken);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure on the main thread, so the callbacks may touch the views and
        // dialogs directly.
        call.enqueue(new Callback<ResponseBody>() {
            // Handles the reply in a fixed order: hide progress, leave if detached, go back on a
            // missing body, then read the JSON and show one dialog.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                //Hide progress bar and return down the hierarchy
                hideProgress();
                // The screen may have been left while the request ran; nothing is shown then.
                if(!isAdded())
                {
                    return;
                }
                // Retrofit gives a null body for responses that are not successful, so any such
                // HTTP status leads here and the user is sent back with no message.
                if(response == null || response.body() == null)
                {
                    // Goes back one step in the host activity rather than staying on this form.
                    getActivity().onBackPressed();
                    return;
                }

                // The body is read from its raw source so that the whole text can be taken as one
                // UTF-8 string.
                BufferedSource source = response.body().source();

                String postMessageResponse = null;
                if(source != null) {
                    try {
                        // Asking for Long.MAX_VALUE bytes makes the source read until the body is
                        // exhausted, so the buffer then holds the complete reply.
                        source.request(Long.MAX_VALUE); // Buffer the entire body.
                        Buffer responseBuffer = source.buffer();
                        // Reads from a clone, so the source's own buffer keeps its bytes.
                        postMessageResponse = responseBuffer.clone().readString(Charset.forName("UTF-8"));
                    }
                    catch (IOException e){
                    }
                }
                // Stays null when reading threw an IOException; then nothing is parsed and no
                // dialog appears.
                if(postMessageResponse != null)
                {
                    //Get the result from the server
                    try {

                        // Expected shape: {"info_dump": text, "wta_error": {"wta_error": code,
                        // "title": text, "message": text}}. Any missing key throws JSONException,
                        // which is caught below and shows nothing.
                        JSONObject jObject = new JSONObject(postMessageResponse);
                        JSONObject wtaErrorObject = jObject.getJSONObject("wta_error");
                        final String infoDump = jObject.getString("info_dump");
                        // Declared final because the OK callback of the error dialog reads it
                        // later.
                        final int wtaErrorCode = wtaErrorObject.getInt("wta_error");

                        //See if informing user of emergency information
                        if(!infoDump.equals("")){
                            // Show success or failure message
                            new MaterialDialog.Builder(getActivity())
                                    .theme(Theme.LIGHT)
                                    .title("Emergency Notification From WTA")
                                    .titleGravity(GravityEnum.CENTER)
                                    .content(infoDump)
                                    .contentGravity(GravityEnum.CENTER)
                                    .positiveText(R.string.OK)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            //Dismiss dialog.
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            // A non-empty info_dump takes priority: the method returns here, so
                            // the error title, the message and any login code in this reply are
                            // ignored.
                            return;
                        }

                        // A non-empty title means the server is reporting a problem; an empty
                        // title means the email was sent.
                        String title = wtaErrorObject.getString("title");
                        String message = wtaErrorObject.getString("message");

                        // Error branch: the server's own title and message are shown, and a login
                        // request may follow when the user presses OK.
                        if(!title.equals(""))
                        {
                            // Show success or failure message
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

                                            //Dismiss dialog.
                                            dialog.dismiss();

                                            //This implies user has to login
                                            if(wtaErrorCode >= 40 && wtaErrorCode <= 46)
                                            {
                                                // The range is inclusive: code 40 or 46 opens the
                                                // login flow, code 39 or 47 only closes the dialog.
                                                mCallback.OnAskUserToLoginTriggered();
                                            }
                                        }
                                    })
                                    .show();

                            // Returning here leaves the "Email Sent" dialog below only for replies
                            // with an empty info_dump and an empty title.
                            return;
                        }


                        //If title is empty, the email was sent, inform the user
                        new MaterialDialog.Builder(getActivity())
                                .theme(Theme.LIGHT)
                                .title("Email Sent")
                                .titleGravity(GravityEnum.CENTER)
                                .content("Email is successfully sent")
                                .contentGravity(GravityEnum.CENTER)
                                .positiveText(R.string.OK)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        //Dismiss dialog.
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                    }
                    catch (JSONException e){

                    }
                }
            }

            // Network errors and failures building the request or reading the reply come here; the
            // progress dialog is hidden and no message is shown.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
            }
        });
    }

    //Function to send and search for wta id
    private void searchWtaID(String wtaID)
    {
        //Show the progress bar
        showProgress("Search WTA ID... Please wait ...", getActivity());

        //Create the retrofit interface
        WTAAPIClientInterface wta_interface = WTAAPIClient.getWTAClient(mSharedPreference.getWbUrl()).create(WTAAPIClientInterface.class);

        //Get the login token and type of the signed in account
        String loginToken = "";
        // Empty when no sign-in is found; the search request is still sent.
        String loginType = "";

        // Same token choice as in sendEmail: Facebook first, with type "fb".
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if(accessToken != null)
        {
            loginToken = accessToken.getToken();
            loginType = "fb";
        }

        // A Google sign-in, if present, overrides the Facebook values with its ID token and type
        // "gg".
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getActivity());

        if(acct != null)
        {
            loginToken = acct.getIdToken();
            loginType = "gg";
        }

        // The ID to search may be empty when send-to-all was checked in the search listener.
        Call<ResponseBody> call = wta_interface.searchWtaId(wtaID, mSharedPreference.getDeviceID(), loginType, loginToken);
        // Follows the same reply steps as sendEmail, but on success it fills the device spinner
        // instead of showing a dialog.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                //Hide progress bar and return down the hierarchy
                hideProgress();
                // The screen may have been left while the request ran; nothing is shown then.
                if(!isAdded())
                {
                    // Stops before calling getActivity(), which can be null once the fragment is
                    // no longer attached.
                    return;
                }
                // A reply that is not successful has no body here; the user is sent back and the
                // device spinner is left as it was.
                if(response == null || response.body() == null)
                {
                    getActivity().onBackPressed();
                    return;
                }

                // The raw source is read in full so that the JSON can be parsed from one string.
                BufferedSource source = response.body().source();

                String postMessageResponse = null;
                if(source != null) {
                    try {
                        // Reads until the body is exhausted, so the clone below sees the whole
                        // reply.
                        source.request(Long.MAX_VALUE); // Buffer the entire body.
                        Buffer responseBuffer = source.buffer();
                        postMessageResponse = responseBuffer.clone().readString(Charset.forName("UTF-8"));
                    }
                    catch (IOException e){
                    }
                }
                if(postMessageResponse != null)
                {
                    //Get the result from the server
                    try {

                        // Same envelope as the send reply, plus a "devices" array that is read
                        // only when both info_dump and title are empty.
                        JSONObject jObject = new JSONObject(postMessageResponse);
                        JSONObject wtaErrorObject = jObject.getJSONObject("wta_error");
                        final String infoDump = jObject.getString("info_dump");
                        final int wtaErrorCode = wtaErrorObject.getInt("wta_error");

                        //See if informing user of emergency information
                        if(!infoDump.equals("")){
                            // Show success or failure message
                            new MaterialDialog.Builder(getActivity())
                                    .theme(Theme.LIGHT)
                                    .title("Emergency Notification From WTA")
                                    .titleGravity(GravityEnum.CENTER)
                                    .content(infoDump)
                                    .contentGravity(GravityEnum.CENTER)
                                    .positiveText(R.string.OK)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            //Dismiss dialog.
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            return;
                        }

                        // title and message come from inside the wta_error object, not the top
                        // level.
                        String title = wtaErrorObject.getString("title");
                        String message = wtaErrorObject.getString("message");

                        // A non-empty title stops the search here; the device spinner keeps its
                        // earlier entries.
                        if(!title.equals(""))
                        {
                            // Show success or failure message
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

                                            //Dismiss dialog.
                                            dialog.dismiss();

                                            //This implies user has to login
                                            if(wtaErrorCode >= 40 && wtaErrorCode <= 46)
                                            {
                                                // Codes 40 to 46 inclusive ask the host activity to
                                                // show its login screen once the user presses OK.
                                                mCallback.OnAskUserToLoginTriggered();
                                            }
                                        }
                                    })
                                    .show();

                            return;
                        }


                        //If title is empty, the search succeeded, display the search results in the array adapter
                        List<String> devicesList = new ArrayList<String>();

                        // A missing "devices" key throws JSONException, which is caught below, so
                        // the spinner stays unchanged.
                        JSONArray devicesArray = jObject.getJSONArray("devices");

                        //If there is no device found, let user know
                        if(devicesArray.length() == 0)
                        {
                            // Show success or failure message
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

                                            //Dismiss dialog.
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            // Returning before setAdapter leaves any entries from an earlier
                            // search in the spinner.
                            return;
                        }

                        //List all the devices found for the wta id
                        for (int i = 0; i < devicesArray.length(); i++)
                        {
                            // Each entry becomes one comma-joined line. For example
                            // {"wta_id":"abc","id":"17","login_full_name":"Full
                            // Name","login_email":"mail"} gives "abc,17,Full Name,mail", which the
                            // send listener splits back into four parts.
                            JSONObject deviceObject = devicesArray.getJSONObject(i);
                            devicesList.add(deviceObject.getString("wta_id") + "," + deviceObject.getString("id") + "," + deviceObject.getString("login_full_name") + "," + deviceObject.getString("login_email"));
                        }

                        //Link the array to the Spinner
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, devicesList);
                        // The dropdown layout is used for the open list; the closed spinner uses
                        // simple_spinner_item.
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Replaces the whole adapter, so earlier results are dropped and the first
                        // device found becomes the selection the send listener reads.
                        mSpinnerSelectDevice.setAdapter(spinnerArrayAdapter);

                    }
                    catch (JSONException e){

                    }
                }
            }

            // Hides the progress dialog only; the spinner and the saved device ID stay as they
            // were.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
            }
        });
    }

    //Variables to show progress
    public MaterialDialog mDialog;
    /**
     * Only one progress dialog is tracked. Calling this again before hideProgress dismisses the
     * earlier one, so none is left on screen.
     */
    private void showProgress(String title, Activity activity) {
        // Calling this twice in a row would otherwise leave the first dialog showing with no
        // reference left to dismiss it.
        if(mDialog != null)
        {
            mDialog.dismiss();
        }

        //Show please wait message to user during POST task
        mDialog = new MaterialDialog.Builder(activity)
                .theme(Theme.DARK)
                .backgroundColor(activity.getResources().getColor(R.color.colorPrimary))
                .title(title)
                .titleColor(activity.getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(activity.getResources().getColor(R.color.colorWhite))
                .progress(true, 0)
                .build();

        // The title size is set after build(), because the title view exists only once the dialog
        // has been built.
        mDialog.getTitleView().setTextSize(15f);
        // Shown without a cancel action; the request callbacks dismiss it through hideProgress.
        mDialog.show();
    }

    /**
     * Dismisses the dialog most recently made by showProgress; both callbacks of each request call
     * this first.
     */
    private void hideProgress() {
        mDialog.dismiss();
    }
}
